// Stand-in for the host engine (not rebuilt): an expression text, evaluated against a cellset and a context.
package com.quatafen.expression;

import java.util.List;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;

/**
 * Grammar, lowest precedence first: name=exp; ||; &&; == != < <= > >=; + -; * /; ! and unary -;
 * then integer, decimal, "string", true, false, null, (exp), ~, name, name@opt(params) and
 * obj.name@opt(params). The text is parsed once, on the first calculate.
 */
public class Expression {
	private final String exp;
	private final ICellSet cs;
	private final Context ctx;
	private Node home;

	public Expression(String exp) {
		this(null, null, exp);
	}

	public Expression(ICellSet cs, Context ctx, String exp) {
		this.cs = cs;
		this.ctx = ctx;
		this.exp = exp;
	}

	/**
	 * Computes the expression in ctx (the context given at construction when ctx is null).
	 */
	public Object calculate(Context ctx) {
		if (ctx == null) {
			ctx = this.ctx != null ? this.ctx : new Context();
		}
		return getHome().calculate(ctx);
	}

	private synchronized Node getHome() {
		if (home == null) {
			home = new Parser(exp, cs, ctx).parse();
		}
		return home;
	}

	/**
	 * The name written in the expression text, for an expression that is a plain name.
	 */
	public String getIdentifierName() {
		return exp == null ? null : exp.trim();
	}

	public String toString() {
		return exp;
	}

	// ---------------------------------------------------------------- parser

	private static final class Parser {
		private final String text;
		private final ICellSet cs;
		private final Context ctx;
		private int pos;
		private int argCount;

		Parser(String text, ICellSet cs, Context ctx) {
			this.text = text == null ? "" : text;
			this.cs = cs;
			this.ctx = ctx;
		}

		Node parse() {
			skipWs();
			if (pos >= text.length()) {
				throw error("empty expression");
			}
			Node node = parseAssign();
			skipWs();
			if (pos < text.length()) {
				throw error("unexpected '" + text.charAt(pos) + "'");
			}
			return node;
		}

		private RQException error(String msg) {
			return new RQException("Expression " + text + ": " + msg + " at position " + (pos + 1));
		}

		private void skipWs() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private boolean at(String s) {
			return text.startsWith(s, pos);
		}

		private char charAt(int i) {
			return i < text.length() ? text.charAt(i) : 0;
		}

		private static boolean isNameStart(char c) {
			return Character.isLetter(c) || c == '_';
		}

		private static boolean isNamePart(char c) {
			return Character.isLetterOrDigit(c) || c == '_';
		}

		private String readName() {
			int start = pos;
			if (pos < text.length() && isNameStart(text.charAt(pos))) {
				pos++;
				while (pos < text.length() && isNamePart(text.charAt(pos))) {
					pos++;
				}
			}
			return pos > start ? text.substring(start, pos) : null;
		}

		private Node parseAssign() {
			skipWs();
			int save = pos;
			String name = readName();
			if (name != null) {
				skipWs();
				if (charAt(pos) == '=' && charAt(pos + 1) != '=') {
					pos++;
					return new Assign(name, parseAssign(), cs);
				}
			}
			pos = save;
			return parseOr();
		}

		private Node parseOr() {
			Node left = parseAnd();
			while (true) {
				skipWs();
				if (!at("||")) {
					return left;
				}
				pos += 2;
				left = new Logic(true, left, parseAnd());
			}
		}

		private Node parseAnd() {
			Node left = parseCompare();
			while (true) {
				skipWs();
				if (!at("&&")) {
					return left;
				}
				pos += 2;
				left = new Logic(false, left, parseCompare());
			}
		}

		private static final String[] COMPARES = { "==", "!=", "<=", ">=", "<", ">" };

