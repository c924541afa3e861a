/*
 * Wraps one HdfsFileCache as a CacheFile and serves its data in one of three ways: a direct remote
 * stream, a downloaded local copy, or random access over a remote stream. The CacheSystem and its
 * HdfsCacheSystem app come from ImUtils.getCacheSystem, and the app's current option supplies the
 * connection for downloads and writes. getInputStream and getRandomAccessFile fill the inherited
 * inputStream and randomAccessFile fields. read uses those fields and then releases them through
 * close. Writes go through a CacheFileOutputStream built from an ImHelpInfo describing the object
 * and its local file, while delete and move first drop the path from the cache map.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.dm.RandomOutputStream;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImHelpInfo;
import com.quatafen.ecloud.util.ImUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Remote file object stored on HDFS, backed by a local cache file
 */
public class HdfsFile extends CacheFile {
	//Cache system and the HDFS application behind it
	private CacheSystem sys = ImUtils.getCacheSystem();
	/**
	 * This field initializer runs before the constructor body. The store provider's app must be an
	 * HdfsCacheSystem, or creating any HdfsFile throws ClassCastException.
	 */
	private HdfsCacheSystem app = (HdfsCacheSystem) sys.getStoreProvider().getApp();

	public HdfsFile(FileCache fc) {
		// A null charset is passed on to the inherited constructor.
		this(fc, null);
	}

	/**
	 * After super() sets up the cache, it is linked back to this file. HdfsFileCache.realyRead
	 * depends on that link to open this file's streams.
	 */
	public HdfsFile(FileCache fc, String charset) {
		super(fc, charset);
		((HdfsFileCache)fc).setBlobFile(this);
	}

	@Override
	public HdfsFileCache getFileCache() {
		return (HdfsFileCache)fileCache;
	}

	/**
	 * Get data flow
	 * For ctx files, or if caching is disabled, read the remote stream directly;
	 * Otherwise, the cache file will be downloaded and the InputStream of the cache file fileName will be opened
	 */
	@Override
	public InputStream getInputStream() {
		try {
			// ctx files always stream straight from the remote file. They are read randomly, not
			// through a downloaded copy.
			if (fileCache.isCtx()) {
				inputStream = getFileCache().getInputStream(true);
			} else if (!sys.getStoreOption().getCachedEnabled()) {
				// With caching off, any old local copy is removed before streaming. The buffer is
				// ten cache blocks, e.g. a 65536-byte block gives a 655360-byte buffer.
				getFileCache().deleteCacheFile();
				inputStream = new BufferedInputStream(getFileCache().getInputStream(true), sys.getBlockBufferSize() * 10);
			} else { //Cache data file
				// A non-null result from super means a usable cached stream already exists, so
				// nothing is downloaded.
				inputStream = super.getInputStream();
				if (inputStream != null)
					return inputStream;
				
				// A null target downloads into the default cache file, which is the name opened on
				// the next line.
				downloadFile(null);
				inputStream = new FileInputStream(fileCache.getFileName());
			}
		} catch (Exception e) {
			// Failures are only logged. Callers must expect a null stream or whatever stream the
			// field held before.
			Logger.error("BlobFile::getInputStream: " + e);
		}
		return inputStream;
	}

	//Get the output stream, written through a CacheFileOutputStream
	@Override
	public OutputStream getOutputStream(boolean isAppend) {
		// Failures are logged and return null, so callers must check the result before writing.
		try {
			ImHelpInfo info = new ImHelpInfo();
			// The stream keeps a reference back to this file through oFile.
			info.oFile = this;
			
			//Find connection parameters
			info.storeType = getFileCache().getStoreType();
			info.bucketName = getFileCache().getBucketName();
			info.objectName = getFileCache().getObjectName();
			// The local data file is derived from store type and object path, the same way
			// HdfsFileCache derives its cache file name (its bucketName is the HDFS root path).
			info.fileName = ImUtils.getDataOutFullFile(info.storeType, info.objectName);
			
			// nEnd is the current remote length, where appended data begins.
			info.nEnd = fileCache.getFileLength();
			// The client is read from the app's option at each call, so every new stream uses the
			// connection that is current at that moment.
			info.oClient = app.getOption().getConnect();
			CacheFileOutputStream cacheOut = new CacheFileOutputStream(isAppend, info);
			return cacheOut;
		} catch (Exception e) {
			Logger.error("HdfsFile::getInputStream: " + e);
			return null;
		}
	}
	
