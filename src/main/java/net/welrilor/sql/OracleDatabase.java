/*
 * Adapts the generic Database base to Oracle. A jdbc:oracle: URL becomes an OracleDataSource, and
 * a jndi: URL names a DataSource with optional credentials; every connection has auto-commit off.
 * typeOf gives Oracle-specific mappings for unscaled NUMBER, DATE and TIMESTAMP columns, and
 * REPEATABLE_READ is raised to SERIALIZABLE. buildSQL wraps the query in rownum subqueries for
 * paging or in count(*) for counting, then clears the hook's prefix and suffix.
 */
package net.welrilor.sql;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Types;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.Record;
import org.welrilor.sql.Database;
import org.welrilor.sql.SQLBlock;
import org.welrilor.sql.SQLContext;
import org.welrilor.sql.SQLHook;
import org.welrilor.sql.SQLMethod;
import org.welrilor.sql.TransactionIsolation;
import org.welrilor.util.Strings;

public class OracleDatabase extends Database {
    private final DataSource dataSource;
    private String userName;
    private String passWord;

    /**
     * The jndi form is "jndi:name:user/password". For example, "jndi:jdbc/ora:app/pw" gives the
     * name jdbc/ora, user app and password pw. If the part after the colon has no slash, the
     * password is null; if there is more than one colon, no credentials are taken. The
     * java:comp/env/ retry happens only on NameNotFoundException.
     */
    public OracleDatabase(String url) throws Exception {
	if (url.startsWith("jdbc:oracle:")) {
	    OracleDataSource ods = new OracleDataSource();
	    ods.setURL(url);
	    this.dataSource = ods;
	} else if (url.startsWith("jndi:")) {
	    String jndiURL = url.substring("jndi:".length());
	    String[] urls = jndiURL.split(":");
	    String jndiName = urls[0];
	    if (urls.length == 2) {
		String[] users = urls[1].split("/");
		this.userName = users[0];
		this.passWord = users.length > 1 ? users[1] : null;
	    }
	    System.out.println("jndiName:" + jndiName);

	    Object ds = null;
	    try {
		ds = new InitialContext().lookup(jndiName);
	    } catch (NameNotFoundException e) {
		System.out.println("lookup Exception:" + jndiName);
		ds = new InitialContext().lookup("java:comp/env/" + jndiName);
	    }
	    this.dataSource = (DataSource) ds;
	} else
	    throw new IllegalArgumentException("Unknown url: " + url);
    }

    /**
     * userName stays null, so getConnection uses the no-argument DataSource call.
     */
    public OracleDatabase(DataSource ds) {
	this.dataSource = ds;
    }

    @Override
    protected boolean accepts(String dbname, String dbversion) {
	return "oracle".equalsIgnoreCase(dbname);
    }

    @Override
    protected Connection getConnection() throws Exception {
	Connection con = null;

	// Credentials parsed from a jndi: URL are used only when a user name is present.
	if (Strings.isNotEmpty(this.userName)) {
	    con = this.dataSource.getConnection(this.userName, this.passWord);
	} else {
	    con = this.dataSource.getConnection();
	}
	con.setAutoCommit(false);
	return con;
    }

    @Override
    protected BasicType typeOf(String colname, int sqltype, String dtname, int precision, int scale) {
	// Oracle's driver reports scale -127 for a NUMBER declared without scale, so these columns are
	// mapped to DECIMAL instead of going to the base mapping.
	if ((sqltype == Types.NUMERIC || sqltype == Types.DECIMAL) && scale == -127) {
	    return BasicType.DECIMAL;
	} else {
	    // The type name is compared in lower case. "date" maps with 's', and every name that
	    // starts with "timestamp", time-zone variants included, maps with 'f'.
	    String dt = dtname.toLowerCase();
	    if (dt.equals("date"))
		return BasicType.DATE('Y', 's');
	    else if (dt.startsWith("timestamp"))
		return BasicType.DATE('Y', 'f');
	    return super.typeOf(colname, sqltype, dtname, precision, scale);
	}
    }

    @Override
    protected int ceilTransactionIsolation(TransactionIsolation level) {
	// Oracle has no REPEATABLE_READ level, so it is raised to the next stricter one; every other
	// level passes its jdbcLevel through.
	if (level == TransactionIsolation.REPEATABLE_READ)
	    return Connection.TRANSACTION_SERIALIZABLE; // REPEATABLE_READ 提升为 SERIALIZABLE
	else
	    return level.jdbcLevel;
    }

    // ======================================================
    // 支持rownum子句，自定义记录个数和起始记录号，适用于Oracle。
    private static final SQLBlock COUNT_PREFIX = new SQLBlock();
    private static final SQLBlock COUNT_SUFFIX = new SQLBlock();
    static {
	// These shared static blocks are reused by every counting hook and are never changed after
	// this initializer.
	COUNT_PREFIX.append("select count(*) as totalrows from (");
	COUNT_SUFFIX.append(") table_");
    }

    @Override
    protected String buildSQL(SQLMethod method, Record args, SQLContext sqlctx) {
	Record pagingInfo = sqlctx.getAnnex("page");
	// 按照输入分页参数，直接分页。
	if (pagingInfo != null && pagingInfo.getInt("startrowno") >= 0) {
	    SQLHook hook = sqlctx.getHook();
	    if (hook == null) {
		hook = new SQLHook();
		sqlctx.setHook(hook);
	    }
	    SQLBlock prefix = new SQLBlock();
	    SQLBlock suffix = new SQLBlock();
	    hook.setPrefix(prefix);
	    hook.setSuffix(suffix);

	    // Oracle assigns rownum as rows come out, so a direct "rownum > n" never matches. The
	    // inner query therefore saves rownum as rownum_ for the outer filter. With pagesize 10,
	    // startrowno 20 keeps rownum up to 30 and then rownum_ above 20, which gives rows 21 to
	    // 30.
	    int startRowno = pagingInfo.getInt("startrowno");
	    int pageSize = pagingInfo.getInt("pagesize");
	    // 首页只用 rownum 截取前 pageSize 行；其后再按 rownum_ 过滤掉起始行之前的记录
	    if (startRowno <= 0) {
		prefix.append("select * from (select table_.* from (");
		suffix.append(") table_ where rownum <=" + pageSize + ")");
	    } else {
		prefix.append("select * from ( select table_.*, rownum rownum_ from (");
		suffix.append(") table_ where rownum <=" + (startRowno + pageSize) + ") where rownum_ > " + startRowno);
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

	// The prefix and suffix are cleared so the hook, which stays on the context, brings no paging
	// or count text into the next build.
	SQLHook hook = sqlctx.getHook();
	if (hook != null) {
	    hook.setPrefix(null);
	    hook.setSuffix(null);
	}
	return sql;
    }

    private Charset charset;

    @Override
    public void setCharset(String cs) {
	this.charset = Charset.forName(cs);
    }

    @Override
    protected Charset getCharset() {
	return charset;
    }

}
