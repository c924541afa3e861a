/*
 * Searches an expression tree depth-first for the first node of a given class.
 */
package com.quatafen.compile.function;

import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.ParamInfo2;

public class FunctionUtil {
	/**
	 * 在node及其子节点中，查找类型为cls的节点
	 * @param node 起始节点
	 * @param cls 要查找的节点类型
	 * @return 找到的节点，找不到返回null
	 */
	public static Node findNodeByClass(Node node, Class<?> cls) {
		if (node == null) {
			return null;
		}
		// The search order is the node itself, then each parameter expression of a Function in
		// turn, then the left subtree, then the right. The first match wins, and null parameter
		// expressions are skipped.
		if (cls.isInstance(node)) {
			return node;
		}
		if (node instanceof Function) {
			Function fun = (Function) node;
			IParam param = fun.getParam();
			
			Expression[] exps = null;
			if(param != null){
				ParamInfo2 pi = ParamInfo2.parse(param, "", false, false);
				exps = pi.getExpressions1();
				
				for(Expression exp:exps){
					Node n = exp == null ? null : findNodeByClass(exp.getHome(), cls);
					if(n != null){
						return n;
					}
				}
			}
		}
		
		Node n = findNodeByClass(node.getLeft(), cls);
		if(n != null){
			return n;
		}
		
		n = findNodeByClass(node.getRight(), cls);
		if(n != null){
			return n;
		}
		
		return null;
	}
}
