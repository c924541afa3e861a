/*
 * Holds one variable of generated code: its name, an optional initial value, and flags telling
 * whether it is global, lives in a cell, or refers to a field, plus the r and c numbers that
 * SelectMethodMaker copies from a matching global.
 */
package com.quatafen.compile;

public class VarItem extends CodeItem {
	private String name;

	private String initValue;

	private boolean isGlobal;
	private boolean isCell;
	private int r;
	private int c;
	private boolean isFieldRef;
	private String fieldRef;

	public VarItem(String name) {
		this(name, null, null);
	}

	public VarItem(String name, DataType type, String initValue) {
		super(type);
		this.name = name;
		this.initValue = initValue;
	}

	public VarItem(String name, DataType type, String initValue, boolean isGlobal, boolean isCell) {
		super(type);
		this.name = name;
		this.initValue = initValue;
		this.isGlobal = isGlobal;
		this.isCell = isCell;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInitValue() {
		return initValue;
	}

	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public DataType getType() {
		// With no type of its own, the related variable's type is returned, so changes to that
		// variable show through here.
		if (type == null && relatedVar != null) {
			return relatedVar.getType();
		}
		return type;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The copy gets a new DataType with the same name and array flag, so changing it leaves
		// the original alone. The global, cell, r, c and field-reference settings are not copied.
		DataType type = new DataType(this.type.getTypeName(), this.type.isArray());
		VarItem v = new VarItem(name, type, initValue);
		return v;
	}

	public boolean isGlobal() {
		return isGlobal;
	}

	public void setGlobal(boolean isGlobal) {
		this.isGlobal = isGlobal;
	}

	public boolean isCell() {
		return isCell;
	}

	public void setCell(boolean isCell) {
		this.isCell = isCell;
	}

	public int getR() {
		return r;
	}

	public void setR(int r) {
		this.r = r;
	}

	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}

	public boolean isFieldRef() {
		return isFieldRef;
	}

	public void setFieldRef(boolean isFieldRef) {
		this.isFieldRef = isFieldRef;
	}

	public String getFieldRef() {
		return fieldRef;
	}

	public void setFieldRef(String fieldRef) {
		// A non-null reference also turns isFieldRef on; null leaves the flag as it was.
		this.fieldRef = fieldRef;
		if (fieldRef != null) {
			isFieldRef = true;
		}
	}
}
