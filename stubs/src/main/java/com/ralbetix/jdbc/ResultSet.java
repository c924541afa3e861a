// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.ralbetix.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;

/**
 * A forward-only, read-only result set over an engine value: the records of a Table or of a
 * Sequence of records (one column per field), the members of another Sequence (one column), the
 * records fetched from a cursor, or a single value (one row, one column). Methods that no job
 * calls throw SQLFeatureNotSupportedException.
 */
public class ResultSet implements java.sql.ResultSet {
	private static final String VALUE_COLUMN = "_1";

	private String[] columns = new String[0];
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private ICursor cursor;
	private int fetchSize;
	/** index in rows of the current row; -1 before the first */
	private int current = -1;
	private int rowNo;
	private boolean closed;
	private boolean lastNull;
	private Statement statement;

	/**
	 * A metadata result set: params holds the Table that the connection built for the kind
	 * (1 procedures, 2 procedure columns, 4 tables, 5 columns); the procedure columns come as one
	 * row for each parameter of a procedure's PARAM_LIST.
	 */
	public ResultSet(byte type, ArrayList<Object> params) {
		this(params == null || params.isEmpty() ? null : type == 2 ? procedureColumns(params.get(0)) : params.get(0), 0);
	}

	private static Object procedureColumns(Object data) {
		if (!(data instanceof Table)) {
			return data;
		}
		Table t = (Table) data;
		Table cols = new Table(new String[] { "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE" });
		for (int i = 1; i <= t.length(); i++) {
			BaseRecord r = t.getRecord(i);
			ParamList pl = (ParamList) r.getFieldValue("PARAM_LIST");
			for (int j = 0; pl != null && j < pl.count(); j++) {
				cols.newLast(new Object[] { r.getFieldValue("PROCEDURE_NAME"), pl.get(j).getName(),
						java.sql.DatabaseMetaData.procedureColumnIn });
			}
		}
		return cols;
	}

	ResultSet(Object data, int fetchSize) {
		this.fetchSize = fetchSize;
		if (data instanceof ICursor) {
			cursor = (ICursor) data;
			fillFromCursor();
			if (columns.length == 0 && cursor != null) {
				DataStruct ds = cursor.getDataStruct();
				if (ds != null) {
					columns = ds.getFieldNames();
				}
			}
		} else if (data instanceof Sequence) {
			addSequence((Sequence) data);
		} else if (data != null) {
			columns = new String[] { VALUE_COLUMN };
			rows.add(new Object[] { data });
		}
	}

	/** An empty result set without columns. */
	ResultSet() {
	}

	private void addSequence(Sequence seq) {
		int len = seq.length();
		if (columns.length == 0) {
			DataStruct ds = null;
			if (seq instanceof com.quatafen.dm.Table) {
				ds = ((com.quatafen.dm.Table) seq).dataStruct();
			} else if (len > 0 && seq.get(1) instanceof BaseRecord) {
				ds = ((BaseRecord) seq.get(1)).dataStruct();
			}
			columns = ds != null ? ds.getFieldNames() : new String[] { VALUE_COLUMN };
		}
		boolean byField = !(columns.length == 1 && VALUE_COLUMN.equals(columns[0]));
		for (int i = 1; i <= len; i++) {
			Object o = seq.get(i);
			if (byField && o instanceof BaseRecord) {
				BaseRecord r = (BaseRecord) o;
				Object[] row = new Object[columns.length];
				for (int c = 0; c < columns.length; c++) {
					row[c] = r.getFieldValue(columns[c]);
				}
				rows.add(row);
			} else {
				rows.add(new Object[] { o });
			}
		}
	}

