package net.welrilor.sql;

import org.welrilor.core.Message;
import org.welrilor.sql.SQLService;
import org.welrilor.util.Config;
import org.welrilor.util.TlsService;

import net.welrilor.core.Modulet;

/** A modulet of the tests' own: it runs the test's body with the SQLService of its database. */
public class SqlModulet implements Modulet {

	public interface Body {
		void run(SQLService sql, Message input, Message output) throws Exception;
	}

	static Body body;

	public void process(Message input, Message output, Config cfg) throws Exception {
		// body is the static field set by SQLServiceTest.run just before the run. If it is still
		// null, this throws a NullPointerException.
		body.run(TlsService.get(SQLService.class), input, output);
	}
}
