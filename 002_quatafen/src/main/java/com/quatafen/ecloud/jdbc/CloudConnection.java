/*
 * Implements a JDBC connection that hands statement execution and metadata lookups to a
 * CloudClient network client. Each statement factory builds an anonymous CloudStatement,
 * CloudPStatement or CloudCStatement subclass with a fresh ID and adds it to a shared list. The
 * subclass removes itself from that list on close and reports this connection as its owner.
 * close() shuts every listed statement, then the client, and only then marks the connection
 * closed. Metadata calls get the client through getCloudClient(), which first pushes any stored
 * network timeout into it. Transaction, savepoint and LOB methods only log a debug message and
 * return fixed values.
 */
package com.quatafen.ecloud.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.common.Logger;
import com.quatafen.dm.Table;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

//基于CloudClient的连接
public class CloudConnection implements Connection, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts null; getClientInfo(String) checks for null, and setClientInfo(String, String)
     * creates it on first use.
     */
    private Properties clientInfo = null;

    /**
     * Starts true, but the constructor sets it to false, so a constructed connection is open until
     * close() runs.
     */
    private boolean closed = true;

    /**
     * Holds only statements that are still open, because each statement subclass built here
     * removes itself on close. Lookups by ID and close() both walk this list.
     */
    private List<CloudStatement> statements = new ArrayList<CloudStatement>(); // 打开的语句
    
    /**
     * Built lazily by the first getMetaData() call, then reused for every later call.
     */
    private DatabaseMetaData metaData;

    private CloudClient client; // 网络连接类
    
    /**
     * Goes from 0 to 1 on the first nextId() call.
     */
    private int lastId = 0; // 最近生成的语句ID

    private java.util.Map<String, Class<?>> typeMap;

    private String driverClassName;
    private int majorVersion;
    private int minorVersion;
    private String jdbcUrl;
    /**
     * Null means no timeout was set; getNetworkTimeout() then reports a default, and
     * getCloudClient() leaves the client's own timeout unchanged.
     */
    private Integer networkTimeout = null;//单位毫秒 
    /**
     * Null means statements keep their own default fetch size; otherwise each new statement gets
     * this value.
     */
    private Integer fetchSize = null;
    
    /**
     * Only stores its arguments and marks the connection open; it does not contact the client.
     */
    public CloudConnection(CloudClient client, String driverClassName,int majorVersion,int minorVersion,String jdbcUrl,
    		Integer fetchSize) throws SQLException {
    	JDBCUtil.log("CloudConnection-1");
        closed = false;
        this.client = client;        
        this.driverClassName = driverClassName;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;        
        this.jdbcUrl = jdbcUrl;
        this.fetchSize = fetchSize;
    }

    /**
     * Synchronized so two threads creating statements at once cannot get the same ID. IDs count up
     * from 1. Once lastId reaches Integer.MAX_VALUE it is set to 1 and then incremented, so the
     * next ID handed out is 2.
     */
    private synchronized int nextId() {
    	JDBCUtil.log("CloudConnection-2");
        if (lastId == Integer.MAX_VALUE) {
            lastId = 1;
        }
        lastId++;
        return lastId;
    }

    /**
     * Scans the open-statement list in order and returns the first statement whose ID matches. It
     * returns null when none matches, including for the ID of a statement that is already closed.
     * Throws if the connection is closed.
     */
    public CloudStatement getStatement(int id) throws SQLException {
    	JDBCUtil.log("CloudConnection-3");
        if (closed) {
            throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
        }

        for (int i = 0; i < statements.size(); i++) {
            CloudStatement ist = statements.get(i);
            if (ist.getID() == id) {
                return ist;
            }
        }

        return null;
    }

    /** java.sql.Statement */
    public Statement createStatement() throws SQLException {
    	JDBCUtil.log("CloudConnection-5");
        if (closed) {
            throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
        } else {
            // The anonymous subclass ties the statement's life to this connection: closing it
            // takes it out of the open list, and getConnection() returns the outer instance.
            CloudStatement st = new CloudStatement(nextId()) {
                public void close() throws SQLException {
                    // super.close() runs before the removal, so if it throws, the statement stays
                    // in the list.
                    super.close();
                    statements.remove(this);
                }

                public CloudConnection getConnection() throws SQLException {
                    return CloudConnection.this;
                }
            };
            // Applied before the statement is returned, so callers see the connection-wide fetch
            // size unless they change it later.
            if(fetchSize!=null){
            	st.setFetchSize(fetchSize);
            }
            statements.add(st);
            return st;
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
    	JDBCUtil.log("CloudConnection-6");
        if (closed) {
            throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
        } else {
            // Same pattern as createStatement(): a new ID, self-removal on close, and this
            // connection as owner, here with the SQL text kept by the prepared statement.
            CloudPStatement st = new CloudPStatement(nextId(), sql) {
                public void close() throws SQLException {
                    super.close();
                    statements.remove(this);
                }

                public CloudConnection getConnection() throws SQLException {
                    return CloudConnection.this;
                }
            };
            if(fetchSize!=null){
            	st.setFetchSize(fetchSize);
            }
            statements.add(st);
            return st;
        }
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
    	JDBCUtil.log("CloudConnection-7");
        if (closed) {
            throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
        } else {
            // Callable variant of the same pattern; the SQL is passed to CloudCStatement along
            // with the new ID.
            CloudCStatement st = new CloudCStatement(nextId(), sql) {
                private static final long serialVersionUID = 1L;

                public void close() throws SQLException {
                    super.close();
                    statements.remove(this);
                }

                public CloudConnection getConnection() throws SQLException {
                    return CloudConnection.this;
                }
            };
            if(fetchSize!=null){
            	st.setFetchSize(fetchSize);
            }
            statements.add(st);
            return st;
        }
    }

    public String nativeSQL(String sql) throws SQLException {
    	JDBCUtil.log("CloudConnection-9");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "nativeSQL(String sql)"));
        return null;
    }

    /**
     * Only logs a debug message. Auto-commit state is not stored, and getAutoCommit() always
     * answers false.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
    	JDBCUtil.log("CloudConnection-10");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setAutoCommit(boolean autoCommit)"));
    }

    public boolean getAutoCommit() throws SQLException {
    	JDBCUtil.log("CloudConnection-11");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getAutoCommit()"));
        return false;
    }

    public void commit() throws SQLException {
    	JDBCUtil.log("CloudConnection-12");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "commit()"));
    }

    public void rollback() throws SQLException {
    	JDBCUtil.log("CloudConnection-13");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "rollback()"));
    }

    /**
     * Closes the open statements first, then the client, and sets closed last. If a statement's
     * close throws, the exception propagates before the client is closed, and closed stays false.
     */
    public void close() throws SQLException {
    	JDBCUtil.log("CloudConnection-14");
        synchronized (statements) {
            // 语句关闭时会从列表中移除自身，因此遍历副本
            List<CloudStatement> opened = new ArrayList<CloudStatement>(statements);
            for (int i = 0; i < opened.size(); i++) {
                CloudStatement st = opened.get(i);
                // Skips null entries rather than failing on them.
                if (st != null) {
                    st.close();
                }
            }
        }

        if (client != null) {
            client.close();
        }

        closed = true;
    }

    /**
     * A null argument is ignored before the closed check, so removeStatement(null) never throws,
     * even on a closed connection.
     */
    public void removeStatement(CloudStatement st) throws SQLException {
    	JDBCUtil.log("CloudConnection-77");
        if (st == null) {
            return;
        }
        if (closed) {
            throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
        }

        // Locks on the list itself, the same monitor close() holds while it snapshots the list.
        synchronized (statements) {
            statements.remove(st);
        }
    }

    public boolean isClosed() throws SQLException {
    	JDBCUtil.log("CloudConnection-15");
        return closed;
    }

    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
    	JDBCUtil.log("CloudConnection-16");
        if (closed) {
            throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));         
        } else {
        	// Built once and cached. The user name comes from getCloudClient(), so any stored
        	// network timeout is pushed into the client first.
        	if(metaData==null){
        		metaData = new DatabaseMetaData(jdbcUrl,getCloudClient().getUser(),
        				driverClassName,majorVersion,minorVersion){
        			// Metadata built here reports this connection as its owner.
        			public CloudConnection getConnection() throws SQLException {
        				return CloudConnection.this;
        			}        			
        		};
        	}
        	return metaData;
        }
    }


    /**
     * Fetches a Table from the client and wraps it as the only element of the parameter list for a
     * ResultSet built with code 1. The three methods that follow repeat this shape with codes 2, 4
     * and 5.
     */
    public com.ralbetix.jdbc.ResultSet getProcedures(String procedureNamePattern) throws SQLException {
    	JDBCUtil.log("CloudConnection-17");
    	Table t = getCloudClient().getProcedures(procedureNamePattern);
    	ArrayList<Object> paramList = new ArrayList<Object>();
    	paramList.add(t);
    	return new com.ralbetix.jdbc.ResultSet((byte) 1, paramList);
    }
    
    /**
     * Same wrapping as getProcedures, with both patterns passed to the client and result code 2.
     */
    public com.ralbetix.jdbc.ResultSet getProcedureColumns(String procedureNamePattern, String columnNamePattern) throws SQLException {
    	JDBCUtil.log("CloudConnection-18");
    	Table t = getCloudClient().getProcedureColumns(procedureNamePattern, columnNamePattern);
    	ArrayList<Object> paramList = new ArrayList<Object>();
    	paramList.add(t);
    	return new com.ralbetix.jdbc.ResultSet((byte) 2, paramList);
    }

    /**
     * Same wrapping, result code 4.
     */
    public com.ralbetix.jdbc.ResultSet getTables(String tableNamePattern) throws SQLException {
    	JDBCUtil.log("CloudConnection-19");
    	Table t = getCloudClient().getTables(tableNamePattern);
    	ArrayList<Object> paramList = new ArrayList<Object>();
    	paramList.add(t);
    	return new com.ralbetix.jdbc.ResultSet((byte) 4, paramList);
    }

    /**
     * Same wrapping, result code 5.
     */
    public com.ralbetix.jdbc.ResultSet getColumns(String tableNamePattern, String columnNamePattern) throws SQLException {
    	JDBCUtil.log("CloudConnection-20");
    	Table t = getCloudClient().getColumns(tableNamePattern, columnNamePattern);
    	ArrayList<Object> paramList = new ArrayList<Object>();
    	paramList.add(t);
    	return new com.ralbetix.jdbc.ResultSet((byte) 5, paramList);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
    	JDBCUtil.log("CloudConnection-21");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setReadOnly(boolean readOnly)"));
    }

    /**
     * Always reports read-only; setReadOnly only logs a debug message, so this answer never
     * changes.
     */
    public boolean isReadOnly() throws SQLException {
    	JDBCUtil.log("CloudConnection-22");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "isReadOnly()"));
        return true;
    }

    public void setCatalog(String catalog) throws SQLException {
    	JDBCUtil.log("CloudConnection-23");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setCatalog(String catalog)"));
    }

    public String getCatalog() throws SQLException {
    	JDBCUtil.log("CloudConnection-24");
        return null;
    }

    public void setTransactionIsolation(int level) throws SQLException {
    	JDBCUtil.log("CloudConnection-25");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setTransactionIsolation(int level)"));
    }

    /**
     * Always TRANSACTION_NONE, whatever setTransactionIsolation was given.
     */
    public int getTransactionIsolation() throws SQLException {
    	JDBCUtil.log("CloudConnection-26");
        return TRANSACTION_NONE;
    }

    public SQLWarning getWarnings() throws SQLException {
    	JDBCUtil.log("CloudConnection-27");
        return null;
    }

    public void clearWarnings() throws SQLException {
    	JDBCUtil.log("CloudConnection-28");
    }

    /**
     * The result-set type and concurrency arguments are dropped; the call delegates to the plain
     * createStatement(). The prepareStatement and prepareCall overloads below drop their extra
     * arguments the same way.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    	JDBCUtil.log("CloudConnection-29");
        return createStatement();
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    	JDBCUtil.log("CloudConnection-30");
        return prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    	JDBCUtil.log("CloudConnection-31");
        return prepareCall(sql);
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
    	JDBCUtil.log("CloudConnection-32");
        return typeMap;
    }
    
    /**
     * Stores the caller's map reference as given; getTypeMap() hands back that same reference.
     */
    public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException {
    	JDBCUtil.log("CloudConnection-65");
        typeMap = map;
    }

    public void setHoldability(int holdability) throws SQLException {
    	JDBCUtil.log("CloudConnection-33");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setHoldability(int holdability)"));
    }

    /**
     * Fixed at 1, the value of ResultSet.HOLD_CURSORS_OVER_COMMIT; setHoldability does not change
     * it.
     */
    public int getHoldability() throws SQLException {
    	JDBCUtil.log("CloudConnection-34");
        return 1;
    }

    public Savepoint setSavepoint() throws SQLException {
    	JDBCUtil.log("CloudConnection-35");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setSavepoint()"));
        return null;
    }

    public Savepoint setSavepoint(String name) throws SQLException {
    	JDBCUtil.log("CloudConnection-36");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setSavepoint(String name)"));
        return null;
    }

    public void rollback(Savepoint savepoint) throws SQLException {
    	JDBCUtil.log("CloudConnection-37");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "rollback(Savepoint savepoint)"));
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    	JDBCUtil.log("CloudConnection-38");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "releaseSavepoint(Savepoint savepoint)"));
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    	JDBCUtil.log("CloudConnection-39");
        return createStatement();
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    	JDBCUtil.log("CloudConnection-40");
        return prepareStatement(sql);
    }
    
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    	JDBCUtil.log("CloudConnection-41");
        return prepareCall(sql);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    	JDBCUtil.log("CloudConnection-42");
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    	JDBCUtil.log("CloudConnection-43");
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    	JDBCUtil.log("CloudConnection-44");
        return prepareStatement(sql);
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    	JDBCUtil.log("CloudConnection-54");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createArrayOf(String typeName, Object[] elements)"));
        return null;
    }

    public Blob createBlob() throws SQLException {
    	JDBCUtil.log("CloudConnection-55");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createBlob()"));
        return null;
    }

    public Clob createClob() throws SQLException {
    	JDBCUtil.log("CloudConnection-56");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createClob()"));
        return null;
    }
    
    public NClob createNClob() throws SQLException {
    	JDBCUtil.log("CloudConnection-57");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createNClob()"));
        return null;
    }
    
    public SQLXML createSQLXML() throws SQLException {
    	JDBCUtil.log("CloudConnection-58");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createSQLXML()"));
        return null;
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    	JDBCUtil.log("CloudConnection-59");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "createStruct(String typeName, Object[] attributes)"));
        return null;
    }

    /**
     * The timeout is not used, and the client is not contacted; validity is just the local closed
     * flag.
     */
    public boolean isValid(int timeout) throws SQLException {
    	JDBCUtil.log("CloudConnection-62");
        return !isClosed();
    }

    public Properties getClientInfo()  throws SQLException {
    	JDBCUtil.log("CloudConnection-60");
    	return clientInfo;
    }

    public String getClientInfo(String name)  throws SQLException {
    	JDBCUtil.log("CloudConnection-61");
    	if ( clientInfo == null ) {
    	    return null;
    	}
    	return clientInfo.getProperty(name) ;
    }

    /**
     * Replaces the whole Properties reference with the caller's object, including null.
     */
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
    	JDBCUtil.log("CloudConnection-63");
    	clientInfo = properties;
    }

    /**
     * Creates the Properties on first use. Properties.put rejects a null name or value with a
     * NullPointerException.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
    	JDBCUtil.log("CloudConnection-64");
        if ( clientInfo == null ) {
            clientInfo = new Properties();
        }
        clientInfo.put(name, value);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
    	JDBCUtil.log("CloudConnection-66");
    	Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "isWrapperFor(Class<?> iface)"));
    	return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
    	JDBCUtil.log("CloudConnection-67");
    	Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "unwrap(Class<T> iface)"));
    	return null;
    }
    
    public void setSchema(String schema) throws SQLException {
    	JDBCUtil.log("CloudConnection-68");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setSchema(String schema)"));
    }

    public String getSchema() throws SQLException {
    	JDBCUtil.log("CloudConnection-69");
        return null;
    }
    
    public void abort(Executor executor) throws SQLException {
    	JDBCUtil.log("CloudConnection-70");
        Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "abort(Executor executor)"));
    }
    
    /**
     * The executor is not used. The value is only stored, and it reaches the client on the next
     * getCloudClient() call, not at once.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    	JDBCUtil.log("CloudConnection-71");
        networkTimeout = milliseconds;
    }

	/**
	 * With no stored timeout, returns the default connect timeout scaled by 1000 to match this
	 * field's millisecond unit; a constant of 30 would give 30000.
	 */
	public int getNetworkTimeout() throws SQLException {
		JDBCUtil.log("CloudConnection-72");
		if(networkTimeout==null){
			return JDBCConsts.DEFAULT_CONNECT_TIMEOUT*1000;
		}else{
			return networkTimeout;
		}
	}
    
    /**
     * Returns the live list, not a copy. Changes made by the caller affect which statements
     * close() and getStatement() see.
     */
    public List<CloudStatement> getStatements() throws SQLException{
    	JDBCUtil.log("CloudConnection-74");
        if (closed) {
            throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
        }else{
        	return statements;
        }
    }
    
    /**
     * Every access to the client goes through here so a timeout set with setNetworkTimeout() is
     * applied before the client is used. With no timeout set, the client keeps whatever timeout it
     * already has.
     */
    public CloudClient getCloudClient(){
    	if(networkTimeout!=null){
    		client.setConnectTimeout(networkTimeout);
    	}
    	return client;
    }
}