	/** Fetches the cursor's next batch into rows; closes it when it is used up. */
	private boolean fillFromCursor() {
		if (cursor == null) {
			return false;
		}
		Sequence seq = cursor.fetch(fetchSize > 0 ? fetchSize : ICursor.FETCHCOUNT);
		if (seq == null || seq.length() == 0) {
			cursor.close();
			cursor = null;
			return false;
		}
		addSequence(seq);
		return true;
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("The result set is closed");
		}
	}

	public boolean next() throws SQLException {
		checkOpen();
		if (current + 1 >= rows.size()) {
			// Rows already read are dropped before the cursor's next batch is added.
			if (cursor != null) {
				rows.clear();
				current = -1;
				if (!fillFromCursor()) {
					current = 0;
					return false;
				}
			} else {
				current = rows.size();
				return false;
			}
		}
		current++;
		rowNo++;
		return true;
	}

	public void close() throws SQLException {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean wasNull() throws SQLException {
		return lastNull;
	}

	public int findColumn(String name) throws SQLException {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] != null && columns[i].equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		throw new SQLException("Column " + name + " is not found");
	}

	public Object getObject(int col) throws SQLException {
		checkOpen();
		if (current < 0 || current >= rows.size()) {
			throw new SQLException("No current row");
		}
		if (col < 1 || col > columns.length) {
			throw new SQLException("Column index " + col + " is out of range");
		}
		Object[] row = rows.get(current);
		Object o = col <= row.length ? row[col - 1] : null;
		lastNull = o == null;
		return o;
	}

	public Object getObject(String name) throws SQLException {
		return getObject(findColumn(name));
	}

	public String getString(int col) throws SQLException {
		Object o = getObject(col);
		return o == null ? null : o.toString();
	}

	public String getString(String name) throws SQLException {
		return getString(findColumn(name));
	}

	private Number number(int col) throws SQLException {
		Object o = getObject(col);
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return (Number) o;
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue() ? 1 : 0;
		}
		try {
			return new BigDecimal(o.toString().trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Value " + o + " is not a number");
		}
	}

	public int getInt(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.intValue();
	}

	public int getInt(String name) throws SQLException {
		return getInt(findColumn(name));
	}

	public long getLong(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.longValue();
	}

	public long getLong(String name) throws SQLException {
		return getLong(findColumn(name));
	}

	public double getDouble(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.doubleValue();
	}

	public double getDouble(String name) throws SQLException {
		return getDouble(findColumn(name));
	}

	public float getFloat(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.floatValue();
	}

	public float getFloat(String name) throws SQLException {
		return getFloat(findColumn(name));
	}

	public short getShort(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.shortValue();
	}

	public short getShort(String name) throws SQLException {
		return getShort(findColumn(name));
	}

	public byte getByte(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.byteValue();
	}

	public byte getByte(String name) throws SQLException {
		return getByte(findColumn(name));
	}

	public boolean getBoolean(int col) throws SQLException {
		Object o = getObject(col);
		if (o == null) {
			return false;
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		String s = o.toString().trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public boolean getBoolean(String name) throws SQLException {
		return getBoolean(findColumn(name));
	}

	public BigDecimal getBigDecimal(int col) throws SQLException {
		Number n = number(col);
		if (n == null || n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (n instanceof java.math.BigInteger) {
			return new BigDecimal((java.math.BigInteger) n);
		}
		if (n instanceof Double || n instanceof Float) {
			return BigDecimal.valueOf(n.doubleValue());
		}
		return BigDecimal.valueOf(n.longValue());
	}

	public BigDecimal getBigDecimal(String name) throws SQLException {
		return getBigDecimal(findColumn(name));
	}

	private java.util.Date date(int col) throws SQLException {
		Object o = getObject(col);
		if (o == null || o instanceof java.util.Date) {
			return (java.util.Date) o;
		}
		throw new SQLException("Value " + o + " is not a date");
	}

	public java.sql.Date getDate(int col) throws SQLException {
		java.util.Date d = date(col);
		return d == null ? null : d instanceof java.sql.Date ? (java.sql.Date) d : new java.sql.Date(d.getTime());
	}

	public java.sql.Date getDate(String name) throws SQLException {
		return getDate(findColumn(name));
	}

	public java.sql.Time getTime(int col) throws SQLException {
		java.util.Date d = date(col);
		return d == null ? null : d instanceof java.sql.Time ? (java.sql.Time) d : new java.sql.Time(d.getTime());
	}

	public java.sql.Time getTime(String name) throws SQLException {
		return getTime(findColumn(name));
	}

	public java.sql.Timestamp getTimestamp(int col) throws SQLException {
		java.util.Date d = date(col);
		return d == null ? null
				: d instanceof java.sql.Timestamp ? (java.sql.Timestamp) d : new java.sql.Timestamp(d.getTime());
	}

	public java.sql.Timestamp getTimestamp(String name) throws SQLException {
		return getTimestamp(findColumn(name));
	}

	public byte[] getBytes(int col) throws SQLException {
		Object o = getObject(col);
		if (o == null || o instanceof byte[]) {
			return (byte[]) o;
		}
		return o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	public byte[] getBytes(String name) throws SQLException {
		return getBytes(findColumn(name));
	}

	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		return new MetaData();
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public void setFetchSize(int rows) throws SQLException {
		this.fetchSize = rows;
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	public int getRow() throws SQLException {
		return current >= 0 && current < rows.size() ? rowNo : 0;
	}

	public boolean isBeforeFirst() throws SQLException {
		return rowNo == 0 && (!rows.isEmpty() || cursor != null);
	}

	public boolean isAfterLast() throws SQLException {
		return rowNo > 0 && current >= rows.size() && cursor == null;
	}

	public boolean isFirst() throws SQLException {
		return rowNo == 1 && current >= 0 && current < rows.size();
	}

	public int getType() throws SQLException {
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return CLOSE_CURSORS_AT_COMMIT;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return (T) this;
		}
		throw new SQLException("Not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	private static SQLFeatureNotSupportedException unsupported(String method) {
		return new SQLFeatureNotSupportedException("ResultSet." + method + " is not supported");
	}

	/** Column names; each column's type comes from its first non-null value among the rows held. */
	private class MetaData implements java.sql.ResultSetMetaData {
		private void check(int col) throws SQLException {
			if (col < 1 || col > columns.length) {
				throw new SQLException("Column index " + col + " is out of range");
			}
		}

		public int getColumnCount() throws SQLException {
			return columns.length;
		}

		public String getColumnName(int col) throws SQLException {
			check(col);
			return columns[col - 1];
		}

		public String getColumnLabel(int col) throws SQLException {
			return getColumnName(col);
		}

		public int getColumnType(int col) throws SQLException {
			check(col);
			int type = 0;
			for (Object[] row : rows) {
				if (col <= row.length && row[col - 1] != null) {
					type = JDBCUtil.getType(row[col - 1], type);
					break;
				}
			}
			return type == 0 ? java.sql.Types.JAVA_OBJECT : type;
		}

		public String getColumnTypeName(int col) throws SQLException {
			try {
				return java.sql.JDBCType.valueOf(getColumnType(col)).getName();
			} catch (IllegalArgumentException e) {
				return "JAVA_OBJECT";
			}
		}

		public String getColumnClassName(int col) throws SQLException {
			check(col);
			for (Object[] row : rows) {
				if (col <= row.length && row[col - 1] != null) {
					return row[col - 1].getClass().getName();
				}
			}
			return Object.class.getName();
		}

		public boolean isAutoIncrement(int col) throws SQLException {
			return false;
		}

		public boolean isCaseSensitive(int col) throws SQLException {
			return true;
		}

		public boolean isSearchable(int col) throws SQLException {
			return false;
		}

		public boolean isCurrency(int col) throws SQLException {
			return false;
		}

		public int isNullable(int col) throws SQLException {
			return columnNullableUnknown;
		}

		public boolean isSigned(int col) throws SQLException {
			int t = getColumnType(col);
			return t == java.sql.Types.INTEGER || t == java.sql.Types.BIGINT || t == java.sql.Types.DOUBLE
					|| t == java.sql.Types.FLOAT || t == java.sql.Types.DECIMAL || t == java.sql.Types.SMALLINT
					|| t == java.sql.Types.TINYINT;
		}

		public int getColumnDisplaySize(int col) throws SQLException {
			check(col);
			int size = columns[col - 1] == null ? 0 : columns[col - 1].length();
			for (Object[] row : rows) {
				if (col <= row.length && row[col - 1] != null) {
					size = Math.max(size, row[col - 1].toString().length());
				}
			}
			return size;
		}

		public String getSchemaName(int col) throws SQLException {
			return "";
		}

		public int getPrecision(int col) throws SQLException {
			return 0;
		}

		public int getScale(int col) throws SQLException {
			return 0;
		}

		public String getTableName(int col) throws SQLException {
			return "";
		}

		public String getCatalogName(int col) throws SQLException {
			return "";
		}

		public boolean isReadOnly(int col) throws SQLException {
			return true;
		}

		public boolean isWritable(int col) throws SQLException {
			return false;
		}

		public boolean isDefinitelyWritable(int col) throws SQLException {
			return false;
		}

		@SuppressWarnings("unchecked")
		public <T> T unwrap(Class<T> iface) throws SQLException {
			if (iface.isInstance(this)) {
				return (T) this;
			}
			throw new SQLException("Not a wrapper for " + iface);
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return iface.isInstance(this);
		}
	}

	// Not supported: the methods below.

	public <T> T getObject(String p0, Class<T> p1) throws SQLException {
		throw unsupported("getObject");
	}

	public <T> T getObject(int p0, Class<T> p1) throws SQLException {
		throw unsupported("getObject");
	}

	public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException {
		throw unsupported("getObject");
	}

	public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException {
		throw unsupported("getObject");
	}

	public String getCursorName() throws SQLException {
		throw unsupported("getCursorName");
	}

	public String getNString(String p0) throws SQLException {
		throw unsupported("getNString");
	}

	public String getNString(int p0) throws SQLException {
		throw unsupported("getNString");
	}

	public boolean absolute(int p0) throws SQLException {
		throw unsupported("absolute");
	}

	public boolean first() throws SQLException {
		throw unsupported("first");
	}

	public boolean isLast() throws SQLException {
		throw unsupported("isLast");
	}

	public boolean last() throws SQLException {
		throw unsupported("last");
	}

	public boolean previous() throws SQLException {
		throw unsupported("previous");
	}

	public boolean relative(int p0) throws SQLException {
		throw unsupported("relative");
	}

	public boolean rowDeleted() throws SQLException {
		throw unsupported("rowDeleted");
	}

	public boolean rowInserted() throws SQLException {
		throw unsupported("rowInserted");
	}

	public boolean rowUpdated() throws SQLException {
		throw unsupported("rowUpdated");
	}

	public java.io.InputStream getAsciiStream(String p0) throws SQLException {
		throw unsupported("getAsciiStream");
	}

	public java.io.InputStream getAsciiStream(int p0) throws SQLException {
		throw unsupported("getAsciiStream");
	}

	public java.io.InputStream getBinaryStream(String p0) throws SQLException {
		throw unsupported("getBinaryStream");
	}

	public java.io.InputStream getBinaryStream(int p0) throws SQLException {
		throw unsupported("getBinaryStream");
	}

	public java.io.InputStream getUnicodeStream(String p0) throws SQLException {
		throw unsupported("getUnicodeStream");
	}

	public java.io.InputStream getUnicodeStream(int p0) throws SQLException {
		throw unsupported("getUnicodeStream");
	}

	public java.io.Reader getCharacterStream(String p0) throws SQLException {
		throw unsupported("getCharacterStream");
	}

	public java.io.Reader getCharacterStream(int p0) throws SQLException {
		throw unsupported("getCharacterStream");
	}

	public java.io.Reader getNCharacterStream(String p0) throws SQLException {
		throw unsupported("getNCharacterStream");
	}

	public java.io.Reader getNCharacterStream(int p0) throws SQLException {
		throw unsupported("getNCharacterStream");
	}

	public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
		throw unsupported("getBigDecimal");
	}

	public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
		throw unsupported("getBigDecimal");
	}

	public java.net.URL getURL(String p0) throws SQLException {
		throw unsupported("getURL");
	}

	public java.net.URL getURL(int p0) throws SQLException {
		throw unsupported("getURL");
	}

	public java.sql.Array getArray(String p0) throws SQLException {
		throw unsupported("getArray");
	}

	public java.sql.Array getArray(int p0) throws SQLException {
		throw unsupported("getArray");
	}

	public java.sql.Blob getBlob(String p0) throws SQLException {
		throw unsupported("getBlob");
	}

	public java.sql.Blob getBlob(int p0) throws SQLException {
		throw unsupported("getBlob");
	}

	public java.sql.Clob getClob(String p0) throws SQLException {
		throw unsupported("getClob");
	}

	public java.sql.Clob getClob(int p0) throws SQLException {
		throw unsupported("getClob");
	}

	public java.sql.Date getDate(String p0, java.util.Calendar p1) throws SQLException {
		throw unsupported("getDate");
	}

	public java.sql.Date getDate(int p0, java.util.Calendar p1) throws SQLException {
		throw unsupported("getDate");
	}

	public java.sql.NClob getNClob(String p0) throws SQLException {
		throw unsupported("getNClob");
	}

	public java.sql.NClob getNClob(int p0) throws SQLException {
		throw unsupported("getNClob");
	}

	public java.sql.Ref getRef(String p0) throws SQLException {
		throw unsupported("getRef");
	}

	public java.sql.Ref getRef(int p0) throws SQLException {
		throw unsupported("getRef");
	}

	public java.sql.RowId getRowId(String p0) throws SQLException {
		throw unsupported("getRowId");
	}

	public java.sql.RowId getRowId(int p0) throws SQLException {
		throw unsupported("getRowId");
	}

	public java.sql.SQLXML getSQLXML(String p0) throws SQLException {
		throw unsupported("getSQLXML");
	}

	public java.sql.SQLXML getSQLXML(int p0) throws SQLException {
		throw unsupported("getSQLXML");
	}

	public java.sql.Time getTime(String p0, java.util.Calendar p1) throws SQLException {
		throw unsupported("getTime");
	}

	public java.sql.Time getTime(int p0, java.util.Calendar p1) throws SQLException {
		throw unsupported("getTime");
	}

	public java.sql.Timestamp getTimestamp(String p0, java.util.Calendar p1) throws SQLException {
		throw unsupported("getTimestamp");
	}

	public java.sql.Timestamp getTimestamp(int p0, java.util.Calendar p1) throws SQLException {
		throw unsupported("getTimestamp");
	}

	public void afterLast() throws SQLException {
		throw unsupported("afterLast");
	}

	public void beforeFirst() throws SQLException {
		throw unsupported("beforeFirst");
	}

	public void cancelRowUpdates() throws SQLException {
		throw unsupported("cancelRowUpdates");
	}

	public void deleteRow() throws SQLException {
		throw unsupported("deleteRow");
	}

	public void insertRow() throws SQLException {
		throw unsupported("insertRow");
	}

	public void moveToCurrentRow() throws SQLException {
		throw unsupported("moveToCurrentRow");
	}

	public void moveToInsertRow() throws SQLException {
		throw unsupported("moveToInsertRow");
	}

	public void refreshRow() throws SQLException {
		throw unsupported("refreshRow");
	}

	public void setFetchDirection(int p0) throws SQLException {
		throw unsupported("setFetchDirection");
	}

	public void updateArray(String p0, java.sql.Array p1) throws SQLException {
		throw unsupported("updateArray");
	}

	public void updateArray(int p0, java.sql.Array p1) throws SQLException {
		throw unsupported("updateArray");
	}

	public void updateAsciiStream(String p0, java.io.InputStream p1) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	public void updateAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	public void updateAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	public void updateAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw unsupported("updateAsciiStream");
	}

	public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
		throw unsupported("updateBigDecimal");
	}

	public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
		throw unsupported("updateBigDecimal");
	}

	public void updateBinaryStream(String p0, java.io.InputStream p1) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	public void updateBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	public void updateBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	public void updateBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw unsupported("updateBinaryStream");
	}

	public void updateBlob(String p0, java.io.InputStream p1) throws SQLException {
		throw unsupported("updateBlob");
	}

	public void updateBlob(String p0, java.io.InputStream p1, long p2) throws SQLException {
		throw unsupported("updateBlob");
	}

	public void updateBlob(String p0, java.sql.Blob p1) throws SQLException {
		throw unsupported("updateBlob");
	}

	public void updateBlob(int p0, java.io.InputStream p1) throws SQLException {
		throw unsupported("updateBlob");
	}

	public void updateBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw unsupported("updateBlob");
	}

	public void updateBlob(int p0, java.sql.Blob p1) throws SQLException {
		throw unsupported("updateBlob");
	}

	public void updateBoolean(String p0, boolean p1) throws SQLException {
		throw unsupported("updateBoolean");
	}

	public void updateBoolean(int p0, boolean p1) throws SQLException {
		throw unsupported("updateBoolean");
	}

	public void updateByte(String p0, byte p1) throws SQLException {
		throw unsupported("updateByte");
	}

	public void updateByte(int p0, byte p1) throws SQLException {
		throw unsupported("updateByte");
	}

	public void updateBytes(String p0, byte[] p1) throws SQLException {
		throw unsupported("updateBytes");
	}

	public void updateBytes(int p0, byte[] p1) throws SQLException {
		throw unsupported("updateBytes");
	}

	public void updateCharacterStream(String p0, java.io.Reader p1) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	public void updateCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	public void updateCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	public void updateCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw unsupported("updateCharacterStream");
	}

	public void updateClob(String p0, java.io.Reader p1) throws SQLException {
		throw unsupported("updateClob");
	}

	public void updateClob(String p0, java.io.Reader p1, long p2) throws SQLException {
		throw unsupported("updateClob");
	}

	public void updateClob(String p0, java.sql.Clob p1) throws SQLException {
		throw unsupported("updateClob");
	}

	public void updateClob(int p0, java.io.Reader p1) throws SQLException {
		throw unsupported("updateClob");
	}

	public void updateClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw unsupported("updateClob");
	}

	public void updateClob(int p0, java.sql.Clob p1) throws SQLException {
		throw unsupported("updateClob");
	}

	public void updateDate(String p0, java.sql.Date p1) throws SQLException {
		throw unsupported("updateDate");
	}

	public void updateDate(int p0, java.sql.Date p1) throws SQLException {
		throw unsupported("updateDate");
	}

	public void updateDouble(String p0, double p1) throws SQLException {
		throw unsupported("updateDouble");
	}

	public void updateDouble(int p0, double p1) throws SQLException {
		throw unsupported("updateDouble");
	}

	public void updateFloat(String p0, float p1) throws SQLException {
		throw unsupported("updateFloat");
	}

	public void updateFloat(int p0, float p1) throws SQLException {
		throw unsupported("updateFloat");
	}

	public void updateInt(String p0, int p1) throws SQLException {
		throw unsupported("updateInt");
	}

	public void updateInt(int p0, int p1) throws SQLException {
		throw unsupported("updateInt");
	}

	public void updateLong(String p0, long p1) throws SQLException {
		throw unsupported("updateLong");
	}

	public void updateLong(int p0, long p1) throws SQLException {
		throw unsupported("updateLong");
	}

	public void updateNCharacterStream(String p0, java.io.Reader p1) throws SQLException {
		throw unsupported("updateNCharacterStream");
	}

	public void updateNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
		throw unsupported("updateNCharacterStream");
	}

	public void updateNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		throw unsupported("updateNCharacterStream");
	}

	public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw unsupported("updateNCharacterStream");
	}

	public void updateNClob(String p0, java.io.Reader p1) throws SQLException {
		throw unsupported("updateNClob");
	}

	public void updateNClob(String p0, java.io.Reader p1, long p2) throws SQLException {
		throw unsupported("updateNClob");
	}

	public void updateNClob(String p0, java.sql.NClob p1) throws SQLException {
		throw unsupported("updateNClob");
	}

	public void updateNClob(int p0, java.io.Reader p1) throws SQLException {
		throw unsupported("updateNClob");
	}

	public void updateNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw unsupported("updateNClob");
	}

	public void updateNClob(int p0, java.sql.NClob p1) throws SQLException {
		throw unsupported("updateNClob");
	}

	public void updateNString(String p0, String p1) throws SQLException {
		throw unsupported("updateNString");
	}

	public void updateNString(int p0, String p1) throws SQLException {
		throw unsupported("updateNString");
	}

	public void updateNull(String p0) throws SQLException {
		throw unsupported("updateNull");
	}

	public void updateNull(int p0) throws SQLException {
		throw unsupported("updateNull");
	}

	public void updateObject(String p0, Object p1) throws SQLException {
		throw unsupported("updateObject");
	}

	public void updateObject(String p0, Object p1, int p2) throws SQLException {
		throw unsupported("updateObject");
	}

	public void updateObject(String p0, Object p1, java.sql.SQLType p2) throws SQLException {
		throw unsupported("updateObject");
	}

	public void updateObject(String p0, Object p1, java.sql.SQLType p2, int p3) throws SQLException {
		throw unsupported("updateObject");
	}

	public void updateObject(int p0, Object p1) throws SQLException {
		throw unsupported("updateObject");
	}

	public void updateObject(int p0, Object p1, int p2) throws SQLException {
		throw unsupported("updateObject");
	}

	public void updateObject(int p0, Object p1, java.sql.SQLType p2) throws SQLException {
		throw unsupported("updateObject");
	}

	public void updateObject(int p0, Object p1, java.sql.SQLType p2, int p3) throws SQLException {
		throw unsupported("updateObject");
	}

	public void updateRef(String p0, java.sql.Ref p1) throws SQLException {
		throw unsupported("updateRef");
	}

	public void updateRef(int p0, java.sql.Ref p1) throws SQLException {
		throw unsupported("updateRef");
	}

	public void updateRow() throws SQLException {
		throw unsupported("updateRow");
	}

	public void updateRowId(String p0, java.sql.RowId p1) throws SQLException {
		throw unsupported("updateRowId");
	}

	public void updateRowId(int p0, java.sql.RowId p1) throws SQLException {
		throw unsupported("updateRowId");
	}

	public void updateSQLXML(String p0, java.sql.SQLXML p1) throws SQLException {
		throw unsupported("updateSQLXML");
	}

	public void updateSQLXML(int p0, java.sql.SQLXML p1) throws SQLException {
		throw unsupported("updateSQLXML");
	}

	public void updateShort(String p0, short p1) throws SQLException {
		throw unsupported("updateShort");
	}

	public void updateShort(int p0, short p1) throws SQLException {
		throw unsupported("updateShort");
	}

	public void updateString(String p0, String p1) throws SQLException {
		throw unsupported("updateString");
	}

	public void updateString(int p0, String p1) throws SQLException {
		throw unsupported("updateString");
	}

	public void updateTime(String p0, java.sql.Time p1) throws SQLException {
		throw unsupported("updateTime");
	}

	public void updateTime(int p0, java.sql.Time p1) throws SQLException {
		throw unsupported("updateTime");
	}

	public void updateTimestamp(String p0, java.sql.Timestamp p1) throws SQLException {
		throw unsupported("updateTimestamp");
	}

	public void updateTimestamp(int p0, java.sql.Timestamp p1) throws SQLException {
		throw unsupported("updateTimestamp");
	}

}
