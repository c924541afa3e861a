/*
 * Turns DQL query results and logic metadata into JDBC-style result sets and catalog tables.
 * generateResultSet wraps a table, sequence, record, cursor or single value in a DQLResultSet,
 * taking column names from record structures and column types from the values themselves. The
 * catalog methods walk the metadata's table list, filter names with SQL LIKE style patterns built
 * by toPattern, drop tables and fields hidden by a Visibility, and emit Table rows keyed by the
 * JDBC column-name constants below. The remaining helpers run DQL text, translate SQL to DQL, list
 * metadata and search a lexicon. All state is static, and isDebugMode only gates log output.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.app.common.Section;
import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.DQL;
import com.quatafen.dm.query.dql.LogicList;
import com.quatafen.dm.query.dql.sql.SQL;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.search.Lexicon;
import com.quatafen.dm.query.search.QueryInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds static helpers only; getType and getSQLTypeByType come from JDBCUtil and are used by
 * generateResultSet and getColumnInfo.
 */
public class DQLUtil extends JDBCUtil{
	public static final int DEFAULT_FETCH_SIZE = 1000;
	public static final String KEY_RESULT = "result";
	public static final String KEY_METADATA = "metadata";
	public static final String KEY_LIST_MD = "list ";
	public static final String KEY_SEARCH = "search";

	/**
	 * Type code each column starts with before a non-null value is seen; a column whose values are
	 * all null keeps it.
	 */
	private static final int DEFAULT_TYPE = 0;

