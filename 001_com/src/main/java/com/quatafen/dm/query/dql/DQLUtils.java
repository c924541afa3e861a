/*
 * Builds DQL parse trees from token ranges and resolves field references against tables, their
 * annex tables and dimension level functions. scanExp and scanDimExp walk a half-open range
 * [start,next) and dispatch on each token's type char: '\1' marks a name, '(' a group, and '\0'
 * another token that may start a call. They recurse through scanFunction or scanDimFunction for
 * arguments and through scanField for dotted chains such as k.code#y. Lookup failures and syntax
 * errors throw RQException with a localized message, where syntax errors append the offending
 * token's position.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.AliasField;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.ITable;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;
import java.util.List;

public class DQLUtils {

	/**
	 * 输出JSON字符串用
	 * @param name 字符串
	 * @return
	 */
	public static String toJSONString(String name) {
		// A null name becomes an empty quoted string; any other name is escaped and wrapped in
		// quotes.
		if (name == null) {
			return "\"\"";
		} else {
			return Escape.addEscAndQuote(name);
		}
	}

	/**
	 * 根据fieldNode提供的信息，取得左字段可以连接到的右字段
	 * @param field
	 * @param level
	 * @param node
	 * @return
	 */
	public static IField getRightField(IField field, LevelFunction level, FieldNode node) {
		// When a level function is given, the join starts from its destination dimension instead
		// of the field, and that field must have a referenced table or an illegal-FK error is
		// thrown.
		if (level != null) {
			field = level.getDestDim();
		}

		Table refTable = field.getRefTable();
		if (refTable == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(field.getName() + mm.getMessage("field.illegalFK"));
		}

		IField result;
		String fieldName = node.getFieldName();
		String tableName = node.getTableName();
		// With an explicit table name, the name must be the referenced table or one of its annex
		// tables, and the field is looked up only there, so result may be null. Without a table
		// name, the referenced table is tried first, then its annex tables.
		if (tableName != null) {
			if (!refTable.isEquals(tableName)) {
				refTable = refTable.getAnnexTableByName(tableName);
				if (refTable == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(tableName + mm.getMessage("syntax.unknownTable"));
				}
			}
			result = refTable.getField(fieldName);
		} else {
			result = refTable.getField(fieldName);
			if (result == null) {
				result = refTable.getAnnexTableField(fieldName);
			}
		}
		return result;
	}

	/**
	 * 从表或其附表中取字段
	 * @param table
	 * @param node
	 * @return
	 */
	public static IField getField(ITable table, FieldNode node) {
		String fieldName = node.getFieldName();
		String tableName = node.getTableName();
		// With a table name, a matching table is searched directly; otherwise the name must appear
		// in the annex list, else unknownTable is thrown. The condition reassigns table to the
		// annex table it finds.
		if (tableName != null) {
			if (!table.isEquals(tableName)) {
				TableList annexTableList = table.getAnnexTableList();
				if (annexTableList != null
						&& (table = annexTableList.getTableByName(tableName)) != null) {
					return table.getField(fieldName);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(tableName + mm.getMessage("syntax.unknownTable"));
				}
			} else {
				return table.getField(fieldName);
			}
		} else {
			// Without a table name, the table itself is tried first, then each other annex table
			// in list order; the first match wins, and null is returned if none match.
			IField field = table.getField(fieldName);
			if (field != null) {
				return field;
			} else {
				TableList annexTableList = table.getAnnexTableList();
				if (annexTableList == null) {
					return null;
				} else {
					for (Table at : annexTableList) {
						if (at != table) {
							field = at.getField(fieldName);
							if (field != null) {
								return field;
							}
						}
					}
					return null;
				}
			}
		}
	}

	/**
	 * 判断字段能否连接到某维表
	 * @param field 
	 * @param dim
	 * @return
	 */
	public static boolean canConvertTo(IField field, Field dim) {
		// True when the field is the dimension itself, points to it directly, or has a level
		// function leading to it; a null field is false.
		if (field == null) {
			return false;
		} else if (field == dim || field.getDim() == dim) {
			return true;
		} else {
			LevelFunction level = getLevel(field, dim);
			return level != null;
		}
	}

	/**
	 * 取得字段上的层次关系
	 * @param field 可以为null，但必须是外键
	 * @param dim
	 * @return
	 */
	public static LevelFunction getLevel(IField field, Field dim) {
		if (field == null) {
			return null;
		}
		Field fieldDim = field.getDim();
		// There is no level when either dimension is missing or both are already the same;
		// otherwise the first level function whose destination is dim is returned.
		if (fieldDim == null || dim == null || fieldDim == dim) {
			return null;
		} else {
			List<LevelFunction> levelList = fieldDim.getLevelFunctionList();
			if (levelList == null) {
				return null;
			} else {
				for (LevelFunction level : levelList) {
					if (level.getDestDim() == dim) {
						return level;
					}
				}
				return null;
			}
		}
	}

	/**
	 * 找到一个字段完整引用的下一个token的序号
	 * @param tokens
	 * @param start
	 * @param next
	 * @return
	 */
	public static int getFieldNext(Token[] tokens, int start, int next) {
		// Steps past start. Each '.' must be followed by a name token, and '#' and '@' tokens are
		// skipped as suffixes; the first other token ends the reference. For tokens k . code #y +
		// with start 0 and next 5, it returns 4; if the range runs out, it returns next.
		for (++start; start < next; ++start) {
			char type = tokens[start].getType();
			if (type == '.') {
				if (++start == next || tokens[start].getType() != '\1') {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
			} else if (type == '#' || type == '@') {
				continue;
			} else {
				return start;
			}
		}
		return next;
	}

	/**
	 * 检查两个维表是否是平行链上的
	 * @param t1  维表
	 * @param t2 维表
	 * @return 如果是，返回true
	 */
	public static boolean isAnnexTables(Table t1, Table t2) {
		// Tables count as parallel when they share the same annex list object, compared by
		// identity.
		if (t1 == t2) {
			return true;
		} else {
			return t1.getAnnexTableList() == t2.getAnnexTableList();
		}
	}

	/**
	 * 扫描一个表字段的完整表达式，如orders.k#y
	 * @param tableNode
	 * @param tokens
	 * @param start
	 * @param next
	 * @return
	 */
	public static FieldNode scanTableField(ITableNode tableNode, Token[] tokens, int start, int next) {
		// A leading table name followed by '.' is consumed together with the dot, and the rest is
		// scanned as a field of tableNode. start+2<next is required, so a short range such as
		// orders.x with nothing after falls through and scans the name itself as a field.
		String name = tokens[start].getString();
		if (tableNode.isTableName(name) && start + 2 < next) {
			// 可能是orders.id
			if (tokens[start + 1].getType() == '.') {
				start += 2; // 跳过表名和符号
				// 肯定是字段
				if (tokens[start].getType() == '\1') {
					// 返回一个fieldNode
					return scanField(tableNode, tokens, start, next);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}
			} else {
				return scanField(tableNode, tokens, start, next);
			}
		} else {
			return scanField(tableNode, tokens, start, next);
		}

	}

	/**
	 * 扫描一个fieldNode字段的完整表达式，如k.code#y
	 * @param leftNode
	 * @param tokens
	 * @param start
	 * @param next
	 * @return
	 */
	public static FieldNode scanField(INode leftNode, Token[] tokens, int start, int next) {
		// Reads the name, then an optional '@' table suffix, then an optional '#' level suffix, in
		// that order. A following '.' and name recurse with the new node as the left side, so
		// k.code#y becomes FieldNode code with level y, whose left is FieldNode k. Any other
		// following token is a syntax error.
		String fieldName = tokens[start++].getString();
		String tableName = null;
		String levelName = null;

		// 有可能出现叉乘
		if (start < next && tokens[start].getType() == '@') {
			tableName = tokens[start++].getTableName();
		}

		// 有可能出现层次
		if (start < next && tokens[start].getType() == '#') {
			levelName = tokens[start++].getLevelName();
		}

		FieldNode fieldNode = new FieldNode(leftNode, fieldName, tableName, levelName);
		if (start == next) {
			return fieldNode;
		} else if (tokens[start].getType() == '.') {
			++start;
			if (start == next || tokens[start].getType() != '\1') {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			} else {
				return scanField(fieldNode, tokens, start, next);
			}
		} else {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}
	}

	/**
	 * 解析子表达式
	 * @param table
	 * @param tokens
	 * @param start
	 * @param next
	 * @return
	 */
	public static ExpNode scanExp(ITableNode table, Token[] tokens, int start, int next) {
		if (start == next) {
			return null;
		}
		// Each pass adds one node. Function and parenthesis branches set i to the closing-paren
		// index so ++i steps past it, while the field branch sets i=e-1 because e is already the
		// first token after the field.
		ArrayList<INode> nodeList = new ArrayList<>();
		for (int i = start; i < next; ++i) {
			INode node;
			Token token = tokens[i];
			char type = token.getType();

			// For a name token: the last token is a plain field, a following '(' or '@(' makes a
			// function call, and anything else is a field reference.
			if (type == '\1') {
				// 一个字段或者表字段或叉乘字段或函数
				int pos = i + 1;
				if (pos == next) {
					// 最后一个token必须是字段
					node = new FieldNode(table, token.getString());
					// 替换别名域
					node = replaceAliasField(node);
					nodeList.add(node);
				} else if (tokens[pos].getType() == '(') {
					// 是个函数
					int e = Tokenizer.scanParen(tokens, pos, next);
					node = scanFunction(table, tokens, i, e);
					nodeList.add(node);
					i = e;
				} else if (tokens[pos].getType() == '@' && pos + 1 < next && tokens[pos + 1].getType() == '(') {
					// 分组函数
					int e = Tokenizer.scanParen(tokens, pos + 1, next);
					node = scanFunction(table, tokens, i, e);
					nodeList.add(node);
					i = e;
				} else {
					// 可能是一个字段，可能是一个表字段
					int e = getFieldNext(tokens, i, next);
					// 有可能是orders.id或x.discount或x.y@k或x.y@k#list
					node = scanTableField(table, tokens, i, e);
					// 替换别名域
					node = replaceAliasField(node);
					nodeList.add(node);
					i = e - 1;
				}
			} else if (type == '(') {
				// 子表达式
				int e = Tokenizer.scanParen(tokens, i, next);
				ExpNode exp = scanExp(table, tokens, i + 1, e);
				node = new ParenNode(exp);
				nodeList.add(node);
				i = e;
			} else if (type == '\0' && i + 1 < next && tokens[i + 1].getType() == '(') {
				try {
					int e = Tokenizer.scanParen(tokens, i + 1, next);
					node = scanFunction(table, tokens, i, e);
					nodeList.add(node);
					i = e;
				} catch (Exception ex) {
					node = new NormalNode(token);
					nodeList.add(node);
				}
			} else if (type == '\0' && i + 2 < next && tokens[i + 1].getType() == '@'
					&& tokens[i + 2].getType() == '(') {
				try {
					int e = Tokenizer.scanParen(tokens, i + 2, next);
					node = scanFunction(table, tokens, i, e);
					nodeList.add(node);
					i = e;
				} catch (Exception ex) {
					node = new NormalNode(token);
					nodeList.add(node);
				}
			} else {
				node = new NormalNode(token);
				nodeList.add(node);
			}
		}

		int size = nodeList.size();
		if (size == 0) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[next - 1].getPos());
		}

		INode[] nodes = new INode[size];
		nodeList.toArray(nodes);
		ExpNode exp = new ExpNode(nodes);
		return exp;
	}

	/**
	 * 解析函数表达式
	 * @param table
	 * @param tokens
	 * @param start
	 * @param end
	 * @return
	 */
	public static FunctionNode scanFunction(ITableNode table, Token[] tokens, int start, int end) {
		String name = tokens[start++].getString();
		String opt = null;
		// The '@' option token keeps its original text. After the '(' is skipped, arguments run up
		// to end, which is the closing paren and so is excluded; empty parentheses give a null
		// param because start equals end.
		if (tokens[start].getType() == '@') {
			// 函数参数
			opt = tokens[start++].getOriginString();
		}
		// 跳过左括号
		start++;
		ExpNode param = scanExp(table, tokens, start, end);
		return new FunctionNode(name, opt, param);
	}

	// 解析维字段表达式
	public static ExpNode scanDimExp(IDimNode dim, Token[] tokens, int start, int next, TableNode refTable) {
		// Uses the same dispatch as scanExp, but names resolve through scanDimField against
		// refTable, and alias fields are not replaced.
		if (start == next) {
			return null;
		}
		ArrayList<INode> nodeList = new ArrayList<>();
		for (int i = start; i < next; ++i) {
			INode node;
			Token token = tokens[i];
			char type = token.getType();

			if (type == '\1') {
				int pos = i + 1;
				if (pos == next) {
					// 最后一个token必须是字段
					FieldNode fieldNode = scanDimField(dim, tokens, i, pos, refTable);
					nodeList.add(fieldNode);
				} else if (tokens[pos].getType() == '(') {
					// 是个函数
					int e = Tokenizer.scanParen(tokens, pos, next);
					node = scanDimFunction(dim, tokens, i, e, refTable);
					nodeList.add(node);
					i = e;
				} else if (tokens[pos].getType() == '@' && pos + 1 < next && tokens[pos + 1].getType() == '(') {
					// 分组函数
					int e = Tokenizer.scanParen(tokens, pos + 1, next);
					node = scanDimFunction(dim, tokens, i, e, refTable);
					nodeList.add(node);
					i = e;
				} else {
					// 可能是一个字段，可能是一个表字段
					int e = getFieldNext(tokens, i, next);
					node = scanDimField(dim, tokens, i, e, refTable);
					nodeList.add(node);
					i = e - 1;
				}
			} else if (type == '(') {
				// 子表达式
				int e = Tokenizer.scanParen(tokens, i, next);
				ExpNode exp = scanDimExp(dim, tokens, i + 1, e, refTable);
				node = new ParenNode(exp);
				nodeList.add(node);
				i = e;
			} else if (type == '\0' && i + 1 < next && tokens[i + 1].getType() == '(') {
				try {
					int e = Tokenizer.scanParen(tokens, i + 1, next);
					node = scanDimFunction(dim, tokens, i, e, refTable);
					nodeList.add(node);
					i = e;
				} catch (Exception ex) {
					node = new NormalNode(token);
					nodeList.add(node);
				}
			} else if (type == '\0' && i + 2 < next && tokens[i + 1].getType() == '@'
					&& tokens[i + 2].getType() == '(') {
				try {
					int e = Tokenizer.scanParen(tokens, i + 2, next);
					node = scanDimFunction(dim, tokens, i, e, refTable);
					nodeList.add(node);
					i = e;
				} catch (Exception ex) {
					node = new NormalNode(token);
					nodeList.add(node);
				}
			} else {
				node = new NormalNode(token);
				nodeList.add(node);
			}
		}

		int size = nodeList.size();
		if (size == 0) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[next - 1].getPos());
		}

		INode[] nodes = new INode[size];
		nodeList.toArray(nodes);
		ExpNode exp = new ExpNode(nodes);
		return exp;
	}

	/** 
	 * 扫描一个维字段或维层次字段
	 * @param dim 维字段或维层次字段
	 * @param tokens
	 * @param start
	 * @param next
	 * @param refTable
	 * @return
	 */
	private static FieldNode scanDimField(IDimNode dim, Token[] tokens, int start, int next, TableNode refTable) {
		String dimName = tokens[start].getString();
		// An unrecognized dimension name is accepted only when there is exactly one dimension. In
		// that case the chain starts from refTable's first by-field and the token itself is parsed
		// as its field; with several dimensions it is a syntax error.
		int index = dim.getDimIndex(dimName);
		if (index == -1) {
			// dim写错了，或没有写，直接屏蔽掉
			if (dim.getDimCount() == 1) {
				FieldNode fieldNode = refTable.getByField(0);
				return scanField(fieldNode, tokens, start, next);
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}
		} else {
			// A matched name is consumed. If it stands alone it yields that dimension's by-field
			// node; a following '.' and name chain onto that node.
			start++;
			FieldNode fieldNode = refTable.getByField(index);
			if (start == next) {
				return fieldNode;
			} else if (tokens[start].getType() == '.') {
				++start;
				if (start == next || tokens[start].getType() != '\1') {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				} else {
					return scanField(fieldNode, tokens, start, next);
				}
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}
		}
	}

	// 解析维字段表达式中的函数
	private static FunctionNode scanDimFunction(IDimNode dim, Token[] tokens, int start, int end, TableNode refTable) {
		String name = tokens[start++].getString();
		String opt = null;
		if (tokens[start].getType() == '@') {
			// 函数参数
			opt = tokens[start++].getOriginString();
		}
		// 跳过左括号
		start++;
		ExpNode param = scanDimExp(dim, tokens, start, end, refTable);
		return new FunctionNode(name, opt, param);
	}

	/***
	 * 用field替换公式中的?
	 * @param field
	 * @param level
	 * @return
	 */
	public static String convert(String field, LevelFunction level) {
		// Substitutes the field text for the ? placeholder in the level's formula, e.g. formula
		// year(?) with field d gives year(d).
		String formula = level.getFormula();
		return StringUtils.replace(formula, "?", field);
	}

	/**
	 * 判断并替换别名域
	 * @param node
	 * @return
	 */
	public static INode replaceAliasField(INode node) {
		// An alias field is expanded into its defining expression, rebound to this node's left
		// table node. It is wrapped in a ParenNode carrying the alias name, so the expression
		// keeps its own precedence inside the surrounding expression.
		if (!(node instanceof FieldNode)) {
			return node;
		} else {
			FieldNode fieldNode = (FieldNode) node;
			IField field = fieldNode.getField();
			if (field instanceof AliasField) {
				ExpNode expNode = ((AliasField) field).getExpNode();
				expNode.replaceTableNode(fieldNode.getLeft());
				ParenNode paren = new ParenNode(expNode);
				paren.setAliasName(field.getName());
				return paren;
			} else {
				return node;
			}
		}
	}
}
