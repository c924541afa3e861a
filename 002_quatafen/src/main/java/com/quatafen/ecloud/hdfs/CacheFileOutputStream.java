/*
 * Collects the bytes written for one object and, on close, uploads them to HDFS and records the
 * local copy in the cache manager. In append mode the existing object content is copied in first,
 * into memory when its size is at most 5 MiB and otherwise into the local file at fileName, so new
 * writes land after it. Without append, an empty memory buffer is used. saveData picks the upload
 * path from the concrete stream type.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImHelpInfo;
import com.quatafen.ecloud.util.ImUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.fs.FileStatus;

public class CacheFileOutputStream extends OutputStream {
	private ImHelpInfo m_helpInfo;
	private OutputStream m_outputStream;
	
	public CacheFileOutputStream(final boolean bAppend, ImHelpInfo info) {
		m_helpInfo = info;
		if (bAppend) {
			long fileSize = info.nEnd;
			
			// 5 * 1024 * 1024 is 5,242,880 bytes, and nEnd is taken as the existing size.
			if (fileSize <= 5 * 1024 * 1024) {
				m_outputStream = getBlobBufferOutputStream();
			} else {
				m_outputStream = getBlobFileOutputStream();
			}
			
			return;
		}
		
		m_outputStream = new ByteArrayOutputStream();
	}
	
	public ByteArrayOutputStream getBlobBufferOutputStream() {		
		ByteArrayOutputStream out = null;
		
		try {			
			InputStream ist = ((HdfsFile)m_helpInfo.oFile).getInputStream();
			out = new ByteArrayOutputStream();
			
			byte[] buff = new byte[1024];
			int nLen = 0;
			while ((nLen = ist.read(buff)) > 0) {
				out.write(buff, 0, nLen);
			}
			ist.close();

			out.flush();
			return out;
		} catch (Exception e) {
			Logger.error("getBlobBufferOutputStream: " + e.getMessage());
			// On failure no partly filled buffer is returned. A new object (nEnd 0) has nothing to
			// keep; it starts from the empty buffer.
			if (m_helpInfo.nEnd > 0) {
				throw new IllegalStateException("getBlobBufferOutputStream: " + e.getMessage(), e);
			}
		}
		return out;
	}
	
	public FileOutputStream getBlobFileOutputStream() {
		FileOutputStream ost = null;

		try {
			InputStream ist = ((HdfsFile)m_helpInfo.oFile).getInputStream();
			
			String outFile = m_helpInfo.fileName;
			// Opening the file truncates it. After the copy the stream is left open at the end, so
			// later writes append.
			ost = new FileOutputStream(outFile);
			
			byte buff[] = new byte[1024];
			int nLen = 0;
			while ((nLen = ist.read(buff)) > 0) {
				ost.write(buff, 0, nLen);
			}	
			ost.flush();
			ist.close();
			
			return ost;
		} catch (Exception e) {
			Logger.error("getBlobFileOutputStream: " + e.getMessage());
		}
		
		return ost;
	}
	
	public void write(int i) throws IOException {
		m_outputStream.write(i);
	}
	
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || off > b.length || len < 0 || off + len > b.length
				|| off + len < 0) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		
		m_outputStream.write(b, off, len);
		m_outputStream.flush();
	}
	
	private void saveData() {
		try {
			long lastTime = 0;
			long fileSize = 0;
			
			ImUtils.getCacheSystem();
			HdfsConnect connect = (HdfsConnect)m_helpInfo.oClient;		
			String storePath = ImUtils.getStorePath(m_helpInfo.bucketName, m_helpInfo.objectName);
			
			// The file branch reads no remote timestamp, so lastTime stays 0 and the local file's
			// own modification time is recorded below.
			if (m_outputStream instanceof FileOutputStream) {
				m_outputStream.close();
				
				File file = new File(m_helpInfo.fileName);
				fileSize = file.length();
				connect.uploadFilesByChunk(storePath, file);
			} else if (m_outputStream instanceof ByteArrayOutputStream) {
				ByteArrayOutputStream ost = (ByteArrayOutputStream)m_outputStream;
				// toByteArray returns a fresh copy on each call.
				fileSize = ost.toByteArray().length;
				if (!connect.uploadBuffer(storePath, ost.toByteArray()))
					throw new IOException(storePath + " upload false.");
				FileStatus status = connect.getFileStatus(m_helpInfo.objectName);
				lastTime = status.getModificationTime();
				long cloudLeng = status.getLen();
				// A length mismatch is only logged, and the upload still counts as done.
				if (cloudLeng != fileSize)
					Logger.error("blob upload false.");		
				// The local copy at fileName is rewritten so the cache record points to content
				// matching the upload.
				FileOutputStream fo = new FileOutputStream(m_helpInfo.fileName);
				fo.write(ost.toByteArray());
				fo.close();
				
				m_outputStream.close();
			} else {
				Logger.warn("upload outputstream not support.");		
			}
			
			File f = new File(m_helpInfo.fileName);
			// The local file takes the remote modification time when one was read, so the recorded
			// time and the file agree.
			if (lastTime > 0) {
				f.setLastModified(lastTime);
			} else {
				lastTime = f.lastModified();
			}
			
			//保存记录		
			ImCacheManager mgr = ImCacheManager.getInstance();
			mgr.addRecord(m_helpInfo.storeType, m_helpInfo.bucketName, m_helpInfo.objectName,
					m_helpInfo.fileName, lastTime);
			
		} catch(Exception e) {
			Logger.error("close: " + e.getMessage());
			// Any failure surfaces unchecked from close, and the cache record is not added.
			throw new RuntimeException("close: " + e.getMessage(), e);
		}
	}
	
	public void close() {
		saveData();		
	}
}
