/*
 * Binds call parameters by name as well as by position. Every named setter turns the name into a
 * 1-based index through getParameterIndex, then calls the positional setter of the same shape
 * inherited from CloudPStatement, so conversion and storage stay in one place. The name list is
 * fetched through the connection's cloud client for the script named in the call text and is kept
 * next to the SQL text it was read for. All getters, the registerOutParameter overloads and
 * wasNull only write a debug message and return a default, without throwing, and the name-based
 * ones among them never resolve the name. Each method first passes a numbered tag to JDBCUtil.log.
 */
package com.quatafen.ecloud.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 用于调用集算器存储过程的语句
 * Parameters are bound as in CloudPStatement. A parameter given by name is bound at the position
 * of that name in the script's parameter list, which is asked from the VM once per SQL text.
 * Scripts return their results as result sets and have no output parameters, so the getters and
 * registerOutParameter are not implemented.
 */
public abstract class CloudCStatement extends CloudPStatement implements CallableStatement {
	/**
	 * Parameter names of the called script, in order, and the SQL they were read for.
	 */
	private List<String> paramNames = null;
	/**
	 * Set only after a lookup has returned, so a lookup that throws leaves both the old names and
	 * the old SQL in place, and the next named call tries again. When the VM returns a null list,
	 * this field is still set, but the null list forces a new lookup on the next call anyway.
	 */
	private String paramNamesSql = null;

	/**
	 * The id and SQL text go to CloudPStatement unchanged. No parameter names are fetched here;
	 * the lookup waits for the first parameter given by name, so a caller that binds only by
	 * position never triggers it.
	 */
	public CloudCStatement(int id, String sql) {
		super(id, sql);
		JDBCUtil.log("CloudCStatement-0");
	}

