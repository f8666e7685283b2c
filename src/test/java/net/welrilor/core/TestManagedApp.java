package net.welrilor.core;

import java.util.ArrayList;
import java.util.List;

import net.welrilor.datatypes.GrantAnnex;
import net.welrilor.sql.SqlApp;

import org.welrilor.core.Message;
import org.welrilor.datatypes.Annex;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.Recordset;
import org.welrilor.sql.Database;
import org.welrilor.sql.SQLService;
import org.welrilor.util.Config;
import org.welrilor.util.TlsService;

/** An application of the tests' own on ManagedApp, with its own AdminService, as users write theirs. */
public class TestManagedApp extends ManagedApp {

	protected AdminService createAdminService() {
		return new AdminService() {
			public boolean checkFunctionPermission(String serviceId, String userId) {
				// Every user but eve may run every service.
				return !userId.equals("eve");
			}

			public boolean checkDataPermission(String serviceId, String userId, String targetOrgId) {
				// Only organisation "a" is reachable, whatever the user.
				return targetOrgId.equals("a");
			}

			public DataPermission queryDataPermission(String serviceId, String userId) {
				// boss sees all, ann organisations a and b, and everyone else nothing.
				return userId.equals("boss") ? DataPermission.valueOf("ALL")
						: userId.equals("ann") ? DataPermission.valueOf("(a,b)") : DataPermission.NONE;
			}
		};
	}

	/** The tests' database setting over the URL of the config file. */
	protected Database createDatabase(String className, String url) throws Exception {
		// Replaces the config file's URL with the tests' database, the one ManagedAppTest fills.
		return super.createDatabase(className, SqlApp.URL);
	}

	/** Lists the items that its user may see, and the grant annex's user. */
	public static class Items implements Modulet {
		public void process(Message input, Message output, Config cfg) throws Exception {
			SQLService sql = TlsService.get(SQLService.class);
			Recordset rs = sql.invoke(sql.getMethod("test.items.visible"), null);
			List<Object> ids = new ArrayList<Object>();
			// Reads until next() answers null.
			for (Record r; (r = rs.next()) != null;) ids.add(r.get("id"));
			rs.close();
			output.set("ids", ids.toString());
			Annex grant = input.getAnnex(GrantAnnex.NAMESPACE);
			// Null when the input carried no grant annex.
			output.set("grantuser", grant == null ? null : grant.getString("userid"));
		}
	}
}
