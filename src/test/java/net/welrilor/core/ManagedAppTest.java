/*
 * Tests ManagedApp's access control by posting LWS messages to /managed/managed.<modulet> with the
 * user in the X-Test-UID header, which TestUidFilter turns into the UID request attribute. The
 * decisions come from TestManagedApp's AdminService: eve is refused function permission, only org
 * "a" passes the data check, and boss, ann and anyone else get ALL, (a,b) and NONE for the item
 * query. The fixture reloads ITEMS before each test with three rows, one for each of the orgs a, b
 * and c.
 */
package net.welrilor.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.welrilor.test.WebApp.lws;
import static org.welrilor.test.WebApp.post;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import net.welrilor.message.LWS_MessageFormatFactory;
import net.welrilor.sql.SqlApp;

import org.junit.Before;
import org.junit.Test;
import org.welrilor.core.Message;
import org.welrilor.core.MessageSchemaFormat;
import org.welrilor.test.WebApp;

/** ManagedApp's access control through MessageGate in the web application, with the tests' AdminService. */
public class ManagedAppTest {

	/**
	 * LWS bodies of one field: the target org "a", or a null for modulets that need no org.
	 */
	static final String ORG_A = "<d>a</d>", NO_ORG = "<null/>";

	@Before
	public void fixtures() throws Exception {
		SqlApp.sql("CREATE TABLE IF NOT EXISTS ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20), ORG VARCHAR(10), QTY INT)",
				"DELETE FROM ITEMS",
				"INSERT INTO ITEMS VALUES (1,'pen','a',5),(2,'ink','b',20),(3,'cup','c',50)");
	}

	static Message call(String modulet, String uid, String inner) throws Exception {
		// With a null uid no header is sent, so no UID is set and ManagedApp answers NotLogon.
		WebApp.Response r = uid == null ? post("/managed/managed." + modulet, "text/xml", lws(inner))
				: post("/managed/managed." + modulet, "text/xml", lws(inner), "X-Test-UID", uid);
		// Every answer is decoded with the output schema of func.mi, whichever modulet was called.
		return new LWS_MessageFormatFactory().newMessageFormat(new MessageSchemaFormat().parse(
				new FileInputStream("src/test/webapp/WEB-INF/resources/modulets/managed/func.mi"))
				.getOutputSchema(), null).parse(new ByteArrayInputStream(r.body));
	}

	static String status(Message m) {
		return m.getStatusCode() + ": " + m.getStatusText();
	}

	@Test
	public void functionPermission() throws Exception {
		assertEquals("[1, 2, 3]", call("func", "ann@a", NO_ORG).getString("ids"));
		// The user "eve@a" is refused as "eve", the name TestManagedApp checks, so the part from
		// "@" on is gone before the AdminService sees it.
		assertEquals("net.welrilor.core.FunctionPermissionDenied: User eve may not run this service",
				status(call("func", "eve@a", NO_ORG)));
		assertEquals("net.welrilor.core.NotLogon: Please sign on first", status(call("func", null, NO_ORG)));
	}

	@Test
	public void dataPermissionOfTheTargetOrganisation() throws Exception {
		assertNull(call("data", "ann@a", ORG_A).getStatusCode());
		assertEquals("net.welrilor.core.DataPermissionDenied: User ann may not reach the data of this organisation",
				status(call("data", "ann@a", "<d>b</d>")));
	}

	@Test
	public void dataPermissionFiltersTheQuery() throws Exception {
		// The same query gives boss (ALL) every row, ann ((a,b)) the rows of orgs a and b, ids 1
		// and 2, and joe (NONE) no row.
		assertEquals("[1, 2, 3]", call("filter", "boss@x", NO_ORG).getString("ids"));
		assertEquals("[1, 2]", call("filter", "ann@x", NO_ORG).getString("ids"));
		assertEquals("[]", call("filter", "joe@x", NO_ORG).getString("ids"));
	}

	@Test
	public void grantAnnexReachesTheModulet() throws Exception {
		assertEquals("bob", call("func", "ann@a", NO_ORG
				+ "<annex type='http://www.welrilor.net/datatypes/annex#grant'><d>bob</d><d>pw</d></annex>").getString("grantuser"));
	}

	@Test
	public void dataPermissionRules() {
		// valueOf reads "ALL", a list in parentheses and a bare partition name; parts joined by
		// ";" merge. Two lists unite, in no fixed order, hence the sort; ALL absorbs a list; a
		// list with a partition makes a composite printed partition first, as "p1;(a)". COMBINE of
		// no permissions gives NONE.
		assertSame(DataPermission.ALL, DataPermission.valueOf("ALL"));
		assertArrayEquals(new String[] {"a", "b"}, DataPermission.valueOf("(a,b)").getList());
		assertEquals("p1", DataPermission.valueOf("p1").getPartition());
		String[] merged = DataPermission.valueOf("(a,b);(b,c)").getList();
		Arrays.sort(merged);
		assertArrayEquals(new String[] {"a", "b", "c"}, merged);
		assertSame(DataPermission.ALL, DataPermission.valueOf("(a);ALL"));
		DataPermission mixed = DataPermission.valueOf("(a);p1");
		assertTrue(mixed.typeIs(DataPermission.TYPE_COMPOSITE));
		assertEquals("p1;(a)", mixed.toString());
		assertSame(DataPermission.NONE, DataPermission.COMBINE(new DataPermission[0]));
	}
}
