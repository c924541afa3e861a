/*
 * Moves whole objects between local files or buffers and OSS, encrypting or decrypting when the
 * store option "dataKey" is set. Large uploads are split into 50 MiB parts sent by a shared pool
 * of five threads. Each worker adds its part ETag to a shared static list, and the list is then
 * sorted and used to complete the upload. The client, bucket and key of the running multipart
 * upload are kept in static fields that workers and helpers read, so they hold one upload at a
 * time. Multipart downloads use the SDK resumable downloader, and an instance of this class acts
 * as its progress listener.
 */
package com.quatafen.ecloud.ali.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressEventType;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadResult;
import com.aliyun.oss.model.DownloadFileRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListPartsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PartListing;
import com.aliyun.oss.model.PartSummary;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public class OssTransmitData implements ProgressListener {
    /**
     * These three are set at the start of putCloudMultipartObject and read by PartUploader,
     * listAllPart and completeMultipartUpload.
     */
    private static OSS m_client = null;
    private static String m_bucket = null;
    private static String m_key = null;
    /**
     * Must be set before the File overload of putCloudObject runs, since that method reads the
     * object head through it.
     */
    private static OssConnect m_connect = null;
    /**
     * Every multipart upload shuts this pool down to wait for its parts, so
     * putCloudMultipartObject makes a new one when it finds it shut down.
     */
    private static ExecutorService m_executorService = Executors.newFixedThreadPool(5);
    /**
     * Synchronized because worker threads add to it at the same time; it is cleared at the start
     * of each multipart upload.
     */
    private static List<PartETag> m_partETags = Collections.synchronizedList(new ArrayList<PartETag>());
    private long bytesRead = 0;
    /**
     * A value of -1 means the total length is not yet known, and the progress percentage is
     * skipped while it stays so.
     */
    private long totalBytes = -1;
    private boolean succeed = false;
    
    
    //远方服务器连接
    public static void setConnect(OssConnect connect){
       m_connect = connect;
    }
   //单个文件上传
	public static boolean putCloudObject(OSS client, String bucketName,String objectName, File localFile) throws Exception {
		boolean bRet = false;
		CacheSystem sys = ImUtils.getCacheSystem();
		String dKey = sys.getStoreOption().getString("dataKey");
    	long nSize = localFile.length();
	    // With a data key the file is encrypted into a sibling ".des" file, which is uploaded in
	    // place of the original and deleted afterwards.
	    if (dKey != null && !dKey.isEmpty()) {
			String dstName = localFile.getAbsolutePath() + ".des";
			try (FileInputStream fis = new FileInputStream(localFile);
					FileOutputStream fos = new FileOutputStream(new File(dstName))) {
				DesUtil.encrypt(fis, fos, dKey, sys.getBlockBufferSize());
			}
			localFile = new File(dstName);
			// The size to compare must be that of the encrypted file, because that is what the
			// cloud receives.
			nSize = localFile.length();
	    }
		client.putObject(new PutObjectRequest(bucketName, objectName, localFile));
	    //当文件存在加密，需要删除掉加密生成的文件
	    if (dKey != null && !dKey.isEmpty()) {
	    	localFile.delete();
       }
       //获取存储在阿里云上的文件的大小
      long eSize = m_connect.getObjectHead(bucketName, objectName).getContentLength();
      // Success means only that the cloud content length equals the local length that was
      // uploaded.
      bRet = eSize == nSize;
      return bRet;
	}
	//字节文件上传
	public static boolean putCloudObject(OSS client, String bucketName, String objectName, byte[] buffer) throws Exception {
		CacheSystem sys = ImUtils.getCacheSystem();
		String dKey = sys.getStoreOption().getString("dataKey");
		ByteArrayInputStream inputStream = null;
		// Encrypts with the first cipher that the cache system returns.
		if (dKey != null && !dKey.isEmpty()) {
			//获取加密用户相关信息
			Cipher[] ciphers = sys.getCiphers();
			//加密  返回的是byte
			byte[] buf = ImUtils.encoderBuffer(buffer, ciphers[0]);
			//字节输入流
			inputStream = new ByteArrayInputStream(buf);
		} else {
			inputStream = new ByteArrayInputStream(buffer);
		}
		PutObjectResult result = client.putObject(new PutObjectRequest(bucketName, objectName, inputStream));
		// The SDK attaches no response to the result (only with a callback); a failed put throws.
		return result.getETag() != null;
	}
	//输入流上传，不支持加密
	public static boolean putCloudObject(OSS client, String bucketName, String objectName, InputStream is,
			long contentLength) throws Exception {
		CacheSystem sys = ImUtils.getCacheSystem();
		String dKey = sys.getStoreOption().getString("dataKey");
		// Streams are refused while a data key is set, since this path has no encryption step.
		if (dKey != null && !dKey.isEmpty())
			throw new Exception("Encrypted upload is not supported for streams.");
		ObjectMetadata meta = new ObjectMetadata();
		// Setting the content length up front lets the SDK send the stream without knowing its
		// size first.
		meta.setContentLength(contentLength);
		client.putObject(new PutObjectRequest(bucketName, objectName, is, meta));
		//校验云端大小
		return client.getObjectMetadata(bucketName, objectName).getContentLength() == contentLength;
	}
   //大文件分片上传（每个分片大小50M）
	public static boolean putCloudMultipartObject(OSS client, String bucketName,String objectKey, File fin) {
		boolean bRet = false;
		m_client = client;
		m_bucket = bucketName;
		m_key = objectKey;
		// Part ETags left over from an earlier upload are cleared so the count check below covers
		// only this upload.
		m_partETags.clear();
		if (m_executorService.isShutdown()) {
			System.out.println("restart executor....");
			m_executorService = Executors.newFixedThreadPool(5);
		}
		// 分片大小
		long partSize = 50 * 1024 * 1024L;
		//文件长度
		long fileLength = fin.length();
		//分片个数
		int partCount = (int) (fin.length() / partSize) + (((fin.length() % partSize) == 0) ? 0 : 1);
		try {
			// 获取上传ID
			String uploadId = claimUploadId(client, bucketName, objectKey);
			// The part count rounds up: a 120 MiB file gives 120/50 = 2 full parts plus 1 for the
			// 20 MiB rest, so 3 parts, and only the last one is short. A zero-length file gives 0
			// parts and submits no task.
			for (int i = 0; i < partCount; i++) {
				//起始地址
				long startPos = i * partSize;
				//当前分片大小
				long curPartSize = (i + 1 == partCount) ? (fileLength - startPos) : partSize;
				m_executorService.execute(new PartUploader(fin, startPos, curPartSize, i + 1, uploadId));
			}
			// Shutting down and then waiting is what blocks until every part task has ended; an
			// interrupt is logged and the wait goes on.
			m_executorService.shutdown();
			while (!m_executorService.isTerminated()) {
				try {
					m_executorService.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Logger.error("ExecutorService: " + e.getMessage());
				}
			}
			// 列出所有分片
			listAllPart(uploadId, objectKey);
			// A part that failed adds no ETag, so a lower count means some part failed; the
			// exception is caught below and the method returns false.
			if (m_partETags.size() != partCount) {
				throw new IllegalStateException("Upload multiparts fail due to some parts are not finished yet");
			} else {
				System.out.println("Succeed to complete multiparts into an object named " + objectKey + "\n");
			}
			//完成分片
			bRet = completeMultipartUpload(client, uploadId);
			Logger.info("Fetching an object");
		} catch (Exception e) {
			Logger.error("putCloudMultipartObject: " + e);
		}
		return bRet;
	}
	//子线程类
	private static class PartUploader implements Runnable {
		private File localFile;
		//起始地址
		private long startPos;
		//当前分片大小
		private long partSize;
		private int partNumber;
		private String uploadId;

		/**
		 * Each task owns one byte range of the file and its 1-based part number, and all tasks
		 * share the uploadId.
		 */
		public PartUploader(File localFile, long startPos, long partSize, int partNumber, String uploadId) {
			this.localFile = localFile;
			this.startPos = startPos;
			this.partSize = partSize;
			this.partNumber = partNumber;
			this.uploadId = uploadId;
		}

		/**
		 * Runs on a pool thread; any failure is logged, which leaves this part without an ETag.
		 */
		@Override
		public void run() {
			InputStream instream = null;
			try {
				CacheSystem sys = ImUtils.getCacheSystem();
				Cipher[] cipher = sys.getCiphers();
				instream = new FileInputStream(this.localFile);
				instream.skip(this.startPos);
				// Encryption here depends on the cache system returning ciphers, not on the data
				// key.
				if (cipher != null) {
					// The buffer is the part length rounded up to a multiple of 8, for example 13
					// bytes gives 16.
					byte[] buffer = new byte[(int) ((this.partSize + 7) / 8 * 8)];
					int pos = 0;
					int part = buffer.length;
					// The loop ends when read returns 0 because no room is left, or -1 at end of
					// file.
					int read = instream.read(buffer);
					while (read > 0) {
						part -= read;
						pos += read;
						read = instream.read(buffer, pos, part);
					}
					// 补齐到8字节的整数倍
					if (pos < buffer.length) {
						int size = pos;
						pos = (pos / 8 + ((pos % 8) == 0 ? 0 : 1)) * 8;
						for (int n = 0; n < pos - size; n++)
							buffer[size + n] = 0;
					}

					// startPos + partSize is less than the file length for every part except the
					// last. For example, part 1 of a 120 MiB file ends at 50 MiB, so its last 8
					// encoded bytes are cut off, while the last part keeps its whole encoded
					// buffer.
					byte[] buf = ImUtils.encoderBuffer(buffer, cipher[0]);
					// 对象是一个ECB流，只有最后一个分片带补齐块
					this.partSize = this.startPos + this.partSize < this.localFile.length() ? buf.length - 8 : buf.length;
					// From here on partSize holds the length actually uploaded, which the request
					// and the progress line both use.
					instream = new ByteArrayInputStream(buf, 0, (int) this.partSize);
				}
				//分片上传，单个多片上传请求
				UploadPartRequest uploadPartRequest = new UploadPartRequest();
				uploadPartRequest.setBucketName(m_bucket);
				uploadPartRequest.setKey(m_key);
				uploadPartRequest.setUploadId(this.uploadId);
				uploadPartRequest.setInputStream(instream);
				uploadPartRequest.setPartSize(this.partSize);
				uploadPartRequest.setPartNumber(this.partNumber);
				UploadPartResult uploadPartResult = m_client.uploadPart(uploadPartRequest);
				//每次传完一个分片，打印进度条
				float progress = ((this.startPos + this.partSize) * 100.0f) / this.localFile.length();
				// Progress is the end offset of this part over the file length, so parts that
				// finish out of order log progress out of order.
				Logger.info("putOss Multipart: " + this.partNumber + ", progress: "+ String.format("%.2f", progress) + "%");
				synchronized (m_partETags) {
					m_partETags.add(uploadPartResult.getPartETag());
				}
			} catch (Exception e) {
				Logger.error("PartUploader: " + e.getStackTrace());
			} finally {
				try {
					if (instream != null) {
						instream.close();
					}
				} catch (IOException e) {
					Logger.error("PartUploader close: " + e.getStackTrace());
				}
			}
		}
	}
	//列出所有分片
	private static void listAllPart(String uploadId, String key) {
		// Only logs the parts the server holds; the count check in the caller uses the local ETag
		// list, not this listing.
		Logger.info("Listing all parts..");
		ListPartsRequest listPartsRequest = new ListPartsRequest(m_bucket, key, uploadId);
		PartListing partListing = m_client.listParts(listPartsRequest);
		int partCount = partListing.getParts().size();
		for (int i = 0; i < partCount; i++) {
			PartSummary partSummary = partListing.getParts().get(i);
			Logger.info("\tpart#" + partSummary.getPartNumber() + ",ETag=" + partSummary.getETag());
		}
	}
 //下载单个对象
	public static boolean downloadCloudObject(OSS client, String bucketName, String objectName, File fout,
			boolean bAppend) throws Exception {
		CacheSystem sys = ImUtils.getCacheSystem();
		String dKey = sys.getStoreOption().getString("dataKey");
		OSSObject cloudObject = client.getObject(bucketName, objectName);
		// A null object throws; otherwise the content is copied or decrypted into fout, appending
		// when bAppend is true.
		if (cloudObject == null)
			throw new Exception("OssObject " + EcloudMessage.get().getMessage("cloud.isnull"));
		else {
			InputStream fin = cloudObject.getObjectContent();
			FileOutputStream fos = new FileOutputStream(fout, bAppend);
			if (dKey == null || dKey.isEmpty()) {
				// 采用byte 数组读写
				int read_len = 0;
				// Plain copy in 1 KiB chunks until read returns no more bytes.
				byte[] read_buf = new byte[1024];
				while ((read_len = fin.read(read_buf)) > 0) {
					fos.write(read_buf, 0, read_len);
				}
			} else {
				try {
					DesUtil.decrypt(fin, fos, dKey, sys.getBlockBufferSize());
				} catch (Exception e) {
					fin.close();
					fos.close();
					// A decrypt failure deletes the whole output file, including anything it held
					// before an append, and returns false in place of throwing.
					fout.delete();
					Logger.error("decrypt:: " + e.getMessage());
					return false;
				}
			}
			fin.close();
			fos.close();
		}
		return true;
	}
  //Oss分片下载
	public static boolean downloadCloudMultipartObject(OSS client, String bucketName, String objectKey,
			String downloadFile) {
		boolean bRet = false;
		try {

			CacheSystem sys = ImUtils.getCacheSystem();
			String dKey = sys.getStoreOption().getString("dataKey");
			// Encrypted objects are first downloaded to a "_tmp" file and then decrypted into the
			// requested file.
			String outFile = downloadFile;
			if (dKey != null && !dKey.isEmpty())
				outFile = downloadFile + "_tmp";
			
			// Five threads fetch 5 MiB parts, and the checkpoint lets an interrupted download
			// resume.
			DownloadFileRequest downloadFileRequest = new DownloadFileRequest(bucketName, objectKey);
			//要下载的文件的名称
			downloadFileRequest.setDownloadFile(outFile);
			//下载线程数
			downloadFileRequest.setTaskNum(5);
			//部分大小
			downloadFileRequest.setPartSize(5 * 1024 * 1024L);
			//触发下载进度事件回调
			OssTransmitData prog = new OssTransmitData();
			// 开启断点续传下载功能
			downloadFileRequest.setEnableCheckpoint(true);
			downloadFileRequest.setProgressListener(prog);
			//下载
			client.downloadFile(downloadFileRequest);
			
			if (dKey != null && !dKey.isEmpty()) {
				try (InputStream fin = new FileInputStream(outFile);
						OutputStream fout = new FileOutputStream(downloadFile)) {
					// If decryption fails, the partial target is deleted and the exception goes on
					// to the outer handler, which logs it and returns false.
					DesUtil.decrypt(fin, fout, dKey, sys.getBlockBufferSize());
				} catch (Exception e) {
					new File(downloadFile).delete();
					throw e;
				}
				new File(outFile).delete();
			}
			// The result comes from the listener's succeed flag, which only
			// TRANSFER_COMPLETED_EVENT sets.
			bRet = prog.succeed;

		}catch(Exception e){
			// A Throwable that is not an Exception is swallowed with no log, and the method
			// returns false.
			Logger.error("download OssMultipartObject: "+ e.getMessage());
		} catch (Throwable e) {
		}
		return bRet;
	}
  //完成分片
	private static boolean completeMultipartUpload(OSS client, String uploadId) throws InterruptedException {
		// Workers finish in any order, so the ETags are sorted into ascending part number before
		// completion.
		Collections.sort(m_partETags, new Comparator<PartETag>() {
			@Override
			public int compare(PartETag p1, PartETag p2) {
				return p1.getPartNumber() - p2.getPartNumber();
			}
		});
		//在完整文件中列出所有的段
		CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(m_bucket,
				m_key, uploadId, m_partETags);
		//上传到OSS后资源访问权限
		completeMultipartUploadRequest.setObjectACL(CannedAccessControlList.Default);
		//分片完成，上传到远方服务器
		CompleteMultipartUploadResult result = client.completeMultipartUpload(completeMultipartUploadRequest);
		// A non-blank ETag on the completion result counts as success.
		if (!StringUtils.isSpaceString(result.getETag())) {
			Logger.info("上传成功！");
			return true;
		} else {
			Logger.error("上传失败！");
			if(result != null){
				return true;
			}
			return false;
		}
	}
 //打开一个多片上传事件，采用ID来标识
	private static String claimUploadId(OSS client, String bucket, String key) {
		// The returned upload ID ties every part request and the final completion to one upload.
		InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key);
		InitiateMultipartUploadResult result = client.initiateMultipartUpload(request);
		return result.getUploadId();
	}

	/**
	 * Called by the SDK during downloadFile; it tracks bytes on this instance only.
	 */
	public void progressChanged(ProgressEvent progressEvent) {
		long bytes = progressEvent.getBytes();
		ProgressEventType eventType = progressEvent.getEventType();
		switch (eventType) {
		case RESPONSE_CONTENT_LENGTH_EVENT:
			this.totalBytes = bytes;
			System.out.println(this.totalBytes + " bytes in total will be downloaded to a local file");
			break;
		case RESPONSE_BYTE_TRANSFER_EVENT:
			this.bytesRead += bytes;
			if (this.totalBytes != -1) {
				// For example, 2.5 MiB read of 10 MiB gives 25 percent, truncated to a whole
				// number.
				int percent = (int) (this.bytesRead * 100.0 / this.totalBytes);
				System.out.println("download progress: " + percent + "%");
			} else {
				System.out.println("download ratio: unknown");
			}
			break;
		case TRANSFER_STARTED_EVENT:
			System.out.println("Start to download......");
			break;
		case TRANSFER_COMPLETED_EVENT:
			this.succeed = true;
			System.out.println("Succeed to download, " + this.bytesRead + " bytes have been transferred in total");
			break;
		case TRANSFER_FAILED_EVENT:
			System.out.println("Failed to download, " + this.bytesRead + " bytes have been transferred");
			break;
		default:
			break;
		}
	}

}