	/**
	 * Generate result according to the sequence of row number. Auto training
	 * metadata, the default field is "Field".
	 * 
	 * @param obj
	 * 
	 * @return ResultSet 结果集
	 */
	public static DQLResultSet generateResultSet(Object obj, int fetchSize) throws SQLException{
		// Delegates with "Field" as the column name used when the value yields a single column.
		return generateResultSet(obj,"Field",fetchSize);
	}
	/**
	 * Generate result according to the sequence of row number. Auto training
	 * metadata, the default field is "Field".
	 * 
	 * @param obj        
	 * @param colName    （如果是一列的话）列名
	 * 
	 * @return ResultSet 结果集
	 */
	public static DQLResultSet generateResultSet(Object obj, String colName, int fetchSize) throws SQLException {
		// A null input yields a null result set rather than an empty one.
		if(obj==null){return null;}
		String[] fields = null;
		int[] types = null;
		// dealTypes marks a column with 1 once its type has been taken from a non-null value, so
		// later values leave that type alone.
		int[] dealTypes = null;
		ArrayList<ArrayList<Object>> datas = null;
		if(obj instanceof Table){
			Table t = (Table)obj;
			fields = t.dataStruct().getFieldNames();
			types = new int[fields.length];
			resetTypes(types);
			dealTypes = new int[fields.length];
			datas = new ArrayList<ArrayList<Object>>(t.length());
			// Table positions are 1-based, so i runs from 1 to length while row lists are 0-based.
			// A column's type comes from its first non-null value in row order; for a column
			// holding null, 5, "x" the type is taken from 5 and "x" is not consulted.
			for(int i = 1;i<=t.length();i++){
				ArrayList<Object> row = new ArrayList<Object>(fields.length);
				Object seqi = t.get(i);
				if(seqi!=null && (seqi instanceof BaseRecord)){
					BaseRecord r = (BaseRecord)t.get(i);
					for(int j =0; j<fields.length; j++){
						Object o = r.getFieldValue(fields[j]);
						row.add(o);
						if(o!=null && dealTypes[j]!=1){
							types[j] = getType(o,types[j]);
							dealTypes[j] = 1;
						}
					}	
				}else{
					// Entries that are not records still produce a row, filled with one null per
					// field, so the row count equals the table length.
					for(int j =0; j<fields.length; j++){
						row.add(null);
					}
				}

				datas.add(row);
			}
		}else if(obj instanceof Sequence){
			Sequence seq = (Sequence)obj;
			// An empty sequence gives one column named colName, no rows and the default type.
			if(seq.length()==0){
				fields = new String[]{colName};
				types = new int[fields.length];
				resetTypes(types);
				datas = new ArrayList<ArrayList<Object>>(seq.length());
			}else{
				Object first = seq.get(1);
				// When the first element is a record, its data structure fixes the columns for the
				// whole sequence, and every later record is read by those field names.
				if(first!=null && (first instanceof BaseRecord)){
					fields = ((BaseRecord)first).dataStruct().getFieldNames();
					types = new int[fields.length];
					resetTypes(types);
					dealTypes = new int[fields.length];
					datas = new ArrayList<ArrayList<Object>>(seq.length());
					for(int i = 1;i<=seq.length();i++){
						ArrayList<Object> row = new ArrayList<Object>(fields.length);
						Object seqi = seq.get(i);
						if(seqi!=null && (seqi instanceof BaseRecord)){
							BaseRecord r = (BaseRecord)seq.get(i);
							for(int j =0; j<fields.length; j++){
								Object o = r.getFieldValue(fields[j]);
								row.add(o);
								if(o!=null && dealTypes[j]!=1){
									types[j] = getType(o,types[j]);
									dealTypes[j] = 1;
								}
							}
						}else{
							// Non-record elements become rows of nulls, keeping row positions
							// aligned with sequence positions.
							for(int j =0; j<fields.length; j++){
								row.add(null);
							}
						}
						datas.add(row);
					}
				}else{
					// Otherwise each element becomes one row of a single column named colName.
					fields = new String[]{colName};
					types = new int[fields.length];
					resetTypes(types);
					dealTypes = new int[fields.length];
					datas = new ArrayList<ArrayList<Object>>(seq.length());
					for(int i = 1;i<=seq.length();i++){
						Object o = seq.get(i);
						ArrayList<Object> row = new ArrayList<Object>(1);
						row.add(o);
						datas.add(row);
						// Unlike the record branches, the type here is passed through getType for
						// every non-null element, with the previous code fed back in each time.
						if(o!=null){
							types[0] = getType(o,types[0]);
							if(dealTypes[0]!=1){
								types[0] = getType(o,types[0]);
								dealTypes[0] = 1;
							}
						}
					}				
				}
			}


		}else if(obj instanceof BaseRecord){
			// A single record becomes one row; values are read by field index, and each non-null
			// value sets its column's type directly.
			BaseRecord r = (BaseRecord)obj;
			fields = r.dataStruct().getFieldNames();
			types = new int[fields.length];
			resetTypes(types);
			datas = new ArrayList<ArrayList<Object>>(1);
			ArrayList<Object> row = new ArrayList<Object>(fields.length);
			for(int i=0;i<fields.length;i++){
				Object o = r.getFieldValue(i);
				row.add(o);
				if(o!=null){
					types[i] = getType(o,types[i]);
				}
			}
			datas.add(row);				
		}else if(obj instanceof ICursor){
			// A cursor is wrapped as is and returned at once, so the metadata construction and
			// setFetchSize below are not applied to it.
			ICursor c = (ICursor)obj;
			DQLResultSet set = new DQLResultSet(c);
			return set;
		}else{
			// Any other object becomes a one-row, one-column result named colName.
			fields = new String[]{colName};
			types = new int[1];
			resetTypes(types);
			datas = new ArrayList<ArrayList<Object>>(1);
			ArrayList<Object> row = new ArrayList<Object>(1);
			row.add(obj);
			if(obj!=null){
				types[0] = getType(obj,types[0]);	
			}
			datas.add(row);				
		}
		// Names and type codes line up by index in the metadata; fetchSize is passed on to the
		// set.
		DQLResultSetMetaData metaData = new DQLResultSetMetaData(fields,types);
		DQLResultSet set = new DQLResultSet(datas,metaData);	
		set.setFetchSize(fetchSize);
		return set;

	}

	/**
	 * Fills every slot with DEFAULT_TYPE; a null or empty array is left alone.
	 */
	private static void resetTypes(int[] types) {
		if(types==null||types.length==0){return;}
		for(int i=0;i<types.length;i++){
			types[i] = DEFAULT_TYPE;
		}

	}
	
	