	@Override
	public RandomOutputStream getRandomOutputStream(boolean isAppend) {
		// Random output is not offered, so callers always get null here.
		return null;
	}
	
	/**
	 * Get random reading/writing stream, only for ctx type
	 * If caching is enabled, it will try to use the cache file when performing random read operations
	 * Otherwise the data is kept in memory
	 */
	@Override
	public RandomAccessFile getRandomAccessFile() {
		try {
			// Random access exists only for ctx files. Every other file gets null.
			if (!fileCache.isCtx()) {
				return null;
			}
			if (sys.getStoreOption().getCachedEnabled()) {
				// An already opened cached random file is reused before a new one is built.
				randomAccessFile = super.getRandomAccessFile();
				if (randomAccessFile != null)
					return randomAccessFile;
				
				// With bTestCtx set, a local test object named by getTestCloudObject replaces the
				// remote stream, and the length passed is that local file's length.
				if (HdfsFileCache.bTestCtx) {
					String fileName = HdfsFileCache.getTestCloudObject(fileCache.getObjectName(), "RandomCache100");
					randomAccessFile = new HdfsRandomAccessCacheFile(fileCache.getFileName(), "rw", new File(fileName).length(),
							fileCache, new FileInputStream(fileName));
				} else {
					// The cache-backed random file is built from the cache and a freshly opened
					// remote stream.
					randomAccessFile = new HdfsRandomAccessCacheFile(fileCache, getFileCache().getInputStream(true));
				}
			} else {
				if (HdfsFileCache.bTestCtx) {
					String fileName = HdfsFileCache.getTestCloudObject(fileCache.getObjectName(), "MemoryAccess100");
					randomAccessFile = new HdfsRandomAccessMemoryFile(new FileInputStream(fileName),
							fileCache, fileCache.getFileLength());
				} else {
					// The length passed here is the remote length held by the cache.
					randomAccessFile = new HdfsRandomAccessMemoryFile(getFileCache().getInputStream(true), fileCache,
							getFileCache().getFileLength());
				}
			}
			return randomAccessFile;
		} catch (Exception e) {
			Logger.error("BlobFile.getRandomAccessFile: " + e.getMessage());
			return null;
		}
	}

	@Override
	public long lastModified() {
		// Both the timestamp and the size come from the remote metadata held by the cache, not
		// from the local copy.
		return fileCache.getCloudLastModified();
	}

	@Override
	public long size() {
		return fileCache.getFileLength();
	}

	//Close the opened random access file and input stream
	void close() {
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
				randomAccessFile = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {
			Logger.error("blobFile close: " + e.getMessage());
		}
	}

	/**
	 * Reset the file name, if the file is already open, the file content remains unchanged
	 */
	@Override
	public void setFileName(String fileName) {
		fileCache.setFileName(fileName);
	}

