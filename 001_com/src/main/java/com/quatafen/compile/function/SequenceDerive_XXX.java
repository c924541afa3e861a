/*
 * Appends computed columns to a table sequence. calculate parses the call with initParam and
 * builds the widened structure with initDataStructure. It then fills a new Table, either on the
 * calling thread or by splitting the rows across threads made by newDeriveThread. exps, names and
 * newDs are set by the first two steps, so those steps must come first.
 */
package com.quatafen.compile.function;

import com.quatafen.array.IArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.resources.EngineMessage;
import com.quatafen.thread.MultithreadUtil;

public class SequenceDerive_XXX extends SequenceFunc_XXX {
	protected Expression[] exps; // 表达式数组
	protected String[] names; // 新字段名字数组
	protected DataStruct newDs;

	protected void initParam(Context ctx) {
		IParam param = this.param;
		int level = 0;
		// A ';' parameter carries a level in its second part, which must be a number of at least
		// 2, e.g. 3; the first part then holds the column list. The x option alone sets the level
		// to 2.
		if (param != null && param.getType() == ';') {
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("derive" + mm.getMessage("function.invalidParam"));
			}

			IParam sub = param.getSub(1);
			if (sub == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("derive" + mm.getMessage("function.invalidParam"));
			}

			Object val = sub.getLeafExpression().calculate(ctx);
			if (!(val instanceof Number)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("derive" + mm.getMessage("function.paramTypeError"));
			}

			level = ((Number) val).intValue();
			if (level < 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("derive" + mm.getMessage("function.invalidParam"));
			}

			param = param.getSub(0);
		} else if (option != null && option.indexOf('x') != -1) {
			level = 2;
		}

		// With no column list, only a level of 2 or more is accepted, and then no columns are
		// added.
		if (param == null && level < 2) {
			throw new RuntimeException();
		}

