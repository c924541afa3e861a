// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.Serializable;

/**
 * A named value.
 */
public class Param implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private Object value;
	private String remark;

	public Param() {
	}

	public Param(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getRemark() {
		return remark;
	}

	/** a copy; a sequence value is copied too */
	public Object deepClone() {
		Param p = new Param(name, value);
		p.remark = remark;
		if (value instanceof Table) {
			Table src = (Table) value;
			Table t = new Table(src.dataStruct());
			t.append(src);
			p.value = t;
		} else if (value instanceof Sequence) {
			p.value = new Sequence((Sequence) value);
		}
		return p;
	}

	public String toString() {
		return name + "=" + value;
	}
}
