/*
 * Runs sqlclass methods on MariaDB through the SQLService that the Application hands the test.sql
 * modulet. Each test passes its work as a SqlModulet.Body lambda; run() stores it in the static
 * SqlModulet.body and runs the modulet, so run must not be called from two threads at once.
 * Results are read both from the output message the body fills and, once the modulet has ended,
 * from the database through count(), which shows what was committed. ORGS and ITEMS are reloaded
 * before each test.
 */
package net.welrilor.sql;

import static net.welrilor.sql.SqlApp.scalar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.welrilor.core.Application;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrilor.core.Message;
import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.RandomPagingAnnex;
import org.welrilor.datatypes.Range;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.Recordset;
import org.welrilor.sql.BatchArguments;
import org.welrilor.sql.SQLContext;
import org.welrilor.sql.SQLMethod;
import org.welrilor.util.MapArguments;

/** sqlclass methods through the SQLService that the Application hands a modulet, on MariaDB. */
public class SQLServiceTest {

	/**
	 * Shared by all tests and started once for the class.
	 */
	static Application app;

	@BeforeClass
	public static void startApplication() throws Exception {
		SqlApp.sql("CREATE TABLE IF NOT EXISTS ORGS (ID VARCHAR(10) PRIMARY KEY, NAME VARCHAR(20))",
				"CREATE TABLE IF NOT EXISTS ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20), ORG VARCHAR(10), QTY INT)");
		app = SqlApp.start(new Application(), "");
	}

	@Before
	public void fixtures() throws Exception {
		// Four items: pen and ink of org a with qty 5 and 20, cup of org b with 50, mug of org c
		// with 0.
		SqlApp.sql("DELETE FROM ITEMS", "DELETE FROM ORGS",
				"INSERT INTO ORGS VALUES ('a','Org A'),('b','Org B'),('c','Org C')",
				"INSERT INTO ITEMS VALUES (1,'pen','a',5),(2,'ink','a',20),(3,'cup','b',50),(4,'mug','c',0)");
	}

	static Message run(SqlModulet.Body body) throws Exception {
		SqlModulet.body = body;
		// The input is a new, empty instance of the interface's input schema.
		Message input = app.getModuletInterface("test.sql").getInputSchema().newInstance();
		return SqlApp.run(app, "test.sql", input, null);
	}

	static Record args(SQLMethod m, Object... nameValues) {
		Record r = m.newArguments();
		// Reads name, value pairs; an odd count throws ArrayIndexOutOfBoundsException at the last
		// name.
		for (int i = 0; i < nameValues.length; i += 2) r.set((String) nameValues[i], nameValues[i + 1]);
		return r;
	}

	static List<Object> column(Recordset rs, String name) throws Exception {
		List<Object> l = new ArrayList<Object>();
		// Reads to the end and closes the recordset.
		for (Record r; (r = rs.next()) != null;) l.add(r.get(name));
		rs.close();
		return l;
	}

	static long count(String where) throws Exception {
		// The where text goes into the SQL as it is.
		return ((Number) scalar("select count(*) from ITEMS where " + where)).longValue();
	}

	@Test
	public void queryWithBoundArgumentFillsTheOutput() throws Exception {
		Message out = run((sql, in, o) -> {
			SQLMethod m = sql.getMethod("test.items.byId");
			SQLContext ctx = sql.newContext();
			// The same context serves two invokes in a row.
			assertEquals("pen", sql.invoke(m, args(m, "id", 1), ctx).next().getString("uname"));
			Record r = sql.invoke(m, args(m, "id", 2), ctx).next(); // the same context again
			o.set("a", r.getString("uname"));
			// queryRecord answers the first record; the int qty is widened to long for the output
			// field b.
			o.set("b", (long) sql.queryRecord(m, args(m, "id", 3)).getInt("qty"));
			assertEquals(4, sql.queryScalar(m, args(m, "id", 4)));
			// The argument record made for byId serves withOrg too, which answers the item's name
			// joined with its org's name.
			Record j = sql.queryRecord(sql.getMethod("test.items.withOrg"), args(m, "id", 3));
			assertEquals("cup/Org B", j.getString("name") + "/" + j.getString("oname"));
		});
		assertNull(out.getStatusText());
		assertEquals("ink", out.getString("a"));
		assertEquals(50L, out.getLong("b"));
	}