		private Node parseCompare() {
			Node left = parseAdd();
			while (true) {
				skipWs();
				String op = null;
				for (String s : COMPARES) {
					if (at(s)) {
						op = s;
						break;
					}
				}
				if (op == null) {
					return left;
				}
				pos += op.length();
				left = new Compare(op, left, parseAdd());
			}
		}

		private Node parseAdd() {
			Node left = parseMul();
			while (true) {
				skipWs();
				char c = charAt(pos);
				if (c != '+' && c != '-') {
					return left;
				}
				pos++;
				left = new Arith(c, left, parseMul());
			}
		}

		private Node parseMul() {
			Node left = parseUnary();
			while (true) {
				skipWs();
				char c = charAt(pos);
				if (c != '*' && c != '/') {
					return left;
				}
				pos++;
				left = new Arith(c, left, parseUnary());
			}
		}

		private Node parseUnary() {
			skipWs();
			char c = charAt(pos);
			if (c == '!' && charAt(pos + 1) != '=') {
				pos++;
				return new Not(parseUnary());
			}
			if (c == '-') {
				pos++;
				return new Negate(parseUnary());
			}
			return parsePostfix();
		}

		private Node parsePostfix() {
			Node node = parsePrimary();
			while (true) {
				skipWs();
				if (charAt(pos) != '.' || !isNameStart(charAt(pos + 1))) {
					return node;
				}
				pos++;
				String name = readName();
				String opt = readOption();
				if (charAt(pos) != '(') {
					throw error("'(' expected after ." + name);
				}
				node = new MemberCall(node, name, opt, readParams(), cs, ctx);
			}
		}

		private String readOption() {
			if (charAt(pos) != '@') {
				return null;
			}
			pos++;
			int start = pos;
			while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
				pos++;
			}
			return text.substring(start, pos);
		}

