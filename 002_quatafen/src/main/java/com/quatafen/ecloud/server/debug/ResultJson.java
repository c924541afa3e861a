/*
 * Holds a status, code and message and prints them as small JSON strings by string concatenation,
 * with constants for the ok (200, "ok") and error (300, "error") cases. The static create methods
 * fill an instance and return either it or its error-form text. The output forms differ in the
 * message key ("msg" or "error") and in whether double quotes in the message are escaped.
 */
package com.quatafen.ecloud.server.debug;

/**
 * 用来生成返回的json
 * 
 *
 */
public class ResultJson {

    public static final String STATUS_ERROR = "error";
    public static final String STATUS_OK = "ok";
    public static final int CODE_ERROR = 300;
    public static final int CODE_OK = 200;
    /**
     * Fixed text: {"status":"ok", "code":200, "msg":""}.
     */
    public final static String OK = "{\"status\":\"" + STATUS_OK + "\", \"code\":" + CODE_OK + ", \"msg\":\"\"}";

    String status;
    int code;
    String msg;
    /**
     * Not used by any of the string forms below.
     */
    Object result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public static String ok() {
        return OK;
    }

    public static String createErrorJson(int code, String status, String msg) {
        ResultJson re = new ResultJson();
        re.setCode(code);
        re.setStatus(status);
        re.setMsg(msg);
        return re.toErrorString();
    }

    public static ResultJson createOkJson(String msg) {
        ResultJson re = new ResultJson();
        re.setCode(CODE_OK);
        re.setStatus(STATUS_OK);
        re.setMsg(msg);
        return re;
    }

    public static String createErrorJson(String msg) {
        ResultJson re = new ResultJson();
        re.setCode(CODE_ERROR);
        re.setStatus(STATUS_ERROR);
        re.setMsg(msg);
        return re.toErrorString();
    }

    public static String createErrorJson_trim(String msg) {
        ResultJson re = new ResultJson();
        re.setCode(CODE_ERROR);
        re.setStatus(STATUS_ERROR);
        if(msg == null){
            // A null message is replaced with the text "java.lang.NullPointerException" so that
            // trimming and the output have a value.
            msg = "java.lang.NullPointerException";
        }
        String msg_ = msg.trim();
        // CRLF is replaced before a lone LF, so "a\r\nb" becomes "a b" with one space, not two.
        msg_ = msg_.replaceAll("\r\n", " ");
        msg_ = msg_.replaceAll("\n", " ");
        re.setMsg(msg_);
        return re.toErrorString();
    }

    public String toErrorString() {
        // The regex matches each double quote, and the replacement inserts a backslash before it:
        // a"b becomes a\"b, which keeps the JSON string closed in the right place.
        String msg_ = msg.replaceAll("\\\"", "\\\\\"");
        return "{\"status\":\"" + status + "\", \"code\":" + code + ", \"error\":\"" + msg_ + "\"}";
    }

    public String toString() {
        String msg_ = msg.replaceAll("\\\"", "\\\\\"");
        return "{\"status\":\"" + status + "\", \"code\":" + code + ", \"msg\":\"" + msg_ + "\"}";
    }

    public String toJsonString() {
        // Unlike toString, the message goes in unchanged, so any double quotes in it are not
        // escaped.
        return "{\"status\":\"" + status + "\", \"code\":" + code + ", \"msg\":\"" + msg + "\"}";
    }

    public String toStringNoSurround() {
        // The message is placed without surrounding quotes, so it must already be a JSON value:
        // msg "[1,2]" gives "msg":[1,2].
        return "{\"status\":\"" + status + "\", \"code\":" + code + ", \"msg\":" + msg + "}";
    }

}