	@Test
	public void insertUpdateDeleteAndTheBoundTablesMethods() throws Exception {
		Message out = run((sql, in, o) -> {
			SQLMethod add = sql.getMethod("test.items.add");
			// add inserts one row; setQty for org a changes the two rows pen and ink; remove for
			// org b deletes cup.
			sql.invoke(add, args(add, "id", 5, "name", "cap", "org", "c", "qty", 1));
			assertEquals(1, sql.getUpdateCount());
			SQLMethod set = sql.getMethod("test.items.setQty");
			sql.invoke(set, args(set, "org", "a", "qty", 9));
			assertEquals(2, sql.getUpdateCount());
			SQLMethod remove = sql.getMethod("test.items.remove");
			sql.invoke(remove, args(remove, "org", "b"));
			assertEquals(1, sql.getUpdateCount());

			SQLMethod ins = sql.getMethod("test.itemtable.$insert");
			sql.invoke(ins, args(ins, "id", 6, "name", "jar", "org", "b", "qty", 3));
			sql.invoke(ins, args(ins, "id", 7, "name", "mop", "org", "a", "qty", 2));
			SQLMethod upd = sql.getMethod("test.itemtable.$update");
			// A map present with a null value sets the column to NULL, and a column missing from
			// the map is left as it was, so row 7 keeps org 'a' and gets qty NULL.
			Map<String, Object> m = new HashMap<String, Object>(); // the columns to change, no more
			m.put("id", 7);
			m.put("name", "broom");
			m.put("qty", null);
			sql.invoke(upd, new MapArguments<String, Object>(m));
			// Given as a full record, the update changes the one row with id 6.
			sql.invoke(upd, args(upd, "id", 6, "name", "jug", "org", "b", "qty", 4));
			assertEquals(1, sql.getUpdateCount());
			SQLMethod sel = sql.getMethod("test.itemtable.$select");
			o.set("a", sql.queryRecord(sel, args(sel, "id", 6)).getString("name"));
			SQLMethod del = sql.getMethod("test.itemtable.$delete");
			sql.invoke(del, args(del, "id", 5));
			assertEquals(1, sql.getUpdateCount());
		});
		assertNull(out.getStatusText());
		assertEquals("jug", out.getString("a"));
		assertEquals(2, count("QTY = 9"));
		assertEquals(0, count("ORG = 'b' and ID = 3"));
		assertEquals(1, count("ID = 6 and QTY = 4"));
		assertEquals(0, count("ID = 5"));
		assertEquals(1, count("ID = 7 and NAME = 'broom' and QTY is null and ORG = 'a'"));
	}

	/**
	 * Answers one argument record per row, then null; rows[i++][2] reads the last value before
	 * stepping to the next row. Each row gets org "c".
	 */
	static BatchArguments batch(final SQLMethod m, final Object[][] rows) {
		return new BatchArguments() {
			int i;
			public Record nextArguments() {
				return i < rows.length ? args(m, "id", rows[i][0], "name", rows[i][1], "org", "c", "qty", rows[i++][2]) : null;
			}
		};
	}

