/*
 * Loads cell-set scripts that live in a storage service. storeGetInputStream first downloads the
 * stored object to a local file, and toCellSet then parses that file by its extension.
 * parseBucket_Object splits a path into bucket and object name. paramSetJsonToParamList copies
 * client-sent values into a ParamList by position.
 */
package com.quatafen.ecloud.server.debug;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.Logger;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.util.CellSetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 因为涉及到存储空间，所以，这里对存储空间的文件都进行映射
 */
public class ServerSPLFileUtil {
	public static PgmCellSet toCellSet(StoreOption config, String splFile) throws Exception {
        InputStream stGetInputStream = null;
        PgmCellSet pcs = null;
        try {
        	stGetInputStream = storeGetInputStream(config, splFile);
        	if(stGetInputStream == null){
        		throw new RuntimeException("stGetInputStream is null");
        	}
            // Extensions are compared in lower case: "dir/a.SPL" is read as text SPL. ".splx" and
            // ".dfx" do not end in "spl", so they reach the grid reader.
            if (splFile.toLowerCase().endsWith("spl")) {
                pcs = AppUtil.readSPL(stGetInputStream);
            } else if (splFile.toLowerCase().endsWith("splx") || splFile.toLowerCase().endsWith("dfx")) {
                pcs = CellSetUtil.readPgmCellSet(stGetInputStream);
            } else {
                // 其他扩展名先按spl读取，失败再按网格文件读取
                boolean isSPLFILE = true;
                try {
                    pcs = AppUtil.readSPL(stGetInputStream);
                } catch (Exception e) {
                    isSPLFILE = false;
                }
                if (!isSPLFILE) {
                    stGetInputStream.close();
                    stGetInputStream = storeGetInputStream(config, splFile);
                    pcs = CellSetUtil.readPgmCellSet(stGetInputStream);
                }
            }

            stGetInputStream.close();
        } catch (Exception e) {
        	Logger.info(e);
            return null;
        }
        // The name is the last path segment as stored, for example "a.SPL" for "dir/a.SPL".
        pcs.setName(new File(splFile).getName());
        return pcs;
    }

	/**
	 * 从存储中下载文件到本地，返回文件的输入流
	 * @param sto
	 * @param storePath
	 * @return
	 * @throws Exception
	 */
    public static InputStream storeGetInputStream(StoreOption sto, String storePath) throws Exception {
        Logger.info("getInputStream :" + sto.toString() + "\nfile:" + storePath);
        StoreProvider storeProvider = ComputeEnv.instance().getStoreProvider();
        // The local target path is derived from the store type and the stored path, so the same
        // object always lands in the same local file.
        File fo = new File(ImUtils.getDataOutFullFile(sto.getType(),storePath));
        try {
            storeProvider.download(sto, storePath, fo, false);
        } catch (Exception e) {
            Logger.info(e);
            // The original download error is only logged; callers see just "Get file failure.".
            throw new RuntimeException("Get file failure.");
        }
        return new FileInputStream(fo);
    }
    
    /**
     * 将路径按第一个'/'分割为桶名与对象名两部分返回。
     * @param file 文件路径
     * @return
     */
    public static String[] parseBucket_Object(String file){
    	// "b/dir/f.spl" gives {"b", "dir/f.spl"}. A path with no slash makes indexOf return -1, so
    	// substring(0, -1) throws StringIndexOutOfBoundsException.
    	int firstSlash = file.indexOf('/');
    	String bucketName = file.substring(0, firstSlash);
    	String objectName = file.substring(firstSlash + 1);
    	
    	return new String[]{bucketName, objectName};
    }
    
    public static PgmCellSet toCellSet2(String absoluteFile) throws Exception{
    	FileObject fileObject = new FileObject(absoluteFile);
    	PgmCellSet pcs = fileObject.readPgmCellSet();
    	return pcs;
    }
    
    public static void paramSetJsonToParamList(ParamList src, Object[] params) {
        if (params == null) {
            return;
        }

        try {
            // params[i] is matched to the i-th parameter of src by position, so params must not be
            // longer than src.
            for (int i = 0; i < params.length; i++) {

                // 存在值的情况下才设置
                Object object = params[i];
                Param p = src.get(i);

                // A null entry keeps that parameter's current value. With {"3", null}, the first
                // parameter gets the constant parsed from "3" and the second is left as it was.
                if (object != null) {
                    Object o = PgmNormalCell.parseConstValue(object.toString());
                    p.setValue(o);
                } 
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
