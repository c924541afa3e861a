// Stand-in for the host engine (not rebuilt): splits a parameter text by ';', then ',', then ':' into an IParam tree.
package com.quatafen.expression;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.cellset.ICellSet;
import com.quatafen.dm.Context;

public class ParamParser {
	private static final char[] LEVELS = { IParam.Semicolon, IParam.Comma, IParam.Colon };

	/**
	 * Gives null for an empty text. Separators inside quotes or brackets do not split.
	 */
	public static IParam parse(String text, ICellSet cs, Context ctx) {
		return parse(text, cs, ctx, 0);
	}

	private static IParam parse(String text, ICellSet cs, Context ctx, int level) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		for (int l = level; l < LEVELS.length; l++) {
			List<String> parts = split(text, LEVELS[l]);
			if (parts.size() > 1) {
				List<IParam> subs = new ArrayList<IParam>(parts.size());
				for (String part : parts) {
					subs.add(parse(part, cs, ctx, l + 1));
				}
				return new ParamNode(LEVELS[l], subs, null);
			}
		}
		return new ParamNode(IParam.Normal, null, new Expression(cs, ctx, text.trim()));
	}

	/**
	 * Splits at top-level occurrences of sep, skipping quoted strings and (), [], {}.
	 */
	private static List<String> split(String text, char sep) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		char quote = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == '\\') {
					i++;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			} else if (c == sep && depth == 0) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	private static class ParamNode implements IParam {
		private final char type;
		private final List<IParam> subs;
		private final Expression exp;

		ParamNode(char type, List<IParam> subs, Expression exp) {
			this.type = type;
			this.subs = subs;
			this.exp = exp;
		}

		public char getType() {
			return type;
		}

		public boolean isLeaf() {
			return subs == null;
		}

		public int getSubSize() {
			return subs == null ? 0 : subs.size();
		}

		public IParam getSub(int index) {
			if (subs == null) {
				throw new IndexOutOfBoundsException("a leaf parameter has no sub parameters");
			}
			return subs.get(index);
		}

		public Expression getLeafExpression() {
			return exp;
		}

		public void optimize(Context ctx) {
			if (subs != null) {
				for (IParam sub : subs) {
					if (sub != null) {
						sub.optimize(ctx);
					}
				}
			}
		}

		public String toString() {
			if (subs == null) {
				return exp.toString();
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < subs.size(); i++) {
				if (i > 0) {
					sb.append(type);
				}
				if (subs.get(i) != null) {
					sb.append(subs.get(i));
				}
			}
			return sb.toString();
		}
	}
}
