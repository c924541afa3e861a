/*
 * Computes the Euclidean distance between two numeric sequences as the square root of the summed
 * squared differences, taking the length from the first. For example, [1, 2] and [4, 6] give
 * sqrt(9 + 16) = 5, and an empty first sequence gives 0.0.
 */
package com.quatafen.compile.function;

import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;

public class SequenceDistance extends Function {
	@Override
	public Object calculate(Context ctx) {
		Sequence s1 = null;
		Sequence s2 = null;
		// A single parameter is type-checked and then rejected as invalidParam, so only the
		// two-part form reaches the distance code.
		if (param.isLeaf()) {
			Object o = param.getLeafExpression().calculate(ctx);
			if (!(o instanceof Sequence)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("dis" + mm.getMessage("function.paramTypeError"));
			}
			s1 = (Sequence) o;
			MessageManager mm = EngineMessage.get();
			throw new RQException("dis" + mm.getMessage("function.invalidParam"));
		} else {
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("dis" + mm.getMessage("function.invalidParam"));
			} 
			
			IParam sub1 = param.getSub(0);
			IParam sub2 = param.getSub(1);
			if (sub1 == null || sub2 == null) {
				MessageManager mm = EngineMessage.get();
				 throw new RQException("dis" + mm.getMessage("function.invalidParam"));
			}
			Object o1 = sub1.getLeafExpression().calculate(ctx);
			Object o2 = sub2.getLeafExpression().calculate(ctx);
			if (o1 instanceof Sequence && o2 instanceof Sequence) {
				s1 = (Sequence) o1;
				s2 = (Sequence) o2;
			}
		}
		// When both sequences are pure and backed by DoubleArray without signs, the raw double
		// arrays are read directly, skipping the Number casts of the general loop.
		if(s1.isPurePmt() && s2.isPurePmt()){
			IArray a1 = s1.getMems();
			IArray a2 = s2.getMems();
			if(a1 instanceof DoubleArray && a2 instanceof DoubleArray &&
					!((DoubleArray)a1).hasSigns() && !((DoubleArray)a2).hasSigns()){
				return dis(((DoubleArray)a1).getDatas(), ((DoubleArray)a2).getDatas(), s1.length());
			}
		}

		int len = s1.length();

		double d = 0;
		for(int i = 1; i <= len; i++){
			Object obj1 = s1.get(i);
			Object obj2 = s2.get(i);
			double d1 = ((Number)obj1).doubleValue();
			double d2 = ((Number)obj2).doubleValue();
			d1 = d1 - d2;
			d+=d1*d1;
		}
		return Math.sqrt(d);
	}
	
	private double dis(double[] arr1, double[] arr2, int len){
		double d = 0;
		// Reads indexes 1 through len, the same positions that the 1-based get uses in the general
		// loop.
		for(int i = 1; i <= len; i++){
			double d1 = arr1[i];
			double d2 = arr2[i];
			d1 = d1 - d2;
			d+=d1*d1;
		}
		return Math.sqrt(d);
	}
}
