/*
 * Answers JDBC metadata questions with mostly fixed values: feature flags are constants, limits
 * are zero, and lookups the store cannot answer return JDBCUtil's empty result set. The live
 * answers for tables, columns, procedures and their parameters, transaction isolation, holdability
 * and read-only state go through the subclass's getConnection on every call, and nothing is cached
 * here. Version numbers, URL, user and driver name are the constructor's values, shared by the
 * database and driver questions. Every method first passes a numbered tag to JDBCUtil.log.
 */
package com.quatafen.ecloud.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.quatafen.common.Logger;

import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * 云JDBC连接的元数据
 * Procedures, their parameters, tables and columns are asked from the VM through the
 * connection; the store has no catalogs, schemas, keys, indexes, privileges or user types, so
 * those give empty result sets. A limit of 0 means no limit.
 */
public abstract class DatabaseMetaData implements java.sql.DatabaseMetaData {
	/**
	 * Fixed name returned by getDatabaseProductName; it is not read from the connection or the VM.
	 */
	private static final String PRODUCT_NAME = "Quatafen ECloud";

	/**
	 * Returned as given by getURL, including null; nothing here parses or checks it.
	 */
	private String url;
	/**
	 * Returned as given by getUserName, without asking the connection which user is logged in.
	 */
	private String user;
	/**
	 * Reported as the driver name, so whatever string the creator passes is what tools display.
	 */
	private String driverClassName;
	/**
	 * The same major and minor numbers answer both the database version and the driver version
	 * questions.
	 */
	private int majorVersion;
	private int minorVersion;

	/**
	 * Stores its arguments only and touches no connection, so metadata can be built before any
	 * delegated call is made.
	 */
	public DatabaseMetaData(String url, String user, String driverClassName, int majorVersion, int minorVersion) {
		JDBCUtil.log("DatabaseMetaData-0");
		this.url = url;
		this.user = user;
		this.driverClassName = driverClassName;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/**
	 * 获取所属连接
	 */
	public abstract CloudConnection getConnection() throws SQLException;

	/**
	 * Reports true for both callable procedures and selectable tables without checking any
	 * individual object.
	 */
	public boolean allProceduresAreCallable() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-1");
		return true;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-2");
		return true;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-3");
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-4");
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-5");
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-6");
		return false;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-7");
		return false;
	}

