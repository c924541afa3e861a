/*
 * Tracks which fixed-size blocks of a cloud object are already present in a local file and writes
 * incoming block data into that file. Download state is a BitSet with one bit per block plus an
 * extra bit set at index fileBlockSize as an end marker. Because of that marker, "all cached" can
 * be tested as cardinality equals length. The mask is restored from and added to the cache
 * manager's record under "binData". Writes go to a RandomAccessFile bound by initLocalFile,
 * optionally passed through cipherDes[1] first.
 */
package com.quatafen.ecloud.env;

import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.BitSet;

import javax.crypto.Cipher;

public class BlockData {
	private FileCache fileCache;
	private int fileBlockSize;
	private long unitBlockSize;  // 单位下载分块大小(整个文件的一个块)
	private long lastAccssed;  //上次访问时间，其为下载完成后保存到索引

	private BitSet downMark; // 是否下载已完成或写入到文件还未下载完成的进行标识
	/**
	 * True only when initLocalFile created the file itself, so close releases only a file this
	 * object opened.
	 */
	private boolean bSelf;

	private RandomAccessFile rafData;
	private Cipher[] cipherDes;

	public BlockData(FileCache fc, long nS3FileSize, long nS3Time, String localFile) {
		try {
			bSelf = false;
			fileCache = fc;
			lastAccssed = nS3Time;
			
			String storeType = fc.getStoreType();
			String bucketName = fc.getBucketName();
			String objectName = fc.getObjectName();
			
			unitBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			// A trailing remainder adds a block. With a unit of 1,048,576 bytes, 2,097,152 bytes
			// gives 2 blocks and 2,097,162 bytes (remainder 10) gives 3.
			fileBlockSize = (int) (nS3FileSize / unitBlockSize + (nS3FileSize%unitBlockSize > 0 ? 1 : 0));
			// reload sets lastAccssed to the current time, so a record added here carries that
			// time rather than nS3Time, unless reload failed first.
			reload();
			ImCacheManager mgr = ImCacheManager.getInstance();
			BaseRecord r = mgr.getRecord(bucketName, objectName);
			if (r == null) {
				mgr.addRecord(storeType,bucketName, objectName, localFile, downToBytes(),lastAccssed);
			}
		} catch (Exception e) {
			Logger.error("init BlockData: ", e);
		}
	}
	
	public void setAccessTime(long nTime) {
		lastAccssed = nTime;
	}

	/**
	 * 转换分块下载标识为字节数组
	 * @return byte[] 下载标识值，为null表示无下载标识
	 */
	public byte[] downToBytes(){
		if(downMark == null) {
			return null;
		}else {
			return ImUtils.bitSet2ByteArray(downMark);
		}
	}
	
	/**
	 * 数据库中恢复下载标识
	 */
	public void reload() {
		try {
			String bucketName = fileCache.getBucketName();
			String objectName = fileCache.getObjectName();
			ImCacheManager mgr = ImCacheManager.getInstance();
			BaseRecord r = mgr.getRecord(bucketName, objectName);
			// A stored "binData" replaces the mask. A fresh mask holding only the end marker is
			// built only when none exists, so an existing in-memory mask survives a record without
			// data.
			if (r != null) {
				Object o = r.getFieldValue("binData");
				if (o != null){
					downMark = ImUtils.byteArray2BitSet((byte[])o);
				}
			}
			if (downMark == null) {// 创建下载标识
				downMark = new BitSet();
				downMark.set(fileBlockSize, true); // 末尾标记位
			}
			lastAccssed = System.currentTimeMillis();
		} catch (Exception e) {
			Logger.error("updateAccessTime: " + e.getMessage());
		}
	}
	
	public void reset() {
		downMark = null;
		downMark = new BitSet();
		downMark.set(fileBlockSize, true);
	}

	/**
	 * 设置下载标识为null值，主要注释当下载完成后，其不需要下载标识
	 */
	public void setMarkToNull() {
		downMark = null;
	}

	/**
	 * 判断下载标识是否存在
	 * @return boolean true--下载标识存在
	 */
	public boolean hasValidDownMark() {
		// Both the mask and the local file are required, so ensureBlock changes nothing before
		// initLocalFile has bound a file or after setMarkToNull.
		return ((downMark != null) && (rafData != null));
	}
	
	/**
	 * 初始化下载标志对应的文件（定长）
	 * 其流可以是随机访问文件或者文件
	 * @param f 对象定义的为文件或者随机流文件
	 */
	public void initLocalFile(Object f, long nS3FileSize) {
		try {
			// A File is created at full object size and owned here. A RandomAccessFile is borrowed
			// and resized only when empty. Any other argument leaves rafData unset.
			if(f instanceof File) {
				bSelf = true;
				rafData = ImUtils.createFileWithSize((File)f, nS3FileSize, "rw");
			}else if(f instanceof RandomAccessFile) {
				rafData = (RandomAccessFile)f;
				if(rafData.length() == 0) {
					rafData.setLength(nS3FileSize);
				}
			}
		} catch (Exception e) {
			Logger.error("initLocalFile: " + e.getMessage());
		}
	}

	public int getFileBlockSize() {
		return fileBlockSize;
	}

	/**
	 * 取得本地文件的下载标识信息
	 * @return BitSet
	 */
	public BitSet getDownMark() {
		return downMark;
	}
	
	public long getLastAccssed() {
		return lastAccssed;
	}