		if (param != null) {
			ParamInfo2 pi = ParamInfo2.parse(param, "derive", false, false);
			exps = pi.getExpressions1(); // 表达式数组
			names = pi.getExpressionStrs2(); // 新字段名
		} else {
			exps = new Expression[0];
			names = new String[0];
		}
	}

	protected void initDataStructure(String[] names, Expression[] exps, String opt, Context ctx) {
		if (opt != null) {
			if (opt.indexOf('i') != -1) {
				throw new RuntimeException();
			} else if (opt.indexOf('z') != -1) {
				throw new RuntimeException();
			}
		}

		Sequence seq = srcSequence;
		DataStruct ds = seq.dataStruct();
		int colCount = exps.length;
		if (ds == null) {
			throw new RuntimeException();
		}

		// Unnamed columns take the name the expression gives for ds, and named columns without an
		// expression compute Expression.NULL. names and exps are changed in place.
		for (int i = 0; i < colCount; ++i) {
			if (names[i] == null || names[i].length() == 0) { // 没有为新字段起名
				if (exps[i] == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("derive" + mm.getMessage("function.invalidParam"));
				}

				names[i] = exps[i].getFieldName(ds);
			} else {
				if (exps[i] == null) {
					exps[i] = Expression.NULL;
				}
			}
		}

		// 构建新数据结构
		String[] oldNames = ds.getFieldNames();
		int oldColCount = oldNames.length;
		// Existing names come first and new ones follow: fields a and b plus a new c give a, b, c.
		int newColCount = oldColCount + colCount;
		String[] totalNames = new String[newColCount];
		System.arraycopy(oldNames, 0, totalNames, 0, oldColCount);
		System.arraycopy(names, 0, totalNames, oldColCount, colCount);
		newDs = ds.create(totalNames);
	}

	@Override
	public Object calculate(Context ctx) {
		// initParam runs before the null check, so a bad parameter fails even when there is no
		// source sequence.
		initParam(ctx);

		Sequence seq = srcSequence;
		if (seq == null)
			return seq;

		IArray mems = seq.getMems();
		int len = mems.size();

		initDataStructure(names, exps, option, ctx); // 构建新数据结构

		String opt = option;

		int parallelNum = Env.getParallelNum();

		// 1、小于等切分点不能启用多线程 2、并行数量小于2不能启用多线程
		if (opt != null && (len <= MultithreadUtil.SINGLE_PROSS_COUNT || parallelNum < 2)) {
			opt = opt.replace('m', ' ');
		}

		// 判断是否启用多线程
		if (opt != null && opt.indexOf("m") != -1) {
			// 铺满所有线程,得出线程个数
			int threadCount = (len - 1) / MultithreadUtil.SINGLE_PROSS_COUNT + 1;

			// 线程数不超过parallelNum
			if (threadCount > parallelNum) {
				threadCount = parallelNum;
			}

			// 获得单次处理排列的个数
			int singleCount = len / threadCount;
			int expCount = exps.length;
			int start = 1;
			Table[] result = new Table[threadCount];
			Thread[] threads = new Thread[threadCount];
			final Throwable[] errors = new Throwable[threadCount];

			for (int i = 0; i < threadCount; ++i) {
				int end;
				if (i + 1 == threadCount) {
					end = len + 1;
				} else {
					end = start + singleCount;
				}

				// Each thread gets its own compute context and its own expression copies, so
				// threads share no expression state.
				Context tmpCtx = ctx.newComputeContext();
				Expression[] tmpExps = new Expression[expCount];
				for (int k = 0; k < expCount; ++k) {
					tmpExps[k] = exps[k].newExpression(tmpCtx);
				}

				result[i] = new Table(newDs, len / threadCount);
				threads[i] = newDeriveThread(seq, start, end, tmpExps, newDs, result[i], tmpCtx);
				final int index = i;
				// A failure inside a thread is stored by index so that the joining loop can
				// rethrow it.
				threads[i].setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						errors[index] = e;
					}
				});
				threads[i].start();
				start = end;
			}

			// 主线程等待各子线程结束
			Table table = new Table(newDs, len);
			try {
				// Joining in index order and appending each part in turn keeps the rows in source
				// order. The first failed thread in that order decides the exception, and checked
				// exceptions are wrapped in RuntimeException.
				for (int i = 0; i < threadCount; ++i) {
					threads[i].join();
					if (errors[i] instanceof RuntimeException) {
						throw (RuntimeException) errors[i];
					} else if (errors[i] instanceof Error) {
						throw (Error) errors[i];
					} else if (errors[i] != null) {
						throw new RuntimeException(errors[i]);
					}
					table.getMems().addAll(result[i].getMems());
				}
			} catch (InterruptedException e) {
				throw new RQException(e);
			}
			return table;
		} else {
			Table table = new Table(newDs, len);
			calculate(seq, 1, len + 1, exps, newDs, table, ctx);
			return table;
		}
	}

	/**
	 * 计算序表的某一部分
	 * @param seq 待计算的序表
	 * @param start 第一条记录的号码
	 * @param end 最后一条记录的后一条记录的号码
	 * @param exps 表达式数组
	 * @param newDs 新数据结构
	 * @param table 计算结果放入该表中
	 * @param ctx 上下文
	 */
	protected void calculate(Sequence seq, int start, int end, Expression[] exps, DataStruct newDs, Table table,
			Context ctx) {
		throw new RuntimeException();
	}

	/**
	 * 创建新的derive线程类
	 * @param seq 待计算的序表
	 * @param start 第一条记录的号码
	 * @param end 最后一条记录的后一条记录的号码
	 * @param exps 表达式数组
	 * @param newDs 新数据结构
	 * @param table 计算结果放入该表中
	 * @param ctx 上下文
	 * @return 线程
	 */
	protected Thread newDeriveThread(final Sequence seq, final int start, final int end, final Expression[] exps,
			final DataStruct newDs, final Table table, final Context ctx) {
		// Runs the range calculate for [start, end) on the new thread; the caller starts it.
		return new Thread() {
			@Override
			public void run() {
				calculate(seq, start, end, exps, newDs, table, ctx);
			}
		};
	}
}
