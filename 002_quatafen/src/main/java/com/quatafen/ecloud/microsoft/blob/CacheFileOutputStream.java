/*
 * Gathers bytes written for a blob and, on close, uploads them and refreshes the local cache. In
 * append mode the existing blob is first copied in: into memory when nEnd is at most 5 MiB, or
 * into the local cache file otherwise, so later writes land after it. Otherwise writing starts
 * from an empty memory buffer. close runs saveData, which uploads the gathered bytes, makes sure
 * the local file holds them, and registers that file with ImCacheManager under its modification
 * time.
 */
package com.quatafen.ecloud.microsoft.blob;

import com.microsoft.azure.storage.blob.CloudBlob;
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

/**
 * OutputStream for local cache file
 *
 */
public class CacheFileOutputStream extends OutputStream {
	/**
	 * Azure Blob help object
	 */
	private ImHelpInfo m_helpInfo;
	
	/**
	 * local cache outputstream
	 */
	private OutputStream m_outputStream;
	
	/**
	 * constructor function
	 * @param bAppend
	 * @param info
	 */
	public CacheFileOutputStream( boolean bAppend,  ImHelpInfo info){
		m_helpInfo = info;
		
		if(bAppend){
			long fileSize = info.nEnd;
			// The threshold is 5*1024*1024 = 5,242,880 bytes: a size of exactly 5,242,880 stays in
			// memory, while 5,242,881 goes to the file.
			if( fileSize <= 5*1024*1024){// save buffer outputstream
				m_outputStream = getBlobBufferOutputStream();
			}else{//save file outputstream
				// The returned stream is left open after the copy, so appended writes follow the
				// downloaded content in the same file.
				m_outputStream = getBlobFileOutputStream();
			}
		}else{
			m_outputStream = new ByteArrayOutputStream();
		}
	}

	/**
	 * get cache file from azure blob inputstream
	 * @return
	 */
	public ByteArrayOutputStream getBlobBufferOutputStream(){
		 ByteArrayOutputStream out = null;
		 try{
			 InputStream ist = ((BlobFile)m_helpInfo.oFile).getInputStream();
			 out = new ByteArrayOutputStream();
			  byte[] buff = new byte[1024];
			  int nLen = 0;
			  // The loop stops on -1 and also on a read that returns 0 bytes.
			  while((nLen=ist.read(buff))>0){
				  out.write(buff, 0, nLen);
			  }
			  out.flush();
			  ist.close();
			  return out;
		 }catch(Exception e){
			 Logger.error("getBlobBufferOutputStream: " +e.getMessage());
			 // When nEnd is zero or less, the failure is only logged and the method returns
			 // whatever buffer it has.
			 if (m_helpInfo.nEnd > 0) // a new blob has no content to keep
				 throw new RuntimeException("getBlobBufferOutputStream: " + e.getMessage(), e);
		 }
		 return out;
	}
	
	/**
	 * save the object(file) to local cache
	 * @return
	 */
	public FileOutputStream getBlobFileOutputStream(){
		FileOutputStream ost = null;
		 try{
			 InputStream ist = ((BlobFile)m_helpInfo.oFile).getInputStream();
			 String outFile = m_helpInfo.fileName;
			 // The file is not opened in append mode, so any earlier contents of the cache file
			 // are replaced by the blob's copy.
			 ost = new FileOutputStream(outFile);
			  byte[] buff = new byte[1024];
			  int nLen = 0;
			  while((nLen=ist.read(buff))>0){
				  ost.write(buff, 0, nLen);
			  }
			  ost.flush();
			  ist.close();
			  return ost;
		 }catch(Exception e){
			 Logger.error("getBlobFileOutputStream: " +e.getMessage());
			 throw new RuntimeException("getBlobFileOutputStream: " + e.getMessage(), e);
		 }
	}
	
	/**
	 * save 1byte to outputstream
	 */
	public void write(int b) throws IOException {
		m_outputStream.write(b);
	}
	
	/**
	 * append the buffer size data into cache file
	 */
	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}
	
	/**
	 * append the data(len) which are beginning off
	 */
	public void write(byte[] bytes, int off, int len) throws IOException {
		  if (bytes == null)
            throw new NullPointerException();
        else if ((off < 0) || (off > bytes.length) || (len < 0) ||
                   ((off + len) > bytes.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
		  m_outputStream.write(bytes, off, len);
		  // Flushing after every write pushes bytes to the file at once in the file case.
		  m_outputStream.flush();	
	}


	//upload data
	private void saveData()
	{		
		try{
			long lastTime = 0;
			long fileSize = 0;
			ImUtils.getCacheSystem();
			BlobConnect connect = (BlobConnect)m_helpInfo.oClient;

			String storePath=m_helpInfo.bucketName+"/"+m_helpInfo.objectName;
			if(m_outputStream instanceof FileOutputStream){
				// The stream is closed before uploading so that all written bytes are on disk and
				// counted by file.length().
				m_outputStream.close();
				File file = new File(m_helpInfo.fileName);
				fileSize = file.length();
				if (!connect.uploadFilesByChunk(storePath, file))
					throw new IOException(storePath + " upload false.");
			}else if(m_outputStream instanceof ByteArrayOutputStream){
				ByteArrayOutputStream ost = (ByteArrayOutputStream)m_outputStream;
				fileSize = ost.toByteArray().length;
				if (!connect.uploadBuffer(storePath, ost.toByteArray()))
					throw new IOException(storePath + " upload false.");
				// Reads back the uploaded blob to take its last-modified time and length; a length
				// mismatch is only logged, not thrown.
				CloudBlob blob = connect.getBlockBlob(m_helpInfo.bucketName,m_helpInfo.objectName);
				lastTime = blob.getProperties().getLastModified().getTime();
				//验证数据是否可用;
				long cloudLeng=blob.getProperties().getLength();
				if (cloudLeng!=fileSize)
				{
					Logger.error("blob upload false.");
				}
				//写入本地
				FileOutputStream fo=new FileOutputStream(m_helpInfo.fileName);
				fo.write(ost.toByteArray());
				fo.close();
				m_outputStream.close();
			}else{
				Logger.warn("upload outputstream not support.");
			}

			File f = new File(m_helpInfo.fileName);
			// Buffer uploads stamp the local file with the cloud time; in the file case lastTime
			// stays 0, so the file's own time is recorded instead.
			if (lastTime > 0)
				f.setLastModified(lastTime);
			else
				lastTime = f.lastModified();
			ImCacheManager mgr = ImCacheManager.getInstance();
			mgr.addRecord(m_helpInfo.storeType, m_helpInfo.bucketName,
					m_helpInfo.objectName,m_helpInfo.fileName, lastTime);
		}catch(Exception e){
			Logger.error("close: "+e.getMessage());
			// Any failure, including a false upload result, surfaces as an unchecked exception
			// because close here declares no IOException.
			throw new RuntimeException("close: " + e.getMessage(), e);
		}
		
	}

	@Override
	public void close() {
		saveData();
	}
	
}
