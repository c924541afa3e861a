/*
 * Uploads a local file to a server in 2 MB parts, with a mode that resumes by sending only the
 * parts the server still lacks. upload or continueUpload first asks the server through info, then
 * sendData hands each part to a DataSendThread on the static pool and blocks until every part has
 * reported in, and finally merge asks the server to join the parts. Every request is a
 * Java-serialized ServerAsk POSTed to infoUrl, and the reply is read back as a serialized
 * ServerReply. setInfoUrl must be called before any request, because it also sets the URL that the
 * part senders use.
 */
package com.quatafen.ecloud.ide;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *断点续传工具类
 */
public class ResumableUpload {

  /**
   * Joins the fields of the paramstr query value, for example "2::a%2Fb.txt::u1::5242880", which
   * holds the request code, the URL-encoded path, the user id and the length.
   */
  public static final String seperater = "::";

  /**
   * The info, percent and compare methods always put REQUEST_UPLOAD in the URL action parameter,
   * and the real request code travels as the first field of paramstr. merge puts
   * REQUEST_MANULLYMERGE directly in the action parameter.
   */
  private static final byte REQUEST_UPLOAD = 1;
  private static final byte REQUEST_CONTINUE = 2;
  public static final byte REQUEST_STOP = 3;
  public static final byte REQUEST_COMPARE = 4;
  public static final byte REQUEST_MANULLYMERGE = 18;
  private static final byte REQUEST_UPLOAD_PROCESS = 11;

  /**
   * Values the server returns in the "status" attribute. upload sends data only when the status is
   * STAT_OK.
   */
  public static final byte STAT_OK = 1;
  public static final byte STAT_ERROR = 0;
  public static final byte STAT_FIN = 2;
  public static final byte STAT_INTERRUPT = 3;

  /**
   * Part size in megabytes, so each part is 2 * 1024 * 1024 = 2097152 bytes.
   */
  public static final long stepmbsize = 2;

  /**
   * A static field, so every instance shares it. It is reassigned by the constructor, at the end
   * of each sendData and by localStopUpload.
   */
  public static ThreadPoolExecutor pool = null;

  /**
   * Assigned only in setInfoUrl, which gives uploadDataUrl the same value.
   */
  private static String infoUrl = null;
  private static String uploadDataUrl = null;
  /**
   * Holds each DataSendThread that sendData creates, so that localStopUpload can flag all of them,
   * including threads that are still queued.
   */
  private List<DataSendThread> tlist = new CopyOnWriteArrayList<DataSendThread>();

  public ResumableUpload() {
    initPool();
  }

