/*
 * Generates Java source for a method that filters a record table: finish checks the table kind,
 * and finishTable writes a header, variable declarations, a loop over every member of srcSequence,
 * and a return of the members whose compiled condition is true. Variable types come from the tip
 * map set by setTypes, from the adjustVarType overloads, which mark globals and fill unknown
 * types, and from the table's own data through getFieldType. finishTable only reads these, so they
 * must be settled before finish is called.
 */
package com.quatafen.compile;

import com.quatafen.array.BoolArray;
import com.quatafen.array.DateArray;
import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.StringArray;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Table;
import com.quatafen.pdm.PureTable;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SelectMethodMaker extends MethodMaker {

	/**
	 * Supplies field names and sample values; when null, finish produces no code.
	 */
	protected Table table;
	protected DataStruct ds;
	/**
	 * Keyed by variable or field name; may stay null, and then only the table's data decides field
	 * types.
	 */
	protected ConcurrentHashMap<String, String> types; // 字段的数据类型
	/**
	 * When set, the generated method pushes a Current over the sequence onto the context's compute
	 * stack, so interpreted parts of the condition can see the row being tested.
	 */
	protected boolean hasUnknownExp;
	private String initCode;

	public SelectMethodMaker(String name) {
		super(name);
	}

	public SelectMethodMaker(Table table, String name, String option, String retType) {
		super(name, option, retType);
		this.table = table;
		if (table != null) {
			ds = table.dataStruct();
		}
	}

	protected void startCycle(StringBuffer out) {
		out.append("int len = seq.length();");
		out.append(System.lineSeparator());
		out.append("for (int i = 1; i <= len; i++) {");
		out.append(System.lineSeparator());
	}

	protected void endCycle(StringBuffer out) {
		out.append("}");
		out.append(System.lineSeparator());
	}

	@Override
	public String finish() {
		// A null table yields null and a PureTable is refused, so only record tables reach
		// finishTable.
		if (table == null)
			return null;
		if (table instanceof PureTable) {
			throw new RuntimeException();
		} else {
			return finishTable();
		}
	}

	private int getFieldIndex(String name) {
		return ds.getFieldIndex(name);
	}

	/**
	 * An IntArray or an Integer both give "int", so a column array and a single sample value map
	 * to the same short name; null or any other class gives "Object".
	 */
	private static String getType(Object o) {
		if (o instanceof IntArray) {
			return "int";
		} else if (o instanceof LongArray) {
			return "long";
		} else if (o instanceof DoubleArray) {
			return "double";
		} else if (o instanceof StringArray) {
			return "String";
		} else if (o instanceof DateArray) {
			return "Date";
		} else if (o instanceof BoolArray) {
			return "boolean";
		}
		if (o instanceof Integer) {
			return "int";
		} else if (o instanceof Long) {
			return "long";
		} else if (o instanceof Double) {
			return "double";
		} else if (o instanceof String) {
			return "String";
		} else if (o instanceof Date) {
			return "Date";
		} else if (o instanceof Boolean) {
			return "boolean";
		}
		return "Object";
	}

	/**
	 * Returns {class name, declared type name}. A tip in types wins, lowercased before lookup. If
	 * the tip's class cannot be made with a no-arg instance, the data decides instead. For a
	 * record table this reads record 1; an empty table or a null value there gives Object.
	 */
	private String[] getFieldType(String name) {
		if (types != null && types.containsKey(name)) {
			String type = types.get(name).toLowerCase();
			Class<?> cls = CompilerUtil.toJavaType(type);
			if (cls != null) {
				// From here the local arrays named types shadow the field, which is read only in
				// the lookup above.
				String[] types = new String[2];
				types[0] = cls.getName();
				try {
					types[1] = getType(cls.newInstance());
				} catch (Exception e) {
					types = null;
				}
				if (types != null) {
					return types;
				}
			}
		}
		if (table instanceof PureTable) {
			int idx = ds.getFieldIndex(name);
			if (idx < 0){
				return null;
			}
			IArray arr = ((PureTable) table).getFieldValueArray(idx);
			String[] types = new String[2];
			types[0] = arr.getClass().getName();
			types[1] = getType(arr);
			return types;
		} else {
			// Only record 1 is sampled, so a first value of null declares the field as Object even
			// when later rows hold numbers.
			BaseRecord rec = table.length() > 0 ? table.getRecord(1) : null;
			Object obj = rec == null ? null : rec.getFieldValue(name);
			String[] types = new String[2];
			types[0] = obj == null ? Object.class.getName() : obj.getClass().getName();
			types[1] = getType(obj);
			return types;
		}
	}

	/**
	 * 生成代码：
	 * public Sequence ...(){
	 * Sequence seq = srcSequence;
	 * if(seq == null) return seq;
	 * IArray mems = seq.getMems();
	 * int len = mems.size();
	 * //为全局变量添加定义
	 * ...
	 * ...
	 * 
	 * IArray resultArray = mems.newInstance(15);
	 * 
	 * for(int i = 1; i <= len; ++i){
	 * BaseRecord r = (BaseRecord)seq.get(i);
	 * //为字段添加取值
	 * 
	 * boolean flag = ...
	 * if(flag){
	 * resultArray.add(mems, i);
	 * }
	 * }
	 * 
	 * return new Sequence(resultArray);
	 * }
	 * @return 生成的方法代码
	 */
	private String finishTable() {
		StringBuffer result = new StringBuffer();

		// The defaults are written into the fields themselves, so later calls keep them.
		if (option == null) {
			option = "public ";
		}
		if (retType == null) {
			retType = "Sequence ";
		}
		result.append(option);
		result.append(retType);
		result.append(name);
		result.append(System.lineSeparator());

		result.append("Sequence seq = srcSequence;");
		result.append(System.lineSeparator());

		result.append("if (seq == null) return seq;");
		result.append(System.lineSeparator());

		result.append("IArray mems = seq.getMems();");
		result.append(System.lineSeparator());

		result.append("int len = mems.size();");
		result.append(System.lineSeparator());

		if (initCode != null) {
			result.append(initCode);
			result.append(System.lineSeparator());
		}

		// First pass writes one declaration per variable, resolving unknown or sequence-default
		// types through the tip map first. A table field gets getFieldType's short name and no
		// initializer. A global is cast from getObject when it is a cell, and from ctx.getParam
		// otherwise. Any other variable gets only the semicolon, an empty statement.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("SeqDefaultType")) {
				String t = CompilerUtil.getType(item.getName(), null, types);
				type.setTypeName(t);
			}
			if (type != null && type.isType("UnknownType")) {
				String t = CompilerUtil.getType(item.getName(), null, types);
				type.setTypeName(t);
			}
			String name = item.getName();
			int idx = getFieldIndex(name);
			if (idx >= 0) {
				String[] types = getFieldType(name);
				String define = types[1] + " " + name;
				result.append(define);
			} else if (item.isGlobal()) {
				result.append(type);
				result.append(" ");
				result.append(item.getName());
				if (item.isCell()) {
					result.append(" = (" + type + ")getObject(\"" + item.getName() + "\")");
				} else {
					result.append(" = (" + type + ")ctx.getParam(\"" + item.getName() + "\").getValue()");
				}
			}
			result.append(";");
			result.append(System.lineSeparator());
		}

		result.append("IArray resultArray = mems.newInstance(15);");
		result.append(System.lineSeparator());

		// The push and the opening try come before the loop, so the finally written after the
		// return pops the Current even if a row's condition throws.
		if (hasUnknownExp) {
			appendLine(result, "ComputeStack stack = ctx.getComputeStack();");
			appendLine(result, "Current current = new Current(seq);");
			appendLine(result, "stack.push(current);");
			appendLine(result, "try {");
		}

		result.append("for (int i = 1; i <= len; ++i) {");
		result.append(System.lineSeparator());

		result.append("BaseRecord r = (BaseRecord)seq.get(i);");
		result.append(System.lineSeparator());

		if (hasUnknownExp) {
			result.append("current.setCurrent(i);");
			result.append(System.lineSeparator());
		}

		// Second pass reloads every field variable from the current record on each iteration, cast
		// to the variable's DataType; globals keep the value read once before the loop.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			String name = item.getName();
			DataType type = item.getType();
			int idx = getFieldIndex(name);
			if (idx >= 0) {
				result.append(name + " = (" + type + ")r.getNormalFieldValue(" + idx + ");");
				result.append(System.lineSeparator());
			}
		}

		// A row is kept when the compiled condition is true, so the result keeps the source order.
		appendLine(result, "boolean flag = " + code.toString());
		appendLine(result, "if (flag) {");
		appendLine(result, "resultArray.add(mems, i);");
		appendLine(result, "}");

		endCycle(result);

		appendLine(result, "return new Sequence(resultArray);");
		if (hasUnknownExp) {
			appendLine(result, "} finally {");
			appendLine(result, "stack.pop();");
			appendLine(result, "}");
		}

		result.append("}");

		return result.toString();
	}

	public ConcurrentHashMap<String, String> getTypes() {
		return types;
	}

	public void setTypes(ConcurrentHashMap<String, String> types) {
		this.types = types;
	}

	@Override
	public void adjustVarTypeByTip(ConcurrentHashMap<String, String> types) {
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("UnknownType") && types.containsKey(name)) {
				String ty = types.get(name);
				type.setTypeName(ty);
			}
		}
	}

	@Override
	public void adjustVarType(ConcurrentHashMap<String, VarItem> global) {
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("UnknownType") && global.containsKey(name)) {
				VarItem gvar = global.get(name);
				type.setTypeName(gvar.getType().getTypeName());
			}
			if (global.containsKey(name)) {
				item.setGlobal(true);
				item.setCell(global.get(name).isCell());
				item.setC(global.get(name).getC());
				item.setR(global.get(name).getR());
			}
		}
	}

	@Override
	public void adjustVarType(PgmCellSet cellSet) {
		Context ctx = cellSet.getContext();
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			Object obj;
			try {
				if (item.isCell()) {
					obj = cellSet.getCell(item.getName()).getValue();
				} else {
					obj = ctx.getParam(name).getValue();
				}
			} catch (Exception e) {
				continue;
			}
			DataType newType = getObjectType(obj);
			if (type != null && newType != null && !newType.isType("UnknownType")) {
				type.setTypeName(newType.getTypeName());
				type.setArray(newType.isArray());
			}
		}
	}
}
