/*
 * Collects bytes destined for a cloud object and uploads them when the stream is closed. In append
 * mode the object's current content is copied in first, into memory for sizes up to 5 MiB or
 * otherwise into the local file named by the info, so new writes follow it. In non-append mode
 * writing starts from an empty memory buffer. Closing uploads the data, copies the object's
 * last-modified time onto the local file, and adds a record to the cache manager.
 */
package com.quatafen.ecloud.ali.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.ObjectMetadata;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImHelpInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheFileOutputStream extends OutputStream {
	private OutputStream m_outputStream;
	private ImHelpInfo m_helpInfo;
	
	/**
	 * 获取打开方式，true为追加读取，false为重新创建，需要根据
	 * 缓存类型的大小来决定是往内存流写入还是往磁盘文件写入
	 * @param bAppend
	 * @param info 流参数对象
	 */
	public CacheFileOutputStream(boolean bAppend, ImHelpInfo info) {
		m_helpInfo = info;
		if(bAppend) {
			// nEnd serves as the object's size here.
			long fileSize = info.nEnd;
			// The threshold is 5 × 1024 × 1024 = 5,242,880 bytes; an object of exactly that size
			// still goes to memory.
			if(fileSize <= 1024*1024*5) {//5M内用内存流
				m_outputStream = this.getCloudBufferOutputStream();
			} else { //写文件
				m_outputStream = this.getCloudFileOutputStream();
			}
		} else {
			m_outputStream = new ByteArrayOutputStream();
		}
	}
	
	/**
	 * 获取云对象内存流
	 * @return
	 */
	public ByteArrayOutputStream getCloudBufferOutputStream() {
		ByteArrayOutputStream out = null;
		try {
			InputStream ist = ((OssFile)m_helpInfo.oFile).getInputStream();
			out = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int nLen = 0;
            // The copy ends when read returns 0 or -1.
            while ((nLen = ist.read(buff)) > 0)
                out.write(buff, 0, nLen);
            out.flush();
            
		} catch(Exception e) {
			Logger.error("getCloudBufferOutputStream: " + e.getMessage());
			// A failed read is tolerated only when nEnd is zero or less; otherwise it is rethrown
			// wrapped.
			if(m_helpInfo.nEnd > 0) //对象不存在或为空时从空内存流开始
				throw new IllegalStateException("getCloudBufferOutputStream failed", e);
		}
		return out;
	}
	
	/**
	 * 获取云对象文件流
	 * @return m_outputStream
	 */
	public FileOutputStream getCloudFileOutputStream() {
		FileOutputStream ost = null;
		InputStream ist = null;
		try {
			ist = ((OssFile)m_helpInfo.oFile).getInputStream();
			String outFile = m_helpInfo.fileName;
			
            // Opening without append truncates the local file, so it holds exactly the copied
            // object, and the stream stays open for the caller's writes.
            ost = new FileOutputStream(outFile);
            byte[] buff = new byte[1024];
            int nLen = 0;
            while ((nLen = ist.read(buff)) > 0)
            	ost.write(buff, 0, nLen);
            ost.flush();
		} catch(Exception e) {
			Logger.error("getOssFileOutputStream: " + e.getMessage());
			// The partly written file stream is closed before the failure is rethrown.
			if(ost != null) {
				try { ost.close(); } catch(IOException ex) { }
			}
			throw new IllegalStateException("getCloudFileOutputStream failed", e);
		} finally {
			if(ist != null) {
				try { ist.close(); } catch(IOException ex) { }
			}
		}
		return ost;
	}

	/**
	 * 写流入流
	 * @param b
	 * @throws IOException
	 */
	@Override
	public void write(int b) throws IOException {
		// One byte, the low eight bits of b.
		m_outputStream.write(b);
	}

	/**
	 * 直接传输buffer字节
	 * @param buffer
	 * @throws IOException
	 */
	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	/**
	 * 写数据缓冲区
	 * @param buffer 数据缓冲对象
	 * @param off 下标偏移位置
	 * @param len 写入字节数
	 * @throws IOException
	 */
	@Override
	public void write(byte buffer[], int off, int len) throws IOException {
		if (buffer == null) 
			throw new NullPointerException();
        
        // The (off + len) < 0 test catches int overflow; for example, off 1 with len
        // Integer.MAX_VALUE wraps negative.
        if ((off < 0) || (off > buffer.length) || (len < 0) || ((off + len) > buffer.length) || ((off + len) < 0))
        	throw new IndexOutOfBoundsException();
        
        if(len == 0)
            return;
        
		m_outputStream.write(buffer, off, len);
        // Each write is flushed, so a file-backed stream has its data on disk before close.
        m_outputStream.flush();
	}
	
	/**
	 * 将缓存数据刷新到对方
	 */
	private void saveData() throws IOException {
		try {
			OssConnect connect = (OssConnect)m_helpInfo.oClient;
			OSS eClient = connect.getClient();
			// The file stream is closed before the upload so the multipart upload reads the
			// complete file.
			if(m_outputStream instanceof FileOutputStream) {//写文件流的方式保存到Oss
				m_outputStream.close();
				//往阿里云基于文件上传
				File file = new File(m_helpInfo.fileName);
				if(!OssTransmitData.putCloudMultipartObject(eClient, m_helpInfo.bucketName, 
						m_helpInfo.objectName, file))
					throw new IOException("Oss write false.");
				
			} else if(m_outputStream instanceof ByteArrayOutputStream) {//写buffer方式保存到Oss
				ByteArrayOutputStream ost = (ByteArrayOutputStream)m_outputStream;
				//往对方基于流上传
				boolean bRet = OssTransmitData.putCloudObject(eClient, m_helpInfo.bucketName, 
						m_helpInfo.objectName, ost.toByteArray());
				if(!bRet)
					throw new IOException("Oss write false.");
				// The local cache file is written only after the upload succeeded, so it matches
				// the object.
				FileOutputStream fo = new FileOutputStream(m_helpInfo.fileName);
				fo.write(ost.toByteArray());
				fo.close();
				
				m_outputStream.close();
			} else {
				Logger.warn("upload outputstream not support.");
			}
			
			
			//获取对象元数据
			ObjectMetadata head = eClient.headObject(m_helpInfo.bucketName, m_helpInfo.objectName);
			File f = new File(m_helpInfo.fileName);
			long lastTime = 0;
			
			if(head != null) {
				lastTime = head.getLastModified().getTime();
				f.setLastModified(lastTime);//上次修改时间数据同步
			} else {
				lastTime = f.lastModified();
			}
			
			//更新文件到缓存记录表
			ImCacheManager mgr = ImCacheManager.getInstance();
			mgr.addRecord(m_helpInfo.storeType, m_helpInfo.bucketName, 
					m_helpInfo.objectName, m_helpInfo.fileName, null, lastTime);
		} catch (Exception e) {
			Logger.error("close: " + e.getMessage());
			throw new IOException("close: " + e.getMessage(), e);
		}
	}
	
	/**
	 * 执行文件关闭操作
	 */
	@Override
	public void close() throws IOException {
		// Closing is what uploads the data. Errors are logged and thrown to the caller.
		saveData();
	}
}