	/**
	 * The 1-based position of the named parameter; names match ignoring case. The names are read
	 * again after the SQL has changed.
	 */
	protected int getParameterIndex(String parameterName) throws SQLException {
		// The name is checked before the cache or the connection, so an invalid name fails at
		// once, even when the cached list is stale and the connection is closed.
		if (!StringUtils.isValidString(parameterName)) {
			throw new SQLException("Invalid parameter name: " + parameterName);
		}
		// The cached names are reused only while the list exists and was read for exactly the
		// current SQL text, compared with equals. A null SQL text never matches the cache, so
		// every call with it goes through the parse below again.
		if (paramNames == null || sql == null || !sql.equals(paramNamesSql)) {
			// The call text is split by JDBCUtil.getCallNameParam; only element 0, the name of the
			// called script, is used here.
			String[] nameParam = JDBCUtil.getCallNameParam(sql);
			// A null result or an invalid script name means the SQL is not a call statement, and
			// the exception message carries the SQL text so the caller can see what was parsed.
			if (nameParam == null || !StringUtils.isValidString(nameParam[0])) {
				throw new SQLException("Not a call statement: " + sql);
			}
			// The connection is checked only when a lookup is needed, so a list already cached for
			// the current SQL keeps resolving names after the connection has closed.
			CloudConnection connt = getConnection();
			if (connt == null || connt.isClosed()) {
				throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
			}
			try {
				// The index of each name is its position in this list plus one, so the order the
				// VM returns defines the mapping for every named setter.
				paramNames = connt.getCloudClient().getSplParamNames(nameParam[0]);
			} catch (SQLException e) {
				// A SQLException passes through unchanged so its SQL state and vendor code
				// survive; any other failure is wrapped with its message, and the original is kept
				// as the cause.
				throw e;
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), e);
			}
			// Recorded only after the call above has returned, which is what lets a failed lookup
			// be retried on the next call instead of being treated as cached.
			paramNamesSql = sql;
		}
		// A null list from the VM ends in the not-found exception below rather than a
		// NullPointerException, and leaves the cache to be refreshed on the next call.
		if (paramNames != null) {
			for (int i = 0; i < paramNames.size(); i++) {
				// The match ignores case and the first match wins. With names ["a", "B", "b"], the
				// name "b" returns 2, because "B" at zero-based position 1 matches before the
				// later "b".
				if (parameterName.equalsIgnoreCase(paramNames.get(i))) {
					return i + 1;
				}
			}
		}
		// Reached for an empty or null list as well as for a name that is absent. The exception
		// names the parameter so the caller can see which binding failed.
		throw new SQLException("Parameter not found: " + parameterName);
	}

	/**
	 * Like every getter in this class, it writes the not-implemented message at debug level and
	 * returns null without throwing, so a caller that reads an output value receives null and no
	 * error.
	 */
	public Array getArray(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-1");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getArray(int parameterIndex)"));
		return null;
	}

	/**
	 * The name is never passed to getParameterIndex, so an unknown name raises no exception here,
	 * unlike in the named setters further down.
	 */
	public Array getArray(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-2");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getArray(String parameterName)"));
		return null;
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-3");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBigDecimal(int parameterIndex)"));
		return null;
	}

	/**
	 * The scale argument is ignored together with the index; no rounding takes place.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		JDBCUtil.log("CloudCStatement-4");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBigDecimal(int parameterIndex, int scale)"));
		return null;
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-5");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBigDecimal(String parameterName)"));
		return null;
	}

	public Blob getBlob(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-6");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBlob(int parameterIndex)"));
		return null;
	}

	public Blob getBlob(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-7");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBlob(String parameterName)"));
		return null;
	}

	/**
	 * Primitive getters cannot return null, so this one gives false and the numeric ones give 0 of
	 * their type.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-8");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBoolean(int parameterIndex)"));
		return false;
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-9");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBoolean(String parameterName)"));
		return false;
	}

	/**
	 * The 0 returned is a default and not a value read from the script; wasNull reports false
	 * regardless, so the two cannot be told apart.
	 */
	public byte getByte(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-10");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getByte(int parameterIndex)"));
		return 0;
	}

	public byte getByte(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-11");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getByte(String parameterName)"));
		return 0;
	}

	/**
	 * Returns null, not an empty array, so callers that take the length must check for null first.
	 */
	public byte[] getBytes(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-12");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBytes(int parameterIndex)"));
		return null;
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-13");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getBytes(String parameterName)"));
		return null;
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-14");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getCharacterStream(int parameterIndex)"));
		return null;
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-15");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getCharacterStream(String parameterName)"));
		return null;
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-16");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getClob(int parameterIndex)"));
		return null;
	}

	public Clob getClob(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-17");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getClob(String parameterName)"));
		return null;
	}

	public Date getDate(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-18");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getDate(int parameterIndex)"));
		return null;
	}

	/**
	 * The Calendar is never consulted, so no time-zone adjustment happens; the same holds for the
	 * Calendar forms of getTime and getTimestamp.
	 */
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-19");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getDate(int parameterIndex, Calendar cal)"));
		return null;
	}

	public Date getDate(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-20");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getDate(String parameterName)"));
		return null;
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-21");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getDate(String parameterName, Calendar cal)"));
		return null;
	}

	public double getDouble(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-22");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getDouble(int parameterIndex)"));
		return 0;
	}

	public double getDouble(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-23");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getDouble(String parameterName)"));
		return 0;
	}

	public float getFloat(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-24");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getFloat(int parameterIndex)"));
		return 0;
	}

	public float getFloat(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-25");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getFloat(String parameterName)"));
		return 0;
	}

	public int getInt(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-26");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getInt(int parameterIndex)"));
		return 0;
	}

	public int getInt(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-27");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getInt(String parameterName)"));
		return 0;
	}

	public long getLong(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-28");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getLong(int parameterIndex)"));
		return 0;
	}

	public long getLong(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-29");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getLong(String parameterName)"));
		return 0;
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-30");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getNCharacterStream(int parameterIndex)"));
		return null;
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-31");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getNCharacterStream(String parameterName)"));
		return null;
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-32");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getNClob(int parameterIndex)"));
		return null;
	}

	public NClob getNClob(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-33");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getNClob(String parameterName)"));
		return null;
	}

	public String getNString(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-34");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getNString(int parameterIndex)"));
		return null;
	}

	public String getNString(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-35");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getNString(String parameterName)"));
		return null;
	}

	/**
	 * None of the getObject overloads looks at a type class or a type map; every one of them
	 * returns null.
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-36");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getObject(int parameterIndex)"));
		return null;
	}

	/**
	 * Because null is returned for any T, the requested type can never cause a ClassCastException
	 * here.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		JDBCUtil.log("CloudCStatement-37");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getObject(int parameterIndex, Class<T> type)"));
		return null;
	}

	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		JDBCUtil.log("CloudCStatement-38");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getObject(int parameterIndex, Map<String, Class<?>> map)"));
		return null;
	}

	public Object getObject(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-39");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getObject(String parameterName)"));
		return null;
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		JDBCUtil.log("CloudCStatement-40");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getObject(String parameterName, Class<T> type)"));
		return null;
	}

	/**
	 * As in the index form, the type map is ignored and may even be null without effect.
	 */
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		JDBCUtil.log("CloudCStatement-41");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getObject(String parameterName, Map<String, Class<?>> map)"));
		return null;
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-42");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getRef(int parameterIndex)"));
		return null;
	}

	public Ref getRef(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-43");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getRef(String parameterName)"));
		return null;
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-44");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getRowId(int parameterIndex)"));
		return null;
	}

	public RowId getRowId(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-45");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getRowId(String parameterName)"));
		return null;
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-46");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getSQLXML(int parameterIndex)"));
		return null;
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-47");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getSQLXML(String parameterName)"));
		return null;
	}

	public short getShort(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-48");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getShort(int parameterIndex)"));
		return 0;
	}

	public short getShort(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-49");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getShort(String parameterName)"));
		return 0;
	}

	public String getString(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-50");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getString(int parameterIndex)"));
		return null;
	}

	public String getString(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-51");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getString(String parameterName)"));
		return null;
	}

	public Time getTime(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-52");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getTime(int parameterIndex)"));
		return null;
	}

	/**
	 * The Calendar here goes unused as well, like in the date getters above.
	 */
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-53");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getTime(int parameterIndex, Calendar cal)"));
		return null;
	}

	public Time getTime(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-54");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getTime(String parameterName)"));
		return null;
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-55");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getTime(String parameterName, Calendar cal)"));
		return null;
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-56");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getTimestamp(int parameterIndex)"));
		return null;
	}

	/**
	 * Same as the other timestamp getters: index and Calendar are both ignored and null is
	 * returned.
	 */
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-57");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getTimestamp(int parameterIndex, Calendar cal)"));
		return null;
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-58");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getTimestamp(String parameterName)"));
		return null;
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-59");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getTimestamp(String parameterName, Calendar cal)"));
		return null;
	}

	public URL getURL(int parameterIndex) throws SQLException {
		JDBCUtil.log("CloudCStatement-60");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getURL(int parameterIndex)"));
		return null;
	}

	public URL getURL(String parameterName) throws SQLException {
		JDBCUtil.log("CloudCStatement-61");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getURL(String parameterName)"));
		return null;
	}

	/**
	 * Each named setter resolves the name first. If getParameterIndex throws, the positional
	 * setter is never reached, so nothing is bound for that name and earlier bindings stay as they
	 * were.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		JDBCUtil.log("CloudCStatement-62");
		setAsciiStream(getParameterIndex(parameterName), x);
	}

	/**
	 * The int and long length overloads stay separate, so each one reaches the positional overload
	 * with the same length type and no narrowing or widening happens here.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		JDBCUtil.log("CloudCStatement-63");
		setAsciiStream(getParameterIndex(parameterName), x, length);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		JDBCUtil.log("CloudCStatement-64");
		setAsciiStream(getParameterIndex(parameterName), x, length);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		JDBCUtil.log("CloudCStatement-65");
		setBigDecimal(getParameterIndex(parameterName), x);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		JDBCUtil.log("CloudCStatement-66");
		setBinaryStream(getParameterIndex(parameterName), x);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		JDBCUtil.log("CloudCStatement-67");
		setBinaryStream(getParameterIndex(parameterName), x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		JDBCUtil.log("CloudCStatement-68");
		setBinaryStream(getParameterIndex(parameterName), x, length);
	}

	/**
	 * The three setBlob forms map one to one onto the positional ones: stream, stream with length,
	 * and Blob object.
	 */
	public void setBlob(String parameterName, InputStream x) throws SQLException {
		JDBCUtil.log("CloudCStatement-69");
		setBlob(getParameterIndex(parameterName), x);
	}

	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		JDBCUtil.log("CloudCStatement-70");
		setBlob(getParameterIndex(parameterName), x, length);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		JDBCUtil.log("CloudCStatement-71");
		setBlob(getParameterIndex(parameterName), x);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		JDBCUtil.log("CloudCStatement-72");
		setBoolean(getParameterIndex(parameterName), x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		JDBCUtil.log("CloudCStatement-73");
		setByte(getParameterIndex(parameterName), x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		JDBCUtil.log("CloudCStatement-74");
		setBytes(getParameterIndex(parameterName), x);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		JDBCUtil.log("CloudCStatement-75");
		setCharacterStream(getParameterIndex(parameterName), reader);
	}

	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		JDBCUtil.log("CloudCStatement-76");
		setCharacterStream(getParameterIndex(parameterName), reader, length);
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		JDBCUtil.log("CloudCStatement-77");
		setCharacterStream(getParameterIndex(parameterName), reader, length);
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		JDBCUtil.log("CloudCStatement-78");
		setClob(getParameterIndex(parameterName), reader);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		JDBCUtil.log("CloudCStatement-79");
		setClob(getParameterIndex(parameterName), reader, length);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		JDBCUtil.log("CloudCStatement-80");
		setClob(getParameterIndex(parameterName), x);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		JDBCUtil.log("CloudCStatement-81");
		setDate(getParameterIndex(parameterName), x);
	}

	/**
	 * The Calendar is forwarded unchanged; any time-zone handling is left to the positional
	 * setter.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-82");
		setDate(getParameterIndex(parameterName), x, cal);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		JDBCUtil.log("CloudCStatement-83");
		setDouble(getParameterIndex(parameterName), x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		JDBCUtil.log("CloudCStatement-84");
		setFloat(getParameterIndex(parameterName), x);
	}

	/**
	 * Example: for a script whose names are ["id", "name"], setInt("ID", 7) resolves to index 1
	 * and binds exactly as setInt(1, 7) would.
	 */
	public void setInt(String parameterName, int x) throws SQLException {
		JDBCUtil.log("CloudCStatement-85");
		setInt(getParameterIndex(parameterName), x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		JDBCUtil.log("CloudCStatement-86");
		setLong(getParameterIndex(parameterName), x);
	}

	public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
		JDBCUtil.log("CloudCStatement-87");
		setNCharacterStream(getParameterIndex(parameterName), reader);
	}

	public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		JDBCUtil.log("CloudCStatement-88");
		setNCharacterStream(getParameterIndex(parameterName), reader, length);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		JDBCUtil.log("CloudCStatement-89");
		setNClob(getParameterIndex(parameterName), reader);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		JDBCUtil.log("CloudCStatement-90");
		setNClob(getParameterIndex(parameterName), reader, length);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException {
		JDBCUtil.log("CloudCStatement-91");
		setNClob(getParameterIndex(parameterName), x);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		JDBCUtil.log("CloudCStatement-92");
		setNString(getParameterIndex(parameterName), x);
	}

	/**
	 * The SQL type code is passed through untouched, as is typeName in the three-argument form
	 * below.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException {
		JDBCUtil.log("CloudCStatement-93");
		setNull(getParameterIndex(parameterName), sqlType);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		JDBCUtil.log("CloudCStatement-94");
		setNull(getParameterIndex(parameterName), sqlType, typeName);
	}

	/**
	 * The three setObject forms differ only in the optional target type and scale that they
	 * forward.
	 */
	public void setObject(String parameterName, Object x) throws SQLException {
		JDBCUtil.log("CloudCStatement-95");
		setObject(getParameterIndex(parameterName), x);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		JDBCUtil.log("CloudCStatement-96");
		setObject(getParameterIndex(parameterName), x, targetSqlType);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		JDBCUtil.log("CloudCStatement-97");
		setObject(getParameterIndex(parameterName), x, targetSqlType, scale);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		JDBCUtil.log("CloudCStatement-98");
		setRowId(getParameterIndex(parameterName), x);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		JDBCUtil.log("CloudCStatement-99");
		setSQLXML(getParameterIndex(parameterName), x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		JDBCUtil.log("CloudCStatement-100");
		setShort(getParameterIndex(parameterName), x);
	}

	/**
	 * Named and positional binding share the same slots: when "a" is the script's first parameter,
	 * setString("a", x) after setString(1, y) replaces y with x.
	 */
	public void setString(String parameterName, String x) throws SQLException {
		JDBCUtil.log("CloudCStatement-101");
		setString(getParameterIndex(parameterName), x);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		JDBCUtil.log("CloudCStatement-102");
		setTime(getParameterIndex(parameterName), x);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-103");
		setTime(getParameterIndex(parameterName), x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		JDBCUtil.log("CloudCStatement-104");
		setTimestamp(getParameterIndex(parameterName), x);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudCStatement-105");
		setTimestamp(getParameterIndex(parameterName), x, cal);
	}

	/**
	 * Any of the named setters may cause one VM lookup when it is the first named call after the
	 * SQL text has changed; later calls reuse the cached names.
	 */
	public void setURL(String parameterName, URL x) throws SQLException {
		JDBCUtil.log("CloudCStatement-106");
		setURL(getParameterIndex(parameterName), x);
	}

	/**
	 * Only writes the debug message; nothing is recorded, so the type given here has no effect on
	 * execution or on the getters above.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		JDBCUtil.log("CloudCStatement-107");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "registerOutParameter(int parameterIndex, int sqlType)"));
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		JDBCUtil.log("CloudCStatement-108");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "registerOutParameter(int parameterIndex, int sqlType, int scale)"));
	}

	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		JDBCUtil.log("CloudCStatement-109");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "registerOutParameter(int parameterIndex, int sqlType, String typeName)"));
	}

	/**
	 * The name is not resolved here, so even a name the script does not have is accepted without
	 * error.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		JDBCUtil.log("CloudCStatement-110");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "registerOutParameter(String parameterName, int sqlType)"));
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		JDBCUtil.log("CloudCStatement-111");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "registerOutParameter(String parameterName, int sqlType, int scale)"));
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		JDBCUtil.log("CloudCStatement-112");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "registerOutParameter(String parameterName, int sqlType, String typeName)"));
	}

	/**
	 * Always false, since no output value is ever read by the getters.
	 */
	public boolean wasNull() throws SQLException {
		JDBCUtil.log("CloudCStatement-113");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "wasNull()"));
		return false;
	}
}