	/**
	 * No generated keys are returned, in line with supportsGetGeneratedKeys returning false below.
	 */
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-8");
		return false;
	}

	/**
	 * Like the other lookups here that return JDBCUtil's empty result set, the patterns are
	 * ignored, whatever they are, including null.
	 */
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-9");
		return JDBCUtil.getEmptyResultSet();
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-10");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * A dot is reported as the separator although getCatalogs returns no rows; isCatalogAtStart
	 * below places a catalog before the name.
	 */
	public String getCatalogSeparator() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-11");
		return ".";
	}

	public String getCatalogTerm() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-12");
		return "catalog";
	}

	public ResultSet getCatalogs() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-13");
		return JDBCUtil.getEmptyResultSet();
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-14");
		return JDBCUtil.getEmptyResultSet();
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-15");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * Catalog and schema patterns are dropped, and only the table and column patterns reach the
	 * connection, so filtering by schema still returns columns of every table that matches.
	 */
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-16");
		return getConnection().getColumns(tableNamePattern, columnNamePattern);
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-17");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * Same numbers as the driver version methods below, because both read the constructor's
	 * fields.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-18");
		return majorVersion;
	}

	public int getDatabaseMinorVersion() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-19");
		return minorVersion;
	}

	public String getDatabaseProductName() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-20");
		return PRODUCT_NAME;
	}

	/**
	 * Joined with a dot and not padded: major 3 with minor 12 gives "3.12", and minor 5 gives
	 * "3.5". getDriverVersion builds the same string.
	 */
	public String getDatabaseProductVersion() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-21");
		return majorVersion + "." + minorVersion;
	}

	/**
	 * Read from the connection on every call; supportsTransactionIsolationLevel compares against
	 * this value, so exactly one level is reported as supported.
	 */
	public int getDefaultTransactionIsolation() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-22");
		return getConnection().getTransactionIsolation();
	}

	/**
	 * Declared without throws SQLException, matching java.sql.DatabaseMetaData, unlike most
	 * methods here.
	 */
	public int getDriverMajorVersion() {
		JDBCUtil.log("DatabaseMetaData-23");
		return majorVersion;
	}

	public int getDriverMinorVersion() {
		JDBCUtil.log("DatabaseMetaData-24");
		return minorVersion;
	}

	/**
	 * Returns the driver class name passed to the constructor, not a separate display name.
	 */
	public String getDriverName() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-25");
		return driverClassName;
	}

	public String getDriverVersion() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-26");
		return majorVersion + "." + minorVersion;
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-27");
		return JDBCUtil.getEmptyResultSet();
	}

	public String getExtraNameCharacters() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-28");
		return "";
	}

	/**
	 * Functions are not listed separately; scripts are reached through getProcedures and
	 * getProcedureColumns.
	 */
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-29");
		return JDBCUtil.getEmptyResultSet();
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-30");
		return JDBCUtil.getEmptyResultSet();
	}

	public String getIdentifierQuoteString() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-31");
		// A space means that quoting identifiers is not supported.
		return " ";
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-32");
		return JDBCUtil.getEmptyResultSet();
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-33");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * JDBC 4.0 is reported as a fixed pair, independent of the driver's own version numbers.
	 */
	public int getJDBCMajorVersion() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-34");
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-35");
		return 0;
	}

	/**
	 * All getMax methods return a constant 0 and never ask the connection.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-36");
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-37");
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-38");
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-39");
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-40");
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-41");
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-42");
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-43");
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-44");
		return 0;
	}

	/**
	 * Zero here, like the other limits, is not a count of open connections.
	 */
	public int getMaxConnections() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-45");
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-46");
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-47");
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-48");
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-49");
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-50");
		return 0;
	}

	public int getMaxStatementLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-51");
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-52");
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-53");
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-54");
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-55");
		return 0;
	}

	/**
	 * The function-list methods all return an empty string rather than null, so callers may split
	 * the result without a null check.
	 */
	public String getNumericFunctions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-56");
		return "";
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-57");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * Only the procedure and column patterns are forwarded; catalog and schema are ignored, as in
	 * getColumns.
	 */
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-58");
		return getConnection().getProcedureColumns(procedureNamePattern, columnNamePattern);
	}

	public String getProcedureTerm() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-59");
		return "procedure";
	}

	/**
	 * Only the procedure name pattern reaches the connection; catalog and schema patterns have no
	 * effect on the rows returned.
	 */
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-60");
		return getConnection().getProcedures(procedureNamePattern);
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-61");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * Taken from the connection; supportsResultSetHoldability accepts just this one value.
	 */
	public int getResultSetHoldability() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-62");
		return getConnection().getHoldability();
	}

	/**
	 * Row ids are reported as unsupported, matching the null-returning getRowId of the call
	 * statement.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-63");
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public String getSQLKeywords() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-64");
		return "";
	}

	/**
	 * sqlStateSQL is the java.sql.DatabaseMetaData constant for SQL-standard SQLSTATE codes.
	 */
	public int getSQLStateType() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-65");
		return sqlStateSQL;
	}

	public String getSchemaTerm() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-66");
		return "schema";
	}

	/**
	 * Both getSchemas forms return the empty result set, in line with supportsSchemasIn flags all
	 * being false.
	 */
	public ResultSet getSchemas() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-67");
		return JDBCUtil.getEmptyResultSet();
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-68");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * The Java literal stands for one backslash character.
	 */
	public String getSearchStringEscape() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-69");
		return "\\";
	}

	public String getStringFunctions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-70");
		return "";
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-71");
		return JDBCUtil.getEmptyResultSet();
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-72");
		return JDBCUtil.getEmptyResultSet();
	}

	public String getSystemFunctions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-73");
		return "";
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-74");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * No table types are listed, and getTables below ignores its types filter.
	 */
	public ResultSet getTableTypes() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-75");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * The types array and the catalog and schema patterns are not forwarded, so a call with types
	 * {"VIEW"} returns the same rows as one with null.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-76");
		return getConnection().getTables(tableNamePattern);
	}

	public String getTimeDateFunctions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-77");
		return "";
	}

	public ResultSet getTypeInfo() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-78");
		return JDBCUtil.getEmptyResultSet();
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-79");
		return JDBCUtil.getEmptyResultSet();
	}

	/**
	 * Returns the constructor's URL, not one read back from the connection.
	 */
	public String getURL() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-80");
		return url;
	}

	public String getUserName() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-81");
		return user;
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-82");
		return JDBCUtil.getEmptyResultSet();
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-83");
		return false;
	}

	/**
	 * Reports true while getCatalogSeparator gives a dot, so a qualified name would read catalog,
	 * dot, name.
	 */
	public boolean isCatalogAtStart() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-84");
		return true;
	}

	public boolean isReadOnly() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-85");
		// The connection is always read-only, see CloudConnection.isReadOnly().
		return getConnection().isReadOnly();
	}

	/**
	 * Writes the not-implemented message at debug level and answers false for every interface,
	 * including java.sql.DatabaseMetaData itself.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-86");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "isWrapperFor(Class<?> iface)"));
		return false;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-87");
		return false;
	}

	/**
	 * The only null-handling flag reported as true.
	 */
	public boolean nullPlusNonNullIsNull() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-88");
		return true;
	}

	/**
	 * All four null-sorting flags are false, so no sort position for nulls is claimed.
	 */
	public boolean nullsAreSortedAtEnd() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-89");
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-90");
		return false;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-91");
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-92");
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-93");
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-94");
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-95");
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-96");
		return false;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-97");
		return false;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-98");
		return false;
	}

	/**
	 * All six identifier-case flags, for quoted and unquoted names, are false.
	 */
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-99");
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-100");
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-101");
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-102");
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-103");
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-104");
		return false;
	}

	/**
	 * The grammar-level flags here and below, ANSI-92 as well as minimum, core and extended, are
	 * all false.
	 */
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-105");
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-106");
		return false;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-107");
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-108");
		return false;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-109");
		return false;
	}

	/**
	 * Batches are reported as unsupported.
	 */
	public boolean supportsBatchUpdates() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-110");
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-111");
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-112");
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-113");
		return false;
	}

	/**
	 * Procedure calls take no catalog or schema prefix, matching the ignored catalog and schema
	 * arguments of getProcedures.
	 */
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-114");
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-115");
		return false;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-116");
		return false;
	}

	public boolean supportsConvert() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-117");
		return false;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-118");
		return false;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-119");
		return false;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-120");
		return false;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-121");
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-122");
		return false;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-123");
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-124");
		return false;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-125");
		return false;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-126");
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-127");
		return false;
	}

	public boolean supportsGroupBy() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-128");
		return false;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-129");
		return false;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-130");
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-131");
		return false;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-132");
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-133");
		return false;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-134");
		return false;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-135");
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-136");
		return false;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-137");
		return false;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-138");
		return false;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-139");
		return false;
	}

	public boolean supportsNamedParameters() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-140");
		return false;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-141");
		return false;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-142");
		return false;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-143");
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-144");
		return false;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-145");
		return false;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-146");
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-147");
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-148");
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-149");
		return false;
	}

	/**
	 * True for exactly one pair, TYPE_FORWARD_ONLY with CONCUR_READ_ONLY; a scroll-insensitive
	 * type or an updatable concurrency gives false.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-150");
		return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 * Compared with the connection's own holdability, so exactly one holdability value is
	 * accepted.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-151");
		return holdability == getResultSetHoldability();
	}

	/**
	 * Only the forward-only type is accepted; both scrollable types get false.
	 */
	public boolean supportsResultSetType(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-152");
		return type == ResultSet.TYPE_FORWARD_ONLY;
	}

	public boolean supportsSavepoints() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-153");
		return false;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-154");
		return false;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-155");
		return false;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-156");
		return false;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-157");
		return false;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-158");
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-159");
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-160");
		return false;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-161");
		return false;
	}

	/**
	 * Stored procedures are reported as supported; they are listed through getProcedures and
	 * called through call statements.
	 */
	public boolean supportsStoredProcedures() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-162");
		return true;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-163");
		return false;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-164");
		return false;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-165");
		return false;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-166");
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-167");
		return false;
	}

	/**
	 * With the default level read from the connection, any level other than the connection's
	 * current one gives false.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-168");
		return level == getDefaultTransactionIsolation();
	}

	/**
	 * Transactions are reported as unsupported.
	 */
	public boolean supportsTransactions() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-169");
		return false;
	}

	public boolean supportsUnion() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-170");
		return false;
	}

	public boolean supportsUnionAll() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-171");
		return false;
	}

	/**
	 * Returns null for every interface instead of throwing, after the debug message.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-172");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "unwrap(Class<T> iface)"));
		return null;
	}

	/**
	 * The change-detection flags ignore the result set type argument and are false for all types.
	 */
	public boolean updatesAreDetected(int type) throws SQLException {
		JDBCUtil.log("DatabaseMetaData-173");
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-174");
		return false;
	}

	/**
	 * Both local-file flags are false.
	 */
	public boolean usesLocalFiles() throws SQLException {
		JDBCUtil.log("DatabaseMetaData-175");
		return false;
	}
}