	/**
	 * Global switch read by log; while it is false, log discards its message.
	 */
	public static boolean isDebugMode = false;

	/**
	 *  TABLE_CAT - table catalog
	 */
	public static final String TABLE_CAT = "TABLE_CAT";

	/**
	 * TABLE_SCHEM - table schema
	 */
	public static final String TABLE_SCHEM = "TABLE_SCHEM";

	/**
	 * TABLE_NAME - table name 
	 */
	public static final String TABLE_NAME     = "TABLE_NAME";

	/**
	 * COLUMN_NAME - column name
	 */
	public static final String COLUMN_NAME = "COLUMN_NAME";

	/**
	 * DATA_TYPE - SQL type from java.sql.Types
	 */
	public static final String DATA_TYPE		  = "DATA_TYPE";


	/**
	 * PROCEDURE_NAME - procedure name
	 */
	public static final String PROCEDURE_NAME = "PROCEDURE_NAME";

	/**
	 * PROCEDURE_FILE - procedure file
	 */
	public static final String PROCEDURE_FILE = "PROCEDURE_FILE";	

	
	/**
	 * PARAM_LIST - param list
	 */
	public static final String PARAM_LIST = "PARAM_LIST";
	
	/**
	 * PKTABLE_CAT - primary key table catalog
	 */
	public static final String PKTABLE_CAT = "PKTABLE_CAT";

	/**
	 * PKTABLE_SCHEM - primary key table schema
	 */
	public static final String PKTABLE_SCHEM = "PKTABLE_SCHEM";

	/**
	 * PKTABLE_NAME - primary key table name 
	 */
	public static final String PKTABLE_NAME     = "PKTABLE_NAME";

	/**
	 * PKCOLUMN_NAME - primary key column name
	 */
	public static final String PKCOLUMN_NAME = "PKCOLUMN_NAME";

	/**
	 * FKTABLE_CAT - foreign key table catalog
	 */
	public static final String FKTABLE_CAT = "FKTABLE_CAT";

	/**
	 * FKTABLE_SCHEM - foreign key table schema
	 */
	public static final String FKTABLE_SCHEM = "FKTABLE_SCHEM";

	/**
	 * FKTABLE_NAME - foreign key table name 
	 */
	public static final String FKTABLE_NAME     = "FKTABLE_NAME";

	/**
	 *  FKCOLUMN_NAME - foreign key column name
	 */
	public static final String FKCOLUMN_NAME = "FKCOLUMN_NAME";

	/**
	 * FK_NAME - foreign key name
	 */
	public static final String FK_NAME = "FK_NAME";

	/**
	 * PK_NAME - primary key name
	 */
	public static final String PK_NAME = "PK_NAME";

	/**
	 * KEY_SEQ - key sequence
	 */
	public static final String KEY_SEQ = "KEY_SEQ";

	/**
	 * Writes to Logger.debug only when isDebugMode is true.
	 */
	public static void log(String info){
		if(isDebugMode){
			Logger.debug(info);
		}
	}

	
	/**
	 * Looks for "windows" anywhere in the lower-cased os.name system property.
	 */
	public static boolean isWindowsOS(){
		String osName = System.getProperty("os.name").toLowerCase();  
		return osName.indexOf("windows")>-1;
	}

	
	/**
	 * On Windows this returns a bare newline instead of the line.separator property; elsewhere it
	 * returns line.separator.
	 */
	public static String getLineSeparator() {
		return isWindowsOS()?"\n":System.getProperties().getProperty("line.separator");
	}




	public static DQLResultSet getEmptyResultSet() throws SQLException {
		return new DQLResultSet((byte)0);
	}

	/**
	 * Convert to error message
	 * @param result
	 * @return
	 */
	public static String getErrorString(List<ErrorData> result) {
		// Returns null, not an empty string, for a null or empty list. Messages are joined with a
		// newline between them and none at the end: errors "a" and "b" give "a\nb".
		if(result==null||result.isEmpty()){return null;}
		StringBuffer buf = new StringBuffer();
		for(ErrorData ed:result){
			if(buf.length()>0){
				buf.append("\n");
			}
			buf.append(ed.getErrMsg());
		}
		return buf.toString();
	}

