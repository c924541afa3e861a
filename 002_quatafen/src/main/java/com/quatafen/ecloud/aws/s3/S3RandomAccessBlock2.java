/*
 * Gives an S3 object a read-only RandomAccessFile interface by issuing one ranged GET per read
 * call, starting at a position kept in its own field. The superclass is opened read-only on the
 * cache's data file, but no read or seek here touches that local file. Seek only stores the
 * offset, and each download advances it by the bytes received, so consecutive reads walk forward
 * through the object. Bucket, key and client all come from the S3FileCache given to the
 * constructor. Writing, resizing and skipping throw.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.FileCache;

import java.io.IOException;
import java.io.RandomAccessFile;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

/**
 * 用于读取S3云文件
 */
public class S3RandomAccessBlock2 extends RandomAccessFile{
	private S3FileCache fileCache;
	private long pos;
	private long fileSize;
	private String bucketName;
	private String objectKey;
	private S3Client client;

	/**
	 * fc must be an S3FileCache or the cast throws ClassCastException; fileSize is the end bound
	 * that makes reads return -1.
	 */
	public S3RandomAccessBlock2(FileCache fc,long fileSize) throws Exception{
		super(fc.getDataFile(),"r");
		fileCache = (S3FileCache)fc;
		bucketName = fileCache.getBucketName();
		objectKey = fileCache.getObjectName();
		client = fileCache.getOption().getConnect().getClient();
		this.fileSize = fileSize;
	}
	
	/**
	 * No request is made here; the new offset takes effect on the next read, and the local file
	 * pointer is left where it was.
	 */
	public void seek(long pos){
		this.pos = pos;
	}
	
	/**
	 * Reads the next byte of data from S3.
	 */
	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b,0,1);
		if (n < 0) {
			return -1;
		}
		// Masking keeps a 0xFF byte as 255, so -1 still means only end of object.
		return b[0] & 0xFF;
	}

	/**
	 * Reads up to b.length bytes of data from this input stream into an array of bytes.
	 */
	public int read(byte b[]) throws IOException {
		return read(b,0,b.length);
	}

	/**
	 * Reads up to len bytes of data from this input stream into an array of bytes.
	 */
	public int read(byte b[],int off,int len) throws IOException {
		// Returns the byte count copied into b from off, or -1 when pos is already at or past
		// fileSize.
		len = downloadS3Object(pos, b, off, len);
		return len;
	}
	
	private int downloadS3Object(long startPos,byte[] buffer,int off,int len){
		int nRead = -1;
		try {
			// At the end no request is sent; for example, fileSize 100 and pos 100 gives -1.
			if (startPos >= fileSize) return nRead;
			// The range is taken from the pos field with an inclusive end; pos 10 and len 4 give
			// "bytes=10-14".
			String sRange = String.format("bytes=%d-%d", pos, pos + len);
			GetObjectRequest req = GetObjectRequest.builder().
					bucket(bucketName).key(objectKey).range(sRange).build();
			ResponseInputStream<GetObjectResponse> s3ins = client.getObject(req);  
			nRead = 0;
			int part = len;
			// Keeps reading until part reaches 0 (a zero-length read returns 0) or the stream
			// ends; for len 8 arriving as 5 then 3 bytes, nRead ends at 8.
			for (int read = s3ins.read(buffer, off, part); read > 0; read = s3ins.read(buffer, off, part)) {  
				part -= read;
				nRead += read;
				off += read;
			}
			if (s3ins != null) {
				s3ins.close();
			}
		} catch (Exception e) {
			// Any SDK or stream failure surfaces as an unchecked RQException rather than an
			// IOException.
			throw new RQException(e);
		}
		// Moving pos by nRead lets the next read continue where this one stopped.
		pos += nRead;
		return nRead;
	}
	
	/**
	 * Closes this random access connection to S3.
	 */
	public void close() throws IOException {
		// Closes the client obtained through the cache's connection before the local file is
		// closed.
		if (client != null) {
			client.close();
		}
		super.close();
	}
	
	/** Skipping bytes is not supported
	 * @param n the number of bytes to be skipped.
	 */
	public int skipBytes(int n) throws IOException {
		throw new RuntimeException();  
	}

	/**Cannot be written to an S3 file
	 * @param b
	 */
	public void write(int b) throws IOException {
		throw new RuntimeException();  
	}

	/**Cannot be written to an S3 file
	 * @param b
	 */
	public void write(byte[] b) throws IOException {
		throw new RuntimeException();  
	}

	/**Cannot be written to an S3 file
	 * @param b
	 */
	public void write(byte[] b,int off,int len) throws IOException {
		throw new RuntimeException();  
	}
	
	public void setLength(long newLength) throws IOException {
		throw new RuntimeException();  
	}
}