	/**
	 * 确认下载标识，即下载完成将下载标识由0变成1
	 * @param startIndex 下载的开始位置
	 * @param toIndex 结束位置
	 */
	public synchronized void ensureBlock(int startIndex, int toIndex) {
		// toIndex is exclusive, and ranges reaching the end marker are rejected. With
		// fileBlockSize 3, (1,3) sets bits 1 and 2, while (2,4) is ignored.
		if ((startIndex >= fileBlockSize || toIndex > fileBlockSize)) {
			return;
		}
		if (!hasValidDownMark()) {
			return;
		}
		downMark.set(startIndex, toIndex, true);
	}

	public synchronized void ensureBlock(int startIndex, boolean bEnable) {
		// Rejecting index fileBlockSize and above keeps the end marker from being cleared.
		if (startIndex >= fileBlockSize) {
			return;
		}
		if (!hasValidDownMark()) {
			return;
		}
		downMark.set(startIndex, bEnable);
	}
	
	/**
	 * 对应的块在下载缓存文件中进行标识
	 * @param startPos 块在原文件中的偏移位置
	 */
	public void enableBlockMark(long startPos) {
		// Maps a byte offset to its block; with a 1,048,576-byte unit, offset 2,500,000 is block
		// 2.
		int nBlockNo = (int) (startPos/unitBlockSize);
		ensureBlock(nBlockNo, true);
	}

	/**
	 * 判断是否块数据是否全部缓存
	 * @return boolean
	 */
	public synchronized boolean isFullCached() {
		if (!hasValidDownMark()) {
			return false;
		}
		// With fileBlockSize 3 and bits 0, 1 and 3 set, cardinality 3 is not equal to length 4, so
		// block 2 is still missing.
		if (downMark.cardinality() == downMark.length()) {
			return true;
		}
		return false;
	}
	
	public int getBlockNo(long pos) {
		return (int)(pos/unitBlockSize);
	}
	
	public long getBlockPos(long pos) {
		return getBlockNo(pos);
	}
	
	public boolean hasBlockMark(long pos) {
		int idx = getBlockNo(pos);
		return downMark.get(idx);
	}

	public boolean hasBlockMark(int blockNo) {
		return downMark.get(blockNo);
	}

	/**
	 * 下载完成后确认下载标识
	 * @param fromIndex 下载的其始位置
	 * @param count 下载的块数
	 */
	public void setDown(int fromIndex, int count) {
		ensureBlock(fromIndex, fromIndex + count);
	}

	/**
	 * 检查文件是否存在并且完全下载
	 * @return boolean
	 */
	public boolean hasExistedWithMark(String storeType, String fileName, long nS3Time) {
		boolean bRet = false;
		String sfile = ImUtils.getDataOutFullFile(storeType, fileName);
		File file = new File(sfile);
		
		if (!file.exists()) {
			return bRet;
		}
		if (file.lastModified() != nS3Time) {
			return bRet;
		}
		if(fileCache.isCtx() && (!ImUtils.isCtxFileByHeader(file)) ) {
			return false;//不是融合文件
		}
		// A null mask means setMarkToNull already recorded a complete download, so the file counts
		// as present.
		if (downMark == null) {
			return true;
		}
		if(downMark.cardinality() == downMark.length()){
			return true;
		}
		return false;
	}
	
	public void setCliperDes(Cipher[] cliper) {
		cipherDes = cliper;
	}
	
	/**
	 * When a cipher is set, the buffer is decrypted first and the value read at offset 61. Any
	 * failure is logged and yields 0.
	 */
	public long getFreePos(byte[] buff) {
		try {
			if(cipherDes != null) {
				buff = cipherDes[1].doFinal(buff);
			}
			return ImUtils.readLong40(buff, 61);
		} catch (Exception e) {
			Logger.error(e);
			return 0;
		}
	}
	/**
	 * 保存数据到缓存文件中
	 * @param buff_
	 * @param len
	 * @param lo_  数据在文件中的起始位置
	 * @param maxHi_
	 */
	public synchronized boolean saveBlockData(byte[] buff_, int len, long lo_, long maxHi_) {
		try {
			// A block that is already marked is never written again, and the method returns false
			// for it.
			if (hasBlockMark(lo_)) {
				return false;
			}
			if(rafData instanceof RandomAccessCacheFile) {
				((RandomAccessCacheFile)rafData).seekEx(lo_);
			}else {
				rafData.seek(lo_);
			}
			int nBlockNo = getBlockNo(lo_);
			if(cipherDes != null) {
				// The cipher output overwrites the first len bytes of the caller's buffer. If the
				// output is shorter than len, the copy throws and the method returns false.
				System.arraycopy(cipherDes[1].doFinal(buff_, 0, len), 0, buff_, 0, len);
			}
			
			if(rafData instanceof RandomAccessCacheFile) {
				((RandomAccessCacheFile)rafData).writeEx(buff_, 0, len);
			}else {
				rafData.write(buff_, 0, len);
			}
			
			// The block is marked only after its bytes were written, so a failed write leaves it
			// missing.
			enableBlockMark(lo_);

			return true;
		} catch (Exception e) {
			Logger.error("saveBlockData: "+e.getMessage());
		}
		return false;
	}

	/**
	 * 关闭文件并且取消标识
	 */
	public void close() {
		try {
			if (rafData != null && bSelf) {
				rafData.close();
			}
		} catch (Exception e) {
			Logger.error("BlockData.close: " + e.getMessage());
		}
	}
}
