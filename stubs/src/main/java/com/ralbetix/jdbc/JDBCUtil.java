// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.ralbetix.jdbc;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;

/**
 * JDBC helpers. Statement kinds (getJdbcSqlType), after trimSql: 0 empty, 1 "=expression",
 * 2 ">statement", 3 "call name(params)", 4 "calls name(params)" (either may be written in JDBC
 * braces "{call ...}"), 5 other script text, 7 "$simple SQL".
 */
public class JDBCUtil {
	/** Whether log prints. */
	public static boolean isDebugMode = false;

	private static final byte TYPE_EMPTY = 0, TYPE_EXP = 1, TYPE_EXEC = 2, TYPE_CALL = 3, TYPE_CALLS = 4,
			TYPE_SCRIPT = 5, TYPE_SIMPLE_SQL = 7;
	private static final int MAX_SQL_LENGTH = 1 << 20;

	public static void log(String msg) {
		if (isDebugMode) {
			Logger.debug(msg);
		}
	}

	/** Trims white space and trailing semicolons. */
	public static String trimSql(String sql) {
		if (sql == null) {
			return null;
		}
		String s = sql.trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return s;
	}

	/** The statement without JDBC braces. */
	private static String unbrace(String s) {
		if (s.startsWith("{") && s.endsWith("}")) {
			return s.substring(1, s.length() - 1).trim();
		}
		return s;
	}

	private static boolean startsWithWord(String s, String word) {
		return s.length() > word.length() && s.regionMatches(true, 0, word, 0, word.length())
				&& (Character.isWhitespace(s.charAt(word.length())) || s.charAt(word.length()) == '(');
	}

	public static byte getJdbcSqlType(String sql) {
		String s = trimSql(sql);
		if (s == null || s.length() == 0) {
			return TYPE_EMPTY;
		}
		String u = unbrace(s);
		if (startsWithWord(u, "calls")) {
			return TYPE_CALLS;
		}
		if (startsWithWord(u, "call")) {
			return TYPE_CALL;
		}
		switch (s.charAt(0)) {
		case '=':
			return TYPE_EXP;
		case '>':
			return TYPE_EXEC;
		case '$':
			return TYPE_SIMPLE_SQL;
		default:
			return TYPE_SCRIPT;
		}
	}

	public static boolean isCallsStatement(String sql) {
		return getJdbcSqlType(sql) == TYPE_CALLS;
	}

	public static void checkSqlLength(String sql) throws SQLException {
		if (sql != null && sql.length() > MAX_SQL_LENGTH) {
			throw new SQLException("The statement is longer than " + MAX_SQL_LENGTH + " characters");
		}
	}

	/** {name, params text or null} of "call name(params)". */
	public static String[] getCallNameParam(String sql) {
		return nameParam(sql, "call");
	}

	/** {name, params text or null} of "calls name(params)"; the batches are bound later. */
	public static String[] getCallsNameParam(String sql, ArrayList<?> parameters) {
		return nameParam(sql, "calls");
	}

	private static String[] nameParam(String sql, String keyword) {
		String s = unbrace(trimSql(sql));
		if (startsWithWord(s, keyword)) {
			s = s.substring(keyword.length()).trim();
		}
		int open = s.indexOf('(');
		if (open < 0) {
			return new String[] { s, null };
		}
		int close = s.lastIndexOf(')');
		String params = close > open ? s.substring(open + 1, close).trim() : s.substring(open + 1).trim();
		return new String[] { s.substring(0, open).trim(), params.length() == 0 ? null : numberMarks(params) };
	}

	/** JDBC's ? marks count across the whole call: each bare ? outside quotes becomes ?1, ?2 ... */
	private static String numberMarks(String params) {
		StringBuilder sb = new StringBuilder();
		char quote = 0;
		int n = 0;
		for (int i = 0; i < params.length(); i++) {
			char c = params.charAt(i);
			sb.append(c);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '?' && (i + 1 == params.length() || !Character.isDigit(params.charAt(i + 1)))) {
				sb.append(++n);
			}
		}
		return sb.toString();
	}

	/** The parameter values as a Sequence, in order. */
	public static Sequence prepareArg(ArrayList<?> parameters) {
		Sequence seq = new Sequence();
		if (parameters != null) {
			for (Object o : parameters) {
				seq.add(o);
			}
		}
		return seq;
	}

	/** The batches of a calls statement: one Sequence of values for each parameter position. */
	public static Sequence prepareCallsArg(ArrayList<?> parameters) {
		Sequence seq = new Sequence();
		if (parameters != null) {
			for (Object o : parameters) {
				if (o instanceof Sequence || o == null) {
					seq.add(o);
				} else {
					Sequence one = new Sequence();
					one.add(o);
					seq.add(one);
				}
			}
		}
		return seq;
	}

	public static String clobToString(Clob clob) throws SQLException {
		if (clob == null) {
			return null;
		}
		long len = clob.length();
		return len == 0 ? "" : clob.getSubString(1, (int) len);
	}

	/** A JDBC pattern (% any text, _ one char) as a regex; null, "" or "%" give null: all match. */
	public static Pattern getPattern(String pattern, String escape) {
		if (pattern == null || pattern.length() == 0 || "%".equals(pattern)) {
			return null;
		}
		char esc = escape == null || escape.length() == 0 ? 0 : escape.charAt(0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (esc != 0 && c == esc && i + 1 < pattern.length()) {
				sb.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (c == '%') {
				sb.append(".*");
			} else if (c == '_') {
				sb.append('.');
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(sb.toString());
	}

	/** The java.sql.Types code of a value; null keeps type. */
	public static int getType(Object o, int type) {
		if (o == null) {
			return type;
		}
		if (o instanceof Integer) {
			return java.sql.Types.INTEGER;
		} else if (o instanceof Long) {
			return java.sql.Types.BIGINT;
		} else if (o instanceof Short) {
			return java.sql.Types.SMALLINT;
		} else if (o instanceof Byte) {
			return java.sql.Types.TINYINT;
		} else if (o instanceof Double) {
			return java.sql.Types.DOUBLE;
		} else if (o instanceof Float) {
			return java.sql.Types.FLOAT;
		} else if (o instanceof java.math.BigDecimal || o instanceof java.math.BigInteger) {
			return java.sql.Types.DECIMAL;
		} else if (o instanceof Boolean) {
			return java.sql.Types.BOOLEAN;
		} else if (o instanceof String) {
			return java.sql.Types.VARCHAR;
		} else if (o instanceof java.sql.Timestamp) {
			return java.sql.Types.TIMESTAMP;
		} else if (o instanceof java.sql.Time) {
			return java.sql.Types.TIME;
		} else if (o instanceof java.sql.Date) {
			return java.sql.Types.DATE;
		} else if (o instanceof java.util.Date) {
			return java.sql.Types.TIMESTAMP;
		} else if (o instanceof byte[]) {
			return java.sql.Types.VARBINARY;
		}
		return java.sql.Types.JAVA_OBJECT;
	}

	/** A result set over a Table, a Sequence, a cursor or a single value. */
	public static ResultSet generateResultSet(Object data, int fetchSize) throws SQLException {
		return new ResultSet(data, fetchSize);
	}

	public static ResultSet getEmptyResultSet() {
		return new ResultSet();
	}
}
