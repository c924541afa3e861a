/*
 * Keeps per-blob file caches in a CacheSystem keyed by storePath and hands out BlobFile objects
 * over them. Before a lookup, a cache whose local data file is gone is dropped from sys and from
 * the ImCacheManager record. Reused caches take the current connection from the store option, and
 * new ones are registered in sys. setOption updates connection, cipher and option, then resets
 * sys. close clears sys for good.
 */
package com.quatafen.ecloud.microsoft.blob;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.util.List;

/**
 * Wraps a CacheSystem whose file caches are keyed by storePath. splitS3String must split a
 * storePath into exactly two parts, container and blob.
 */
public class BlobCacheSystem {
	
	/**
	 * Public and replaceable through setCacheSystem; every method reads it at call time.
	 */
	public CacheSystem sys = new CacheSystem();
    
    /**
     * A null option leaves sys without a store option, so getOption returns null until setOption
     * is called.
     */
    public BlobCacheSystem(StoreOption so) throws Exception{
        if(so != null){
            // The cipher is set up from the option's dataKey before the option itself is stored.
            sys.initCipher(so.getString("dataKey"));
            sys.setStoreOption(so);
        }
    }

    ///////////////////////////////////////////////////////
    //缓存对象，用于加快文件的访问速度
    ///////////////////////////////////////////////////////
    public CacheSystem getCacheSystem(){
        return sys;
    }
    
    public void setCacheSystem(CacheSystem cs){
        sys = cs;
    }
    
    private boolean hasFileCache(String  storePath){
        return sys.hasFileCache(storePath);
    }
    
    //检查本地cache文件是否存在与信息表里是否匹配
    private void checkLocalFileExisted(String storePath) {
        // The expected local path is built from the store type and storePath, so a store option
        // must already be set.
        String localFile = ImUtils.getDataOutFullFile(sys.getStoreOption().getType(), storePath);
		File f = new File(localFile);
		if (!f.exists()) {			
			sys.removeFileCache(storePath);
			ImCacheManager mg = ImCacheManager.getInstance();
			String[] parts = ImUtils.splitS3String(storePath);
			// A storePath that does not split into two parts only loses its sys entry; the manager
			// record stays.
			if (parts.length == 2) {
				mg.delRecord(parts[0], parts[1]);
			}
		}
    }
    
    /**
     * Synchronized so lookups and insertions into sys do not interleave. Returns null when the
     * blob does not exist, and then nothing is cached.
     */
    public synchronized FileCache getFileCache(String storePath) throws Exception {        
        FileCache fc = null;
        BlobFileCache blobfc = null;
        checkLocalFileExisted(storePath);//需要使用本地cache的元素 验证本地文件
        
        if (hasFileCache(storePath)) {    //内存
            fc = sys.getFileCache(storePath);
            // The cast relies on sys entries being BlobFileCache, which both lookup methods always
            // store.
            blobfc = (BlobFileCache)fc;
            // A reused entry takes the current pool connection. Its block data is created if
            // absent, otherwise reloaded from the remote state.
            blobfc.setConnect(getOption().getConnect());//使用池中最新连接信息
            blobfc.getCloudBlob(false);//没重新赋值
            if (fc.getBlockData() == null) {
            	blobfc.createBlockData();;
            } else { //同步远程配置
            	blobfc.reload();
            }
        } else {
            // A new cache is built from the store option and storePath, and it goes into sys only
            // if the blob exists.
            fc = new BlobFileCache(sys.getStoreOption(), storePath);//本地内存 归集本地cache管理
            blobfc = (BlobFileCache)fc;
            if(!blobfc.isBlobExisted()) {
                fc = null;
                return null;
            }
           sys.setFileCache(storePath, fc);//归集管理
        }
        // Runs for both reused and newly created caches.
        blobfc.checkDownMark();
        return fc;
    }
    
    /**
     * Returns null when the blob is missing; otherwise each call returns a new BlobFile over the
     * shared cache.
     */
    public synchronized CacheFile getCacheFile(String fileName) throws Exception{
        FileCache fc = getFileCache(fileName);
        if(fc == null){
            return null;
        }
        // Free space is checked before every BlobFile is handed out.
        fc.checkFreeSpace();
        return new BlobFile(fc);
    }
    