	@Test
	public void batchesOnMethodsAndBoundTables() throws Exception {
		Message out = run((sql, in, o) -> {
			SQLMethod add = sql.getMethod("test.items.add");
			// One update count of 1 for each row, on a method as on a bound table's $insert.
			assertArrayEquals(new int[] {1, 1}, sql.invokeBatch(add, batch(add, new Object[][] {{10, "x", 1}, {11, "y", 2}}), null));
			SQLMethod ins = sql.getMethod("test.itemtable.$insert");
			assertArrayEquals(new int[] {1, 1}, sql.invokeBatch(ins, batch(ins, new Object[][] {{12, "z", 3}, {13, "w", 4}}), null));
			sql.setLogger(null);
			// The second id is not a number, and invokeBatch throws IllegalArgumentException whose
			// message holds that value.
			final Object[] ids = {14, "not a number", 15};
			try {
				sql.invokeBatch(add, new BatchArguments() {
					int i;
					public Arguments nextArguments() {
						if (i == ids.length) return null;
						Map<String, Object> m = new HashMap<String, Object>();
						m.put("id", ids[i++]);
						m.put("name", "v");
						m.put("org", "c");
						m.put("qty", 1);
						return new MapArguments<String, Object>(m);
					}
				}, null);
				fail();
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("not a number"));
			}
		});
		assertNull(out.getStatusText());
		// All four rows of the two successful batches are in ITEMS after the modulet ends.
		assertEquals(4, count("ID between 10 and 13"));
	}

	@Test
	public void pagingLimitsCountsAndReadsTheAnnex() throws Exception {
		Message out = run((sql, in, o) -> {
			SQLMethod below = sql.getMethod("test.items.below");
			SQLContext ctx = sql.newContext();
			// One row a page: startrowno 0 gives id 2, 1 gives id 3. The page record is changed in
			// place between calls and the next invoke sees the change.
			Record page = RandomPagingAnnex.TYPE.newInstance();
			page.set("pagesize", 1);
			page.set("startrowno", 0L);
			ctx.setAnnex("page", page);
			assertEquals("[2]", column(sql.invoke(below, null, ctx), "id").toString());
			page.set("startrowno", 1L);
			assertEquals("[3]", column(sql.invoke(below, null, ctx), "id").toString());
			// With startrowno -1 and the count flag on, the first record carries totalrows, 3
			// here.
			page.set("startrowno", -1L);
			ctx.setCountFlag(true);
			o.set("b", ((Number) sql.invoke(below, null, ctx).next().get("totalrows")).longValue());
		});
		assertNull(out.getStatusText());
		assertEquals(3L, out.getLong("b"));
	}

	@Test
	public void blocksChooseTheirText() throws Exception {
		Message out = run((sql, in, o) -> {
			SQLMethod find = sql.getMethod("test.items.find");
			// The optional blocks of find take part only for the arguments given: n alone yields
			// [3, 2], n with org and kind yields [1], no arguments every row by descending id.
			assertEquals("[3, 2]", column(sql.invoke(find, args(find, "n", 10)), "id").toString());
			assertEquals("[1]", column(sql.invoke(find, args(find, "n", 0, "org", "a", "kind", "small")), "id").toString());
			assertEquals("[4, 3, 2, 1]", column(sql.invoke(find, args(find)), "id").toString());
			SQLMethod within = sql.getMethod("test.items.within");
			// The answer [2, 3] matches the fixture's qty values 20 and 50, with 5 left out by the
			// open bound "(".
			Record q = args(within, "q", new Range<Integer>('(', 5, 50, ']'));
			assertEquals("[2, 3]", column(sql.invoke(within, q), "id").toString());
			SQLContext plain = sql.newContext();
			// With the prepare flag off the same method and range give the same rows.
			plain.setPrepareFlag(false);
			assertEquals("[2, 3]", column(sql.invoke(within, q, plain), "id").toString());
			SQLMethod same = sql.getMethod("test.items.same");
			assertEquals("[1, 2]", column(sql.invoke(same, args(same, "d", new java.math.BigDecimal("1.5"))), "id").toString());
			SQLMethod base = sql.getMethod("test.items.base"); // included in another method, whose text goes on
			assertEquals(3, column(sql.invoke(base, args(base, "n", 0)), "id").size());
			try {
				// A sqlclass that cannot be read fails getMethod with a RuntimeException whose
				// cause is SQLClassFormatError.
				sql.getMethod("test.broken.m");
				fail();
			} catch (RuntimeException e) {
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof org.welrilor.sql.SQLClassFormatError);
			}
		});
		assertNull(out.getStatusText());
	}

	@Test
	public void modulesCommitOrRollBackWithSavepoints() throws Exception {
		// Row 20 is undone by rolling back to s1; rows 21 and 22 stay once the modulet ends
		// normally, though s2 is never released.
		assertNull(run((sql, in, o) -> {
			SQLMethod add = sql.getMethod("test.items.add");
			sql.setSavepoint("s1");
			sql.invoke(add, args(add, "id", 20, "name", "a", "org", "a", "qty", 1));
			sql.rollbackTo("s1");
			sql.invoke(add, args(add, "id", 21, "name", "b", "org", "a", "qty", 1));
			sql.setSavepoint("s2");
			sql.invoke(add, args(add, "id", 22, "name", "c", "org", "a", "qty", 1));
		}).getStatusText());
		assertEquals(0, count("ID = 20"));
		assertEquals(2, count("ID in (21, 22)"));

		// An exception from the body answers ERROR and leaves no trace of row 23.
		assertEquals("ERROR", run((sql, in, o) -> {
			SQLMethod add = sql.getMethod("test.items.add");
			sql.invoke(add, args(add, "id", 23, "name", "d", "org", "a", "qty", 1));
			throw new IllegalStateException("undo");
		}).getStatusCode());
		assertEquals(0, count("ID = 23"));

		assertNull(run((sql, in, o) -> {
			SQLMethod add = sql.getMethod("test.items.add");
			sql.invoke(add, args(add, "id", 24, "name", "e", "org", "a", "qty", 1));
			// With end(true) called inside the body, row 24 is there afterwards.
			sql.end(true);
		}).getStatusText());
		assertEquals(1, count("ID = 24"));

		assertNull(run((sql, in, o) -> {
			SQLMethod add = sql.getMethod("test.items.add");
			sql.setSavepoint("s3");
			sql.invoke(add, args(add, "id", 25, "name", "f", "org", "a", "qty", 1));
			// Rows inserted before and after a commit in the middle of the body are both kept.
			sql.commit();
			sql.invoke(add, args(add, "id", 26, "name", "g", "org", "a", "qty", 1));
		}).getStatusText());
		assertEquals(2, count("ID in (25, 26)"));
	}

	@Test
	public void databaseErrorsReachTheCallerAsTheirMessageText() throws Exception {
		Message out = run((sql, in, o) -> {
			SQLMethod add = sql.getMethod("test.items.add");
			// Id 1 is already in ITEMS, so the insert fails; the status text is "Already there: "
			// followed by the database's duplicate key message.
			sql.invoke(add, args(add, "id", 1, "name", "dup", "org", "a", "qty", 1));
		});
		assertEquals("ERROR", out.getStatusCode());
		assertTrue(out.getStatusText(), out.getStatusText().startsWith("Already there: Duplicate entry '1'"));
	}
}
