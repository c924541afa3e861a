package com.quatafen.ecloud.microsoft.blob;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

/**
 * Azure管理云端文件缓存对象
 *
 */
public class BlobRandomAccessCacheFile extends RandomAccessCacheFile {

	/**
	 * 数据缓存对象
	 */
	private BlobFileCache fileCache; 
	private CloudRangeData edata; // 从云端读数据的流

	/**
	 * 缓存文件访问对象，默认访问模式是read&write
	 * @param fc FileCache对象。
	 * @throws Exception
	 */
	public BlobRandomAccessCacheFile(FileCache fc, InputStream remoteStream) throws Exception {
		this("rw", fc, remoteStream); //$NON-NLS-1$
	}
	
	/**
	 * @param model  访问缓存文件的方式，可以为read或write。
	 * @param fc FileCache对象。
	 * @throws Exception
	 */
	public BlobRandomAccessCacheFile(String model, FileCache fc, InputStream remoteStream) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}
	
	/**
	 * 构建访问缓存文件对象。
	 * @param fileName 待访问的文件名。
	 * @param model    模式可以为read或者write。
	 * @param fileSize 当前文件缓存的大小
	 * @param fc FileCache文件缓存对象。
	 * @param remoteStream 当前的输入流。
	 * @throws Exception
	 */
	public BlobRandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, InputStream remoteStream) throws Exception {
		super(remoteStream, fileName, fileSize, model);

		fileCache = (BlobFileCache)fc;
		// Block data must be initialised on the cache before setBlockMark takes it.
		fileCache.initBlockData(this); // 初始化块描述
		setBlockMark(fileCache.getBlockData());
	}
	
	/**
	 * 定位文件的指针到pos位置
	 */
	@Override
	public void seek(long pos)  {
		try {
			testPrint(pos);
			super.seek(pos);
		}
		catch (Exception e) {
			Logger.error("cache seek: "+e.getMessage());
		}
	}
	
	/**
	 * 下载没有落地的缓存块，优化读取速度，（串口执行。）
	 */
	public void downloadSurplusBlock() {
		BlockData block = fileCache.getBlockData();
		if (block == null) return;
		
		BitSet downMark = block.getDownMark();
		if (downMark == null) return;
		int nLen =  downMark.length();
		int unitBlockSize = ImUtils.getCacheSystem().getBlockBufferSize(); // 块大小
		for (int i=0; i<nLen; i++) {  // 没有下载的数据块
			if (!downMark.get(i)) { // 没有下载
				// Seeking to the start of a block that is not yet loaded causes it to be fetched.
				// The sentinel bit that BlockData keeps at the block count makes length() reach every
				// block up to the end of the file.
				seek((long)i*unitBlockSize);
			}
		}
	}

	/**
	 * 关闭文件输入流，释放资源，更新Cache的描述文件。
	 */
	@Override
	public void close() throws IOException {
		try {
			if (fileCache.getOption().getCachedEnabled()) { // 若开启缓存
				// With option "c", the remaining blocks are fetched before closing, and the
				// download is marked finished.
				if (fileCache.hasOptionVal("c")) { // 关闭前下载完成 
					downloadSurplusBlock();
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			
			// Order matters here. The cloud stream closes first, then this file, then the cache,
			// which writes its description only when unused. Without caching, the local copy is
			// deleted last.
			if (edata != null) edata.close();
			super.close();
			fileCache.close(); //关闭缓存文件的流与写描述文件
			if (!fileCache.getOption().getCachedEnabled()) { //没开缓存时 在关闭后删除本地缓存文件
				 fileCache.deleteCacheFile();
			}
		}
		catch(Exception e) {
			Logger.error("BlobRandomAccessCacheFile::close: ", e);
		}
	}
	
	/**
	 * 保存描述文件，更新读点字节到描述文件中。
	 */
	@Override
	public void saveBlockFlag() {
		// The record is saved only after five block writes have accumulated, and then the counter
		// restarts, which limits how often it is written.
		if (nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}
	
	
	/**
	 * 获取Object调错
	 * @param pos byte位置
	 * @return size
	 */
	@Override
	public int previousReadData(long pos) {
		int nRead=-1;
		if (BlobFileCache.bTestCtx) {
			// edata is created once, on the first read, and reused for every later position.
			if (edata == null) {
				String fileName = BlobFileCache.getTestCloudObject(fileCache.getObjectName(), "CacheAccessFile200");
				edata = new CloudRangeData(null, fileName, conf.bufSize_, fileCache, this);
			}
			nRead = edata.testCloudObject(pos);
		}
		else {		
			if (edata == null) {
				BlobConnect c = fileCache.getOption().getConnect();
				edata = new CloudRangeData(c.getClient(), null, conf.bufSize_, fileCache, this);
			}
			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}
}
