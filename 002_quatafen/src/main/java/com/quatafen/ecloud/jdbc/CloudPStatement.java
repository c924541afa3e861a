/*
 * Implements the prepared-statement side of the cloud JDBC driver: setter methods collect bound
 * values into an in-memory positional list, and the execute methods hand that list, or a batch
 * form of it, to the inherited executeJDBC or executeUpdateJDBC. Values are stored at
 * parameterIndex - 1, and any gap below them is padded with nulls. Stream, reader, Blob and Clob
 * inputs are read in full into byte arrays or strings at the moment they are set. For SQL that
 * JDBCUtil recognizes as a call statement, addBatch pivots each row of values into
 * callsParameters, with one Sequence per parameter position, and execute or executeQuery sends
 * that column-wise structure instead of the flat list.
 */
package com.quatafen.ecloud.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adds two pieces of per-statement state to the inherited sql, result, set and updateCount fields:
 * the current row of bound values and the accumulated call batches.
 */
public abstract class CloudPStatement extends CloudStatement implements PreparedStatement {
	/**
	 * Current bound values, where position i holds JDBC parameter i + 1; unset positions below the
	 * highest set index hold null. It is cleared by clearParameters and by the String-taking
	 * execute methods, but not by the no-argument execute methods, so values carry over between
	 * executions.
	 */
	protected ArrayList<Object> parameters = new ArrayList<Object>();
	/**
	 * Batch store for call statements: element i is a Sequence of every value bound to parameter i
	 * + 1 across addBatch calls. None of the methods here empty it, so batches keep accumulating
	 * across executions.
	 */
	protected ArrayList<Sequence> callsParameters = new ArrayList<Sequence>();

	/**
	 * Passes the id to CloudStatement and keeps the SQL text in the inherited sql field, which the
	 * execute methods inspect to choose between call execution and plain execution.
	 */
	public CloudPStatement(int id, String sql) {
		super(id);
		this.sql = sql;
		JDBCUtil.log("CloudPStatement-2");
	}

	/**
	 * Replaces the prepared SQL with the given text and drops the bound values before running
	 * executeQuery(), so earlier setter calls do not carry into the new statement; callsParameters
	 * is left as it is. Throws the closed-connection error when the connection is null or closed.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		JDBCUtil.log("CloudPStatement-3");
		CloudConnection connt = getConnection();
		if (connt != null && !connt.isClosed()) {
			this.sql = sql;
			parameters.clear();
			return executeQuery();
		}
		throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
	}

	/**
	 * Performs the same SQL replacement and parameter reset as executeQuery(String), then
	 * delegates to execute().
	 */
	public boolean execute(String sql) throws SQLException {
		JDBCUtil.log("CloudPStatement-4");
		CloudConnection connt = getConnection();
		if (connt != null && !connt.isClosed()) {
			this.sql = sql;
			parameters.clear();
			return execute();
		}
		throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
	}

	/**
	 * Returns false when executeJDBC reports failure. Otherwise it advances with getMoreResults,
	 * clears the cached set and returns true only if the inherited result field is non-null.
	 */
	public boolean execute() throws SQLException {
		JDBCUtil.log("CloudPStatement-5");
		CloudConnection connt = getConnection();
		if (connt != null && !connt.isClosed()) {
			// Reset here so that a count from an earlier executeUpdate is not reported for this
			// run.
			updateCount = -1;
			boolean isSucc;
			// Calls statements bind from the collected batches, or from the single-row list when
			// no batch was added.
			if (JDBCUtil.isCallsStatement(sql)) { // 处理存储过程
				ArrayList<Sequence> calls = callsParameters;
				// Fallback used when addBatch was never called: each current value becomes its own
				// one-element Sequence, so [5, "x"] gives [[5], ["x"]], the same shape addBatch
				// builds for a single batch.
				if (callsParameters.isEmpty() && !parameters.isEmpty()) {
					calls = new ArrayList<Sequence>();
					for (int i = 0; i < parameters.size(); i++) {
						Sequence seq = new Sequence();
						seq.add(parameters.get(i));
						calls.add(seq);
					}
				}
				isSucc = executeJDBC(calls);
			} else {
				isSucc = executeJDBC(parameters);
			}
			// On failure only updateCount has changed, having already been reset to -1; result and
			// set keep their earlier values.
			if(!isSucc){
				return false;
			}
			// getMoreResults runs before set is cleared, and the boolean returned comes from the
			// inherited result field rather than from getMoreResults.
			getMoreResults();
			set = null;
			return result != null;
		}
		throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
	}

