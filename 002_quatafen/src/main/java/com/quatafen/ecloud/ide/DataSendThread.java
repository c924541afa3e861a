/*
 * Uploads one block of a local file to a server as a Runnable task. run reads up to step bytes
 * from startAt into bs while holding the shared lock, then sends them with an MD5 hex checksum,
 * part number, part total, target path, user and end-of-file flag. The request is a
 * Java-serialized ServerAsk POSTed to url, and the reply comes back as a serialized ServerReply.
 * The CountDownLatch and AtomicInteger are shared with the other part tasks, and every run counts
 * each of them down or up exactly once, so a coordinator waiting on the latch is released even
 * when a part fails.
 */
package com.quatafen.ecloud.ide;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

//分段上传线程类
public class DataSendThread implements Runnable {//实现Runnable接口
	private long partid;//文件块号
	private int totalparts;//总文件块数
	private long skipPart;//跳过的块数
	/**
	 * readFrom stops as soon as exactly this many bytes have been gathered.
	 */
	private long step;//每个文件块的大小
	private File originFile;//本地文件
	/**
	 * Set by readFrom and true only when the file ran out before step bytes were collected.
	 */
	private boolean eof;//是否到文件尾
	private byte[] bs;//读到的数据流
	private String path_file;//上传到云端路径及文件名
	private String userid;//上传用户账号
	private String url = "";//服务器地址
	private CountDownLatch cl;//线程结束事件
	private Object lock;	//对读入文件操作的互斥锁
	/**
	 * Only checked at the top of run; setting it once reading has begun does not stop the send.
	 */
	private boolean interrupt = false;//是否中断
	private AtomicInteger completed;//分段上传结束块计数器
	/**
	 * Byte offset in originFile where this part's data begins.
	 */
	private long startAt;

	// 应答包状态码
	public static final byte STAT_OK = 1;
	public static final byte STAT_ERROR = 0;
	public static final byte STAT_FIN = 2;
	public static final byte STAT_INTERRUPT = 3;

