/*
 * Buffers writes for an S3 object and uploads them when the stream is closed. In append mode the
 * existing object is first copied in: into memory when its size in nEnd is at most 5 MiB,
 * otherwise into the local file named by fileName. Without append, writing starts from an empty
 * in-memory buffer. close calls saveData, which uploads the buffer in one put or the file as a
 * multipart upload. It then reads the object's last-modified time back, stamps it on the local
 * file and records the entry with ImCacheManager.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImHelpInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

public class CacheFileOutputStream extends OutputStream {	
	private ImHelpInfo m_helpInfo;

	private OutputStream m_outputStream;
	
	public CacheFileOutputStream(boolean bAppend, ImHelpInfo info) {
		m_helpInfo = info;
		
		if(bAppend) {
			long fileSize = info.nEnd;
			//块大小5M
			int partSize = 5 *1024 *1024;
			// Example: nEnd of 5,242,880 still uses memory, while one more byte switches to the
			// file copy.
			if(fileSize <= partSize) {
				m_outputStream = getS3BufferOutputStream();
			}else {
				m_outputStream = getS3FileOutputStream();
			}
		}else {
			// Non-append mode never reads the existing object, so the upload holds only the bytes
			// written through this stream.
			m_outputStream = new ByteArrayOutputStream();
		}
	}
	
	public ByteArrayOutputStream getS3BufferOutputStream() {

		ByteArrayOutputStream out = null;

		InputStream ist = null;

		try {
			ist = ((S3File) m_helpInfo.oFile).getInputStream();

			out = new java.io.ByteArrayOutputStream();

			byte[] buff = new byte[1024];

			int nLen = 0;

			// Copies the current object content in 1 KiB chunks until read returns 0 or -1.
			while ((nLen = ist.read(buff)) > 0) {

				out.write(buff, 0, nLen);

			}

			out.flush();

		} catch (Exception e) {

			Logger.error("getS3BufferOutputStream: " + e.getMessage());
		} finally {
			if (ist != null) {
				try {
					ist.close();
				} catch (IOException e) {
					Logger.error("getS3BufferOutputStream: " + e.getMessage());
				}
			}
		}

		return out;

	}
	
	public FileOutputStream getS3FileOutputStream() {

		FileOutputStream ost = null;

		InputStream ist = null;

		try{

			ist = ((S3File) m_helpInfo.oFile).getInputStream();

			String outFile = m_helpInfo.fileName;

			// The local file is overwritten from the start and the stream is left open, so later
			// writes land after the copied bytes.
			ost = new FileOutputStream(outFile);

			byte[] buff = new byte[1024];

			int nLen = 0;

			while ((nLen = ist.read(buff)) > 0) {

				ost.write(buff, 0, nLen);

			}

			ost.flush();

			ist.close();

		} catch (Exception e) {

			Logger.error("getS3FileOutputStream: " + e.getMessage());

		}

		return ost;

	}
	public void write(int b) throws IOException {
		m_outputStream.write(b);
	}

	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int off, int len) throws IOException {
		if (bytes == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > bytes.length) || (len < 0)
				|| ((off + len) > bytes.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		
		m_outputStream.write(bytes, off, len);
		// Flushing after every chunk pushes file-backed data to the local file as it is written.
		m_outputStream.flush();
	}

	private void saveData() {
		try {
			S3Connect connect = (S3Connect) m_helpInfo.oClient;
			S3Client s3Client = connect.getClient();
			
			if(m_outputStream instanceof FileOutputStream) {
				// The file stream is closed before uploading so that every written byte is in the
				// file that the multipart upload reads.
				m_outputStream.close();
				File file = new File(m_helpInfo.fileName);
				//大文件分段上传
				if (!S3TransmitData.putS3MultipartObject(s3Client, m_helpInfo.bucketName, m_helpInfo.objectName, file))
					throw new IOException(m_helpInfo.objectName + " upload false.");
			}else if (m_outputStream instanceof ByteArrayOutputStream) {
				ByteArrayOutputStream ost = (ByteArrayOutputStream)m_outputStream;
				S3TransmitData.putS3Object(s3Client, m_helpInfo.bucketName, m_helpInfo.objectName, ost.toByteArray(), false);
			}else {
				Logger.warn("upload outputstream not support.");
			}
			
			HeadObjectRequest objectRequest = HeadObjectRequest.builder().bucket(m_helpInfo.bucketName).key(m_helpInfo.objectName).build();
			HeadObjectResponse head = s3Client.headObject(objectRequest);
			File f = new File(m_helpInfo.fileName);
			long lastTime = 0;
			// With a head response the local file takes the object's S3 last-modified time, so the
			// record added below matches the remote; otherwise the file's own time is used.
			if(head != null) {
				lastTime = Date.from(head.lastModified()).getTime();
				f.setLastModified(lastTime);
			}else {
				lastTime = f.lastModified();
			}
			
			ImCacheManager mgr = ImCacheManager.getInstance();
			
			mgr.addRecord(m_helpInfo.storeType, m_helpInfo.bucketName, m_helpInfo.objectName, m_helpInfo.fileName, null, lastTime);

		} catch (Exception e) {
			Logger.error("close: " + e.getMessage());
			// Rethrown unchecked because close here declares no IOException.
			throw new RuntimeException("close: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		saveData();
	}
}