	/**
	 * Asks the lexicon for matches to the words and lists one row per match: the display statement
	 * quoted as a JSON string, the DQL text and the match's own JSON form.
	 */
	public static Table search(String words,Lexicon lexicon,LogicMetaData lmd){
		List<QueryInfo> queryInfos = lexicon.query(words);
		
		Table t = new Table(new String[]{"DISPLAY_STATEMENT","DQL","JSON"});
		for(QueryInfo qi:queryInfos){
			t.newLast(new Object[] {toJSONString(qi.getDisplayStatement()), qi.getDql(),  qi.toJSON()});
		}
		return t;
	}

	public static String toJSONString(String str) {
		// A null string becomes a pair of double quotes, an empty JSON string, instead of null.
		if(str==null){return "\"\"";}
		return Escape.addEscAndQuote(str);
	}

	public static Object dqlQuery(LogicMetaData lmd,String strDql,List<Object> paramList,Context ctx) {
		// Builds a DQL statement over the metadata and context with the given parameters and
		// returns whatever execute produces.
		DQL dql = new DQL(lmd, ctx, strDql, paramList);
		Object result = dql.execute();
		return result;
	}

	public static Table listMetaData(LogicMetaData lmd, String dql) {
		// The list result carries column titles in its first entry and data rows after it; a null
		// or empty result yields null. Example: four entries give a table with the first entry's
		// titles and three rows.
		LogicList ll = new LogicList(dql, lmd);
		List<Object[]> vals = ll.getResult();
		if(vals==null||vals.isEmpty()){return null;}
		int rowCount = vals.size()-1;
		Object[] titles = vals.get(0);
		int colCount = titles.length;
		String[] columnNames = new String[colCount];
		for(int i=0;i<titles.length;i++){
			// Each title must be a String, or the cast throws ClassCastException.
			columnNames[i] = (String) titles[i];
		}
		Table t = new Table(columnNames);
		for(int i=1;i<=rowCount;i++){
			t.newLast(vals.get(i));
		}
		return t;
	}


	public static String translateToDQL(LogicMetaData lmd, String strSql) {
		// Parses the SQL text against the metadata and returns its DQL rendering.
		SQL sql = new SQL(lmd,strSql);
		return sql.toDQL();
	}

	public static Table getTables(String schemaPattern, String tableNamePattern, LogicMetaData lmd,Visibility vis){
		// Catalog and schema columns are always null; a null name array from getTableNames leaves
		// the table with its header only.
		String[] tableNames = getTableNames(schemaPattern,tableNamePattern,lmd,vis);
		Table t = new Table(new String[]{TABLE_CAT, TABLE_SCHEM, TABLE_NAME});
		if(tableNames!=null){
			for(int i=0;i<tableNames.length;i++){
				t.newLast(new Object[]{null, null, tableNames[i]});
			}
		}
		return t;
	}

	public static Table getColumns(String schemaPattern, String tableNamePattern, String columnNamePattern, LogicMetaData lmd,Visibility vis){
		// getColumnInfo packs three parallel arrays of equal length, table names, column names and
		// SQL type codes, so index i of each describes one column.
		Object[] tableColumns = getColumnInfo(schemaPattern,tableNamePattern,columnNamePattern,lmd,vis);
		Table t = new Table(new String[]{TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE});
		if(tableColumns!=null){
			String[] tables = (String[])tableColumns[0];	
			String[] columns = (String[])tableColumns[1];	
			int[] colTypes = (int[])tableColumns[2];	
			for(int i=0;i<tables.length;i++){
				t.newLast(new Object[]{null, null, tables[i], columns[i],colTypes[i]});
			}
		}
		return t;
	}

