/*
 * Fetches text over HTTP(S) with GET or POST through URLConnection and returns the whole reply
 * body as one string. The shorter readUrl and postUrl overloads fill in defaults and pass through
 * to one full version each. That version sets both timeouts, a fixed browser User-Agent and any
 * caller headers, then reads the reply line by line. A static block runs HttpsSupport.support()
 * once when the class loads, before any request is made.
 */
package com.quatafen.ecloud.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class URLUtils {
	static{
		try{
			HttpsSupport.support();
		}catch(Throwable t){
			t.printStackTrace();
		}			
	}
	
	public static String readUrl(String urlAddress) throws Exception {
		// The defaults are 30000 ms for both the connect and read timeouts, and UTF-8 for decoding
		// the reply.
		return readUrl(urlAddress, 30000, "UTF-8");
	}

	public static String readUrl(String urlAddress, int timeout)
			throws Exception {
		return readUrl(urlAddress, timeout, "UTF-8");
	}

	public static String readUrl(String urlAddress, int timeout, String charset)
			throws Exception {
		return readUrl(urlAddress, null, timeout, charset);
	}

	public static String readUrl(String urlAddress,
			HashMap<String, String> requestHeaders, int timeout, String charset)
			throws Exception {
		BufferedReader br = null;
		try {
			URL url = new URL(urlAddress);
			URLConnection conn = url.openConnection();

			// The same value bounds the connect and each blocking read separately, so a slow reply
			// can take longer than timeout in total.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
	
			
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36");

			// Caller headers are applied after the User-Agent, and setRequestProperty replaces an
			// existing value, so a User-Agent entry in the map overrides the default.
			if (requestHeaders != null) {
				Iterator<String> it = requestHeaders.keySet().iterator();
				while (it.hasNext()) {
					String prop = it.next();
					conn.setRequestProperty(prop, requestHeaders.get(prop));
				}
			}

			br = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), charset));
			StringBuffer content = new StringBuffer();
			String tmp;
			// readLine strips line endings, so "\n" is put only between lines: a reply
			// "a\r\nb\r\n" comes back as "a\nb".
			while ((tmp = br.readLine()) != null) {
				if (content.length() > 0)
					content.append("\n");
				content.append(tmp);
			}

			return content.toString();
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}

	public static String postUrl(String urlAddress, String postParam,
			String charset, int timeout) throws Exception {
		return postUrl(urlAddress, postParam, null, charset, timeout);
	}

	public static String postUrl(String urlAddress, String postParam,
			HashMap<String, String> requestHeaders, String charset, int timeout)
			throws Exception {
		BufferedReader br = null;
		OutputStream os = null;
		try {
			URL u = new URL(urlAddress);
			URLConnection conn = u.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// setDoOutput must come before getOutputStream, and the body is written and flushed
			// before getInputStream, which completes the request and reads the reply.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36");
			conn.setRequestProperty("connection", "Keep-Alive");
			if (requestHeaders != null) {
				Iterator<String> it = requestHeaders.keySet().iterator();
				while (it.hasNext()) {
					String prop = it.next();
					conn.setRequestProperty(prop, requestHeaders.get(prop));
				}
			}

			os = conn.getOutputStream();

			// The body is always encoded as UTF-8; the charset argument is used only to decode the
			// response.
			os.write(postParam.getBytes("UTF-8"));
			os.flush();

			br = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), charset));

			StringBuffer sb = new StringBuffer();
			String tmp;
			while ((tmp = br.readLine()) != null) {
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(tmp);
			}

			return sb.toString();
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The result comes from the JVM default locale and not from request. Chinese becomes zh_TW for
	 * Taiwan and zh_CN for any other country, so zh_HK gives zh_CN, while other languages return
	 * only the language code, so en_US gives en.
	 */
	public static String getBrowserLanguage(HttpServletRequest request) {
		Locale loc = Locale.getDefault();
		String lan = loc.getLanguage();
		if ("zh".equals(lan)) {
			String country = loc.getCountry();
			if (!"TW".equals(country))
				country = "CN";
			lan += "_" + country;
		}
		return lan;
	}

	public static void main(String[] args) {
		try {
			// Logs in by posting JSON credentials and reads sessionId from the JSON reply;
			// getString throws if it is absent. Then sends an empty PATCH with that id as a
			// SESSION cookie, reusing the same header map, so the JSON Content-Type is sent too.
			String userpwd = "{\"user\":\"demo_user\",\"pwd\":\"<password>\"}";
			String url = "https://203.0.113.10/api/login";
			HashMap<String, String> header = new HashMap<String, String>();
			header.put("Content-Type","application/json");
			String res = URLUtils.postUrl(url, userpwd,header,"UTF-8", 30000);
			JSONObject jo = new JSONObject(res);
			String sessionId = jo.getString("sessionId");
			System.out.println(sessionId);
			
			url = "https://203.0.113.10/api/compute/domains/25e551b8-2e59-4525-9544-24239cea6ef6/act/start";
			header.put("Cookie", "SESSION="+sessionId);
			res = HttpPatchUtils.patch(url, "", header);
			System.out.println(res);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
