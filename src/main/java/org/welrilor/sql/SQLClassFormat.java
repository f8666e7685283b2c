/*
 * Builds an SQLClass from an sql-class XML document by reacting to matched elements as the
 * XMLFormat base walks it in xpr. The pattern handlers receive character data as text; otherwise
 * xe.isEnd() tells an element's start from its end. They share the current method's state: the
 * open block, the collected argument types, declared types, order-by clauses and the
 * optional-argument marker, all reset when a sql-method closes. Ref elements must come before any
 * method, and declare elements before the sql element. When the class closes, a bound table adds
 * generated $select, $insert, $update and $delete methods.
 */
package org.welrilor.sql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLFormat;

public class SQLClassFormat extends XMLFormat {
	/**
	 * Gives access to the database, used to look up tables, other sql classes and which database
	 * an apply-to entry accepts.
	 */
	private final SQLClassLoader loader;

	private SQLClass sqlClass;

	/**
	 * Slot 0 holds the bind table or null, and ref tables follow; lookupType searches the non-null
	 * entries in this order.
	 */
	private final List<Table> tables = new java.util.ArrayList<Table>();

	/**
	 * The same map object is handed to the SQLClass before methods are added to it.
	 */
	private Map<String, SQLMethod> methods; // <methodName,SQLMethod>

	/**
	 * Set when the first accepted sql element of the current method closes; later sql elements of
	 * that method are skipped.
	 */
	private boolean sqlIdentified;

	/**
	 * Innermost open block: nested elements replace it with a child that points back to it, and
	 * restore the parent when they close.
	 */
	private SQLBlock block; // 语句块

	/**
	 * Argument names and types for the current method, turned into the statement's argument type
	 * at method end and then reset.
	 */
	private final org.welrilor.datatypes.RecordTypeBuilder sqlargs = new org.welrilor.datatypes.RecordTypeBuilder();

	private org.welrilor.datatypes.RecordTypeBuilder declared;

	/**
	 * Slot 0 is the default order-by and the following slots are the supported ones; see
	 * addOrderBy.
	 */
	private final List<OrderBy> orders = new java.util.ArrayList<OrderBy>();

	/**
	 * Null outside an optional element, "" inside one before any argument, then the name of its
	 * single argument.
	 */
	private String optionalArg;

	private String curSqlMethodName;

	public SQLClassFormat(SQLClassLoader loader) {
		this.loader = loader;
	}

	public SQLClass parse(Object xmlsrc) throws Exception {
		xpr(xmlsrc);
		// Returns the class that onclass built while xpr ran.
		return sqlClass;
	}

	@Pattern("C=/sql-class/^$")
	public void onclass(String text) throws Exception {
		// Start tag: check the name, create the method map and class, and fill tables slot 0.
		if (!xe.isEnd()) {
			String className = xe.attr("name");
			if (className == null)
				throw new SQLClassFormatError("sqlclass must has 'name' attribute");

			className = className.trim();

			if (className.length() == 0)
				throw new SQLClassFormatError("sqlclass's name can not be empty");

			methods = new HashMap<String, SQLMethod>();
			sqlClass = new SQLClass(className, methods);

			String bindTableName = xe.attr("bind-table");
			if (bindTableName == null) {
				// A null keeps index 0 reserved so that tables.get(0) at the class end and ref
				// tables at index 1 and up stay in place.
				tables.add(null);
			} else {
				Table bindTable = loader.database.getTable(bindTableName);
				if (bindTable == null)
					throw new SQLClassFormatError("bind-table " + bindTableName + " do not exists!");

				String[] pks = bindTable.getPrimaryKey(); // must has primary key
				if (pks == null || pks.length == 0)
					throw new SQLClassFormatError("bind-table must has primary key");

				tables.add(bindTable);
			}
		} else {
			// End tag: with a bind table, add the generated methods; user methods may not start
			// with "$", so these names cannot clash.
			Table t = tables.get(0);
			if (t != null) {
				methods.put("$select", new SQLMethod("$select", new SQLTableSelect(t), sqlClass));
				methods.put("$insert", new SQLMethod("$insert", new SQLTableInsert(t), sqlClass));
				methods.put("$update", new SQLMethod("$update", new SQLTableUpdate(t), sqlClass));
				methods.put("$delete", new SQLMethod("$delete", new SQLTableDelete(t), sqlClass));
			}
		}
	}

