/*
 * Sends results back by placing values in a ServerReply and writing it with Java serialization to
 * the HTTP response body. Callers pass a map whose entries become reply attributes. The
 * three-argument form also records an error message and throwable. replyOkJson and replyErrorJson
 * put a ResultJson string under the key "result". Both commonReply forms return the reply they
 * built, even when response is null and nothing is written.
 */
package com.quatafen.ecloud.server.debug;

import com.quatafen.common.Logger;
import com.quatafen.ide.custom.server.ServerReply;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * 服务端，返回给客户端的封装。ServerReply专门用来做这个事情，
 * 这里就是设置ServerReply的工具类。通过设置values用来获得返回值
 * 
 *
 */
public class ReplyUtil {

    /**
     * 封装结果到ServerReply
     * 
     * @param response 应答对象
     * @param replyValues 封装到ServerReply，最后返回结果。
     * @param th 异常
     * @return
     */
    public static ServerReply commonReply(HttpServletResponse response,
            Map<String, Object> replyValues, Throwable th) {
        if (response != null) {
            prepareResponse(response);
        }
        ObjectOutputStream oos = null;
        ServerReply reply = new ServerReply();
        // The throwable's message becomes the reply error, and the throwable itself travels with
        // the reply; th must be non-null here.
        reply.setError(th.getMessage());
        reply.setThrowable(th);
        try {
            if (response != null) {
                oos = new ObjectOutputStream(response.getOutputStream());
            }
            // A null map is accepted here and gives a reply without attributes.
            if (replyValues != null) {
                Set<Map.Entry<String, Object>> entrySet = replyValues.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    reply.setAttr(entry.getKey(), entry.getValue());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // If the output stream cannot be opened, the error text is replaced by the IOException
            // message, and oos stays null, so nothing is written.
            reply.setError(e.getMessage());
        }
        try {
            if (oos != null) {
                oos.writeObject(reply);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    // Flushing before close makes sure the serialized reply is fully sent; close
                    // errors are only printed.
                    oos.flush();
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return reply;
    }

    /**
     * 封装
     * 
     * @param response
     * @param replyValues
     * @return
     */
    public static ServerReply commonReply(HttpServletResponse response,
            Map<String, Object> replyValues) {

        ObjectOutputStream oos = null;
        ServerReply reply = new ServerReply();
        try {
            if (response != null) {
                oos = new ObjectOutputStream(response.getOutputStream());
            }
            Logger.debug("get output stream");
            // A null map makes entrySet throw a NullPointerException, which the Throwable catch
            // below turns into the reply error text.
            Set<Map.Entry<String, Object>> entrySet = replyValues.entrySet();
            Logger.debug("map transfer to attribute");
            Logger.debug(entrySet);
            for (Map.Entry<String, Object> entry : entrySet) {
                reply.setAttr(entry.getKey(), entry.getValue());
            }
            Logger.debug("transfer end");
        } catch (IOException e) {
            Logger.debug(e);
            reply.setError(e.getMessage());
        } catch (Throwable t) {
            Logger.debug(t);
            reply.setError(t.getMessage());
        }
        try {
            Logger.debug("write object: start");
            if (oos != null) {
                oos.writeObject(reply);
            }
            Logger.debug("write object: end");
        } catch (IOException e) {
            Logger.debug(e);
        } catch (Exception e) {
            Logger.debug(e);
        } finally {
            if (oos != null) {
                try {
                    Logger.debug("flush & close");
                    oos.flush();
                    oos.close();
                    Logger.debug("ok");
                } catch (IOException e) {
                    Logger.debug(e);
                }
            }
        }
        return reply;
    }

    private static void prepareResponse(HttpServletResponse response) {
    }

    public static void replyOkJson(HttpServletResponse response) {
        Map<String, Object> values = new HashMap<String, Object>();
        // The value is the constant string {"status":"ok", "code":200, "msg":""}.
        values.put("result", ResultJson.OK);
        commonReply(response, values);
    }

    public static void replyErrorJson(HttpServletResponse response, int code,
            String status, Throwable e) {
        Map<String, Object> values = new HashMap<String, Object>();
        // Appending "" turns a null message into the text "null" rather than passing null on.
        String rjs = ResultJson.createErrorJson(code, status, e.getMessage()
                + "");
        values.put("result", rjs);
        // The exception also goes to the three-argument commonReply, so the reply carries its
        // message and the throwable as well as the JSON.
        commonReply(response, values, e);
    }

}
