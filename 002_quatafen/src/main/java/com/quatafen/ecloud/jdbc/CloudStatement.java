/*
 * Implements the JDBC Statement interface by sending each statement text to a remote server
 * through the connection's CloudClient and turning the reply into result sets. The execute methods
 * check the connection and the text, then executeJDBC runs the request on a worker thread while
 * the caller polls until it finishes. The server hands back a statement id that cancel and close
 * later use to stop or release the server task. Replies with several parts (PgmCellSet or
 * MultiResult) are walked one part at a time by getMoreResults, which sets currentResult for
 * getResultSet to wrap. Subclasses supply the owning connection through getConnection, and many
 * optional JDBC features only log a not-implemented message.
 */
package com.quatafen.ecloud.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.MultiResult;
import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.IResource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * 用于在集算器服务器上执行存储过程
 *
 */
public abstract class CloudStatement implements Statement {
  /**
   * 语句
   */
  protected String sql = null;
  /**
   * 结果
   */
  protected ResultSet set;
  /**
   * 连接的ID
   */
  protected int ID;
  /**
   * 保存执行结果
   */
  protected Object result;
  /**
   * 保存当前结果
   */
  protected Object currentResult;
  /**
   * 用于执行sql的线程
   */
  protected Thread execThread = null;
  /**
   * 执行异常
   */
  private SQLException execException;
  /**
   * 执行状态
   */
  private Boolean execDone = false;
  /**
   * 线程是否被杀死
   */
  private boolean threadKilled = false;

  /**
   * 批量读取数据时的表行数
   */
  private int fetchSize = 102400;

  /**
   * 通信超时，等价于Statement.setQueryTimeout()，但时间单位秒
   */
  protected Integer connectTimeout = null;

  /**
   * 服务器端语句的ID
   */
  private String statementId = null;

  /**
   * -1 means no update count. executeUpdate assigns it, and executeQuery or execute reset it to -1.
   */
  protected int updateCount = -1;

  /**
   * The id is only stored here; getID and setID read and replace it, and all execution state stays
   * empty until an execute method runs.
   */
  public CloudStatement(int id) {
    JDBCUtil.log("CloudStatement-" + 1);
    ID = id;
  }

  /*
   * 执行SQL
   */
  
