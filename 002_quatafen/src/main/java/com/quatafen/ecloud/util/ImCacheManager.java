/*
 * Keeps a table of cached cloud objects (store type, bucket, object, local file, optional bytes,
 * access time) and persists it in a binary .btx file under ImUtils.getCachePath(). A single shared
 * instance loads the file once; add, set and delete calls change only memory until saveTable
 * writes it back. The two deleteEarliest methods remove local files by access time and then save.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;

import java.io.File;
import java.io.IOException;

public class ImCacheManager {
	private Table m_table;
	/**
	 * Picks the cache file name "ecloud_cache_<name>.btx". The constructor reads it only once, but
	 * saveTable reads it on every call, so it should be set before the first getInstance.
	 */
	private static String m_eCloudName;
    private static ImCacheManager instance = null;
    
    /**
     * Loads the cache file when it exists. If the file is missing, the import gives no Table, or
     * an IOException occurs, m_table ends up as an empty table with the six columns.
     */
    public ImCacheManager() {
    	try {
    		String sParentPath = ImUtils.getCachePath();
    		String sCache = "ecloud_cache.btx";
    		if(m_eCloudName != null) {
				sCache = "ecloud_cache_" + m_eCloudName + ".btx";
			}
    		sCache = sParentPath + File.separatorChar + sCache;
    		FileObject fo = new FileObject(sCache);
    		if(fo.isExists()) {
    			Sequence seq = fo.importSeries(0, -1, null, null, null, "b");
    			if( seq != null && seq instanceof Table ) {
    				m_table = (Table)seq;
    			}else {
    				Logger.error("Sequence is null or not table type.");
    			}
    		}
    		if(m_table == null) {
    			m_table = new Table(new String[]{"storeType", "bucket", "object", "localFile", "binData", "accessDate"});
    		}
		} catch (IOException e) {
			Logger.error("ImCacheManager: " + e.getMessage());
			if(m_table == null) {
				m_table = new Table(new String[]{"storeType", "bucket", "object", "localFile", "binData", "accessDate"});
			}
		}
    }
    
    /**
     * The instance is created on the first call and returned unchanged on later calls.
     */
    public static ImCacheManager getInstance() {
        if (instance == null) {
            instance = new ImCacheManager();
        }
 
        return instance;
    }
    public static void setCloudName(String name) {
    	m_eCloudName = name;
    }
    public void addRecord(String storeType, String bucket, String object, String localFile, long accessDate) {
    	addRecord(storeType, bucket, object, localFile, null, accessDate);
    }
    /**
     * Any entry with the same bucket and object is removed first, so addRecord keeps at most one
     * entry per pair. The six values follow the column order set up in the constructor.
     */
    public void addRecord(String storeType, String bucket, String object, String localFile, byte[] data, long accessDate) {
    	delRecord(bucket, object);
    	Object lines[] = new Object[6];
    	lines[0] = storeType;
    	lines[1] = bucket;
    	lines[2] = object;
    	lines[3] = localFile;
    	lines[4] = data;
    	lines[5] = accessDate;
    	m_table.newLast(lines);
    }
    public void setRecord(BaseRecord r) {
    	boolean bUpdate = false;
    	// pos returning an Integer means a matching record exists at that position and is replaced
    	// there; any other result appends r.
    	Object oIndex = m_table.pos(r, null);
    	if(oIndex instanceof Integer) {
    		m_table.set((Integer)oIndex, r);
    		bUpdate = true;
    	}
    	if( !bUpdate ) {
    		m_table.add(r);
    	}
    }
    public void delRecord(String bucket, String object) {
    	// Table positions start at 1. Only the first match is deleted, and the stored values are
    	// compared through toString.
    	for(int n = 1; n <= m_table.length(); ++ n) {
    		BaseRecord rcd = (BaseRecord)m_table.get(n);
    		if( bucket.equals(rcd.getFieldValue("bucket").toString()) && object.equals(rcd.getFieldValue("object").toString()) ) {
    			m_table.delete(n);
    			break;
    		}
    	}
    }
    public void delRecord(String objectName) {
    	for(int n = 1; n <= m_table.length(); ++ n) {
    		BaseRecord rcd = (BaseRecord)m_table.get(n);
    		if( objectName.equals(rcd.getFieldValue("object").toString()) ) {
    			m_table.delete(n);
    			break;
    		}
    	}
    }
    
    public void delRecord(BaseRecord r) {
    	// Loops from 0 but reads position n + 1. Bucket and object are compared as field objects
    	// with equals, not as strings.
    	for(int n = 0; n < m_table.length(); ++ n) {
    		BaseRecord rcd = (BaseRecord)m_table.get(n + 1);
    		if( r.getFieldValue("bucket").equals(rcd.getFieldValue("bucket")) && r.getFieldValue("object").equals(rcd.getFieldValue("object")) ) {
    			m_table.delete(n + 1);
    			break;
    		}
    	}
    }
    public BaseRecord getRecord(String bucket, String object) {
    	BaseRecord ret = null;
    	// Returns the first record from the select, or null when nothing matches.
    	String exp = String.format("bucket==\"%s\" && object==\"%s\"", bucket, object);
    	Object result = m_table.select(new Expression(exp), "t",new Context());
    	if( result instanceof Sequence ) {
			Sequence seq = (Sequence)result;
			if( seq.length() > 0 ) {
				ret = (BaseRecord)seq.get(1);
			}
    	}
    	return ret;
    }
    
    /**
     * Serialises writes of the table; failures are logged and not thrown.
     */
    public synchronized void saveTable() {
    	try {
    		String sCache = "ecloud_cache.btx";
    		if(m_eCloudName != null) {
				sCache = "ecloud_cache_" + m_eCloudName + ".btx";
			}
        	sCache = ImUtils.getCachePath() + File.separatorChar + sCache;
    		FileObject fo = new FileObject(sCache);
    		fo.exportSeries(m_table, "b", null);
    	}catch(Exception e) {
			Logger.error("saveTable: " + e.getMessage());
    	}
    }
    
    public void deleteEarliestFileBySpace(long nNeedSpace) {
    	// Takes up to 20 records through top on accessDate.
    	Object obj = m_table.top(20, new Expression("accessDate"), null, null, new Context());
    	if( obj instanceof Sequence ) {
    		Sequence seq = (Sequence)obj;
    		long needSpace = nNeedSpace;
    		for(int n = 0; n < seq.length(); ++ n) {
    			BaseRecord r = (BaseRecord)seq.get(n + 1);
    			String localFile = r.getFieldValue("localFile").toString();
    			File file = new File(localFile);
    			long nFileSize = 0;
    			// A missing file drops its record and counts 0 bytes. A file that fails to delete
    			// keeps its record, but its size is still subtracted.
    			if( file.exists() ) {
    				nFileSize = file.length();
    				if( file.delete() ) {
    					delRecord(r);
    				}
    			}else {
    				delRecord(r);
    			}
    			needSpace -= nFileSize;
    			// Stops only once more than the requested space is freed. With a need of 100 and
    			// files of 60 and 50, the count goes to 40 and then to -10, and the loop stops. A
    			// single 100-byte file leaves 0, and the loop continues.
    			if( needSpace < 0 ) {
    				break;
    			}
    		}
    		// Saves the table once after the loop, whether or not any record changed.
    		saveTable();
    	}
    }
    
    public void deleteEarliestFileByTime(long nReferenceTime) {
    	// Selects every entry whose accessDate is at or before the reference time.
    	String exp = String.format("accessDate<=%d", nReferenceTime);
    	Object obj = m_table.select(new Expression(exp), "t", new Context());
    	boolean bChange = false;
    	if( obj instanceof Sequence ) {
    		Sequence seq = (Sequence)obj;
    		for(int n = 0; n < seq.length(); ++ n) {
    			BaseRecord r = (BaseRecord)seq.get(n + 1);
    			String localFile = r.getFieldValue("localFile").toString();
    			File file = new File(localFile);
    			if( file.exists() ) {
    				if( file.delete() ) {
    					delRecord(r);
    				}
    			}else {
    				delRecord(r);
    			}
    			// bChange becomes true for any match, even if the file delete failed, so any match
    			// triggers one save.
    			bChange = true;
    		}
    		if(bChange) {
    			saveTable();
    		}
    	}
    }
}
