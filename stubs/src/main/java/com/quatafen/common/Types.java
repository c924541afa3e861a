// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

/** The engine's data type codes, as far as built files convert to them. */
public class Types {
	private static final int DT_DEFAULT = 0, DT_INT = 1, DT_LONG = 2, DT_DOUBLE = 3, DT_DECIMAL = 4,
			DT_STRING = 5, DT_DATE = 6, DT_TIME = 7, DT_DATETIME = 8, DT_BOOLEAN = 9, DT_BYTES = 10;

	/** The engine type code for a java.sql.Types code; unknown codes give the default type. */
	public static int getTypeBySQLType(int sqlType) {
		switch (sqlType) {
		case java.sql.Types.TINYINT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.INTEGER:
			return DT_INT;
		case java.sql.Types.BIGINT:
			return DT_LONG;
		case java.sql.Types.REAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			return DT_DOUBLE;
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			return DT_DECIMAL;
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.NCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
		case java.sql.Types.CLOB:
			return DT_STRING;
		case java.sql.Types.DATE:
			return DT_DATE;
		case java.sql.Types.TIME:
			return DT_TIME;
		case java.sql.Types.TIMESTAMP:
			return DT_DATETIME;
		case java.sql.Types.BIT:
		case java.sql.Types.BOOLEAN:
			return DT_BOOLEAN;
		case java.sql.Types.BINARY:
		case java.sql.Types.VARBINARY:
		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.BLOB:
			return DT_BYTES;
		default:
			return DT_DEFAULT;
		}
	}
}
