/*
 * Serves an OSS object as a local random-access cache file that is filled block by block. Every
 * constructor ends in the full one. That one hands the remote stream, name, size and mode to the
 * base class, then casts the FileCache to OssFileCache and wires its block data in as the block
 * mark. Range reads go through previousReadData, which builds one CloudRangeData on first use and
 * reuses it. close shuts that down, may fetch the remaining blocks, closes the file and the cache,
 * and deletes the cache file when caching is off.
 */
package com.quatafen.ecloud.ali.oss;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

// 按块访问阿里OSS文件并缓存到本地的随机访问文件.
// 构造函数传入的InputStream remoteStream用来接收远程数据.
public class OssRandomAccessCacheFile extends RandomAccessCacheFile {
	private OssFileCache fileCache;
	private CloudRangeData edata;

	public OssRandomAccessCacheFile(FileCache fc, InputStream remoteStream)
			throws Exception {
		this("rw", fc, remoteStream);
	}

	public OssRandomAccessCacheFile(String model, FileCache fc,
			InputStream remoteStream) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}

	public OssRandomAccessCacheFile(String fileName, String model,
			long fileSize, FileCache fc, InputStream remoteStream)
			throws Exception {
		super(remoteStream, fileName, fileSize, model);

		// The cast throws ClassCastException for any FileCache that is not an OssFileCache;
		// initBlockData must run before getBlockData so that the mark passed on is the initialised
		// one.
		fileCache = (OssFileCache) fc;
		fileCache.initBlockData(this);
		setBlockMark(fileCache.getBlockData());
	}

	@Override
	public void seek(long pos) {
		// Failures are logged rather than thrown, so downloadSurplusBlock keeps going after one
		// block fails.
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("OssRaf seek: " + e.getMessage());
		}
	}

	// 下载缓存文件中全部未下载的文件块
	public void downloadSurplusBlock() {
		BlockData block = fileCache.getBlockData();
		if (block == null)
			return;
		BitSet downMark = block.getDownMark();
		if (downMark == null)
			return;

		// The sentinel bit that BlockData keeps at the block count makes length() reach every
		// block up to the end of the file.
		int nLen = downMark.length();
		int unitBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
		for (int i = 0; i < nLen; ++i) {
			if (downMark.get(i)) {// 跳过已下载的块
				continue;
			}
			// The long cast keeps the offset from overflowing: block 40000 with a 65536-byte block
			// size is 2621440000, beyond the int range.
			this.seek((long) i * unitBlockSize);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if (edata != null) {
				edata.close();
			}
			// The range source is closed before the file and the cache, and the cache file is
			// deleted only after both have been closed.
			if (fileCache.getOption().getCachedEnabled()) {
				// 下载剩余的未下载过的文件块
				if (fileCache.hasOptionVal("c")) {// 强行再多下载一次剩余块
					downloadSurplusBlock();
					fileCache.downloadFinished();// 标记已经完成了下载全部文件块
				}// 否则不下载

				// 同步文件最后更新时间
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}

			super.close();
			fileCache.close();

			if (!fileCache.getOption().getCachedEnabled()) {// 缓存无效
				// 删除文件
				fileCache.deleteCacheFile();
			}
		} catch (Exception x) {
			Logger.error("OssRandomAccessCacheFile::close: ", x);
		}
	}

	@Override
	public void saveBlockFlag() {
		// Progress is saved only after five or more block writes, and the counter then starts
		// again at zero.
		if (nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}

	@Override
	@SuppressWarnings("resource")
	public int previousReadData(long pos) {
		int nRead = -1;
		// In the test context the range source gets a test object name and no client; otherwise it
		// gets the connection's client and no name.
		if (OssFileCache.bTestCtx) {
			if (edata == null) {
				String fileName = OssFileCache.getTestCloudObject(
						fileCache.getObjectName(), "CacheAccessFile200");
				edata = new CloudRangeData(null, fileName, conf.bufSize_,
						fileCache, this);
			}
			nRead = edata.testCloudObject(pos);
		} else {
			if (edata == null) {
				OssConnect c = fileCache.getOption().getConnect();
				edata = new CloudRangeData(c.getClient(), null,
						conf.bufSize_, fileCache, this);
			}

			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}

}