    //保存数据的本地路径
    public synchronized BlobFile getCacheFile(String storePath, String localFile) throws Exception {
        // Unlike getFileCache, this path checks only that the container exists, not the blob
        // itself.
        FileCache fc = null;
        checkLocalFileExisted(storePath);//验证本地文件
        
        if(hasFileCache(storePath)){  //cache
        	//使用配置的
            fc = sys.getFileCache(storePath);
            BlobFileCache blobfc = (BlobFileCache)fc;
            blobfc.setConnect(getOption().getConnect());//连接池的连接
            // A reused entry with no localFile given falls back to the default data-out path for
            // this store type.
            if (localFile == null) {
            	localFile = ImUtils.getDataOutFullFile(this.getOption().getType(), storePath);
				//把文件名字写入缓存对象中
				fc.setFileName(localFile);
            }
        }else{    //pool
        	//从存储路径解构是 数据拆分桶/对象路径
            String[] parts = ImUtils.splitS3String(storePath);
            // A storePath that does not give exactly a container and a blob is rejected before any
            // remote call.
            if(parts.length != 2){
                throw new Exception("Blob " + EcloudMessage.get().getMessage("cloud.bucket.key.error"));
            }
            String bucketName = parts[0];
            String objectName = parts[1];
            BlobOption option = (BlobOption)sys.getStoreOption();
            if(!option.getConnect().hasContainer(bucketName)){//桶是否存在
                throw new RQException("bucket: "+bucketName+" " +EcloudMessage.get().getMessage("cloud.not.existed") );
            }
            // localFile is passed on as given, so it may be null here.
            fc = new BlobFileCache(option, bucketName, objectName, localFile);//内存cache
            sys.setFileCache(storePath, fc);     
        }
        fc.checkFreeSpace();
        return new BlobFile(fc);
    }
    
    //更新StoreOption  cipher的初始化 更新sys 储存信息  重置sys
    public void setOption(StoreOption opt) {
        try{
            // A null option goes to the catch below and is only logged, leaving sys unchanged.
            if(opt == null){
                throw new Exception("blobOption " + EcloudMessage.get().getMessage("cloud.isnull"));
            }
            // A first option is stored before doConnect, since doConnect is called on the current
            // option. Errors are logged, not thrown.
            if (getOption() == null){
                sys.setStoreOption(opt);
            }
            //连接对象信息刷新  
            getOption().doConnect((BlobOption)opt);
            sys.initCipher(opt.getString("dataKey"));
            sys.setStoreOption(opt);
            // The reset comes last, after the cipher and option are both updated.
            sys.reset();  //重置sys 
        }catch(Exception e){
            Logger.error("Connect blob: " , e);
        }
    }

    public BlobOption getOption() {
        return (BlobOption)sys.getStoreOption();
    }
    
    //对象列表
    public List<String> getObjectList(String container, String prefix){       
    	// Returns null, not an empty list, when the listing fails.
    	List<String> objects = null;
        try {
        	BlobConnect conn = getOption().getConnect();
        	// The return value is not used, and listBlobs is then called with only the prefix.
        	conn.getContainer(container);
			objects = conn.listBlobs(prefix); //连接池的连接
		} catch (Exception e) {
			Logger.error("BlobCacheSystem.getObjectList: " + e);
		}
		return objects;
    }

    //容器列表
    public List<String> getContainerList() {
    	List<String> containers = null;
        try {
        	BlobConnect conn = getOption().getConnect();
			// Passes a null prefix; on failure the method returns null.
			containers = conn.listContainers(null); //连接池的连接
		} catch (Exception e) {
			Logger.error("BlobCacheSystem.getContainerList: " + e.getMessage());
		}
		return containers;    	
    }
    
    public boolean has(String bucketName, String objectName) throws Exception{
		BlobConnect connect;
		connect = (BlobConnect)getOption().getConnect();
		//路径为空的时候  查询容器是否存在
		if(StringUtils.isSpaceString(objectName)){
			return connect.hasContainer(bucketName);
		}else{
			return connect.hasBlob(bucketName, objectName);
		}
    }
    
    /**
     * sys is null afterwards, so a repeated close does nothing.
     */
    public void close(){
        if(sys != null){
            sys.clear();
            sys = null;
        }
    }
}
