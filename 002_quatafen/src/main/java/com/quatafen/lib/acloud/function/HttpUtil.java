/*
 * Sends HTTP GET and POST requests and returns the body as a string or a JSONObject. It also reads
 * an "error" entry out of a JSON reply. access calls requestString and postAccess calls
 * postUrlReturnString, and each parses the result as a JSON object. The parseError variants return
 * OK, or throw when the reply carries a non-blank error. errorMsg builds the matching "error:"
 * text.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Provide http request tools.
 *
 *
 */
public class HttpUtil {

    public static final String OK = "ok";

    /**
     * Uses timeout 0, which URLConnection treats as an unlimited read wait.
     */
    public static JSONObject access(String url, Map<String, String> params) throws Exception {
        return access(url, params, 0);
    }

    public static JSONObject access(String url, Map<String, String> params, int timeout) throws Exception {
        String res = requestString(url, params, timeout);
        // The reply must be a JSON object. An array or plain text makes the JSONObject constructor
        // throw.
        return new JSONObject(res);
    }

    public static JSONObject postAccess(String url, Map<String, String> params, int timeout) throws Exception {
        String res = postUrlReturnString(url, params, timeout);
        return new JSONObject(res);
    }

    public static String requestString(String url, Map<String, String> params, int timeout) throws Exception {
        StringBuilder sb = new StringBuilder(128);
        sb.append(url);
        // If the URL already has a query, the new parameters are joined with '&'. For example
        // "base?x=1" plus action=a becomes "base?x=1&action=a". Without a query, "base" becomes
        // "base?action=a".
        boolean noQues = url.indexOf('?') < 0;
        if (params != null) {
            Set<Map.Entry<String, String>> set = params.entrySet();
            for (Map.Entry<String, String> e : set) {
                if (noQues) {
                    sb.append('?');
                    noQues = false;
                } else {
                    sb.append('&');
                }
                // Only values are URL-encoded as UTF-8, not keys. A null value still writes "key="
                // with nothing after it.
                sb.append(e.getKey()).append('=');
                String val = e.getValue();
                if (val != null)
                    sb.append(URLEncoder.encode(val, "utf-8"));
            }
        }
        URL u = new URL(sb.toString());
        URLConnection conn = u.openConnection();
        // Only the read timeout is set, in seconds times 1000. The connect wait stays at the
        // connection's default.
        conn.setReadTimeout(timeout * 1000);
        conn.setDoInput(true);
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[4096];
        try {
            while (true) {
                int n = in.read(buf);
                if (n < 0) break;
                baos.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoding waits until all bytes are collected, so a multi-byte UTF-8 character split
        // across two reads is still decoded correctly.
        String res = new String(baos.toByteArray(), "utf-8");
        return res;
    }

    public static String postUrlReturnString(String urlAddress,Map<String, String> postParamMap, int timeout) throws Exception
    {

        BufferedReader br = null;
        try {
        	URL u = new URL(urlAddress);
	        URLConnection conn = u.openConnection();
	        // Both the connect and read timeouts are set here, each in seconds times 1000.
	        conn.setConnectTimeout(timeout*1000);
	        conn.setReadTimeout(timeout*1000);
	        conn.setDoOutput(true);
	        conn.setDoInput(true);
	        conn.setUseCaches(false);
	        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36");
	        conn.setRequestProperty("connection", "Keep-Alive");
	        OutputStream os = conn.getOutputStream();
	        
	        //将参数拼接为post内容
	        String postParam = "";
			if(postParamMap!=null) {
				for(String key : postParamMap.keySet()) {
					String paramvalue = postParamMap.get(key);

		            if(postParam.length()>0) {
		            	postParam +="&";
		            }
		            // Keys and values are joined as sent, with no URL encoding. A value containing
		            // '&' or '=' therefore changes how the body is split.
		            postParam+= key+"="+paramvalue;

				}
			}

			os.write(postParam.getBytes("UTF-8"));
	        os.flush();
	        br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String tmp;
            while((tmp=br.readLine()) != null) {
            	// Lines are joined with "\n". Original line endings become "\n" and no trailing
            	// newline is kept.
            	if(sb.length()>0) sb.append("\n");
            	sb.append(tmp);
            }
            return sb.toString();
        } finally {
            // br is still null if the request failed before reading. The empty catch then absorbs
            // the NullPointerException, so the original exception is the one that surfaces.
            try{ br.close(); } catch (Exception e) {}
        }
    }

    
    
    
    public static String parseError(JSONObject jo) {
        String error = null;
        try {
            // A missing or non-string "error" key ends up in the catch and counts as success.
            error = jo.getString("error");
        } catch (Exception ex) {
            // ignore
            return OK;
        }
        // A string that StringUtils.isValidString accepts is treated as the failure message and
        // thrown. Any other string is logged and treated as success.
        if (StringUtils.isValidString(error)) {
            // error message
            throw new RuntimeException(error);
        } else {
            // ok
            Logger.debug("Error message is null");
            return OK;
        }
    }

    public static Object errorMsg(Exception e) {
        return errorMsg(e.getMessage());
    }
    public static String errorMsg(String parseError) {
        return "error:" + parseError;
    }
    public static String parseError(String json) throws Exception  {
        // A JSON array cannot carry an error key, so it is reported as OK without parsing. Text
        // that does not parse as a JSON object also gives OK.
        if (json.startsWith("[")) return OK;
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
        } catch (Exception e) {
            // ignore
        }
        if (jo != null) return parseError(jo);
        else return OK;
    }
}