	/**
	 * Rejects SQL that JDBCUtil classifies as an execute statement, raising the
	 * cannot-return-result-set error before anything is sent. Returns null, not an exception, when
	 * executeJDBC fails or when no result set follows.
	 */
	public ResultSet executeQuery() throws SQLException {
		JDBCUtil.log("CloudPStatement-6");
		CloudConnection connt = getConnection();
		if (connt != null && !connt.isClosed()) {
			updateCount = -1;
			if (JDBCUtil.isExecuteStatement(sql)) {
				throw new SQLException(JDBCMessage.get().getMessage("error.cantreturnrs"));
			}
			boolean isSucc;
			if (JDBCUtil.isCallsStatement(sql)) { // 处理存储过程
				// When addBatch was never called but parameters were set, the current values
				// become a single batch. Each position gets a one-element Sequence, so parameters
				// [7, "a"] becomes [[7], ["a"]].
				ArrayList<Sequence> calls = callsParameters;
				if (callsParameters.isEmpty() && !parameters.isEmpty()) {
					calls = new ArrayList<Sequence>();
					for (int i = 0; i < parameters.size(); i++) {
						// calls starts empty and grows by one entry per position, so each index
						// gets exactly one Sequence holding one value.
						if (calls.size() <= i) {
							calls.add(new Sequence());
						}
						Sequence seq = (Sequence) calls.get(i);
						seq.add(parameters.get(i));
					}
				}
				isSucc = executeJDBC(calls);
			} else {
				isSucc = executeJDBC(parameters);
			}
			if(!isSucc){
				return null;
			}
			// Here set is cleared before getMoreResults, the reverse of the order in execute().
			// The returned ResultSet comes from getResultSet only when getMoreResults reports one.
			set = null;
			if (getMoreResults()) {
				return getResultSet();
			} else {
				return null;
			}
		}
		throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
	}

	/**
	 * Always sends the flat parameters list, even for call statements, and stores the returned
	 * count in the inherited updateCount field as well as returning it.
	 */
	public int executeUpdate() throws SQLException {
		JDBCUtil.log("CloudPStatement-7");
		CloudConnection connt = getConnection();
		if (connt != null && !connt.isClosed()) {
			updateCount = executeUpdateJDBC(parameters);
			return updateCount;
		}
		throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
	}

