/*
 * Adapts the generic Database base to MySQL. Connections come from DriverManager for a jdbc:mysql:
 * URL, or from a DataSource found through JNDI or passed in, and auto-commit is always turned off.
 * buildSQL sets a LIMIT suffix when a "page" annex gives a start row, or a count(*) wrapper when
 * the context's count flag is set. It lets the base class build the text, then clears the hook
 * again. nextVal keeps sequences in the inherited seqTable: it inserts the initial value once, and
 * after that it raises the stored curval by one.
 */
package net.welrilor.sql;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.Record;
import org.welrilor.sql.Database;
import org.welrilor.sql.SQLBlock;
import org.welrilor.sql.SQLContext;
import org.welrilor.sql.SQLHook;
import org.welrilor.sql.SQLMethod;
import org.welrilor.sql.SQLService;
import org.welrilor.util.BasicLogKinds;
import org.welrilor.util.Logger;
import org.welrilor.util.Strings;

public class MySQLDatabase extends Database {
	private final String url;
	private final DataSource dataSource;
	private Charset charset;

	/**
	 * A jdbc:mysql: URL loads the driver class and leaves dataSource null, so getConnection goes
	 * through DriverManager. A jndi: URL tries the bare name first and, on any failure, tries
	 * again under java:comp/env/. For example, "jndi:jdbc/app" tries "jdbc/app" and then
	 * "java:comp/env/jdbc/app". If the second lookup fails, its exception propagates.
	 */
	public MySQLDatabase(String url) throws Exception {
		this.url = url;

		if (this.url.startsWith("jdbc:mysql:")) {
			this.dataSource = null;
			Class.forName("com.mysql.jdbc.Driver");
		} else if (this.url.startsWith("jndi:")) {
			String name = this.url.substring("jndi:".length());
			Object ds = null;
			try {
				ds = new InitialContext().lookup(name);
			} catch (Throwable e) {
				ds = new InitialContext().lookup("java:comp/env/" + name);
			}
			this.dataSource = (DataSource) ds;
		} else
			throw new IllegalArgumentException("Unknown url: " + url);
	}

	/**
	 * url stays null, so getConnection always draws connections from this DataSource.
	 */
	public MySQLDatabase(DataSource ds) {
		this.url = null;
		this.dataSource = ds;
	}

	@Override
	protected boolean accepts(String dbname, String dbversion) {
		return "mysql".equalsIgnoreCase(dbname);
	}

	@Override
	protected Connection getConnection() throws Exception {
		Connection con;
		if (dataSource != null)
			con = dataSource.getConnection();
		else
			con = DriverManager.getConnection(url);
		// With auto-commit off, every caller must commit or roll back itself, as nextVal does.
		con.setAutoCommit(false);
		return con;
	}

	@Override
	protected BasicType typeOf(String colname, int sqltype, String dtname, int precision, int scale) {
		if (sqltype == Types.NULL) { // 类型未知(Types.NULL)的列按字符串处理
			return BasicType.STRING;
		}
		return super.typeOf(colname, sqltype, dtname, precision, scale);
	}

	// ======================================================
	// 支持limit子句，自定义记录个数和起始记录号，适用于Mysql等数据库。
	private static final SQLBlock COUNT_PREFIX = new SQLBlock();
	private static final SQLBlock COUNT_SUFFIX = new SQLBlock();
	static {
		// These shared static blocks are handed to every counting hook, so they are never changed
		// after this initializer. The derived table needs the table_ alias because MySQL rejects
		// an unaliased subquery in FROM.
		COUNT_PREFIX.append("select count(*) as totalrows from (");
		COUNT_SUFFIX.append(") table_");
	}

