package com.quatafen.ecloud.vm.jdbc.server;

import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ecloud.jdbc.RemoteCursor;
import com.quatafen.expression.Expression;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a plain JDBC statement: "=exp" gives its value, ">exp" only runs, any other text is a
 * script (rows of TAB separated cells). The parameters are the call's arguments (?1, ?2 ...). A
 * cursor among the results stays here, kept by RemoteCursorProxyManager; the client gets a
 * RemoteCursor with its id.
 */
public class JDBCService {
	/**
	 * The context is kept as given at construction.
	 */
	Context ctx;

	public JDBCService(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * The results come back as one Sequence, one member per result; ">exp" gives null.
	 */
	public Object execute(String exp, Sequence params, String token, Integer cursor_timeout) throws Exception {
		String statement = JDBCUtil.trimSql(exp);
		ComputeStack stack = ctx.getComputeStack();
		stack.pushArg(params == null ? new Sequence() : params);
		try {
			if (statement.startsWith("=") || statement.startsWith(">")) {
				Object o = new Expression(null, ctx, statement.substring(1)).calculate(ctx);
				return statement.startsWith("=") ? new Sequence(new Object[] { toClient(o) }) : null;
			}
			PgmCellSet cs = CellSetUtil.readPgmCellSet(new ByteArrayInputStream(statement.getBytes(StandardCharsets.UTF_8)));
			cs.setContext(ctx);
			cs.execute();
			Sequence results = new Sequence();
			while (cs.hasNextResult()) {
				results.add(toClient(cs.nextResult()));
			}
			return results;
		} finally {
			stack.popArg();
		}
	}

	private static Object toClient(Object o) {
		if (o instanceof ICursor) {
			return new RemoteCursor(RemoteCursorProxyManager.instance().addCursor((ICursor) o));
		}
		return o;
	}
}
