/*
 * Sorts a cursor, a sequence or a stored set file by one or more expressions and returns a cursor
 * over the result. It extends Function directly instead of ImFunction because only the first
 * parameter is evaluated up front. The remaining parameters must stay unevaluated expressions so
 * they can be computed against each record during the sort. The whole source is loaded into one
 * in-memory Sequence before sorting.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

/**
 * Qsortx(A, x, ...)
 * 按表达式x,...对A排序，返回游标，同游标的sortx。
 * A为游标、序列，默认存储库上的集文件(bucket/object或Qfile得到的文件对象)。
 */
public class ImSortx extends Function {

	public Object calculate(Context ctx) {
		// Requires a top-level comma list, which means at least one sort expression, with a
		// non-empty first part. Qsortx(A) alone fails.
		if (param == null || param.getType() != IParam.Comma || param.getSub(0) == null) {
			throw new RQException("Qsortx " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
		}

		Object src = param.getSub(0).getLeafExpression().calculate(ctx);
		if (src instanceof String) {
			// A string is resolved through ImFile with no option, so it follows the same
			// bucket/object rules as Qfile.
			src = ImFile.fileObject((String) src, null);
		}
		Sequence data;
		if (src instanceof FileObject) {
			// Reads the whole set file into memory with the "b" option of importSeries.
			data = ((FileObject) src).importSeries("b");
		} else if (src instanceof ICursor) {
			// fetch with no count reads everything the cursor still has. It returns null when
			// nothing is left, and that case becomes an empty sequence.
			data = ((ICursor) src).fetch();
			if (data == null) {
				data = new Sequence();
			}
		} else if (src instanceof Sequence) {
			data = (Sequence) src;
		} else {
			throw new RQException("Qsortx " + src + ": " + EcloudMessage.get().getMessage("cloud.get.false"));
		}

		// Each sort expression is computed with the record as the current one, so its fields are in scope.
		int size = param.getSubSize();
		Expression[] exps = new Expression[size - 1];
		for (int i = 1; i < size; i++) {
			IParam sub = param.getSub(i);
			// An empty or colon-grouped sort part is rejected with the size message.
			if (sub == null || !sub.isLeaf()) {
				throw new RQException("Qsortx " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
			}
			exps[i - 1] = sub.getLeafExpression();
		}
		// The three null arguments leave sort's other settings at their defaults. The sorted
		// sequence is then wrapped as a cursor so the result has the same type as cursor sortx.
		return data.sort(exps, null, null, null, ctx).cursor();
	}
}