	@Pattern("$C/ref")
	public void onref(String text) throws Exception {
		// The map gets its first entry when a sql-method closes, so a ref after any method is
		// rejected.
		if (methods != null && !methods.isEmpty())
			throw new SQLClassFormatError("'ref' element must before 'sqlmethod' element");

		String refTableName = xe.attr("table");
		if (refTableName == null)
			throw new SQLClassFormatError("'ref' table must has 'table' attribute");

		// A missing table gives a null entry, which lookupType skips.
		tables.add(loader.database.getTable(refTableName));
	}

	@Pattern("M=$C/sql-method/^$")
	public void onmethod(String text) {
		if (!xe.isEnd()) {
			String methodName = xe.attr("name");
			if (methodName == null || methodName.startsWith("$"))
				throw new SQLClassFormatError("'" + methodName + "' sql-method not has 'name' attribute");

			curSqlMethodName = methodName;

			// Cleared so this method's first accepted sql element gets used.
			sqlIdentified = false;
		} else {
			curSqlMethodName = null;

			String methodName = xe.attr("name");

			if (!sqlIdentified)
				throw new SQLClassFormatError("'" + methodName + "' sqlmethod identifiy error");

			SQLStatement st = new SQLMethodStatement(block, sqlargs.toRecordType());
			// Stored under the lower-cased name, while the SQLMethod keeps the name as written.
			methods.put(methodName.toLowerCase(), new SQLMethod(methodName, st, sqlClass));

			// Per-method state is cleared so the next method starts empty.
			block = null;
			orders.clear();

			sqlargs.reset();
			if (declared != null)
				declared.reset();
		}
	}

	@Pattern("$M/declare")
	public void ondeclaration(String text) {
		// Once sql has closed, new declared types could no longer affect its arguments.
		if (sqlIdentified)
			throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'declare' argument type must before 'sql'");

		if (declared == null)
			declared = new org.welrilor.datatypes.RecordTypeBuilder();

		String name = xe.attr("name");
		String type = xe.attr("type");
		if (name == null || type == null)
			throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'declare' argument must has 'name' and 'type' attribute");

		declared.add(name, type);
	}

	@Pattern("S=$M/sql/^%$")
	public void onsql(String text) {
		// Text goes into the current block; a start tag opens a new root block unless a sql was
		// already accepted or apply-to rejects this database; an end tag marks the method's sql as
		// found.
		if (text != null) {
			block.append(text);
		} else if (!xe.isEnd()) {
			if (sqlIdentified)
				skip();
			else {
				String applyTo = xe.attr("apply-to");
				if (applyTo == null || accepts(applyTo))
					block = new SQLBlock();
				else
					skip();
			}
		} else
			sqlIdentified = true;
	}

	@Pattern("{1}$S//ext/^$")
	public void onext(String text) {
		if (!xe.isEnd()) {
			String type = xe.attr("type");
			if (type == null)
				throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'ext' element must has 'type' attribute");

			// Open an ext block inside the current one and make it current; the end tag returns to
			// the parent.
			block = new SQLExtBlock(block, type);
			block.parent.append(block);
		} else {
			block = block.parent;
		}
	}

	@Pattern("$S//include")
	public void oninclude(String text) throws SQLClassNotFoundException {
		String href = xe.attr("href");
		if (href == null)
			throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'include' element must has 'href' attribute");

		SQLClass hrefClass = null;
		String methodName = null;

		// The href "orders.find" splits at the last dot into class "orders" and method "find";
		// with no dot, or a dot at index 0, the whole href names a method of this class.
		int index = href.trim().lastIndexOf(".");
		if (index <= 0) {
			hrefClass = sqlClass;
			methodName = href;
		} else {
			hrefClass = loader.database.getClass(href.substring(0, index));
			methodName = href.substring(index + 1);
		}

		if (hrefClass == null)
			throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "href class not found");