  /**
   * A fixed pool of 8 threads with an unbounded queue, so execute does not reject tasks. The sleep
   * in sendData is the only thing that slows down submission.
   */
  private void initPool() {
    pool = new ThreadPoolExecutor(8, 8, 10, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
  }

  /**
   * Returns true only when the server reports both "exists" and "same" for this path and length.
   * An error in the reply becomes a RuntimeException.
   */
  public boolean isContinueUpload(String path_file, String userid,
                                  long totalLength, byte area)
      throws UnknownHostException, IOException {

    //按文件路径判断下是否已经存在
    ServerReply compare = compare(path_file, userid, totalLength, area);
    if (compare.getError() != null) {
      throw new RuntimeException(compare.getError());
    }
    boolean ex = Boolean.parseBoolean(
        compare.getAttr("exists").toString());
    boolean same = Boolean.parseBoolean(
        compare.getAttr("same").toString());

    if (ex && same) {//文件在服务器上存在且相同
      return true;
    } else {
      return false;
    }

  }

  public void upload(String localFile, String path_file, String userid,
                     byte area) {

    File file = new File(localFile);
    long step = stepmbsize * 1024 * 1024;
    long totalLength = file.length();

    // Example: a 5 MB file is 5242880 bytes, so right is 1048576, left is 4194304 and totalPart is
    // 2 + 1 = 3. A zero-length file gives 0 parts.
    long right = totalLength % step;//除不尽的部分
    long left = totalLength - right;

    int totalPart = (int) (left / step);
    if (right > 0) {
      totalPart++;
    }
    try {
      ServerReply reply = info(REQUEST_UPLOAD, path_file, userid, totalLength,
          area);
      byte stat = Byte.parseByte(
          reply.getAttr("status").toString());
      // Any status other than STAT_OK throws before any data is sent.
      if (stat == STAT_OK) {
        try {
          sendData(file, null, totalPart, path_file, userid);
        } catch (JSONException e) {
          throw new RuntimeException(e);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      } else {
        throw new RuntimeException("Upload request was not accepted, status: " + stat);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    ServerReply merge_reply = null;

    // sendData returns only after the latch opens, so the merge request is sent after every part
    // has reported.
    try {
      merge_reply = merge(path_file, totalPart, area);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // merge_reply is null when URL encoding fails in merge, or when getReply returns null because
    // no connection was made.
    if(merge_reply == null){
      throw new RuntimeException("No reply, please check server log for more error information.");
    }
    if (merge_reply != null && merge_reply.getThrowable() != null) {
      throw new RuntimeException(merge_reply.getThrowable());
    }
  }

  //请求服务器合并文件
  private ServerReply merge(String path_file, int totalPart, byte area)
      throws UnsupportedEncodingException {

    // The count parameter tells the server how many parts to join. The area is sent both inside
    // the ask and in the query.
    ServerAsk ask = new ServerAsk();
    ask.setAttr("area", area);
    ServerReply reply = getReply(
        infoUrl + "?action=" + REQUEST_MANULLYMERGE + "&count=" + totalPart
            + "&file=" + URLEncoder.encode(path_file, "UTF-8") + "&area="
            + area,
        ask);
    return reply;
  }

  public void continueUpload(String localFile, String path_file, String userid,
                             byte area) {
    File file = new File(localFile);
    try {
      ServerReply reply = info(REQUEST_CONTINUE, path_file, userid,
          file.length(), area);
      // If the string starts with "0", the text after that character is an error message.
      // Otherwise it is a JSON array of the part indices that still need to be sent.
      String s = (String) reply.getAttr("neededParts");

      if (s.startsWith("0")) {
        throw new RuntimeException(s.substring(1));
      } else {
        JSONArray ja = new JSONArray(s);
        try {
          sendData(file, ja, null, path_file, userid);
        } catch (IOException e) {
          Logger.debug(e);
          throw e;
        }
      }
    } catch (RuntimeException e) {
      Logger.debug(e);
      throw e;
    } catch (Exception e) {
      Logger.debug(e);
      throw new RuntimeException(e);
    }

    ServerReply merge_reply = null;

    try {

      // The part count is worked out again from the file length, in the same way as in upload,
      // because merge needs the full count and not just the number of resent parts.
      long step = stepmbsize * 1024 * 1024;
      long totalLength = file.length();
      long right = totalLength % step;//除不尽的部分
      long left = totalLength - right;

      int totalPart = (int) (left / step);
      if (right > 0) {
        totalPart++;
      }
      merge_reply = merge(path_file, totalPart, area);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    Throwable throwable = merge_reply.getThrowable();
    if (throwable != null) {
      throw new RuntimeException(throwable);
    }
  }

  private ServerReply info(byte actionType, String relativeFilePath,
                           String userId, long length, byte area)
      throws UnknownHostException, IOException {
    // Only the path is URL-encoded, and the other fields are appended as they are.
    String msg1 = actionType + seperater
        + URLEncoder.encode(relativeFilePath, "UTF-8") + seperater + userId + seperater
        + length;
    ServerAsk ask = new ServerAsk();
    ask.setAttr("area", area);
    ServerReply reply = getReply(
        infoUrl + "?action=" + REQUEST_UPLOAD + "&paramstr=" + msg1 + "&area="
            + area,
        ask);
    return reply;
  }

  private ServerReply percent(String relativeFilePath,
                              String userId, byte type, byte area)
      throws UnknownHostException, IOException {
    // Uses the same paramstr layout as info, but with a length of 0.
    String msg1 = type + seperater
        + URLEncoder.encode(relativeFilePath, "UTF-8") + seperater + userId + seperater
        + 0;
    ServerAsk ask = new ServerAsk();
    ask.setAttr("area", area);
    ServerReply reply = getReply(
        infoUrl + "?action=" + REQUEST_UPLOAD + "&paramstr=" + msg1 + "&area="
            + area,
        ask);
    return reply;
  }

  private ServerReply compare(String relativeFilePath,
                              String userId, long length, byte area)
      throws UnknownHostException, IOException {
    // Unlike info, this method does not set the area attribute on the ask, so the area reaches the
    // server only through the query.
    String msg1 = REQUEST_COMPARE + seperater
        + URLEncoder.encode(relativeFilePath, "UTF-8") + seperater + userId + seperater
        + length;
    ServerAsk ask = new ServerAsk();
    ServerReply reply = getReply(
        infoUrl + "?action=" + REQUEST_UPLOAD + "&paramstr=" + msg1 + "&area=" + area, ask);
    return reply;
  }

  private void sendData(File originfile, JSONArray needParts,
                        Integer totalParts,
                        String fullFileName, String userid)
      throws Exception {
    // On a fresh upload needParts is null and the part ids are 0 to totalParts-1. On a resume the
    // ids are taken from the server's array.
    long startAt = 0;
    totalParts = needParts == null ? totalParts : needParts.length();
    long lastPart = -1;

    long step = stepmbsize * 1024 * 1024;
    // One count per part. await below blocks until the latch, which is handed to each
    // DataSendThread, reaches zero.
    CountDownLatch cl = new CountDownLatch((int) totalParts);

    AtomicInteger completedCount = new AtomicInteger(0);
    Object lock = new Object();
    for (Long i = 0L; i < totalParts; i++) {
      long partid = needParts == null ? i : needParts.getLong(i.intValue());

      // startAt is the byte offset of the part, for example part 3 starts at 3 * 2097152 =
      // 6291456.
      startAt = partid * step;

      long skipPart = 0;
      // skipPart is the gap since the previous id. For ids [1, 4], part 4 gets 4 - 1 - 1 = 2.
      // lastPart starts at -1, so the first part always gets 0, even when its id is above 0.
      if (lastPart >= 0 && partid - lastPart > 1) {
        skipPart = partid - lastPart - 1;
      }
      lastPart = partid;

      DataSendThread dataSendThread = new DataSendThread(cl, completedCount,
          userid, fullFileName,
          partid, totalParts, uploadDataUrl, skipPart, step, originfile, startAt,
          lock);

      tlist.add(dataSendThread);
      pool.execute(dataSendThread);

      // 未完成的分块过多时暂缓提交
      if (i - completedCount.get() > 16) {
        Thread.sleep(1000);
      }
      // Only the log line for the final submission is fixed at 99%. The others log the rounded
      // share already submitted, for example i = 1 of 3 logs "33.00%".
      if (i == totalParts - 1) {
        Logger.debug("upload prosses :99%");
      } else {
        BigDecimal bd = new BigDecimal(
            Math.round(i * 100.0 / (totalParts * 1.0)));
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        Logger.debug("upload prosses :" + bd.toString() + "%");
      }
    }

    cl.await();
    Logger.info("upload ended");
    // The pool is shut down and replaced, so the next sendData or upload call gets a live
    // executor.
    pool.shutdown();
    initPool();
  }

  /**
   * Flags every tracked thread and replaces the pool. shutdown still lets queued tasks run, so
   * each task sees the flag that setInterrupt sets.
   */
  public void localStopUpload(){
    for (DataSendThread t : tlist) {
      t.setInterrupt();
    }
    pool.shutdown();
    initPool();
  }

  /**
   * Reads exactly one serialized ServerReply from the response. Any failure, including a non-200
   * response that makes getInputStream throw, becomes a RuntimeException. The streams and the
   * connection are closed in finally.
   */
  private ServerReply getReply(String url,
                               ServerAsk ask) {
    InputStream is = null;
    ObjectInputStream ois = null;
    ServerReply reply = null;
    HttpURLConnection uc = null;
    try {
      uc = getConnection(url, ask);
      if (uc == null) {
        return null;
      }
      is = uc.getInputStream();
      ois = ImUtils.newObjectInputStream(is);
      reply = (ServerReply) ois.readObject();

      return reply;

    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
      if (ois != null) {
        try {
          ois.close();
        } catch (IOException e) {
        }
      }
      if (uc != null) {
        try {
          uc.disconnect();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Writes the ask as the POST body. getResponseCode forces the request to be sent before the
   * connection is returned, and the response code is not acted on here.
   */
  private HttpURLConnection getConnection(String url, ServerAsk ask)
      throws Exception {
    OutputStream os = null;
    ObjectOutputStream oos = null;
    HttpURLConnection uc = null;
    try {
      URL u = new URL(url);
      uc = (HttpURLConnection) u.openConnection();
      uc.setDoOutput(true);
      uc.setDoInput(true);
      uc.setRequestMethod("POST");
      uc.setUseCaches(false);

      uc.setRequestProperty("Content-type",
          "application/x-java-serialized-object");

      os = uc.getOutputStream();
      oos = new ObjectOutputStream(os);

      oos.writeObject(ask);
      oos.flush();
      int responseCode = uc.getResponseCode();

      if (responseCode == HttpURLConnection.HTTP_OK) {
      }
      return uc;
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
        }
      }
      if (oos != null) {
        try {
          oos.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Asks the server for upload progress, with REQUEST_UPLOAD_PROCESS as the paramstr code, and
   * returns the reply's "percent" attribute.
   */
  public int getPercent(String path_file, String userId, byte area) {
    ServerReply rep = null;
    try {
      rep = percent(path_file, userId, REQUEST_UPLOAD_PROCESS, area);
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return (Integer) rep.getAttr("percent");
  }

  public static String getInfoUrl() {
    return infoUrl;
  }

  /**
   * Both static URLs get the same value, so part data goes to the same endpoint as the control
   * requests.
   */
  public static void setInfoUrl(String infoUrl) {
    ResumableUpload.infoUrl = infoUrl;
    uploadDataUrl=infoUrl;
  }

}