	public static Table getPrimaryKeys(String tableNamePattern, LogicMetaData lmd, Visibility vis) {
		// Emits one row per visible primary-key field. KEY_SEQ is the field's 1-based position in
		// its table's full field list, hidden fields included, not its rank within the key: a key
		// on the first and fourth fields gives 1 and 4.
		Table table = new Table(new String[]{TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, KEY_SEQ});
		if(lmd!=null){
			List<com.quatafen.dm.query.metadata.Table> tl = lmd.getTableList();
			if(tl!=null){
				List<String> tables = new ArrayList<String>();
				List<String> columns = new ArrayList<String>();
				List seqs = new ArrayList();
				for(int i=0;i<tl.size();i++){
					com.quatafen.dm.query.metadata.Table t = tl.get(i);
					String tableName = t.getName();
					// A blank pattern keeps every table; otherwise the whole table name must
					// match.
					if(StringUtils.isValidString(tableNamePattern)){
						Pattern p = toPattern(tableNamePattern);
						if( p!=null){
							Matcher m = p.matcher(tableName);
							if(!m.matches()){
								continue;
							}
						}
					}
						
					TableVisibility tv = null;
					if(vis!=null){
						tv = vis.getTableVisibility(tableName);
						// A table whose visibility flag is 0 is skipped entirely; a table with no
						// visibility entry is kept.
						if(tv!=null && tv.isVisible() == 0){
							continue;
						}						
					}
					List<Field> fl = t.getFieldList();
					if(fl==null){continue;}
					
					// Fields named in the table's invisible list are left out of the result.
					List ifList = tv==null?null:tv.getInvisibleFieldList();	
					for(int j=0;j<fl.size();j++){
						Field f = fl.get(j);
						if(ifList!=null&&ifList.contains(f.getName())){
							continue;
						}
						if(f.isPrimary()){
							tables.add(tableName);
							columns.add(f.getName());
							seqs.add(new Integer(j+1));
						}
					}	
				}	

				if(!tables.isEmpty()){
					int size = tables.size();
					for(int i=0;i<size;i++){
						table.newLast(new Object[]{null, null, tables.get(i), columns.get(i),seqs.get(i)});
					}				
				}				

			}			
		}

		return table;

	}
	

	public static Table getExportedKeys(String tableNamePattern, LogicMetaData lmd, Visibility vis) {
		// Rows describe foreign keys whose referenced table matches the pattern: PK columns name
		// the referenced side, FK columns the table that owns the key. One row is produced per
		// column pair, so a two-column key yields two rows sharing FK_NAME.
		Table table = new Table(new String[]{PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME,
				FKTABLE_CAT, FKTABLE_SCHEM,FKTABLE_NAME, FKCOLUMN_NAME,FK_NAME});
		if(lmd!=null){
			List<com.quatafen.dm.query.metadata.Table> tl = lmd.getTableList();
			if(tl!=null){
				// The five sections are appended to in lockstep, one entry each per column pair,
				// and read back by the same index to rebuild rows.
				Section pkTables = new Section(true);
				Section pkCols = new Section(true);
				Section fkTables = new Section(true);
				Section fkCols = new Section(true);
				Section fkNames = new Section(true);

				for(int i=0;i<tl.size();i++){
					com.quatafen.dm.query.metadata.Table t = tl.get(i);
					String tableName = t.getName();
					TableVisibility tv = null;
					if(vis!=null){
						tv = vis.getTableVisibility(tableName);
						if(tv!=null && tv.isVisible() == 0){
							continue;
						}						
					}

					List<ForeignKey> fkl = t.getForeignKeyList();
					if(fkl==null){continue;}

					List ifList = tv==null?null:tv.getInvisibleFieldList();
					for(int f=0;f<fkl.size();f++){
						ForeignKey fk = fkl.get(f);
						// The invisible-field list is checked against the foreign key's name, not
						// its column names.
						if(ifList!=null&&ifList.contains(fk.getName())){
							continue;
						}
						String refTable = fk.getRefTableName();
						// The filter applies to the referenced table, not the owning one; a blank
						// pattern gives null from toPattern and keeps every key.
						Pattern p = toPattern(tableNamePattern);
						if(p!=null){
							Matcher m = p.matcher(refTable);
							if(!m.matches()){
								continue;
							}
						}
						
						List fList = fk.getFieldNameList();
						List refList = fk.getRefFieldNameList();
						for(int k=0;k<fList.size();k++){
							pkTables.addSection(refTable);
							pkCols.addSection((String)refList.get(k));
							fkTables.addSection(t.getName());
							fkCols.addSection((String)fList.get(k));
							fkNames.addSection(fk.getName());
						}
					}
				}

				int size = pkTables.size();
				if(size>0){
					for(int i=0;i<size;i++){
						table.newLast(new Object[]
								{null,null,
								pkTables.get(i),pkCols.get(i),
								null,null,
								fkTables.get(i),fkCols.get(i),fkNames.get(i)
						});
					}
				}
			}			
		}
		return table;
	}

