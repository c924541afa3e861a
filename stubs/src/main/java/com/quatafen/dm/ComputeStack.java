// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.util.ArrayList;

/**
 * The arguments of the running call, and the current members (records and other values) whose
 * fields are in scope while an expression is computed for each member of a sequence.
 */
public class ComputeStack {
	private ArrayList<Sequence> args = new ArrayList<Sequence>();
	private ArrayList<Object> currents = new ArrayList<Object>();

	public void pushArg(Sequence arg) {
		args.add(arg);
	}

	public Sequence popArg() {
		return args.isEmpty() ? null : args.remove(args.size() - 1);
	}

	/** the arguments of the innermost call, or null */
	public Sequence getArg() {
		return args.isEmpty() ? null : args.get(args.size() - 1);
	}

	/** makes obj the current member */
	public void push(Object obj) {
		currents.add(obj);
	}

	public void pop() {
		if (!currents.isEmpty()) currents.remove(currents.size() - 1);
	}

	/** the innermost current member, or null */
	public Object getCurrent() {
		return currents.isEmpty() ? null : currents.get(currents.size() - 1);
	}

	/** the innermost current record that has the field, or null */
	public BaseRecord findRecord(String field) {
		for (int i = currents.size() - 1; i >= 0; i--) {
			Object o = currents.get(i);
			if (o instanceof BaseRecord && ((BaseRecord) o).getFieldIndex(field) >= 0) {
				return (BaseRecord) o;
			}
		}
		return null;
	}
}
