/*
 * Builds an Application on the test database and runs modulets on it the way a gate would, and
 * runs raw SQL against that same database. start loads an in-memory Config whose common key names
 * the MySQLDatabase class and the URL, then initializes the app with a ServiceContext that reads
 * resources from the test webapp folder. run wraps process between starting and ending the
 * supporting services. sql and scalar each open and close their own JDBC connection.
 */
package net.welrilor.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import net.welrilor.core.Application;

import org.welrilor.core.Message;
import org.welrilor.core.ServiceContext;
import org.welrilor.util.Config;
import org.welrilor.util.TlsService;

/**
 * An Application with the database of the tests (MariaDB, URL from the setting welrilor.test.db.url
 * or WELRILOR_TEST_DB_URL), run as MessageGate runs it; resources from src/test/webapp/WEB-INF/resources.
 */
public class SqlApp {

	/**
	 * Lookup order is the system property first, then the environment variable, then the local
	 * default URL.
	 */
	public static final String URL = System.getProperty("welrilor.test.db.url",
			System.getenv("WELRILOR_TEST_DB_URL") != null ? System.getenv("WELRILOR_TEST_DB_URL")
					: "jdbc:mysql://127.0.0.1:3306/welrilor_test?user=welrilor&password=welrilor");

	public static Application start(Application app, String extraCommonKeys) throws Exception {
		final Config cfg = new Config();
		// The URL is placed inside XML text, so every '&' of its query string must become '&amp;'
		// or the config will not parse; extraCommonKeys is spliced in raw inside the common key,
		// so it must be well-formed XML, with "" for none.
		cfg.load("<config><key name='common'><value name='mode'>prod</value>"
				+ "<key name='modulet'><key name='interface'><value name='path'>/modulets</value></key>"
				+ "<key name='config'><value name='path'>/modulets</value></key></key>"
				+ "<key name='resource'><value name='messages'>/test/sqlmessages.xml</value></key>"
				+ "<key name='database'><key name='main'><value name='class'>net.welrilor.sql.MySQLDatabase</value>"
				+ "<value name='url'>" + URL.replace("&", "&amp;") + "</value></key></key>"
				+ "<key name='sqlclass'><value name='path'>/sql</value></key>" + extraCommonKeys
				+ "</key></config>", null);
		app.init(new ServiceContext() {
			public Config getConfig() { return cfg; }
			public InputStream getResource(String uri) {
				try {
					// The uri is appended to the folder path as is, so it must begin with '/'; a
					// missing file gives null rather than an exception.
					return new FileInputStream(new File("src/test/webapp/WEB-INF/resources" + uri));
				} catch (FileNotFoundException e) {
					return null;
				}
			}
			public Object getAttribute(String key) { return null; }
			public String getRuntimeInfo() { return "test"; }
			public void log(String message) { System.out.println(message); }
			public void log(String message, Throwable throwable) { System.out.println(message + ": " + throwable); }
		});
		return app;
	}

	/** Runs a modulet as MessageGate.doPost does. */
	public static Message run(Application app, String moduletId, Message input, javax.security.auth.Subject subject) throws Exception {
		// Services start before process and end in the finally block, so they are ended even when
		// process throws.
		TlsService tls = app.startSupportingServices(moduletId, input, subject);
		try {
			return app.process(moduletId, input, subject);
		} finally {
			tls.end(null);
		}
	}

	public static void sql(String... statements) throws Exception {
		try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
			// Statements run in order on one connection; the first one that fails stops the rest,
			// and the earlier ones are not rolled back.
			for (String s : statements) st.execute(s);
		}
	}

	public static Object scalar(String query) throws Exception {
		try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
			java.sql.ResultSet rs = st.executeQuery(query);
			// Only the first column of the first row is read, so both an empty result and a SQL
			// NULL give null.
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