	public static Table getImportedKeys(String tableNamePattern, LogicMetaData lmd, Visibility vis) {
		// Mirrors getExportedKeys but filters on the table that owns the foreign key, giving the
		// keys each matching table imports.
		Table table = new Table(new String[]{PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME,
				FKTABLE_CAT, FKTABLE_SCHEM,FKTABLE_NAME, FKCOLUMN_NAME,FK_NAME});
		if(lmd!=null){
			List<com.quatafen.dm.query.metadata.Table> tl = lmd.getTableList();
			if(tl!=null){				
				Section pkTables = new Section(true);
				Section pkCols = new Section(true);
				Section fkTables = new Section(true);
				Section fkCols = new Section(true);
				Section fkNames = new Section(true);
				
				for(int l=0;l<tl.size();l++){
					com.quatafen.dm.query.metadata.Table t = tl.get(l);
					// No validity check precedes this call, but a blank pattern still gives null
					// from toPattern, so no table is filtered out.
					Pattern p = toPattern(tableNamePattern);
					Matcher m;
					if(p!=null){
						m = p.matcher(t.getName());
						if(!m.matches()){
							continue;
						}
					}
					TableVisibility tv = null;
					if(vis!=null){
						tv = vis.getTableVisibility(t.getName());
						if(tv!=null && tv.isVisible() == 0){
							continue;
						}						
					}

					List<ForeignKey> fkl = t.getForeignKeyList();
					if(fkl==null){continue;}

					List ifList = tv==null?null:tv.getInvisibleFieldList();
					for(int f=0;f<fkl.size();f++){
						ForeignKey fk = fkl.get(f);
						if(ifList!=null&&ifList.contains(fk.getName())){
							continue;
						}
						String refTable = fk.getRefTableName();
						
						List fList = fk.getFieldNameList();
						List refList = fk.getRefFieldNameList();
						for(int k=0;k<fList.size();k++){
							pkTables.addSection(refTable);
							pkCols.addSection((String)refList.get(k));
							fkTables.addSection(t.getName());
							fkCols.addSection((String)fList.get(k));
							fkNames.addSection(fk.getName());
						}
					}
				}
				
				int size = pkTables.size();
				if(size>0){
					for(int i=0;i<size;i++){
						table.newLast(new Object[]
								{null,null,
								pkTables.get(i),pkCols.get(i),
								null,null,
								fkTables.get(i),fkCols.get(i),fkNames.get(i)
						});
					}
				}
			}			
		}
		return table;
	}

	// Converts a SQL LIKE style filter (% and _) into a regular expression
	private static Pattern toPattern(String filter){
		// Example: " CUST%" becomes "CUST.*" and matches "CUSTOMER"; "A_B" becomes "A.B". Other
		// regex metacharacters pass through unescaped and keep their regex meaning, and callers
		// use matches, so the whole name must fit. Returns null when StringUtils rejects the
		// filter.
		if(!StringUtils.isValidString(filter)){return null;}
		filter= filter.trim();
		filter= filter.replaceAll("%",".*");
		filter= filter.replaceAll("_",".");						
		Pattern p = Pattern.compile(filter);
		return p;		
	}


