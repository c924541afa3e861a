/*
 * Static helpers for the driver: spotting statement texts that begin with >, checking host:port
 * strings by IP or domain syntax, URL-encoding parameters in UTF-8, and reading a script file's
 * parameter names. The methods are independent apart from checkIPAndPort relying on isIP and
 * isDomain.
 */
package com.quatafen.ecloud.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class JDBCUtil extends com.ralbetix.jdbc.JDBCUtil {
	/**
	 * UTF-8 编码
	 */
	private final static String UTF8_ENCODING = "UTF-8";

	/**
	 * 是否为执行语句
	 * @param sql String
	 * @return
	 */
	public static boolean isExecuteStatement(String sql) {
		if (sql == null) {
			return false;
		}
		// Only the text returned by trimSql is checked for a leading >.
		sql = trimSql(sql);
		return sql.startsWith(">");
	}

	/**
	 * 检查IP及端口编号
	 * @param ipAndPort String
	 * @throws SQLException
	 */
	public static void checkIPAndPort(String ipAndPort) throws SQLException {
		// ipAndPort must not be null. The last colon splits host from port, e.g. host:8080/app
		// gives host and 8080/app; with no colon, or one at index 0, the whole text is the host
		// and there is no port.
		ipAndPort = ipAndPort.trim();
		int index = ipAndPort.lastIndexOf(":");
		String ip;
		String port;
		if (index > 0) {
			ip = ipAndPort.substring(0, index);
			port = ipAndPort.substring(index + 1);
			ip = ip.trim();
			port = port.trim();
		} else {
			ip = ipAndPort;
			port = null;
		}
		if (!isIP(ip) && !isDomain(ip) && !"localhost".equalsIgnoreCase(ip)) {
			throw new SQLException(JDBCMessage.get().getMessage(
					"jdbcutil.invalidip", ip));
		}

		if (StringUtils.isValidString(port)) {
			// 端口后面可以带/及路径，只取/之前的部分
			index = port.indexOf("/");
			if (index > -1) {
				port = port.substring(0, index);
			}

			// The range error thrown inside is caught below and rethrown with the same message, so
			// any bad port, e.g. 0, 70000 or abc, gives jdbcutil.invalidport.
			try {
				int num = Integer.parseInt(port);
				if (num < 1 || num > 65535) {
					throw new SQLException(JDBCMessage.get().getMessage(
							"jdbcutil.invalidport", port));
				}
			} catch (Exception e) {
				throw new SQLException(JDBCMessage.get().getMessage(
						"jdbcutil.invalidport", port));
			}
		}
	}

	/**
	 * 是否为域名
	 * @param string String
	 * @return
	 */
	public static boolean isDomain(String string) {
		// Two to six dot-separated labels match, case-insensitively; the last label allows no
		// digits or hyphens, e.g. a.com matches and a.b1 does not.
		String disnameregex = "^([\\x{4e00}-\\x{9fa5}-a-z0-9]+\\.){1,5}[\\x{4e00}-\\x{9fa5}a-z]+$";
		Pattern pattern = Pattern.compile(disnameregex, Pattern.CASE_INSENSITIVE);
		return pattern.matcher(string).matches();
	}

	/**
	 * 是否为IP
	 * @param ip String
	 * @return
	 */
	public static boolean isIP(String ip) {
		if (!StringUtils.isValidString(ip)) {
			return false;
		}
		ip = ip.trim();
		String[] arr = ip.split("\\.");
		if (arr.length != 4) {
			return false;
		}
		for (String s : arr) {
			try {
				int num = Integer.parseInt(s);
				if (num < 0 || num > 255) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 使用UTF-8编码
	 * @param urlParam String
	 * @return
	 */
	public static String urlEncode(String urlParam) {
		// Null or invalid input gives an empty string rather than an encoded one.
		if (!StringUtils.isValidString(urlParam)) {
			return "";
		}

		try {
			return URLEncoder.encode(urlParam, UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			// impossible for UTF-8
			return urlParam;
		}
	}

	/**
	 * 读取集算器脚本参数
	 * @param splPath
	 * @return 集算器脚本参数列表
	 * @throws SQLException 读取失败抛出
	 */
	public static List<String> getSplParamNames(String splPath) throws SQLException{
		List<String> paramNames = new ArrayList<>();
		try {
			PgmCellSet cs = AppUtil.readCellSet(splPath);
			// A path that cannot be read is reported with only its file name in the message.
			if (cs == null) {
				String splName = new File(splPath).getName();
				throw new SQLException(JDBCMessage.get().getMessage("error.splnotfound", splName));
			}
			// Names come back in parameter-list order; a script with no list gives an empty list.
			ParamList pl = cs.getParamList();
			if(pl != null){
				for (int i = 0; i < pl.count(); i++) {
					Param p = pl.get(i);
					paramNames.add(p.getName());
				}
			}
			return paramNames;
		} catch (Exception e) {
            // SQLExceptions pass through unchanged; other failures are wrapped, keeping their
            // message and cause.
            if(e instanceof SQLException){
                throw (SQLException) e;
            }else{
                throw new SQLException(e.getMessage(), e);
            }
		}
	}

}