  public ResultSet executeQuery(String sql) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 2);
    CloudConnection connt = getConnection();
    if (connt == null || connt.isClosed()) {
      throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
    }
    this.sql = sql;
    updateCount = -1;
    // Texts that isExecuteStatement flags, those starting with > after trimSql, yield no result
    // set and are refused here; execute accepts them.
    if (JDBCUtil.isExecuteStatement(sql)) {
      throw new SQLException(JDBCMessage.get().getMessage("error.cantreturnrs"));
    }
    // A false return means no reply or a killed worker thread, and the caller then receives null
    // instead of a result set.
    boolean isSucc = executeJDBC(null);
    if (!isSucc) {
      return null;
    }
    // set is cleared before getMoreResults so that, for a single reply, getMoreResults sees no set
    // yet and returns true; for PgmCellSet or MultiResult it advances to the first part instead.
    // An empty multi-part reply gives null.
    set = null;
    if (getMoreResults()) {
      set = getResultSet();
    }
    return set;
  }

  /**
   * 执行SQL
   */
  
  public int executeUpdate(String sql) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 3);
    CloudConnection connt = getConnection();
    if (connt == null || connt.isClosed()) {
      throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
    }
    this.sql = sql;
    // executeUpdateJDBC converts the reply: a Long of 3 gives 3, while any non-numeric reply gives
    // 0.
    updateCount = executeUpdateJDBC(null);
    return updateCount;
  }

  /**
   * 关闭Statement对象
   */
  
  public void close() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 4);
    // Cancel runs first so a running worker thread is stopped and its server task cancelled before
    // local results are released.
    cancel();
    if (result != null) {
      if (result instanceof IResource) {
        ((IResource) result).close();
      }
    }
    if (set != null) {
      set.close();
    }
    // Local results are dropped even when the connection is already closed, in which case the
    // method returns below without contacting the server.
    result = null;
    set = null;
    CloudConnection connt = getConnection();
    if (connt == null || connt.isClosed()) {
      return;
    }
    // The statement is detached from its connection before the server is asked to release it, so a
    // failure in closeStatement still leaves it removed.
    connt.removeStatement(this);
    CloudClient client = connt.getCloudClient();
    try {
      if (client != null) {
        if (connectTimeout != null) {
          // connectTimeout is kept in seconds and the client takes milliseconds, e.g. 30 becomes
          // 30000.
          client.setConnectTimeout(connectTimeout.intValue() * 1000);
        }
        if (statementId != null) {
          client.closeStatement(statementId);
        }
      }
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }

  /**
   * 获取指定数据字段值的最大值
   */
  
  public int getMaxFieldSize() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 5);
    return 0;
  }

  /*
   * 设置指定字段数据的最大长度
   */
  
  public void setMaxFieldSize(int max) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 6);
   }

  /**
   * 获取最大行数
   */
  
  public int getMaxRows() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 7);
    return 0;
  }

  /*
   * 设置最大行数，忽略
   */
  
  public void setMaxRows(int max) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 8);
   }

  /**
   * 未实现
   */
  
  public void setEscapeProcessing(boolean enable) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 9);
    Logger.debug(JDBCMessage.get().getMessage(
        "error.methodnotimpl", "setEscapeProcessing(boolean enable)"));
  }

  /**
   * 获取超时时间，未设置时返回5秒
   */
  
  public int getQueryTimeout() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 10);
    if (connectTimeout == null) {
      // 5 is reported when no timeout was set, while the client's own timeout is then left as it
      // was, since no call here passes a null timeout to it.
      return 5;
    }
    return connectTimeout;
  }

  /**
   * 设置超时时间，秒
   */
  
  public void setQueryTimeout(int seconds) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 11);
    // No range check: the value is stored as given and only applied, multiplied by 1000, on the
    // next client call.
    connectTimeout = seconds;
  }

  /**
   * 取消
   */
  
  public void cancel() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 12);
    // Nothing happens unless a worker thread is running, so cancel on an idle statement does
    // nothing and close can always call it.
    if (execThread != null) {
      // The local worker is stopped before the server task is cancelled; the worker's catches of
      // ThreadDeath and InterruptedException mark the run as killed.
      AppUtil.destroyThread(execThread);
      execThread = null;
      CloudConnection connt = getConnection();
      if (connt == null || connt.isClosed()) {
        return;
      }
      CloudClient client = connt.getCloudClient();
      try {
        if (client != null) {
          if (connectTimeout != null) {
            client.setConnectTimeout(connectTimeout.intValue() * 1000);
          }
          if (statementId != null) {
            client.cancelStatement(statementId);
            statementId = null; // the VM has ended the task: close has nothing to release
          }
        }
      } catch (Exception e) {
        throw new SQLException(e);
      }
    }
  }

  /**
   * 获取警告信息
   */
  
  public SQLWarning getWarnings() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 13);
    return null;
  }

  /**
   * 清除警告信息
   */
  
  public void clearWarnings() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 14);
  }

  /**
   * 设置游标名，未实现
   */
  
  public void setCursorName(String name) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 15);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "setCursorName(String name)"));
  }

  /**
   * 执行SQL，返回指定内容类型
   */
  
  public boolean execute(String sql) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 17);
    CloudConnection connt = getConnection();
    if (connt == null || connt.isClosed()) {
      throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
    }
    this.sql = sql;
    updateCount = -1;
    // Unlike executeQuery, texts starting with > are allowed here.
    boolean isSucc = executeJDBC(null);
    if (!isSucc) {
      return false;
    }
    // For multi-part replies this moves currentResult to the first part so a following
    // getResultSet returns it; set is cleared afterwards so that, for a single reply, the next
    // getMoreResults still reports true.
    getMoreResults();
    set = null;
    // The return value tells whether any reply is held, not whether it is a table.
    return result != null;
  }

  /**
   * 获取执行结果
   */
  
  public ResultSet getResultSet() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 18);
    CloudConnection connt = getConnection();
    if (connt == null || connt.isClosed()) {
      throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
    }
    // Each call closes the previous set before building a new one, so a set from an earlier call
    // becomes unusable.
    if (set != null) {
      set.close();
    }
    if (result == null) {
      return null;
    }
    // Multi-part replies are wrapped one part at a time through currentResult, which
    // getMoreResults advances; any other reply is wrapped whole. fetchSize is passed along in both
    // cases.
    if ((result instanceof PgmCellSet) || (result instanceof MultiResult)) {
      if (currentResult == null) {
        return null;
      }
      set = JDBCUtil.generateResultSet(currentResult, fetchSize);
    } else {
      set = JDBCUtil.generateResultSet(result, fetchSize);
    }
    // generateResultSet may return null; a non-null set is cast to the library's ResultSet type
    // and linked back to this statement.
    if(set != null){
    	((com.ralbetix.jdbc.ResultSet)set).setStatement(this);
    }
    return set;
  }

  /**
   * 获取更新数据的行数
   */
  
  public int getUpdateCount() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 19);
    return updateCount;
  }

  /**
   * 将下一个结果作为 ResultSet 对象返回
   */
  
  public boolean getMoreResults() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 20);
    CloudConnection connt = getConnection();
    if (connt == null || connt.isClosed()) {
      throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
    }
    // With no reply the answer is false; for PgmCellSet and MultiResult it is whether another part
    // existed, with currentResult set to that part or to null; for any other reply it is true
    // until getResultSet has built a set, then false.
    if (result == null) {
      return false;
    } else if (result instanceof PgmCellSet) {
      PgmCellSet pcs = (PgmCellSet) result;
      boolean hasMore = pcs.hasNextResult();
      if (hasMore) {
        currentResult = pcs.nextResult();
      } else {
        currentResult = null;
      }
      return hasMore;
    } else if (result instanceof MultiResult) {
      MultiResult mr = (MultiResult) result;
      boolean hasMore = mr.hasNext();
      if (hasMore) {
        currentResult = mr.next();
      } else {
        currentResult = null;
      }
      return hasMore;
    } else {
      return set == null;
    }
  }

  /**
   * 设置读取方向，未实现
   */
  
  public void setFetchDirection(int direction) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 21);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "setFetchDirection(int direction)"));
  }

  /**
   * 获取读取方向，总是ResultSet.FETCH_FORWARD
   */
  
  public int getFetchDirection() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 22);
    return ResultSet.FETCH_FORWARD;
  }

  /**
   * 设置批量读取数据时的表行数
   */
  
  public void setFetchSize(int rows) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 23);
    // Stored without checks and passed to generateResultSet on the next getResultSet; the default
    // is 102400 rows.
    fetchSize = rows;
  }

  /**
   * 获取批量读取数据时的表行数
   */
  
  public int getFetchSize() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 24);
    return fetchSize;
  }

  /**
   * 返回结果集并发类型，总是ResultSet.CONCUR_READ_ONLY
   */
  
  public int getResultSetConcurrency() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 25);
    return ResultSet.CONCUR_READ_ONLY;
  }

  /**
   * 返回结果集类型，总是ResultSet.TYPE_FORWARD_ONLY
   */
  
  public int getResultSetType() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 26);
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  /**
   * 未实现
   */
  
  public void addBatch(String sql) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 27);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "addBatch(String sql)"));
  }

  /**
   * 未实现
   */
  
  public void clearBatch() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 28);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "clearBatch()"));
  }

  /**
   * 未实现，返回null
   */
  
  public int[] executeBatch() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 29);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "executeBatch()"));
    return null;
  }

  /**
   * 获取所属连接
   * @return CloudConnection
   * @throws SQLException
   */
  
  public abstract CloudConnection getConnection() throws SQLException;

  /**
   * 总是返回false
   */
  
  public boolean getMoreResults(int current) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 31);
    // The current flag is ignored and no result is advanced.
    return false;
  }

  /**
   * 未实现，返回空结果集
   */
  
  public ResultSet getGeneratedKeys() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 32);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
            "getGeneratedKeys()"));
    return JDBCUtil.getEmptyResultSet();
  }

  /**
   * 未实现
   */
  
  public int executeUpdate(String sql, int autoGeneratedKeys)
      throws SQLException {
    JDBCUtil.log("CloudStatement-" + 33);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "executeUpdate(String sql, int autoGeneratedKeys)"));
    return 0;
  }

  /**
   * 未实现
   */
  
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 34);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "executeUpdate(String sql, int[] columnIndexes)"));
    return 0;
  }

  /**
   * 未实现
   */
  
  public int executeUpdate(String sql, String[] columnNames)
      throws SQLException {
    JDBCUtil.log("CloudStatement-" + 35);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "executeUpdate(String sql, String[] columnNames)"));
    return 0;
  }

  /**
   * 未实现
   */
  
  public boolean execute(String sql, int autoGeneratedKeys)
      throws SQLException {
    JDBCUtil.log("CloudStatement-" + 36);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "execute(String sql, int autoGeneratedKeys)"));
    return false;
  }

  /**
   * 未实现
   */
  
  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 37);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "execute(String sql, int[] columnIndexes)"));
    return false;
  }

  /**
   * 未实现
   */
  
  public boolean execute(String sql, String[] columnNames)
      throws SQLException {
    JDBCUtil.log("CloudStatement-" + 38);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "execute(String sql, String[] columnNames)"));
    return false;
  }

  /**
   * 总是返回ResultSet.HOLD_CURSORS_OVER_COMMIT
   */
  
  public int getResultSetHoldability() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 39);
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  /**
   * 总是返回false
   */
  
  public boolean isClosed() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 40);
    return false;
  }

  /**
   * 未实现
   */
  
  public boolean isPoolable() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 41);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "isPoolable()"));
    return false;
  }

  /**
   * 未实现
   */
  
  public void setPoolable(boolean poolable) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 42);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "setPoolable(boolean poolable)"));
  }

  /**
   * 未实现
   */
  
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 43);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "isWrapperFor(Class<?> iface)"));
    return false;
  }

  /**
   * 未实现
   */
  
  public <T> T unwrap(Class<T> iface) throws SQLException {
    JDBCUtil.log("CloudStatement-" + 44);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "unwrap(Class<T> iface)"));
    return null;
  }

  /**
   * 未实现
   */
  
  public void closeOnCompletion() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 45);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "closeOnCompletion()"));
  }

  /**
   * 未实现
   */
  
  public boolean isCloseOnCompletion() throws SQLException {
    JDBCUtil.log("CloudStatement-" + 46);
    Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
        "isCloseOnCompletion()"));
    return false;
  }

  /**
   * 获取ID
   * @return int
   */
  
  public int getID() {
    JDBCUtil.log("CloudStatement-" + 51);
    return ID;
  }

  /**
   * 设置ID
   * @param id
   *            int
   */
  
  public void setID(int id) {
    JDBCUtil.log("CloudStatement-" + 52);
    ID = id;
  }

  /**
   * 获取语句
   * @return String
   */
  public String getSql() {
    JDBCUtil.log("CloudStatement-" + 53);
    return sql;
  }

  /**
   * 设置语句
   * @param sql
   *            String
   */
  public void setSql(String sql) {
    JDBCUtil.log("CloudStatement-" + 54);
    this.sql = sql;
  }

  /**
   * 执行PreparedStatement
   * 
   * @param parameters
   *            动态SQL参数
   * @return 执行结果为null或false则返回false，否则返回true
   * @throws SQLException
   */
  protected boolean executeJDBC(ArrayList<?> parameters)
      throws SQLException {
    JDBCUtil.log("CloudStatement-" + 55);
    Object result = executeJDBC(parameters, false);
    // The non-update path returns a Boolean, so the cast holds; null is also treated as false.
    return result == null ? false : (Boolean) result;
  }

  /**
   * 执行PreparedStatement
   * 
   * @param parameters
   *            动态SQL参数
   * @return 返回执行更新影响数据的行数。结果不是数值时返回0
   * @throws SQLException
   */
  protected int executeUpdateJDBC(ArrayList<Object> parameters)
      throws SQLException {
    JDBCUtil.log("CloudStatement-" + 56);
    Object result = executeJDBC(parameters, true);
    // Non-numeric replies, including null, count as 0; other Number types are narrowed with
    // intValue, e.g. 5L gives 5.
    if ((result == null) || !(result instanceof Number)) {
      return 0;
    } else {
      return ((Number) result).intValue();
    }
  }

  /*
   * 在单独的线程中执行预编译语句，并等待其结束
   */
  protected synchronized Object executeJDBC(
      final ArrayList<?> parameters, final boolean isUpdate)
      throws SQLException {
    JDBCUtil.log("CloudStatement-" + 57);
    final CloudConnection connt = getConnection();
    if (connt == null || connt.isClosed()) {
      throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
    }
    if (!StringUtils.isValidString(sql)) {
      throw new SQLException(JDBCMessage.get().getMessage("error.emptysql"));
    }
    // getJdbcSqlType classifies the text; only types other than 0 and 7 reach the server.
    byte jdbcType = JDBCUtil.getJdbcSqlType(sql);
    // 0：不支持的语句
    if (jdbcType == 0) {
      throw new SQLException(JDBCMessage.get().getMessage(
          "error.notsupportsql", sql));
    }
    // 7：简单SQL
    if (jdbcType == 7) {
      throw new SQLException(JDBCMessage.get().getMessage(
          "error.simplesqlnotimpl"));
    }
    // The length is checked before any thread starts, so an over-long text fails without server
    // contact.
    JDBCUtil.checkSqlLength(sql);
    try {
      // These three flags are shared with the worker thread and are reset before it starts, so an
      // error or kill from a previous run cannot leak into this one.
      execException = null;
      execDone = false;
      threadKilled = false;
      execThread = new Thread() {
        public void run() {
          try {
        	// result here is the statement's field, not a local, so getMoreResults and
        	// getResultSet see the reply after the wait.
        	result = executeJDBC(sql, parameters, connt, isUpdate);
          } catch (InterruptedException ie) {
            // Either catch means the run was stopped by cancel; the flag makes the non-update path
            // return false.
            threadKilled = true;
          } catch (ThreadDeath td) {
            threadKilled = true;
          } catch (SQLException e) {
            execException = e;
          } finally {
            // execDone is set in finally so the waiting caller leaves its loop whatever way the
            // worker ends.
            execDone = true;
          }
        }
      };
      execThread.start();

      // The caller polls every 5 ms until execDone is true; its own interruptions are swallowed,
      // so the wait ends only when the worker finishes or is stopped.
      synchronized(this) {
        while (!execDone){  
          try {
            Thread.sleep(5L);
          } catch (ThreadDeath td) {
            // ignore
          } catch (InterruptedException ie) {
              // ignore
          }
        }
      }

      // A SQLException from the worker is rethrown on the caller's thread.
      if (execException != null) {
        throw execException;
      }
    } catch (ThreadDeath td) {
      threadKilled = true;
    } finally {
      // execThread is cleared in every case so a later cancel does not touch a finished thread.
      execThread = null;
    }

    // Updates get the raw reply for executeUpdateJDBC to convert; queries get true unless the
    // worker was killed.
    if (isUpdate) {
      return result;
    } else {
      return !threadKilled;
    }
  }
  
  /*
   * 执行预编译语句
   */
  public Object executeJDBC(
      final String sql, final ArrayList<?> parameters, CloudConnection con,
      final boolean isUpdate)
      throws SQLException, InterruptedException {
    JDBCUtil.log("CloudStatement-" + 58);
    try {
      Logger.debug("SQL:["+sql+"]");
      if (!StringUtils.isValidString(sql)) {
        throw new SQLException(JDBCMessage.get().getMessage("error.emptysql"));
      }

      Logger.debug("param size="
          + (parameters == null ? "0" : "" + parameters.size()));

      // A connection without a client gives a null result, which the callers turn into false or 0.
      CloudClient client = con.getCloudClient();
      if (client == null) {
        return null;
      }
      if (connectTimeout != null) {
        client.setConnectTimeout(connectTimeout.intValue() * 1000);
      }
      // statementId is kept for the later cancelStatement and closeStatement calls. A null id
      // gives a null result. The previous run's task is released first, as close() does.
      if (statementId != null) {
        client.closeStatement(statementId);
        statementId = null;
      }
      // The id is stored before the reply is fetched, so a cancel during getResult can reach the
      // server task.
      statementId = client.execute(sql, parameters);
      if (statementId == null) {
        return null;
      }
      Object data = client.getResult(statementId);
      return data;
    } catch (Exception e) {
      // The cause chain is searched so that a ThreadDeath wrapped by the client still surfaces as
      // InterruptedException, which the worker maps to threadKilled.
      for (Throwable t = e; t != null; t = t.getCause()) {
        if (t instanceof ThreadDeath) {
          throw new InterruptedException();
        }
      }
      // Any other failure becomes a SQLException with the same message and the original exception
      // as cause.
      SQLException se = new SQLException(e.getMessage());
      se.initCause(e);
      throw se;
    }
  }

}