	/**
	 * 返回所有的表
	 * @param lmd
	 * @return
	 */
	private static String[] getTableNames(String schemaPattern, String tableNamePattern, LogicMetaData lmd, Visibility vis){
		// Returns null rather than an empty array when metadata is absent or no table survives
		// filtering; getTables treats both as no rows.
		if(lmd==null){return null;}
		
		List<com.quatafen.dm.query.metadata.Table> tl = lmd.getTableList();
		
		List<TableVisibility> tvl = null;
		if(vis!=null){
			tvl = vis.getTableVisibilityList();			
		}
		
		List<String> list = new ArrayList<String>();
		for(int i=0;i<tl.size();i++){
			com.quatafen.dm.query.metadata.Table t = tl.get(i);
			String tableName = t.getName();
			if(StringUtils.isValidString(tableNamePattern)){
				Pattern p = toPattern(tableNamePattern);
				if(p!=null){
					Matcher m = p.matcher(tableName);
					if(!m.matches()){
						continue;
					}
				}
			}
			
			
			TableVisibility tv = null;
			if(tvl!=null){
				// Finds the table's visibility entry by a linear scan with an exact,
				// case-sensitive name comparison; the first match wins.
				Iterator it = tvl.iterator();
				while(it.hasNext()){
					TableVisibility tmp = (TableVisibility)it.next();
					if(tmp.getName().equals(tableName)){
						tv = tmp;
						break;
					}
				}			
			}
			// Tables with no entry, or with a nonzero visibility flag, are kept.
			if(tv==null||tv.isVisible()!=0){
				list.add(tableName);
			}
		}
		if(list.isEmpty()){return null;}
			
		int size = list.size();
		String[] tableNames = new String[size];
		for(int i=0;i<size;i++){
			tableNames[i] = list.get(i);
		}
		return tableNames;
	}

	private static Object[] getColumnInfo(String schemaPattern, String  tableNamePattern, String columnNamePattern, LogicMetaData lmd,Visibility vis) {
		// Returns null when there is no metadata, no table list or no surviving column.
		if(lmd==null){return null;}
		List<com.quatafen.dm.query.metadata.Table> tl = lmd.getTableList();
		if(tl==null){return null;}
		
		List<String> tables = new ArrayList<String>();
		List<String> columns = new ArrayList<String>();
		List<Integer> colTypes = new ArrayList<Integer>();
		int size = tl.size();
		for(int i=0;i<size;i++){
			com.quatafen.dm.query.metadata.Table t = tl.get(i);
			String tableName = t.getName();
			if(StringUtils.isValidString(tableNamePattern)){
				Pattern p = toPattern(tableNamePattern);
				if(p!=null){
					Matcher m = p.matcher(tableName);
					if(!m.matches()){
						continue;
					}
				}					
			}
			
			TableVisibility tv = null;
			if(vis!=null){
				tv = vis.getTableVisibility(tableName);
				if(tv!=null && tv.isVisible() == 0){
					continue;
				}						
			}
			
			List<Field> fl = t.getFieldList();
			List ifList = tv==null?null:tv.getInvisibleFieldList();	
			for(int j=0;j<fl.size();j++){
				Field f = fl.get(j);
				String fieldName =f.getName();
				// The column pattern is compiled again for every field; a blank pattern keeps all
				// fields.
				if(StringUtils.isValidString(columnNamePattern)){
					Pattern p = toPattern(columnNamePattern);
					if(p!=null){
						Matcher m = p.matcher(fieldName);
						if(!m.matches()){
							continue;
						}
					}					
				}
				if(ifList!=null&&ifList.contains(fieldName))continue;
				tables.add(tableName);
				columns.add(fieldName);
				// Each field's data type is narrowed to a byte before JDBCUtil maps it to a SQL
				// type code.
				colTypes.add(JDBCUtil.getSQLTypeByType((byte)f.getDataType()));
			}	
		}
		if(tables.isEmpty()){return null;}
			
		// Copies the lists into arrays packed as {tableNames, colNames, types}, the layout
		// getColumns unpacks by position.
		int size1 = tables.size();
		String[] tableNames = new String[size1];
		String[] colNames = new String[size1];
		int[] types = new int[size1];
		for(int i=0;i<size1;i++){
			tableNames[i] = tables.get(i);
			colNames[i] = columns.get(i);
			types[i] = colTypes.get(i);
		}
		return new Object[] {tableNames,colNames,types};
	}

}