		/**
		 * At '(': gives the text up to the matching ')' and moves past it.
		 */
		private String readParams() {
			int start = pos + 1;
			int depth = 0;
			char quote = 0;
			for (int i = pos; i < text.length(); i++) {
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
					if (depth == 0) {
						pos = i + 1;
						return text.substring(start, i);
					}
				}
			}
			throw error("')' missing");
		}

		private Node parsePrimary() {
			skipWs();
			char c = charAt(pos);
			if (c == '(') {
				pos++;
				Node node = parseAssign();
				skipWs();
				if (charAt(pos) != ')') {
					throw error("')' expected");
				}
				pos++;
				return node;
			}
			if (c == '"') {
				return new Const(readString());
			}
			if (Character.isDigit(c) || (c == '.' && Character.isDigit(charAt(pos + 1)))) {
				return new Const(readNumber());
			}
			if (c == '~') { // the current member (A.select, A.conj, A.run)
				pos++;
				return new Node() {
					public Object calculate(Context ctx) {
						return ctx.getComputeStack().getCurrent();
					}
				};
			}
			if (c == '?') { // ?n: the n-th argument of the running call (ComputeStack.pushArg); ?: the next one in this text
				pos++;
				int start = pos;
				while (Character.isDigit(charAt(pos))) {
					pos++;
				}
				final int n = pos > start ? Integer.parseInt(text.substring(start, pos)) : ++argCount;
				return new Node() {
					public Object calculate(Context ctx) {
						com.quatafen.dm.Sequence args = ctx.getComputeStack().getArg();
						if (args == null || n < 1 || n > args.length()) {
							throw new RQException("Expression " + text + ": argument " + n + " is missing");
						}
						return args.get(n);
					}
				};
			}
			String name = readName();
			if (name == null) {
				throw error(pos < text.length() ? "unexpected '" + c + "'" : "value expected");
			}
			if (name.equals("true")) {
				return new Const(Boolean.TRUE);
			} else if (name.equals("false")) {
				return new Const(Boolean.FALSE);
			} else if (name.equals("null")) {
				return new Const(null);
			}
			String opt = readOption();
			if (charAt(pos) == '(') {
				return new GlobalCall(name, opt, readParams(), cs, ctx);
			}
			if (opt != null) {
				throw error("'(' expected after " + name + "@" + opt);
			}
			return new Name(name, cs);
		}

		/**
		 * A double-quoted string; a backslash escapes a quote or a backslash and is kept before
		 * any other character.
		 */
		private String readString() {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c == '\\' && (charAt(pos) == '"' || charAt(pos) == '\\')) {
					c = text.charAt(pos++);
				}
				sb.append(c);
			}
			throw error("closing quote missing");
		}

		private Object readNumber() {
			int start = pos;
			boolean decimal = false;
			while (Character.isDigit(charAt(pos))) {
				pos++;
			}
			if (charAt(pos) == '.' && Character.isDigit(charAt(pos + 1))) {
				decimal = true;
				pos++;
				while (Character.isDigit(charAt(pos))) {
					pos++;
				}
			}
			char e = charAt(pos);
			if (e == 'e' || e == 'E') {
				int p = pos + 1;
				if (charAt(p) == '+' || charAt(p) == '-') {
					p++;
				}
				if (Character.isDigit(charAt(p))) {
					decimal = true;
					pos = p;
					while (Character.isDigit(charAt(pos))) {
						pos++;
					}
				}
			}
			String s = text.substring(start, pos);
			if (decimal) {
				return Double.valueOf(s);
			}
			try {
				return Integer.valueOf(s);
			} catch (NumberFormatException ex) {
			}
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException ex) {
			}
			return Double.valueOf(s);
		}
	}

	// ---------------------------------------------------------------- nodes

	private static final class Const extends Node {
		private final Object value;

		Const(Object value) {
			this.value = value;
		}

		public Object calculate(Context ctx) {
			return value;
		}
	}

	/**
	 * A cell name (A1, B2 ...) of the cellset, then a parameter of the context, then of the
	 * cellset, then a field of the current record.
	 */
	private static final class Name extends Node {
		private final String name;
		private final ICellSet cs;
		private int row;
		private int col;

		Name(String name, ICellSet cs) {
			this.name = name;
			this.cs = cs;
			if (cs != null && name.matches("[A-Z]+[1-9][0-9]*")) {
				try {
					int i = 0;
					int c = 0;
					while (Character.isLetter(name.charAt(i))) {
						c = c * 26 + (name.charAt(i) - 'A' + 1);
						i++;
					}
					this.row = Integer.parseInt(name.substring(i));
					this.col = c;
				} catch (NumberFormatException e) {
				}
			}
		}

		public Object calculate(Context ctx) {
			if (row > 0) {
				try {
					return cs.getCell(row, col).getValue();
				} catch (IndexOutOfBoundsException e) {
					// not a cell of this grid: try the other kinds of names
				}
			}
			Param p = ctx.getParamList().get(name);
			if (p != null) {
				return p.getValue();
			}
			if (cs instanceof PgmCellSet) {
				ParamList pl = ((PgmCellSet) cs).getParamList();
				if (pl != null && (p = pl.get(name)) != null) {
					return p.getValue();
				}
			}
			BaseRecord r = ctx.getComputeStack().findRecord(name);
			if (r != null) {
				return r.getFieldValue(name);
			}
			throw new RQException("Unknown name: " + name);
		}
	}

	/**
	 * name=exp: sets the context's parameter (adding it when missing) and the cellset's
	 * parameter of that name when the cellset has one; gives the value.
	 */
	private static final class Assign extends Node {
		private final String name;
		private final Node value;
		private final ICellSet cs;

		Assign(String name, Node value, ICellSet cs) {
			this.name = name;
			this.value = value;
			this.cs = cs;
		}

		public Object calculate(Context ctx) {
			Object v = value.calculate(ctx);
			if (cs instanceof PgmCellSet) {
				ParamList pl = ((PgmCellSet) cs).getParamList();
				Param p = pl == null ? null : pl.get(name);
				if (p != null) {
					p.setValue(v);
				}
			}
			ctx.setParamValue(name, v);
			return v;
		}
	}

	private static boolean isTrue(Object o) {
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		return o != null;
	}

	private static final class Logic extends Node {
		private final boolean or;
		private final Node left;
		private final Node right;

		Logic(boolean or, Node left, Node right) {
			this.or = or;
			this.left = left;
			this.right = right;
		}

		public Object calculate(Context ctx) {
			boolean l = isTrue(left.calculate(ctx));
			if (or ? l : !l) {
				return Boolean.valueOf(l);
			}
			return Boolean.valueOf(isTrue(right.calculate(ctx)));
		}
	}

	private static Object negate(Object o) {
		if (o == null) {
			return null;
		} else if (o instanceof Integer && ((Integer) o).intValue() != Integer.MIN_VALUE) {
			return Integer.valueOf(-((Integer) o).intValue());
		} else if (o instanceof Integer || o instanceof Long) {
			return Long.valueOf(-((Number) o).longValue());
		} else if (o instanceof Number) {
			return Double.valueOf(-((Number) o).doubleValue());
		}
		throw new RQException("Expression: -" + o + ": a number expected");
	}

	private static final class Negate extends Node {
		private final Node node;

		Negate(Node node) {
			this.node = node;
		}

		public Object calculate(Context ctx) {
			return negate(node.calculate(ctx));
		}
	}

	private static final class Not extends Node {
		private final Node node;

		Not(Node node) {
			this.node = node;
		}

		public Object calculate(Context ctx) {
			return Boolean.valueOf(!isTrue(node.calculate(ctx)));
		}
	}

	private static boolean isIntegral(Object o) {
		return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
	}

	/**
	 * Numbers by value, null first; values of one Comparable class by compareTo; others by text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number && b instanceof Number) {
			if (isIntegral(a) && isIntegral(b)) {
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			}
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		if (b instanceof Comparable && b.getClass().isInstance(a)) {
			return -((Comparable) b).compareTo(a);
		}
		return a.toString().compareTo(b.toString());
	}

	private static final class Compare extends Node {
		private final String op;
		private final Node left;
		private final Node right;

		Compare(String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		public Object calculate(Context ctx) {
			Object a = left.calculate(ctx);
			Object b = right.calculate(ctx);
			if (op.equals("==") || op.equals("!=")) {
				boolean eq;
				if (a == null || b == null) {
					eq = a == b;
				} else if (a instanceof Number && b instanceof Number) {
					eq = compare(a, b) == 0;
				} else {
					eq = a.equals(b);
				}
				return Boolean.valueOf(op.equals("==") ? eq : !eq);
			}
			int c = compare(a, b);
			switch (op) {
			case "<":
				return Boolean.valueOf(c < 0);
			case "<=":
				return Boolean.valueOf(c <= 0);
			case ">":
				return Boolean.valueOf(c > 0);
			default:
				return Boolean.valueOf(c >= 0);
			}
		}
	}

	/**
	 * + - * /. + joins when either side is a string; / always divides as decimals; two integers
	 * give an Integer while it fits, else a Long. A null side makes + and - give the other side
	 * (negated for null-x) and * / give null.
	 */
	private static final class Arith extends Node {
		private final char op;
		private final Node left;
		private final Node right;

		Arith(char op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		public Object calculate(Context ctx) {
			Object a = left.calculate(ctx);
			Object b = right.calculate(ctx);
			if (op == '+' && (a instanceof String || b instanceof String)) {
				return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
			}
			if (a == null || b == null) {
				if (op == '+') {
					return a == null ? b : a;
				} else if (op == '-') {
					return b == null ? a : negate(b);
				}
				return null;
			}
			if (!(a instanceof Number) || !(b instanceof Number)) {
				throw new RQException("Expression: " + a + " " + op + " " + b + ": numbers expected");
			}
			Number x = (Number) a;
			Number y = (Number) b;
			if (op == '/') {
				return Double.valueOf(x.doubleValue() / y.doubleValue());
			}
			if (isIntegral(x) && isIntegral(y)) {
				long l = x.longValue();
				long r = y.longValue();
				long v;
				try {
					v = op == '+' ? Math.addExact(l, r) : op == '-' ? Math.subtractExact(l, r) : Math.multiplyExact(l, r);
				} catch (ArithmeticException e) {
					return Double.valueOf(op == '+' ? (double) l + r : op == '-' ? (double) l - r : (double) l * r);
				}
				if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE && !(x instanceof Long) && !(y instanceof Long)) {
					return Integer.valueOf((int) v);
				}
				return Long.valueOf(v);
			}
			double l = x.doubleValue();
			double r = y.doubleValue();
			return Double.valueOf(op == '+' ? l + r : op == '-' ? l - r : l * r);
		}
	}

	private static Function newFunction(Class<?> cls, String name) {
		try {
			Object o = cls.getDeclaredConstructor().newInstance();
			if (!(o instanceof Function)) {
				throw new RQException(name + ": " + cls.getName() + " is not a function class");
			}
			return (Function) o;
		} catch (RQException e) {
			throw e;
		} catch (Exception e) {
			throw new RQException(name + ": cannot create " + cls.getName() + ": " + e, e);
		}
	}

	/**
	 * Parses the params text once, when first asked.
	 */
	private abstract static class Call extends Node {
		protected final String name;
		protected final String opt;
		private final String paramText;
		protected final ICellSet cs;
		private final Context parseCtx;
		private IParam param;
		private boolean parsed;

		Call(String name, String opt, String paramText, ICellSet cs, Context parseCtx) {
			this.name = name;
			this.opt = opt;
			this.paramText = paramText;
			this.cs = cs;
			this.parseCtx = parseCtx;
		}

		protected synchronized IParam getParam() {
			if (!parsed) {
				param = ParamParser.parse(paramText, cs, parseCtx);
				parsed = true;
			}
			return param;
		}

		protected Object run(Function fn, Context ctx) {
			fn.setParam(getParam());
			fn.setOption(opt);
			fn.cs = cs;
			return fn.optimize(ctx).calculate(ctx);
		}
	}

	/**
	 * name@opt(params): a new instance of the class that FunctionLib has under the name, else a
	 * built-in function.
	 */
	private static final class GlobalCall extends Call {
		GlobalCall(String name, String opt, String paramText, ICellSet cs, Context parseCtx) {
			super(name, opt, paramText, cs, parseCtx);
		}

		public Object calculate(Context ctx) {
			Class<?> cls = FunctionLib.getFunctionClass(name);
			if (cls != null) {
				return run(newFunction(cls, name), ctx);
			}
			return BuiltInFunctions.callGlobal(name, opt, getParam(), ctx);
		}
	}

	/**
	 * left.name@opt(params): the first class that FunctionLib has under the name whose
	 * isLeftTypeMatch accepts the left value, else a built-in member function.
	 */
	private static final class MemberCall extends Call {
		private final Node left;

		MemberCall(Node left, String name, String opt, String paramText, ICellSet cs, Context parseCtx) {
			super(name, opt, paramText, cs, parseCtx);
			this.left = left;
		}

		public Object calculate(Context ctx) {
			Object obj = left.calculate(ctx);
			List<Class<?>> classes = FunctionLib.getMemberFunctionClasses(name);
			for (Class<?> cls : classes) {
				Function fn = newFunction(cls, name);
				if (fn instanceof MemberFunction && ((MemberFunction) fn).isLeftTypeMatch(obj)) {
					((MemberFunction) fn).setDotLeftObject(obj);
					return run(fn, ctx);
				}
			}
			return BuiltInFunctions.callMember(obj, name, opt, getParam(), ctx);
		}
	}
}
