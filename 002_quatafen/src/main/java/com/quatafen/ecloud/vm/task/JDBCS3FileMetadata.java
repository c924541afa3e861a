/*
 * Serves JDBC metadata and execution requests against files held by the store provider from
 * ComputeEnv. Tables and procedures come from the provider's name maps. Column lists are inferred
 * by downloading each table file into the local cache directory and reading its first rows, while
 * procedure parameters are read from SPL cell sets loaded through SPLFileUtil. The constructor
 * resolves the store option and tunes the default remote cache, and every later lookup passes that
 * same storeProvider and storeOption pair. execute opens auto-connect database sessions on the
 * context, runs either a JDBC expression or an SPL file, and closes those sessions afterwards.
 */
package com.quatafen.ecloud.vm.task;

import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.DBSession;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.common.Types;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.jdbc.server.JDBCService;
import com.quatafen.ecloud.vm.service.SPLService;
import com.quatafen.ecloud.vm.util.SPLFileUtil;
import com.quatafen.expression.mfn.file.CreateCursor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDBCS3FileMetadata {
  private static final String FILE_EXTS = "ctx,btx,csv,tsv,txt";

  /**
   * Resolved once per instance; every method below passes it to the provider together with
   * storeOption.
   */
  private StoreProvider storeProvider = ComputeEnv.instance().getStoreProvider();
  private StoreOption storeOption;

  public JDBCS3FileMetadata() throws Exception {
    try {      
      storeOption = ComputeEnv.instance().getStoreOption();
    } catch(Exception e) {
      // If the option can't be read, storeOption stays null and is passed as null to each later
      // provider call.
      storeOption = null;
    }
    try {
      // Any failure in this block, such as no default store or no cache config, is ignored and
      // leaves the cache settings untouched. The 2L keeps the free-space product in long
      // arithmetic: 2*1024*1024*1024 = 2,147,483,648 bytes, one more than Integer.MAX_VALUE.
      CacheSystem cacheSystem = RemoteStoreManager
          .instance()
          .getDefault()
          .getCacheSystem();
      // 设置缓存相关参数 
      cacheSystem.setBlockBufferSize(1024*1024);
      //当前磁盘的可用余量，不得低于此值，单位字节
      cacheSystem.setMinFreeSpace(2L*1024*1024*1024);
      //从配置文件里取cache路径
      String s3CacheDir = Consts.instance().getCurrentCacheConfig().getCachePath();
      // The same cache path that getColumns later joins with table names to find downloaded files.
      cacheSystem.setCachePath(s3CacheDir);
    } catch (Exception e) {
    }
  }

  /**
   * Returns one TABLE_NAME column holding the map's values, not its keys; a provider failure is
   * logged and rethrown unchecked because the method declares no exceptions.
   */
  public Table getTables(String tableNamePattern) {
    Map<String,String> map = null;
      try {
        map = storeProvider.getTableMap(storeOption,tableNamePattern);
      }
      catch(Exception e) {
        Logger.info(e);
        throw new RuntimeException(e);
      }
      Iterator<String> iter = map.keySet().iterator();
      Table t = new Table(new String[]{"TABLE_NAME"});
      while(iter.hasNext()) {
        String key = iter.next().toString();
        String value = map.get(key).toString();
        t.newLast(new Object[]{value});
      }
      return t;
  }

  //获取oss文件字段
    public Table getColumns(String tableNamePattern, String columnNamePattern, Context ctx) throws Exception {
        // Unlike getTables, a provider failure propagates unchanged here; each matched table file
        // may be downloaded and sampled, so one call can read every table matching
        // tableNamePattern.
        Map<String, String> map = storeProvider.getTableMap(storeOption, tableNamePattern);
        Iterator<String> iter = map.keySet().iterator();
        Table t = new Table(new String[]{"TABLE_NAME", "COLUMN_NAME", "DATA_TYPE"});
        // When getPattern yields null, the check below lets every column through.
        Pattern columnPattern = JDBCUtil.getPattern(columnNamePattern,null);

        Sequence data = null;
        while (iter.hasNext()) {
            String key = iter.next().toString();
            String name = map.get(key).toString();

            // Read per table; one trailing '/' is removed before joining, so cache path "/cache/"
            // with name "/t/a.csv" gives "/cache/t/a.csv".
            String cachedir = Consts.instance().getCurrentCacheConfig().getCachePath();
            if (cachedir.endsWith("/")) {
                cachedir = cachedir.substring(0, cachedir.length() - 1);
            }
            File f = new File(cachedir + name);
            if (!f.exists()) {
                // Only missing files are downloaded; an existing cached copy is reused without
                // checking the store.
                storeProvider.download(storeOption, name, f, false);
            }
            ICursor cursor = null;
            DataStruct ds;
            try {
                // Samples at most 10 rows and infers types only from them; any read failure aborts
                // the whole call with an SQLException naming the file.
                cursor = CreateCursor.createCursor("import", new FileObject(f.getAbsolutePath(), null), null, null, "t", ctx);
                data = cursor.fetch(10);
                ds = cursor.getDataStruct();
            } catch (Exception e) {
                throw new SQLException(JDBCMessage.get().getMessage("jdbcutil.dserror", name) + e.getMessage(), e);
            } finally {
                // The cursor is closed whether or not reading succeeded.
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (ds != null) {
                Map<String, Integer> colTypes = new HashMap<String, Integer>();
                for (int i = 0; i < ds.getFieldCount(); i++) {
                    String fname = ds.getFieldName(i);
                    Matcher m;
                    if (columnPattern == null || (m = columnPattern.matcher(fname)).matches()) {
                        int colType = 0;
                        // 先从字典中获取
                        if (colTypes != null) {
                            Integer tmp = colTypes.get(fname);
                            if (tmp != null)
                                colType = tmp.intValue();
                        }
                        // 字典中找到则不再从数据中获取
                        if (colType == 0 && data != null) {
                            Sequence colData = data.fieldValues(fname);
                            int len = colData.length();
                            for (int j = 2; j <= len; j++) { // 第一行是字段类型
                                Object o = colData.get(j);
                                if (o != null) {
                                    colType = JDBCUtil.getType(o, colType);
                                    break;
                                }
                            }
                        }
                        // If every sampled value was null, colType is still 0 when converted here.
                        colType = Types.getTypeBySQLType(colType);
                        t.newLast(new Object[]{name, fname, colType});
                    }
                }
            }
        }
        return t;
    }
  
  /**
   * Note the column order: PROCEDURE_NAME is taken from the map value and PROCEDURE_FILE from the
   * key.
   */
  public Table getProcedures(String procedureNamePattern) throws SQLException {
	  Map<String,String> map = null;
      try {
    	map = storeProvider.getSplList(storeOption, procedureNamePattern);
      }
      catch(Exception e) {
        Logger.info(e);
        throw new SQLException(e.getMessage(), e);
      }
      Iterator<String> iter = map.keySet().iterator();
      Table t = new Table(new String[] {"PROCEDURE_NAME","PROCEDURE_FILE"});
      while(iter.hasNext()) {
        Object key = iter.next();
        Object value = map.get(key);
        t.newLast(new Object[]{value,key});
      }
      return t;
  }
  
  /**
   * Flattens getProcedureColumnMap into rows of procedure file name and its ParamList, filtered
   * when a column pattern is given.
   */
  public Table getProcedureColumns(String procedureNamePattern, String columnNamePattern) throws SQLException {
	  Map<String,ParamList> map = getProcedureColumnMap(procedureNamePattern, columnNamePattern);
	  Iterator<String> iter = map.keySet().iterator();
	  Table t = new Table(new String[] {"PROCEDURE_NAME","PARAM_LIST"});
	  while(iter.hasNext()) {
		  Object key = iter.next();
		  Object value = map.get(key);
		  t.newLast(new Object[]{key, value});
	  }
	  return t;
  }
  
  /**
   * Keys of the provider's SPL map are treated as file paths, and each is loaded as a cell set
   * whose parameters are collected. A file with no cell set or parameter list is skipped, and a
   * load error is only logged before moving to the next file.
   */
  public Map<String,ParamList> getProcedureColumnMap(String procedureNamePattern, String columnNamePattern) throws SQLException {
      Map<String,String> map = null;		
      try {
        map = storeProvider.getSplList(storeOption, procedureNamePattern);
      }
      catch(Exception e1) {
          	Logger.info(e1);
          	throw new SQLException(e1.getMessage(), e1);
      }
      Map<String,ParamList> paramMap = new HashMap<String,ParamList>();
      Iterator<String> iter = map.keySet().iterator();
      while(iter.hasNext()) {
        String key = iter.next().toString();
        String splPath  = key;          
        try {        	
        	PgmCellSet cs = SPLFileUtil.jdbcToCellSet(storeProvider,storeOption, splPath);
        	if(cs == null)continue;
        	ParamList pl = cs.getParamList();
        	if(pl == null)continue;
        	
        	// Compiled per file; a null pattern keeps the full parameter list.
        	Pattern columnPattern = JDBCUtil.getPattern(columnNamePattern,null);
        	if(columnPattern!=null) {
				ParamList filterParams=new ParamList();
				for(int i=0;i<pl.count();i++){
                    Param param=pl.get(i);					
					// When a pattern is given, parameters that are null or whose name fails
					// StringUtils.isValidString are dropped.
					if (param!=null && StringUtils.isValidString(param.getName())){
						Matcher m = columnPattern.matcher(param.getName());
						if(m.matches()) filterParams.add(param);
					}
				}
				pl = filterParams;
				// The filtered list also replaces the cell set's own parameter list.
				cs.setParamList(pl);
			}

        	// Keyed by bare file name, so two paths ending in the same name keep only the one seen
        	// later in iteration.
        	String splName = new File(splPath).getName();
        	paramMap.put(splName,pl);
        }
        catch(Exception e) {
          Logger.info(e);
        }
        
      }
      return paramMap;
  }
  
  
  /**
   * Turns a SQL LIKE style filter into a regex: '%' becomes ".*" and '_' becomes ".?", so "sa%_x"
   * becomes "sa.*.?x". A lone "%", or a filter rejected by StringUtils.isValidString, gives a null
   * pattern, which matchPattern treats as match-all.
   */
  public Pattern getPattern(String filter, List<String> fileExts) {
    Pattern pattern = null;
    if(StringUtils.isValidString(filter)) {
      if("%".equals(filter)) filter = null;
      else {
        filter = filter.replaceAll("%", ".*");
        filter = filter.replaceAll("_", ".?");
        String PS = File.separator;
        if(AppUtil.isWindowsOS()) {
          // On Windows each '/' becomes the platform separator, written as a single backslash into
          // the regex.
          filter = filter.replaceAll("/", "\\"+PS);
          if(fileExts != null && fileExts.size() > 1) {
            // With more than one extension, each backslash is doubled so the regex matches one
            // literal backslash.
            filter = filter.replaceAll("\\\\", "\\\\\\\\");
          }
        }
      }
      if(StringUtils.isValidString(filter)) pattern = Pattern.compile(filter);
    }
    return pattern;
  }

  /**
   * First tries the whole input, then the input with fileExt's length cut off its end; pattern
   * "sales" fails on "sales.csv" but matches once ".csv" is removed. When the first try fails, a
   * fileExt longer than input makes substring throw.
   */
  public boolean matchPattern(Pattern pattern, String input, String fileExt) {
    boolean find = false;
    
    if(fileExt == null) fileExt = "";
    if(pattern == null) return true;
    
    Matcher m = pattern.matcher(input);
    find = m.matches();
    
    if(!find) {
      input = input.substring(0, input.length()-fileExt.length());
      m = pattern.matcher(input);
      find = m.matches();
    }
    
    return find;
  }
  
  /**
   * Prints the stack trace and returns null when construction throws.
   */
  public static JDBCS3FileMetadata newInstance(){
    try {
      return new JDBCS3FileMetadata();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
	/**
	 * Delegates straight to the provider with this instance's storeOption.
	 */
	public Map<String, String> getFiles(String tableNamePattern, List<String> fileExts) throws Exception{
		return storeProvider.getFiles(storeOption,tableNamePattern, fileExts );
	}
	
	/**
	 * Any failure, including an absent cell set or parameter list, is rethrown wrapped in a
	 * RuntimeException.
	 */
	public List<String> getSplParamNames( String spl){
		List<String> jarr=new ArrayList<String>();
		try {
			PgmCellSet cs = SPLFileUtil.jdbcToCellSet(storeProvider, storeOption, spl);
			ParamList paramList = cs.getParamList();
			for (int i = 0; i < paramList.count(); i++) {
				Param param = paramList.get(i);
				String name = param.getName();
				jarr.add(name);
			}
			return jarr;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	   /**
	    * Returns the execution result, or on any failure the string "error:" followed by the
	    * exception message instead of throwing.
	    */
	   public Object execute(Context ctx, String seq, String splFile,Sequence params,String token, Integer jdbc_cursor_to, Boolean x) {
	    	Map<String,ISessionFactory> dbSessionFactories = Env.getDBSessionFactories();
	        List<String> autoConnectList = null;
	        // Opens a session only for factories whose key is also in the configured auto-connect
	        // list; a session that fails to open is logged and left off the context.
	        if(dbSessionFactories!=null)
	        {
	        	autoConnectList = Consts.instance().raqsoftConfig.getAutoConnectList();
	        	if(autoConnectList!=null)
            	{	
	        	     for(String key:dbSessionFactories.keySet())
	        	     {
	        		     if(autoConnectList.contains(key))
	        		     {
	        			     ISessionFactory iSessionFactory = dbSessionFactories.get(key);
	        			     try
	        			     {
	        				     ctx.setDBSession(key, iSessionFactory.getSession());
	        			     }catch(Exception e)
	        			     {
	        				     Logger.info(e);
	        			     }
	        		     }
	        	     }
            	}
	        }
	        try {
	        	// When x is true, splFile is handed to JDBCService as an expression rather than
	        	// loaded as a file, and the cache space step is skipped.
	        	if(x!=null&&x) {
		        	Logger.info("goto jdbc execute");
		        	String exp = splFile;
					JDBCService jdbcService=new JDBCService(ctx);
					Object eo = jdbcService.execute(exp,params,token,jdbc_cursor_to);
					return eo;
	        	}
	        	try {
					// Tries to make cache room before the SPL run; any failure here is ignored.
					CacheSystem cs = RemoteStoreManager.instance().getDefault().getCacheSystem();
					cs.ensureSpace();
				}catch(Exception e) {
					
				}
		        SPLService svc = new SPLService();
		        return svc.jdbcExecuteSPL(splFile, ctx, params, storeProvider, storeOption);
	        	
	        } catch (Exception e) {
	        	Logger.info("QVM execute error");
	            Logger.info(e);
	            return "error:"+e.getMessage();
	        } finally {
	            Logger.info("execute end");
	            // Runs on every path and closes each session on ctx whose key is in the
	            // auto-connect list, including one the context already held under that key.
	            Map<String, DBSession> dbSessionMap = ctx.getDBSessionMap();
	            if(dbSessionMap!=null && autoConnectList!=null) {
	            	for(String key:dbSessionMap.keySet()) {
	            		if(autoConnectList.contains(key)) {
	            			DBSession iSessionFactory = dbSessionMap.get(key);
	            			iSessionFactory.close();
	            		}
	            	}
	            }
	        }	    
	    }
}