	@Override
	protected String buildSQL(SQLMethod method, Record args, SQLContext sqlctx) {
		// Paging wins over counting. A "page" annex whose startrowno is zero or more sets only the
		// LIMIT suffix, even when the count flag is also set.
		Record pagingInfo = sqlctx.getAnnex("page");
		// 按照输入分页参数，直接分页。
		if (pagingInfo != null && pagingInfo.getInt("startrowno") >= 0) {
			SQLHook hook = sqlctx.getHook();
			if (hook == null) {
				hook = new SQLHook();
				sqlctx.setHook(hook);
			}
			int startRowno = pagingInfo.getInt("startrowno");
			int pageSize = pagingInfo.getInt("pagesize");
			// 首页用 LIMIT pageSize，否则用 LIMIT startRowno, pageSize（偏移量从0开始）

			SQLBlock suffix = new SQLBlock();
			hook.setSuffix(suffix);

			// startrowno is used as a zero-based offset. With pagesize 20, startrowno 0 gives "
			// LIMIT 20", and startrowno 40 gives " LIMIT 40, 20", which returns rows 41 to 60.
			if (startRowno <= 0) {
				suffix.append(" LIMIT " + pageSize);
			} else {
				suffix.append(" LIMIT " + startRowno + ", " + pageSize);
			}
		} else if (sqlctx.getCountFlag()) {
			SQLHook hook = sqlctx.getHook();
			if (hook == null) {
				hook = new SQLHook();
				sqlctx.setHook(hook);
			}
			// 不考虑分页计算查询个数
			hook.setPrefix(COUNT_PREFIX);
			hook.setSuffix(COUNT_SUFFIX);
		}

		String sql = super.buildSQL(method, args, sqlctx);

		// The hook stays attached to the context, so its prefix and suffix are cleared after
		// building. Otherwise a later buildSQL on the same context would carry over paging or
		// count text.
		SQLHook hook = sqlctx.getHook();
		if (hook != null) {
			hook.setPrefix(null);
			hook.setSuffix(null);
		}
		return sql;
	}

	@Override
	public void setCharset(String cs) {
		// Charset.forName throws for an unknown or illegal name, and the charset set earlier then
		// stays in place. getCharset returns null until this succeeds.
		charset = Charset.forName(cs);
	}

	@Override
	protected Charset getCharset() {
		return charset;
	}

	// 使用序列表取得序列的下一个值：首次插入初始值，已存在时在当前值上加1
	protected String nextVal(SQLService sqlsvc, String seqName, long initValue, boolean useDBSeq) throws Exception {

		// The check runs before a connection is opened, so a missing seqTable costs no connection.
		if (Strings.isEmpty(seqTable))
			throw new RuntimeException("database not set seqtable");
		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String nextVal = null;

		Logger logger = sqlsvc.getLogger();
		try {
			// The two positional values expect the sequence name first and the value second. A
			// duplicate name is expected to fail with SQLState 23000, which sends control to the
			// catch branch.
			String sql = "insert into " + seqTable + " values(?, ?)";
			stmt = con.prepareStatement(sql);
			stmt.setString(1, seqName);
			stmt.setLong(2, initValue);
			stmt.execute();
			if (logger != null)
				logger.log(BasicLogKinds.SQL, sql);
			// The first call for a name returns initValue itself; for example, initValue 1 returns
			// "1".
			nextVal = String.valueOf(initValue);
			stmt.close();
			con.commit();

		} catch (SQLException sqlE) {
			// 使用insert触发主键重复唯一性约束的异常判断还不准确
			if (sqlE.getSQLState().equalsIgnoreCase("23000")) {
				String sql = "update " + seqTable + " set curval = curval where seqName = ?";
				if (logger != null)
					logger.log(BasicLogKinds.SQL, sql);
				stmt = con.prepareStatement(sql);
				stmt.setString(1, seqName);
				stmt.execute();
				stmt.getUpdateCount();
				// The stored value is read, raised by one, and written back: a stored 7 returns
				// "8" and leaves the row at 8. If no row matches, nextVal stays null, and null is
				// returned after the commit.
				sql = "select curval as seqnum from " + seqTable + " where seqName = ?";
				if (logger != null)
					logger.log(BasicLogKinds.SQL, sql);
				stmt = con.prepareStatement(sql);
				stmt.setString(1, seqName);
				rs = stmt.executeQuery();
				if (rs.next()) {
					nextVal = String.valueOf(Long.parseLong(rs.getString("seqnum")) + 1);
					sql = "update " + seqTable + " set curval = ? where seqName = ?";
					if (logger != null)
						logger.log(BasicLogKinds.SQL, sql);
					stmt = con.prepareStatement(sql);
					stmt.setLong(1, Long.parseLong(nextVal));
					stmt.setString(2, seqName);
					stmt.execute();
				}
				con.commit();
			} else {
				// Any other SQL error undoes the work and is rethrown unchanged.
				con.rollback();
				throw sqlE;
			}
		} finally {
			con.close();
		}
		return nextVal;
	}
}
