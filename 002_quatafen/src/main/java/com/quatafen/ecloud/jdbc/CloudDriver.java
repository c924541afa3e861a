/*
 * Implements a JDBC driver that registers itself with DriverManager when the class is loaded.
 * connect checks the URL with acceptsURL, then splits what follows the prefix into a host:port
 * part and a parameter part. Parameters in the URL override same-named entries in the Properties
 * argument. Numeric options are validated, then createConnection logs a CloudClient in, remotely
 * or embedded when no host is given, and wraps it in a CloudConnection. Each connect also sets the
 * shared static JDBCUtil.isDebugMode flag.
 */
package com.quatafen.ecloud.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.quatafen.common.StringUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class CloudDriver implements Driver, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String VERIFY = "verify";
    private static final String FETCH_SIZE = "fetchsize";
    private static final String WAIT_TIME = "waittime";
    private static final String IDLE_TIME = "idletime";
    private static final String TASK_TIME = "tasktime";
    private static final String DEBUG_MODE = "debugmode"; 
    public static final String ACCEPT_URL = "jdbc:quatafen:ecloud://";
    /**
     * Sample URL shown in the incorrect-URL error; it lists every parameter name except debugmode.
     */
    public static final String DEMO_URL = ACCEPT_URL+"ip:port?"+VERIFY+"=&"+FETCH_SIZE+"=&"+WAIT_TIME+"=&"+IDLE_TIME+"=&"+TASK_TIME+"=";

    static {
        // Runs once when the class is initialized, so loading the class is enough to make the
        // driver visible to DriverManager; a registration failure becomes a RuntimeException and
        // class initialization fails.
        try {
            JDBCUtil.log("CloudDriver-2");
            DriverManager.registerDriver(new CloudDriver());
        } catch (SQLException e) {
            throw new RuntimeException(JDBCMessage.get().getMessage("error.cantregist"), e);
        }
    }

    public CloudDriver() {
        JDBCUtil.log("CloudDriver-1");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        JDBCUtil.log("CloudDriver-3");
        if (!acceptsURL(url)) {
            throw new SQLException(JDBCMessage.get().getMessage("jdbcdriver.incorrecturl",DEMO_URL));
        }
        // The prefix is cut off by length, not by matching text, because acceptsURL compares in
        // lower case and so also lets upper-case prefixes through.
        String ipAndParams = url.substring(ACCEPT_URL.length());
        String ipAndPort;
        String params = null;
        
        int paramIndex = ipAndParams.indexOf("?");
        if(paramIndex>0) {
            ipAndPort = ipAndParams.substring(0,paramIndex).trim();
            params = ipAndParams.substring(paramIndex+1).trim();
        }else if(paramIndex==0) {
        	ipAndPort = "";
        	params = ipAndParams.substring(1).trim();
        }else {
            int ipIndex = ipAndParams.indexOf("/");
            if(ipIndex>0) {
                ipAndPort = ipAndParams.substring(0,ipIndex).trim();
                params = ipAndParams.substring(ipIndex+1).trim();
            }else {
                ipAndPort = ipAndParams;
            }
        }
        // Drops one trailing slash, so "h:1/?fetchsize=5" yields host "h:1".
        if(ipAndPort.endsWith("/")) ipAndPort = ipAndPort.substring(0,ipAndPort.length()-1);
        // No host given means an embedded (in-process) connection
        boolean isEmbedded = false;
        if(StringUtils.isValidString(ipAndPort)) {
            JDBCUtil.checkIPAndPort(ipAndPort);
        }else {
        	isEmbedded = true;
        }
        // Property values are only defaults; the URL loop below overwrites any of them it finds.
        String verify = info.getProperty(VERIFY);
        String sFetchSize = info.getProperty(FETCH_SIZE);
        String sWaitTime = info.getProperty(WAIT_TIME);
        String sIdleTime = info.getProperty(IDLE_TIME);
        String sTaskTime = info.getProperty(TASK_TIME);
        String sDebugMode = info.getProperty(DEBUG_MODE);
        if(StringUtils.isValidString(params)) {
            String[] parts = params.split("&");
            for(int i=0;i<parts.length;i++) {
                if(parts[i]==null)continue;
                parts[i] = parts[i].trim();
                // Requiring index>0 skips parts with no '=' or an empty name. Names match
                // case-insensitively, unknown names are ignored, and a repeated name keeps its
                // last value.
                int index = parts[i].indexOf("=");
                if(index>0) {
                    String name = parts[i].substring(0,index);
                    String value = parts[i].substring(index+1);
                    if(name==null||value==null)continue;
                    name = name.trim();
                    value = value.trim();
                    if(name.equalsIgnoreCase(VERIFY)) {
                        verify = value;
                    }else if(name.equalsIgnoreCase(FETCH_SIZE)) {
                        sFetchSize = value;
                    }else if(name.equalsIgnoreCase(WAIT_TIME)) {
                        sWaitTime = value;
                    }else if(name.equalsIgnoreCase(IDLE_TIME)) {
                        sIdleTime = value;
                    }else if(name.equalsIgnoreCase(TASK_TIME)) {
                        sTaskTime = value;
                    }else if(name.equalsIgnoreCase(DEBUG_MODE)) {
                        sDebugMode = value;
                    }
                }
            }
        }
        // The four numeric options follow the same rule. An absent or empty value leaves null, so
        // the client default applies. Zero is allowed. A negative or non-integer value raises
        // SQLException; the negative-case throw is itself caught below and rethrown with the same
        // message.
        Integer fetchSize = null;
        if(StringUtils.isValidString(sFetchSize)) {
            try {
                fetchSize = Integer.parseInt(sFetchSize);
                if(fetchSize<0) {
                    throw new SQLException("Invalid "+FETCH_SIZE+": "+sFetchSize+". The "+FETCH_SIZE+" should be a positive integer.");
                }
            }catch(Exception ex) {
                throw new SQLException("Invalid "+FETCH_SIZE+": "+sFetchSize+". The "+FETCH_SIZE+" should be a positive integer.");
            }
        }
        Integer waitTime = null;
        if(StringUtils.isValidString(sWaitTime)) {
            try {
                waitTime = Integer.parseInt(sWaitTime);
                if(waitTime<0) {
                    throw new SQLException("Invalid "+WAIT_TIME+": "+sWaitTime+". The "+WAIT_TIME+" should be a positive integer.");
                }
            }catch(Exception ex) {
                throw new SQLException("Invalid "+WAIT_TIME+": "+sWaitTime+". The "+WAIT_TIME+" should be a positive integer.");
            }
        }
        Integer idleTime = null;
        if(StringUtils.isValidString(sIdleTime)) {
            try {
                idleTime = Integer.parseInt(sIdleTime);
                if(idleTime<0) {
                    throw new SQLException("Invalid "+IDLE_TIME+": "+sIdleTime+". The "+IDLE_TIME+" should be a positive integer.");
                }
            }catch(Exception ex) {
                throw new SQLException("Invalid "+IDLE_TIME+": "+sIdleTime+". The "+IDLE_TIME+" should be a positive integer.");
            }
        }
        Integer taskTime = null;
        if(StringUtils.isValidString(sTaskTime)) {
            try {
                taskTime = Integer.parseInt(sTaskTime);
                if(taskTime<0) {
                    throw new SQLException("Invalid "+TASK_TIME+": "+sTaskTime+". The "+TASK_TIME+" should be a positive integer.");
                }
            }catch(Exception ex) {
                throw new SQLException("Invalid "+TASK_TIME+": "+sTaskTime+". The "+TASK_TIME+" should be a positive integer.");
            }
        }
        boolean isDebugMode = false;
        if(StringUtils.isValidString(sDebugMode)) {
            try {
                // Boolean.valueOf yields true only for "true" in any letter case; every other text
                // means false.
                isDebugMode = Boolean.valueOf(sDebugMode);
            }catch(Exception ex) {
            }
        }
        // This is a static flag, not per connection, so the most recent connect decides debug
        // logging for all connections.
        JDBCUtil.isDebugMode = isDebugMode;
        CloudConnection con = createConnection(this, url, verify, ipAndPort, fetchSize, waitTime, idleTime, taskTime, isEmbedded);
        if(con!=null) {
        	// The caller's full Properties object is passed as client info, including keys this
        	// driver does not read.
        	con.setClientInfo(info);
        }
        return con;
    }

    /**
     * Logs in before building the connection, so a failed login creates no CloudConnection. An
     * SQLException from login is rethrown unchanged; any other exception is wrapped in one.
     */
    private static CloudConnection createConnection(CloudDriver driver, String url, String verify, String ipAndPort, Integer fetchSize, Integer waitTime, Integer idleTime, Integer taskTime, boolean isEmbedded) throws SQLException {
        JDBCUtil.log("CloudConnection-1");
        CloudClient client = new CloudClient();
        try {
            if (isEmbedded) {
                client.embeddedLogin(verify, waitTime, idleTime);
            } else {
                client.login(ipAndPort, verify, waitTime, idleTime);
            }
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw new SQLException(e);
        }
        // Task time is applied only when it was given; otherwise the client keeps its own setting.
        if(taskTime!=null) {
            client.setTaskTime(taskTime);
        }
        // The connection receives this driver's class name and its version numbers, currently 1
        // and 0.
        CloudConnection con = new CloudConnection(client, driver.getClass().getName(), driver.getMajorVersion(), driver.getMinorVersion(), url, fetchSize);
        return con;
    }

    public boolean acceptsURL(String url) throws SQLException {
        JDBCUtil.log("CloudDriver-4");
        if(!url.toLowerCase().startsWith(ACCEPT_URL)) {
            return false;
        }
        String ipAndParams = url.substring(ACCEPT_URL.length());
        // Rejects a URL whose remainder after the prefix fails StringUtils.isValidString, so the
        // prefix alone is not accepted.
        if(!StringUtils.isValidString(ipAndParams)) {
            return false;
        }
        return true;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        JDBCUtil.log("CloudDriver-5");
        // Returns no property descriptions, so tools that ask for connection options get an empty
        // list.
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        JDBCUtil.log("CloudDriver-6");
        return 1;
    }

    public int getMinorVersion() {
        JDBCUtil.log("CloudDriver-7");
        return 0;
    }

    public boolean jdbcCompliant() {
        JDBCUtil.log("CloudDriver-8");
        return true;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        JDBCUtil.log("CloudDriver-9");
        // Logs a not-implemented message at debug level and returns null instead of throwing
        // SQLFeatureNotSupportedException.
        com.quatafen.common.Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getParentLogger()"));
        return null;
    }
}
