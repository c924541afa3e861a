/*
 * Static upload and download helpers for S3 objects, with optional encryption controlled by the
 * store option "dataKey". setConnect must be called before any upload, because every single-object
 * put verifies its size through a HEAD request on m_connect. File uploads encrypt a temporary
 * copy, stream uploads refuse encryption, and byte-array uploads encrypt with the cache system's
 * first cipher. Multipart upload reads the file in 5 or 10 MiB parts, encrypting each when ciphers
 * exist. Download either copies exactly fileSize bytes or decrypts the whole stream.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

public class S3TransmitData {
	private static S3Connect m_connect;

	public static void setConnect(S3Connect connect){
		m_connect = connect;
	}

	/**
	 * Returns true only if putObject responds and the stored length equals the uploaded length.
	 */
	public static boolean putS3Object(S3Client client,String bucketName,String objectName,File localFile) throws Exception {
		boolean bRet = false; 
		CacheSystem sys = ImUtils.getCacheSystem();
		String dKey = sys.getStoreOption().getString("dataKey");
		long fileSize = localFile.length();

		if (dKey!=null && !dKey.isEmpty()){
			// The original file is left untouched; fileSize is reset to the encrypted copy's
			// length, since that is what S3 will hold.
			String dstName = localFile.getAbsolutePath()+".des";
			try(FileInputStream fis = new FileInputStream(localFile);
				FileOutputStream fos = new FileOutputStream(new File(dstName))){
				DesUtil.encrypt(fis, fos, dKey, sys.getBlockBufferSize());
			}
			localFile = new File(dstName);
			fileSize = localFile.length();
		}
		PutObjectRequest putOb = PutObjectRequest.builder().bucket(bucketName).key(objectName).build();
		PutObjectResponse response = client.putObject(putOb, RequestBody.fromFile(localFile));
		bRet = (response!=null);
		
		if (dKey!=null && !dKey.isEmpty()){
			// The temporary ".des" copy is removed after the upload and before the size check.
			localFile.delete();
		}
		if (bRet){ //Verify file size
			long eSize = m_connect.getObjectHead(bucketName, objectName).contentLength();
			bRet = (eSize==fileSize);
		}
		return bRet;
	}
	
	public static boolean putS3Object(S3Client client,String bucketName,String objectName,InputStream is,long contentLength) throws Exception {
		boolean bRet = false; 
		CacheSystem sys = ImUtils.getCacheSystem();
		String dKey = sys.getStoreOption().getString("dataKey");
		//Encrypted upload is not supported for streams.
		if (dKey!=null && !dKey.isEmpty()){
			// Fails before any request is sent when a data key is configured.
			throw new RuntimeException();
		}
		PutObjectRequest putOb = PutObjectRequest.builder().bucket(bucketName).key(objectName).build();
		PutObjectResponse response = client.putObject(putOb, RequestBody.fromInputStream(is, contentLength));
		bRet = (response!=null);
		if (bRet){
			long eSize = m_connect.getObjectHead(bucketName, objectName).contentLength();
			// contentLength must equal the bytes the stream actually supplies, or the check
			// returns false.
			bRet = (eSize==contentLength);
		}
		return bRet;
	}
	
	/**
	 * Returns the uploaded length, which is the ciphertext length when a key is set; a size
	 * mismatch is only logged, while a null response throws RQException.
	 */
	public static long putS3Object(S3Client client,String bucketName,String objectName,byte[] buffer,boolean bLast) throws Exception {
		CacheSystem sys = ImUtils.getCacheSystem();
		String dKey = sys.getStoreOption().getString("dataKey");
		int bufSize = buffer.length;
		byte[] buf = null;
		if (dKey!=null && !dKey.isEmpty()){
			Cipher[] ciphers = sys.getCiphers();
			buf = ImUtils.encoderBuffer(buffer, ciphers[0]);
			bufSize = buf.length;
		}else{
			buf = buffer;
		}
		PutObjectRequest putOb = PutObjectRequest.builder().bucket(bucketName).key(objectName).build();
		PutObjectResponse response = client.putObject(putOb, RequestBody.fromBytes(buf));
		if (response != null){
			//Verify file size
			long eSize = m_connect.getObjectHead(bucketName, objectName).contentLength();
			if (eSize != bufSize){
				Logger.warning("uploadSize="+bufSize+" is not equal eSize: "+eSize);
			}
			return bufSize;
		}
		throw new RQException("putS3Object object: "+bucketName+"/"+objectName+" false.");
	}

	public static boolean putS3MultipartObject(S3Client client,String bucketName,String objectKey,File fin){
		boolean bRet = false;
		int bufSize  = 5*1024*1024;
		// Ceiling division: a 12 MiB file gives 2 full parts plus 1 partial, so 3 parts. S3 allows
		// at most 10,000 parts, so at 10,000 or more the part size doubles; 60,000 MiB gives
		// 12,000 parts, then 6,000.
		int nBlockSize = (int)(fin.length()/bufSize)+(fin.length()%bufSize==0?0:1);
		if (nBlockSize>=10000){
			bufSize = 10*1024*1024;
			nBlockSize = (int)(fin.length()/bufSize)+(fin.length()%bufSize==0?0:1);
		}
		System.out.println("upload blockSize="+nBlockSize);
		CacheSystem sys = ImUtils.getCacheSystem();
		Cipher[] cipher = sys.getCiphers();
		try(InputStream in = new FileInputStream(fin)){
			CreateMultipartUploadRequest createMultipartUploadRequest = CreateMultipartUploadRequest.builder()
					.bucket(bucketName).key(objectKey).build();
			CreateMultipartUploadResponse createdUpload = client.createMultipartUpload(createMultipartUploadRequest);
			
			List<CompletedPart> completedParts = new ArrayList<>();
			byte[] buffer = new byte[bufSize];
			for (int partNumber = 1; partNumber<=nBlockSize; partNumber++) {
				int pos = 0;
				int part = bufSize;
				// The first read fills from index 0, and later reads continue at pos for the
				// remaining part, so every part except the last is exactly bufSize.
				for(int read = in.read(buffer); read>0; read = in.read(buffer,pos,part)) {
					part -= read;
					pos += read;
				}
				//The data needs to be encoded.
				if (cipher!=null){
					// A short final part is rounded up to a multiple of 8 and zero-filled; 13
					// bytes become 16, with 3 zeros. Full parts need no padding because both part
					// sizes are multiples of 8.
					if (pos<bufSize){
						int size = pos;
						if ((pos%8)==0){
							pos = (pos/8)*8;
						}else{
							pos = (pos/8+1)*8;
						}
						for (int n=0;n<pos-size;n++){
							buffer[size+n] = 0;
						}
					}
					// The ciphertext overwrites the buffer for pos bytes, so the uploaded part
					// keeps the padded length.
					System.arraycopy(cipher[0].doFinal(buffer, 0, pos), 0, buffer, 0, pos);
				}
	            UploadPartRequest uploadPartRequest = UploadPartRequest.builder()
	            		.partNumber(partNumber).uploadId(createdUpload.uploadId()).bucket(bucketName).key(objectKey)
	                    .build();
	            UploadPartResponse uploadedPart = client.uploadPart(uploadPartRequest,RequestBody.fromByteBuffer(ByteBuffer.wrap(buffer,0,pos)));
	            //Record a successful completion and its sequence number
	            CompletedPart npart = CompletedPart.builder().partNumber(partNumber).eTag(uploadedPart.eTag()).build();
	            completedParts.add(npart);
	            
				Logger.info("putS3 Multipart: "+partNumber+", progress: "+String.format("%.2f",partNumber*100.0f/nBlockSize)+"%");
			}
            //完成
            CompletedMultipartUpload completedMultipartUpload =CompletedMultipartUpload.builder().parts(completedParts).build();
            CompleteMultipartUploadRequest completeMultipartUploadRequest =CompleteMultipartUploadRequest.builder().bucket(bucketName).key(objectKey)
                    .uploadId(createdUpload.uploadId()).multipartUpload(completedMultipartUpload).build();
            CompleteMultipartUploadResponse response = client.completeMultipartUpload(completeMultipartUploadRequest);
            bRet = (response != null);
		}catch(Exception e){
			// Any failure is logged and false is returned instead of throwing.
			Logger.error(e.getMessage());
		}
		return bRet;
	}
		
	/**
	 * Opens the output in append or overwrite mode as bAppend says; without a key it copies
	 * exactly fileSize bytes in 5 MiB chunks.
	 */
	public static boolean downloadS3Object(S3Client client,String bucketName,String objectName, long fileSize,File fout,boolean bAppend) throws Exception{
		CacheSystem sys = ImUtils.getCacheSystem();
		String dKey = sys.getStoreOption().getString("dataKey");
		ResponseInputStream<GetObjectResponse> s3o = client.getObject(GetObjectRequest.builder().bucket(bucketName).key(objectName).build());   
		if ( s3o == null){
			throw new Exception("s3Object "+EcloudMessage.get().getMessage("cloud.isnull"));
		}
		try(FileOutputStream fos = new FileOutputStream(fout,bAppend)){
			if (dKey==null || dKey.isEmpty()){
				int idx = 0;
				int bufSize = 5*1024*1024;
				byte[] buffer = new byte[bufSize];
				long nFileSize = fileSize;
				while(nFileSize>0) {
					int pos = 0;
					int part = bufSize;
					for(int read = s3o.read(buffer); read>0; read = s3o.read(buffer,pos,part)) {
						part -= read;
						pos += read;
					}
					// A zero-byte fill before fileSize is reached means the object ended early;
					// for example, a 12 MiB object copies 5, 5 and 2 MiB, and a further read would
					// hit this case.
					if (pos==0){
						s3o.close();
						throw new RQException("downloadS3Object object: "+bucketName+"/"+objectName+" ended early, left="+nFileSize);
					}
					fos.write(buffer, 0, pos);
					nFileSize -= pos;
					idx++;
					Logger.info("download "+idx+", progress:"+String.format("%.2f", (1.0f-nFileSize/(float)fileSize)*100)+"%; pos="+pos+"; left="+nFileSize);
				}
			}else{
				try{
					DesUtil.decrypt(s3o, fos, dKey, sys.getBlockBufferSize());
				}catch (Exception e){
					// A decryption failure deletes the output file and returns false rather than
					// throwing.
					fout.delete();
					Logger.error("decrypt:: "+e.getMessage());
					s3o.close();
					return false;
				}
			}
			s3o.close();
			fos.close();
		}
		return true;
	}
}