	@Override
	public boolean exists() {
		try {
			// Existence is checked against the remote store rather than the local cache file, and
			// any error counts as absent.
			return getFileCache().isBlobExisted();
		} catch (Exception e) {
			Logger.error("BlobFile.exists: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean delete() {
		String storePath = getFileCache().getObjectName();
		// The cache entry is dropped before the local and remote files. Only the remote deletion
		// decides the return value.
		sys.removeFileCache(storePath);
		boolean bRet = fileCache.deleteLocalFile(); //Delete cache file in cache directory
		bRet = getFileCache().delete();
		return bRet;
	}

	//Move the file, a null path deletes it
	@Override
	public boolean move(String path, String opt) {
		boolean bOk = false;
		try {
			if (path == null) {
				// A null path reuses delete, so the cache entry, the local copy and the remote
				// file are all removed.
				bOk = delete();
			} else {
				String storePath = getFileCache().getObjectName();
				// The cache entry for the old path is dropped before the local and remote move.
				sys.removeFileCache(storePath);
				// The inherited move runs before the remote move, and only the remote result is
				// returned. An exception from either one gives false.
				super.move(path, opt);
				bOk = getFileCache().move(path, opt);
			}
		} catch (Exception e) {
			Logger.error("move: " + e.getMessage());
		}
		return bOk;
	}

	/**
	 * Download the cloud object to the specified local file
	 * @throws Exception
	 */
	public boolean downloadFile(File localFile) throws Exception {
		// This overload always overwrites rather than appends.
		return downloadFile(localFile, false);
	}

	/**
	 * Download the cloud object to the specified local file
	 * @param localFile      The specified local file, null is the default cache file
	 * @param bAppend        Is it appended to the local tail
	 * @throws Exception
	 */
	public boolean downloadFile(File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		try {
			if (fileCache == null) {
				throw new Exception("fileCache " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
			// This shortcut applies only to a caller-supplied file. With null, the default cache
			// file is checked further down.
			if (fileCache.hasExistedWithMark() && localFile != null && localFile.exists()) {
				return true;
			}
			String storePath = getFileCache().getObjectName();
			long filesize = fileCache.getFileLength();
			// getFileLength returns 0 for a missing handle or a failed lookup, so zero length is
			// reported as a missing object.
			if (filesize == 0) {
				throw new RQException(storePath + " " + EcloudMessage.get().getMessage("cloud.not.existed"));
			}
			if (!bAppend) {
				if (localFile == null) {
					// In this branch the default cache file is neither checked nor deleted before
					// conn.download runs.
					localFile = new File(fileCache.getFileName());
				} else {
					// Without append, a valid existing copy is reused and marked finished.
					// Otherwise the old file is deleted so the download starts empty.
					if (checkCacheFileExisted(localFile)) {
						getFileCache().downloadFinished();
						return true;
					}
					if (localFile.exists())localFile.delete();
				}
			} else {
				// In append mode a caller-supplied file is kept as is so data lands at its end.
				// Only the default cache file is checked or reset.
				if (localFile == null) {
					localFile = new File(fileCache.getFileName());
					if(checkCacheFileExisted(localFile)) return true;
					if (localFile.exists())localFile.delete();
				}
			}
			ImUtils.mkdirPath(localFile.getParent());
			HdfsConnect conn = app.getOption().getConnect();
			// bAppend is passed through, so the connection decides whether data goes at the end of
			// an existing file.
			bRet = conn.download(storePath, localFile, bAppend);
			if (bRet) {
				// The cache is pointed at the new local file only when the download went
				// elsewhere. The path comparison ignores case.
				if (!fileCache.getDataFile().getAbsolutePath().equalsIgnoreCase(localFile.getAbsolutePath())) {
					fileCache.setLocalFile(localFile);
				}
				// The cache is marked finished only when the download reports success. A false
				// result leaves the mark unset and returns false.
				getFileCache().downloadFinished();
			}
		} catch (Exception e) {
			Logger.error("Blob Download: ", e);
			// The cause is logged here, and the caller sees only a generic download failure.
			throw new Exception("Blob " + EcloudMessage.get().getMessage("cloud.download.false"));
		}
		return bRet;
	}

	public void realyRead(long startBlockNo,int count) {
		// Forwards directly to the cache with no range checks.
		fileCache.realyRead(startBlockNo, count);
	}

	/**
	 * Read count bytes starting at pos
	 */
	public byte[] read(long pos,long count) {
		try {
			int off = 0;//Get index at current location
			int nRead = 0;
			// A start past the end is only logged. count then turns negative (size 100, pos 120
			// gives -20), the array allocation throws, and null is returned.
			if (pos > size())
				Logger.error("pos:" + pos + " has more than " + size());

			// The request is clipped to the end of the file, e.g. size 100, pos 90, count 20 reads
			// 10 bytes.
			if (pos + count > size()) {
				count = size() - pos;
			}
			// count must fit in an int, because one array holds the whole result.
			int nLen = (int) count;
			byte[] buf = new byte[nLen];
			// ctx files are read through the random access file, and one already held in the field
			// is reused.
			if (fileCache.isCtx()) {
				if (randomAccessFile == null)
					randomAccessFile = getRandomAccessFile();
				if (pos > 0)
					randomAccessFile.seek(pos);
				// Reading stops at end of data or when nLen reaches 0, since a zero-length read
				// returns 0.
				while ((nRead = randomAccessFile.read(buf, off, nLen)) > 0) {
					off += nRead;
					pos += nRead;
					nLen -= nRead; // Number of bytes reduced
				}
			} else {
				// The field is cleared so that the stream used comes from this call to
				// getInputStream.
				inputStream = null;
				// If getInputStream returns null, the skip or read throws, and the method returns
				// null.
				inputStream = getInputStream();
				ImUtils.skip(inputStream, pos);
				while ((nRead = inputStream.read(buf, off, nLen)) > 0) {
					off += nRead;
					pos += nRead;
					nLen -= nRead;
				}
			}
			// Streams are closed after every call, so each read reopens and repositions from the
			// start.
			close();//Close the streams opened for reading
			return buf;
		} catch (Exception e) {
			Logger.error("BlobFile read: ", e);
			return null;
		}
	}

}
