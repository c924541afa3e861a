// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.quatafen.common.Escape;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;

/**
 * JSON text to and from engine values: an array is a Sequence, an object a Record, strings,
 * numbers, true, false and null are the plain Java values. Dates are written as text.
 */
public class JSONUtil {

	public static String toJSON(Sequence seq) {
		StringBuilder sb = new StringBuilder();
		append(sb, seq);
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Sequence) {
			Sequence seq = (Sequence) o;
			sb.append('[');
			for (int i = 1, len = seq.length(); i <= len; i++) {
				if (i > 1) {
					sb.append(',');
				}
				append(sb, seq.get(i));
			}
			sb.append(']');
		} else if (o instanceof BaseRecord) {
			BaseRecord r = (BaseRecord) o;
			String[] names = r.dataStruct().getFieldNames();
			sb.append('{');
			for (int i = 0; i < names.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(Escape.addEscAndQuote(names[i])).append(':');
				append(sb, r.getFieldValue(names[i]));
			}
			sb.append('}');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof java.sql.Time) {
			sb.append('"').append(new SimpleDateFormat("HH:mm:ss").format(o)).append('"');
		} else if (o instanceof java.sql.Date) {
			sb.append('"').append(new SimpleDateFormat("yyyy-MM-dd").format(o)).append('"');
		} else if (o instanceof java.util.Date) {
			sb.append('"').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(o)).append('"');
		} else {
			sb.append(Escape.addEscAndQuote(o.toString()));
		}
	}

	/** Parses chars[start..end], end inclusive. */
	public static Object parseJSON(char[] chars, int start, int end) {
		Parser p = new Parser(chars, start, end + 1);
		p.skip();
		Object o = p.value();
		p.skip();
		if (p.pos < p.end) {
			throw p.error();
		}
		return o;
	}

	private static class Parser {
		final char[] cs;
		final int end;
		int pos;

		Parser(char[] cs, int start, int end) {
			this.cs = cs;
			this.pos = start;
			this.end = Math.min(end, cs.length);
		}

		RQException error() {
			return new RQException("JSON syntax error at " + pos);
		}

		void skip() {
			while (pos < end && Character.isWhitespace(cs[pos])) {
				pos++;
			}
		}

		boolean word(String w) {
			if (pos + w.length() <= end && new String(cs, pos, w.length()).equals(w)) {
				pos += w.length();
				return true;
			}
			return false;
		}

		Object value() {
			if (pos >= end) {
				throw error();
			}
			char c = cs[pos];
			if (c == '[') {
				pos++;
				Sequence seq = new Sequence();
				skip();
				if (pos < end && cs[pos] == ']') {
					pos++;
					return seq;
				}
				while (true) {
					skip();
					seq.add(value());
					skip();
					if (pos < end && cs[pos] == ',') {
						pos++;
					} else if (pos < end && cs[pos] == ']') {
						pos++;
						return seq;
					} else {
						throw error();
					}
				}
			} else if (c == '{') {
				pos++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				skip();
				if (pos < end && cs[pos] == '}') {
					pos++;
				} else {
					while (true) {
						skip();
						if (pos >= end || cs[pos] != '"') {
							throw error();
						}
						String key = string();
						skip();
						if (pos >= end || cs[pos] != ':') {
							throw error();
						}
						pos++;
						skip();
						map.put(key, value());
						skip();
						if (pos < end && cs[pos] == ',') {
							pos++;
						} else if (pos < end && cs[pos] == '}') {
							pos++;
							break;
						} else {
							throw error();
						}
					}
				}
				List<String> names = new ArrayList<String>(map.keySet());
				Record r = new Record(new DataStruct(names.toArray(new String[names.size()])));
				for (Map.Entry<String, Object> e : map.entrySet()) {
					r.set(e.getKey(), e.getValue());
				}
				return r;
			} else if (c == '"') {
				return string();
			} else if (word("true")) {
				return Boolean.TRUE;
			} else if (word("false")) {
				return Boolean.FALSE;
			} else if (word("null")) {
				return null;
			}
			return number();
		}

		String string() {
			pos++;
			StringBuilder sb = new StringBuilder();
			while (pos < end) {
				char c = cs[pos++];
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= end) {
					break;
				}
				c = cs[pos++];
				switch (c) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (pos + 4 > end) {
						throw error();
					}
					sb.append((char) Integer.parseInt(new String(cs, pos, 4), 16));
					pos += 4;
					break;
				default: sb.append(c);
				}
			}
			throw error();
		}

		Object number() {
			int s = pos;
			while (pos < end && "+-0123456789.eE".indexOf(cs[pos]) >= 0) {
				pos++;
			}
			if (s == pos) {
				throw error();
			}
			String t = new String(cs, s, pos - s);
			try {
				if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0) {
					BigInteger bi = new BigInteger(t);
					if (bi.bitLength() < 32) {
						return Integer.valueOf(bi.intValue());
					} else if (bi.bitLength() < 64) {
						return Long.valueOf(bi.longValue());
					}
					return new BigDecimal(bi);
				}
				return Double.valueOf(t);
			} catch (NumberFormatException e) {
				throw error();
			}
		}
	}
}