	//构造函数传递参数
	public DataSendThread(CountDownLatch cl, AtomicInteger complete, String userid, String path_file, long partid, int totalparts, String url, long skipPart, long step, File originFile, long startAt, Object lock) {
		this.partid = partid;
		this.cl = cl;
		this.path_file = path_file;
		this.userid = userid;
		this.totalparts = totalparts;
		this.url = url;
		this.skipPart = skipPart;
		this.step = step;
		this.originFile = originFile;
		this.completed = complete;
		this.startAt = startAt;
		this.lock = lock;
	}

	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	public void run() {
		// An interrupted task reads and sends nothing but still signals, so the waiter on the
		// latch is not left one short.
		if (interrupt) {
			cl.countDown();//计数器减一
			completed.incrementAndGet();//计数器加一，并获取当前值
			return;
		}
		try {
			// Serializes the read across every task built with the same lock object; each read
			// still opens its own stream.
			synchronized (lock) {
				eof = readFrom();
			}

			ServerReply res = null;
			// res is null when the server answered with a status other than 200 or when any send
			// step failed.
			res = sendPart(bs, userid, path_file, partid, totalparts, eof);
			bs = null; // the part is sent; the thread stays listed for localStopUpload
			// With eof set, the reply status is not inspected.
			if(eof) {
				cl.countDown();
				completed.incrementAndGet();//计数器加一，并获取当前值
				return;
			}
			// 根据应答包状态码记录信息,为中断(如文件丢失等)时传递结束信息
			if (res != null) {
				// The status attribute must be a Byte; if it is missing or of another type, the
				// exception falls to the handler below, which still signals completion.
				byte STAT = (Byte) res.getAttr("status");
				if (STAT == STAT_OK) {
				} else if (STAT == STAT_FIN) {
					Logger.info("upload finish");
				} else if (STAT == STAT_INTERRUPT) {
					Logger.info("upload interrupt");
					try {
						cl.notify();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					Logger.info("error");
				}
			}

			cl.countDown();
			completed.incrementAndGet();
		} catch (IOException ex) {
			Logger.debug(ex);
			cl.countDown();
			completed.incrementAndGet();
		} catch (Exception ex) {
			Logger.debug(ex);
			cl.countDown();
			completed.incrementAndGet();
		}
	}

	//发送一个文件块
	private ServerReply sendPart(byte[] bosbytes, String userid, String path_file, long partid, int totalparts, boolean eof) throws IOException {
		//校验和
		String hash = getFileMD5(bosbytes);

		try {
			ServerAsk ask = new ServerAsk();
			ask.setAttr("data", bosbytes);
			ask.setAttr("hash", hash);
			ask.setAttr("partid", new Long(partid));
			ask.setAttr("totalparts", totalparts);
			ask.setAttr("path_file", path_file);
			ask.setAttr("userid", userid);
			ask.setAttr("eof", eof);
			
			// A null reply here and a thrown failure caught below both make sendPart return null.
			return getReply(url + "?action=2", ask);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	//计算校验和
	private static String getFileMD5(byte[] bs) {
		FileInputStream fis = null;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(bs, 0, bs.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// Sign 1 makes the digest a positive number, and %032x zero-pads it, so a digest whose
		// first byte is 0 still yields 32 hex characters.
		BigInteger bigInt = new BigInteger(1, md.digest());
		return String.format("%1$032x", bigInt);
	}

	//取服务器应答
	private ServerReply getReply(String url, ServerAsk ask) {
		HttpURLConnection uc = null;
		InputStream is = null;
		ObjectInputStream ois = null;
		ServerReply reply = null;

		try {
			uc = getConnection(url, ask);
			if (uc == null)
				return null;

			is = uc.getInputStream();
			ois = ImUtils.newObjectInputStream(is);
			reply = (ServerReply) ois.readObject();

			return reply;
		} catch (EOFException e) {
			Logger.info("End of file read.");
		} catch (Exception e) {
			// Wrapped failures reach sendPart, which prints them and returns null.
			throw new RuntimeException(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e) {
				}
			if (uc != null) {
				try {
					uc.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	//向服务器提问，获取应答连接
	private HttpURLConnection getConnection(String url, ServerAsk ask) throws Exception {
		HttpURLConnection uc = null;
		OutputStream os = null;
		ObjectOutputStream oos = null;

		try {
			URL u = new URL(url);
			uc = (HttpURLConnection) u.openConnection();

			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setRequestMethod("POST");
			uc.setUseCaches(false);
			uc.setRequestProperty("Content-type", "application/x-java-serialized-object");
			os = uc.getOutputStream();
			oos = new ObjectOutputStream(os);
			oos.writeObject(ask);
			oos.flush();

			// Reading the response code sends the request and waits for the server.
			int responseCode = uc.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK) {
				// Callers treat a null connection as having no reply.
				return null;
			}
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
				}
		}

		// The output side is closed, but the connection stays open so getReply can read the reply
		// object.
		return uc;
	}
	
	//设置中断标志
	public void setInterrupt() {
		interrupt = true;
	}

	public static List<String> count = new ArrayList<String>();

	//从文件中读数据
	private boolean readFrom() throws IOException {
		// Each call opens a new stream, so parts never share a file position.
		FileInputStream fileIn = new FileInputStream(this.originFile);
		fileIn.skip(this.startAt); // startAt already lies past any skipped parts
		int len = 1024;
		int count = 0;
		boolean eof = false;
		byte[] b = new byte[len];

		ByteArrayOutputStream bos = new ByteArrayOutputStream();// 存到缓冲流,用于java序列化

		try {
			while (true) {
				len = fileIn.read(b, 0, b.length);
				if (len > 0) {
					bos.write(b, 0, len);
					count += len;
					// With step 4096, four reads of a full 1024-byte buffer bring count to 4096
					// and the loop ends with eof false; with only 2500 bytes left, reads of 1024,
					// 1024, 452 and then -1 end it with 2500 bytes and eof true.
					if(count != step)
						continue;
				}else{
					eof = true;
				}
				
				fileIn.close();
				break;
			}
		} catch (Exception ex) {
			Logger.debug(ex);
			fileIn.close();
			throw new IOException(ex);
		}
		bos.flush();
		bos.close();
		// run sends these bytes and then clears the field.
		bs = bos.toByteArray();
		
		return eof;
	}
}
