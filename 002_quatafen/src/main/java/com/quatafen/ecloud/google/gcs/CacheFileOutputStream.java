/*
 * Collects the bytes written for a cloud object and uploads them when closed. In append mode, the
 * object's current content is first copied into memory or into the local file `fileName`, chosen
 * by `nEnd`; otherwise writing starts from an empty buffer. `close` runs `saveData`. A file target
 * is uploaded in chunks. A buffer target is uploaded whole and then written to the local file. In
 * both cases the local file is then recorded in `ImCacheManager` with its modification time.
 */
package com.quatafen.ecloud.google.gcs;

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

public class CacheFileOutputStream extends OutputStream {
	private ImHelpInfo m_helpInfo;
	//当前输出stream.
	private OutputStream m_outputStream;

	public CacheFileOutputStream(boolean bAppend, ImHelpInfo info) throws Exception {
		m_helpInfo = info;
		if(bAppend) {
			long fileSize = info.nEnd;
			// 5*1024*1024 is 5,242,880 bytes; a size equal to that still goes to memory.
			if(fileSize <= 1024*5*1024) { //1024*1024 5M
				m_outputStream = getBlobBufferOutputStream();
			} else {
				m_outputStream = getBlobFileOutputStream();
			}
		} else {
			m_outputStream = new ByteArrayOutputStream();
		}
	}

	/**
	 * 获取ByteArrayOutputStream输出流
	 */
	public ByteArrayOutputStream getBlobBufferOutputStream() {
		ByteArrayOutputStream out = null;
		try {
			InputStream ist = ((GcsFile)m_helpInfo.oFile).getInputStream();
			out = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int nLen = 0;
			// Copies the whole object into the buffer, stopping when `read` returns 0 or -1.
			while((nLen = ist.read(buff)) > 0) {
				out.write(buff, 0, nLen);
			}
			ist.close();
			out.flush();
			return out;
		} catch(Exception e) {
			Logger.error("getBlobBufferOutputStream: " + e.getMessage());
			// A new object (nEnd 0) has nothing to keep; it starts from the empty buffer.
			if (m_helpInfo.nEnd > 0) {
				throw new RuntimeException("getBlobBufferOutputStream: " + e.getMessage(), e);
			}
		}
		return out;
	}

	/**
	 * 获取文件输出流
	 */
	public FileOutputStream getBlobFileOutputStream() {
		FileOutputStream ost = null;
		try {
			InputStream ist = ((GcsFile)m_helpInfo.oFile).getInputStream();
			((GcsFile)m_helpInfo.oFile).getInputStream();
			String outFile = m_helpInfo.fileName;
			// Opening `fileName` truncates it; the stream is then left open, so later writes land
			// after the copied content.
			ost = new FileOutputStream(outFile);
			byte[] buff = new byte[1024];
			int nLen = 0;
			while((nLen = ist.read(buff)) > 0) {
				ost.write(buff, 0, nLen);
			}
			ost.flush();
			ist.close();
			return ost;
		} catch(Exception e) {
			Logger.error("getBlobFileOutputStream: " + e.getMessage());
		}
		return ost;
	}

	@Override
	public void write(int b) throws IOException {
		m_outputStream.write(b);
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}
	
	/**
	 * The checks follow the `OutputStream` contract; `off + len < 0` catches int overflow of the
	 * sum.
	 */
	@Override
    public void write(byte[] bytes, int off, int len)
    		throws IOException {
        if (bytes == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > bytes.length || len < 0 ||
            off + len > bytes.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
		m_outputStream.write(bytes, off, len);
		// Each write is flushed at once, so a file target holds all bytes written so far.
		m_outputStream.flush();
	}

	private void saveData() {
		try {
			// With `lastTime` at 0, the record below takes the local file's modification time.
			long lastTime = 0;
			ImUtils.getCacheSystem();
			
			GcsConnect connect = (GcsConnect)(m_helpInfo.oClient);
			if(m_outputStream instanceof FileOutputStream) {
				m_outputStream.close();
				File file = new File(m_helpInfo.fileName);
				// The object is addressed as "bucket/object" for the chunked upload.
				connect.uploadBlobByChunk(m_helpInfo.bucketName + "/" + m_helpInfo.objectName, file);
			} else if(m_outputStream instanceof ByteArrayOutputStream) {
				ByteArrayOutputStream ost = (ByteArrayOutputStream)m_outputStream;
				boolean bRet = connect.uploadBufferStream(m_helpInfo.bucketName, m_helpInfo.objectName, ost.toByteArray());
				if(!bRet) {
					Logger.error("blob upload false.");
					// A failed buffer upload throws before the local copy, so neither the local
					// file nor the record is updated.
					throw new IOException("blob upload false.");
				}
				//把GCS的文件写到本地硬盘上。
				m_outputStream.close();
				FileOutputStream fo = new FileOutputStream(m_helpInfo.fileName);
				fo.write(ost.toByteArray());
				fo.close();
			} else {
				Logger.warn("upload outputstream not support.");
			}
			//更新本地信息管理
			File f = new File(m_helpInfo.fileName);
			if(lastTime > 0) {
				f.setLastModified(lastTime);
			} else {
				lastTime = f.lastModified();
			}
			ImCacheManager mgr =  ImCacheManager.getInstance();
			// The record ties store type, bucket and object to the local file and its time.
			mgr.addRecord(m_helpInfo.storeType, m_helpInfo.bucketName, m_helpInfo.objectName, m_helpInfo.fileName, lastTime);
		} catch(Exception e) {
			Logger.error("close: " + e.getMessage());
			throw new RuntimeException("close: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		// Each close uploads and records the data again. Errors are logged and rethrown unchecked.
		saveData();
	}
}