	/**
	 * Every positional setter follows this pattern: an index already inside the list is
	 * overwritten in place; otherwise nulls pad the list up to parameterIndex - 1 and the value is
	 * appended there. On an empty list, setArray(3, a) adds two nulls and gives [null, null, a]; a
	 * later setArray(1, b) gives [b, null, a]. An index of 0 or less makes set use -1, and the
	 * ArrayList throws IndexOutOfBoundsException.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		JDBCUtil.log("CloudPStatement-8");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			// After padding, the size equals parameterIndex - 1, so the indexed add appends at the
			// end.
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		JDBCUtil.log("CloudPStatement-9");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setAsciiStream(int parameterIndex, InputStream x, int length)"));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		JDBCUtil.log("CloudPStatement-10");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	/**
	 * Reads at most length bytes into a new array of exactly that size. If the stream ends early,
	 * the tail keeps zero bytes: length 8 with a 5-byte stream stores 5 data bytes followed by 3
	 * zeros. The stream is not closed here, and an IOException surfaces as an SQLException
	 * carrying only its message.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		JDBCUtil.log("CloudPStatement-11");
		try {
			byte[] bs = new byte[length];
			int off = 0, n;
			// read may return fewer bytes than requested, so the loop continues until the array is
			// full or read returns -1.
			while (off < length && (n = x.read(bs, off, length - off)) != -1) {
				off += n;
			}
			if (parameters.size() > parameterIndex - 1) {
				parameters.set(parameterIndex - 1, bs);
			} else {
				while (parameters.size() < parameterIndex - 1) {
					parameters.add(null);
				}
				parameters.add(parameterIndex - 1, bs);
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Copies the whole Blob into a byte array when it is set. JDBC Blob positions start at 1, and
	 * the length is cast to int, so the Blob must fit in an int-sized array.
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		JDBCUtil.log("CloudPStatement-12");
		byte[] bs = x.getBytes(1, (int) x.length());
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, bs);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, bs);
		}

	}

	/**
	 * Boxes the primitive so it can be held in the Object list; the other primitive setters below
	 * do the same with their wrapper types.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		JDBCUtil.log("CloudPStatement-13");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, new Boolean(x));
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Boolean(x));
		}
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		JDBCUtil.log("CloudPStatement-14");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, new Byte(x));
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Byte(x));
		}
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		JDBCUtil.log("CloudPStatement-15");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	/**
	 * Unlike setBinaryStream(int, InputStream, int), the stored string holds only the chars
	 * actually read: length 10 with a reader supplying "abc" stores "abc".
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		JDBCUtil.log("CloudPStatement-16");
		try {
			char[] cs = new char[length];
			int off = 0, n;
			while (off < length && (n = reader.read(cs, off, length - off)) != -1) {
				off += n;
			}
			String s = new String(cs, 0, off);
			if (parameters.size() > parameterIndex - 1) {
				// The overwrite branch stores a copy made with new String, and the append branch
				// stores s itself; both carry the same text.
				parameters.set(parameterIndex - 1, new String(s));
			} else {
				while (parameters.size() < parameterIndex - 1) {
					parameters.add(null);
				}
				parameters.add(parameterIndex - 1, s);
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * JDBCUtil.clobToString converts the Clob at set time, so the list holds text rather than the
	 * Clob object.
	 */
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		JDBCUtil.log("CloudPStatement-17");
		String s = JDBCUtil.clobToString(x);
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, s);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, s);
		}

	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		JDBCUtil.log("CloudPStatement-18");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	/**
	 * The Calendar is not consulted; the Date is stored unchanged through setDate(int, Date).
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudPStatement-19");
		setDate(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		JDBCUtil.log("CloudPStatement-20");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, new Double(x));
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Double(x));
		}
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		JDBCUtil.log("CloudPStatement-21");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, new Float(x));
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Float(x));
		}
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		JDBCUtil.log("CloudPStatement-21");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, new Integer(x));
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Integer(x));
		}
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		JDBCUtil.log("CloudPStatement-22");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, new Long(x));
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Long(x));
		}
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		JDBCUtil.log("CloudPStatement-23");
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		JDBCUtil.log("CloudPStatement-24");
	}

	/**
	 * Stores x as given, with no type conversion, so whatever object is bound travels in the list
	 * to executeJDBC.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		JDBCUtil.log("CloudPStatement-25");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	/**
	 * targetSqlType is ignored, and the value is stored through setObject(int, Object).
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		JDBCUtil.log("CloudPStatement-26");
		setObject(parameterIndex, x);
	}

	/**
	 * scaleOrLength and targetSqlType are both ignored; this call ends in setObject(int, Object).
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		JDBCUtil.log("CloudPStatement-27");
		setObject(parameterIndex, x, targetSqlType);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		JDBCUtil.log("CloudPStatement-28");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		JDBCUtil.log("CloudPStatement-29");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, new Short(x));
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Short(x));
		}
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		JDBCUtil.log("CloudPStatement-30");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		JDBCUtil.log("CloudPStatement-31");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	/**
	 * The Calendar is not consulted; the Time is stored unchanged through setTime(int, Time).
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudPStatement-32");
		setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		JDBCUtil.log("CloudPStatement-33");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	/**
	 * The Calendar is not consulted; the Timestamp is stored unchanged through setTimestamp(int,
	 * Timestamp).
	 */
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		JDBCUtil.log("CloudPStatement-34");
		setTimestamp(parameterIndex, x);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		JDBCUtil.log("CloudPStatement-35");
		if (parameters.size() > parameterIndex - 1) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < parameterIndex - 1) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	/**
	 * Only call statements are batched. Each current value is appended to the Sequence for its
	 * position, so batches [1, "a"] then [2, "b"] leave callsParameters as [[1, 2], ["a", "b"]].
	 * For other SQL nothing is recorded, and parameters is not cleared, so the next batch starts
	 * from the previous values.
	 */
	public void addBatch() throws SQLException {
		JDBCUtil.log("CloudPStatement-36");
		if (JDBCUtil.isCallsStatement(sql)) { // 处理存储过程
			for (int i = 0; i < parameters.size(); i++) {
				// A position's Sequence is created the first time a batch reaches that position,
				// so a batch with more parameters than earlier ones adds new Sequences that hold
				// fewer values.
				if (callsParameters.size() <= i) {
					callsParameters.add(new Sequence());
				}
				Sequence seq = (Sequence) callsParameters.get(i);
				seq.add(parameters.get(i));
			}
		}
	}

	/**
	 * Empties only the current row; batches already in callsParameters remain.
	 */
	public void clearParameters() throws SQLException {
		JDBCUtil.log("CloudPStatement-37");
		parameters.clear();
	}

	/**
	 * Describes the result set currently held in set, or returns null when none is held; execute()
	 * clears set, so this returns null right after that call.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		JDBCUtil.log("CloudPStatement-38");
		if (set == null) {
			return null;
		}
		return set.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		JDBCUtil.log("CloudPStatement-39");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getParameterMetaData()"));
		return null;
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		JDBCUtil.log("CloudPStatement-40");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setUnicodeStream(int parameterIndex, InputStream x, int length)"));
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller show up in the next
	 * execution.
	 */
	public ArrayList<Object> getParameters() {
		JDBCUtil.log("CloudPStatement-41");
		return parameters;
	}

	/**
	 * Replaces the list reference, so later setters write into the caller's list.
	 */
	public void setParameters(ArrayList<Object> parameters) {
		JDBCUtil.log("CloudPStatement-42");
		this.parameters = parameters;
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		JDBCUtil.log("CloudPStatement-43");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setAsciiStream(int parameterIndex, InputStream x)"));
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		JDBCUtil.log("CloudPStatement-44");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setAsciiStream(int parameterIndex, InputStream x, long length)"));
	}

	/**
	 * Reads the whole stream through readBytes, and a null stream stores an empty array. Any
	 * exception, including an IOException, becomes an SQLException with its message.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		JDBCUtil.log("CloudPStatement-45");
		try {
			byte[] bs = readBytes(x);
			if (parameters.size() > parameterIndex - 1) {
				parameters.set(parameterIndex - 1, bs);
			} else {
				while (parameters.size() < parameterIndex - 1) {
					parameters.add(null);
				}
				parameters.add(parameterIndex - 1, bs);
			}
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Drains the stream in 64 KB chunks into a ByteArrayOutputStream until read returns -1, then
	 * returns all the bytes; the input stream itself is left open. Closing a ByteArrayOutputStream
	 * does not discard its contents, so toByteArray after the finally block still returns the
	 * data.
	 */
	private byte[] readBytes(InputStream is) throws Exception {
		if (is == null) {
			return new byte[0];
		}
		byte[] bytes = new byte[1024 * 64];
		int len = 0;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			while ((len = is.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}

		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
				}
			}
		}
		return baos.toByteArray();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		JDBCUtil.log("CloudPStatement-46");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setBinaryStream(int parameterIndex, InputStream x, long length)"));
	}

	/**
	 * Delegates to setBinaryStream(int, InputStream), so the whole stream is read and stored as a
	 * byte array.
	 */
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		JDBCUtil.log("CloudPStatement-47");
		setBinaryStream(parameterIndex, inputStream);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		JDBCUtil.log("CloudPStatement-48");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setBlob(int parameterIndex, InputStream inputStream, long length)"));
	}

	/**
	 * Reads the reader to its end through readString and stores the text; any exception is
	 * rethrown as an SQLException with its message.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		JDBCUtil.log("CloudPStatement-49");
		try {
			String s = readString(reader);
			if (parameters.size() > parameterIndex - 1) {
				parameters.set(parameterIndex - 1, new String(s));
			} else {
				while (parameters.size() < parameterIndex - 1) {
					parameters.add(null);
				}
				parameters.add(parameterIndex - 1, s);
			}
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Copies the reader in 64 KB chunks into a StringWriter until read returns -1; a null reader
	 * yields null rather than an empty string. The reader is not closed, and closing a
	 * StringWriter leaves its buffer readable.
	 */
	private String readString(Reader reader) throws Exception {
		if (reader == null) {
			return null;
		}
		char[] chars = new char[1024 * 64];
		int len = 0;
		StringWriter writer = null;

		try {
			writer = new StringWriter();
			while ((len = reader.read(chars)) != -1) {
				writer.write(chars, 0, len);
			}

		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		return writer.getBuffer().toString();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		JDBCUtil.log("CloudPStatement-50");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setCharacterStream(int parameterIndex, Reader reader, long length)"));
	}

	/**
	 * Delegates to setCharacterStream(int, Reader), reading the full reader into a String.
	 */
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		JDBCUtil.log("CloudPStatement-51");
		setCharacterStream(parameterIndex, reader);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		JDBCUtil.log("CloudPStatement-52");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setClob(int parameterIndex, Reader reader, long length)"));
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		JDBCUtil.log("CloudPStatement-53");
		Logger.debug(
				JDBCMessage.get().getMessage("error.methodnotimpl", "setNCharacterStream(int parameterIndex, Reader value)"));
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		JDBCUtil.log("CloudPStatement-54");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setNCharacterStream(int parameterIndex, Reader value, long length)"));
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		JDBCUtil.log("CloudPStatement-55");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNClob(int parameterIndex, NClob value)"));
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		JDBCUtil.log("CloudPStatement-56");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNClob(int parameterIndex, Reader reader)"));
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		JDBCUtil.log("CloudPStatement-57");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setNClob(int parameterIndex, Reader reader, long length)"));
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		JDBCUtil.log("CloudPStatement-58");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNString(int parameterIndex, String value)"));
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		JDBCUtil.log("CloudPStatement-59");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setRowId(int parameterIndex, RowId x)"));
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		JDBCUtil.log("CloudPStatement-60");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setSQLXML(int parameterIndex, SQLXML xmlObject)"));
	}
}