		SQLMethod hrefMethod = hrefClass.getMethod(methodName);
		SQLMethodStatement st = (SQLMethodStatement) hrefMethod.getStatement();

		org.welrilor.datatypes.RecordType hrefArgs = st.getArgumentsType();
		// The included method's arguments become this method's arguments too.
		for (int i = 0; i < hrefArgs.getCount(); i++) {
			sqlargs.add(hrefArgs.getName(i), hrefArgs.getType(i));
		}

		for (SQLFragment f : st.block.list) { // a copy of plain text: text after the include is joined to it
			block.append(f instanceof SQLPlainText ? new SQLPlainText(((SQLPlainText) f).getText()) : f);
		}
	}

	@Pattern("{1}$S/where/^%$")
	public void onwhere(String text) {
		if (text != null) {
			block.append(text);
		} else if (!xe.isEnd()) {
			// Open a where block inside the current one and make it current.
			block = new SQLWhere(block);
			block.parent.append(block);
		} else {
			block = block.parent;
		}
	}

	@Pattern({ "$S//?d", "$S//?list", "$S//?within", "$S//?identity" })
	public void onarg(String target, String name) {
		// target is which of d, list, within or identity matched, and name is the attribute value.
		target = target.toLowerCase();

		name = name.trim();

		org.welrilor.datatypes.BasicType t = null;

		boolean notNull = true;
		// Name "id?" gives notNull false and name "id"; only d arguments may be optional.
		if (name.endsWith("?")) { // optional argument
			notNull = false;
			name = name.substring(0, name.length() - 1);
		}

		if (!notNull && !target.equals("d"))
			throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'" + name + "' arg can not be optional");

		if (target.equals("d")) {
			t = lookupType(name, 0, true);

			if (notNull)
				block.append(new SQLArgNotNull(name, t));
			else
				block.append(new SQLArg(name, t));
		} else if (target.equals("identity")) {
			// Identity arguments always take the string type and skip the type lookup.
			sqlargs.add(name, org.welrilor.datatypes.BasicType.STRING);
			block.append(new SQLArgIdentity(name));
		} else if (target.equals("list")) {
			t = lookupType(name, org.welrilor.datatypes.BasicType.ARRAY_MODE, true);
			block.append(new SQLArgList(name, t));
		} else if (target.equals("within")) {
			t = lookupType(name, org.welrilor.datatypes.BasicType.RANGE_MODE, true);
			block.append(new SQLArgRange(name, t));
		}

		// Inside an optional element the first argument name is recorded; a later argument with
		// another name, compared without case, is rejected.
		if (optionalArg != null) {
			if (optionalArg.length() > 0 && !optionalArg.equalsIgnoreCase(name))
				throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'optional' has more than one argument");
			else if (optionalArg.length() == 0)
				optionalArg = name;
		}
	}

	@Pattern("{1}$S/order-by/%$")
	public void onorderby(String text) {
		if (text != null) {
			// Text inside order-by is the default clause; the end tag appends the collected
			// clauses as one SQLOrders fragment.
			addOrderBy(text, true);
		} else {
			block.append(new SQLOrders(orders));
			orders.clear();
		}
	}

	@Pattern("{1}$S/order-by/or/%")
	public void onorderbysupport(String text) {
		// Each or element adds a supported clause.
		addOrderBy(text, false);
	}

	@Pattern("{1}$S//if/^%$")
	public void onif(String text) {
		if (text != null) {
			block.append(text);
		} else if (!xe.isEnd()) {
			// If blocks are TestBlocks of kind 1; ontest fills in the test, which must exist by
			// the end tag.
			block = new TestBlock(block, 1);
			block.parent.append(block);
		} else {
			if (((TestBlock) block).getTest() == null)
				throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'if' block must has expr");
			block = block.parent;
		}
	}

	@Pattern("{1}$S//case/^$")
	public void oncase(String text) {
		if (!xe.isEnd()) {
			block = new CaseBlock(block);
			block.parent.append(block);
		} else {
			// A case must contain at least one when or else.
			if (block.list.isEmpty())
				throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'case' block can not be empty");
			block = block.parent;
		}
	}

	@Pattern("{1}$S//case/when/^%$")
	public void oncasewhen(String text) {
		if (text != null) {
			block.append(text);
		} else if (!xe.isEnd()) {
			// When blocks (kind 2) are only attached when the current block is a case block.
			block = new TestBlock(block, 2);
			if (block.parent instanceof CaseBlock)
				((CaseBlock) block.parent).append(block);
		} else {
			if (((TestBlock) block).getTest() == null)
				throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "'when' block must has expr");
			block = block.parent;
		}
	}

	@Pattern("{1}$S//case/else/^%$")
	public void oncaseelse(String text) {
		if (text != null) {
			block.append(text);
		} else if (!xe.isEnd()) {
			// Else blocks are TestBlocks of kind 3 and carry no test.
			block = new TestBlock(block, 3);
			block.parent.append(block);
		} else {
			block = block.parent;
		}
	}

	@Pattern({ "{1}$S//if/?test", "{1}$S//case/when/?test" })
	public void ontest(String test, String expr) {
		((TestBlock) block).setTest(parseExpr(expr));
	}

	@Pattern("{1}$S//optional/^%$")
	public void onoptional(String text) {
		if (text != null) {
			block.append(text);
		} else if (!xe.isEnd()) {
			// Optional elements cannot nest, since optionalArg is not null inside one.
			if (optionalArg != null)
				throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, 'optional' args error");

			optionalArg = "";
			block = new TestBlock(block, 4);
			block.parent.append(block);
		} else {
			// Compares with the same literal reference set at the start tag, so it holds only
			// while no argument was recorded.
			if (optionalArg == "")
				throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, 'optional' no args");

			((TestBlock) block).setTest(parseExpr(optionalArg));
			block = block.getParent();
			optionalArg = null;
		}
	}

	@Pattern("$S//string/^%$")
	public void onstring(String text) {
		if (text != null) {
			block.append(text);
		} else if (!xe.isEnd()) {
			block = new SQLString(block);
			block.parent.append(block);
		} else {
			block = block.parent;
		}
	}

	@Pattern("*")
	public void onerror(String text) {
		throw new SQLClassFormatError("not matched element: '" + xe.name() + "'");
	}

	/**
	 * Lookup order: arguments already collected (returned as stored, whatever the mode), then
	 * declared types, then table columns; the last two convert to array or range type by mode. For
	 * example, list "ids" with declared type int gives int's array type, recorded in sqlargs when
	 * needAdd is set.
	 */
	private org.welrilor.datatypes.BasicType lookupType(String name, int mode, boolean needAdd) // mode ==> 0:,1:array,2:within
	{
		name = name.toLowerCase();

		org.welrilor.datatypes.BasicType t = sqlargs.getType(name);
		if (t != null)
			return t;

		if (declared != null) {
			t = declared.getType(name);
			if (t != null) {
				if (mode == org.welrilor.datatypes.BasicType.ARRAY_MODE)
					t = t.arrayType();
				else if (mode == org.welrilor.datatypes.BasicType.RANGE_MODE)
					t = t.rangeType();

				if (needAdd)
					sqlargs.add(name, t);

				return t;
			}
		}

		for (Table o : tables) {
			if (o == null)
				continue;

			org.welrilor.datatypes.RecordType rt = o.getType();
			if (rt.indexOf(name) < 0)
				continue;

			t = rt.getType(name);
			if (t != null) {
				if (mode == org.welrilor.datatypes.BasicType.ARRAY_MODE)
					t = t.arrayType();
				else if (mode == org.welrilor.datatypes.BasicType.RANGE_MODE)
					t = t.rangeType();

				if (needAdd)
					sqlargs.add(name, t);

				return t;
			}
		}

		throw new SQLClassFormatError("'" + curSqlMethodName + "' sql-method, " + "not defined argument type :'" + name + "'");
	}

	private void addOrderBy(String text, boolean asDefault) {
		OrderBy orderBy = OrderBy.parseClause(text);

		for (int n = orderBy.getColumnCount(), i = 0; i < n; i++) {
			OrderByColumn c = orderBy.getColumn(i);
			String name = c.getName().trim();
			// Order-by columns are typed but not recorded as arguments.
			c.setType(lookupType(name, 0, false));
		}

		if (asDefault) {
			// Trace: default A first gives [A, A]; supported B first gives [null, B], then default
			// A gives [null, B, A] and finally [A, B, A]. A second default throws.
			if (orders.isEmpty()) { // as the default orderBy and support
				orders.add(orderBy);
				orders.add(orderBy);
			} else {
				if (orders.get(0) != null)
					throw new SQLClassFormatError();

				if (!orders.contains(orderBy))
					orders.add(orderBy);
				orders.set(0, orderBy);
			}
		} else { // as support orderBy
			if (orders.isEmpty()) // add the default orderBy
				orders.add(null);
			if (!orders.contains(orderBy))
				orders.add(orderBy);
		}
	}

	private Expr parseExpr(String expr) {
		SQLArg left = null;

		int op = 0;
		String right = null;

		// Operators are tried in the order >=, <=, >, <, !=, =, and the first one found past index
		// 0 wins. Codes: 1 '=', 2 '!=', 3 '>', 4 '>=', 5 '<', 6 '<='.
		int idx = expr.indexOf(">=");
		String t = null;

		if (idx <= 0) {

			idx = expr.indexOf("<=");
			if (idx <= 0) {
				idx = expr.indexOf(">");
				if (idx <= 0) {
					idx = expr.indexOf("<");
					if (idx <= 0) {
						idx = expr.indexOf("!=");
						if (idx <= 0) {
							idx = expr.indexOf("=");
							if (idx >= 0)
								op = 1;
						} else {// !=
							op = 2;
						}
					} else {
						op = 5;
					}
				} else {
					op = 3;
				}
			} else {
				op = 6;
			}

		} else {
			op = 4;
		}

		if (idx > 0) {
			t = expr.substring(0, idx).trim();
			// Even codes are the two-character operators: "age>=18" gives idx 3, op 4, t "age",
			// right "18".
			if (op % 2 == 0)
				right = expr.substring(idx + 2).trim();
			else
				right = expr.substring(idx + 1).trim();
		} else {
			t = expr.trim();
		}

		org.welrilor.datatypes.BasicType type = lookupType(t, 0, true);

		left = new SQLArgNotNull(t, type);
		// cast
		if (type instanceof org.welrilor.datatypes.StringType && right != null) {
			// String constants must be quoted: "name='x'" gives right "x".
			if (right.charAt(0) != '\'' || right.charAt(right.length() - 1) != '\'')
				throw new SQLClassFormatError("string expr constant must in ''");

			right = right.substring(1, right.length() - 1);
		}

		return new Expr(left, op, type.cast(right));
	}

	private boolean accepts(String applyTo) {
		// Entries are separated by commas, each "db" or "db/x"; the first entry the database
		// accepts makes this true.
		String dbList[] = applyTo.split(",");

		for (int i = 0; i < dbList.length; i++) {
			String[] arr = dbList[i].trim().split("/");
			if (arr.length == 1 && loader.database.accepts(arr[0], null))
				return true;
			else if (arr.length == 2 && loader.database.accepts(arr[0], arr[1]))
				return true;
		}

		return false;
	}
}
