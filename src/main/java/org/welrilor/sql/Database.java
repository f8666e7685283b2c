/*
 * Base for a database back end: subclasses supply connections, the charset and what they accept,
 * while this class turns SQLMethod calls into SQL text, runs it with plain or prepared statements
 * and wraps results as recordsets. Table metadata and SQL classes are loaded on demand into
 * ComputingCache instances; dev mode instead reloads SQL classes on every lookup. With the
 * prepared flag on, parameters are bound from the marks that the most recent buildSQL left in the
 * SQLContext, so binding must follow building for the same context.
 */
package org.welrilor.sql;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.Binary;
import org.welrilor.datatypes.BinaryType;
import org.welrilor.datatypes.Constraint;
import org.welrilor.datatypes.DateType;
import org.welrilor.datatypes.DecimalType;
import org.welrilor.datatypes.IntType;
import org.welrilor.datatypes.LongType;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.RecordTypeBuilder;
import org.welrilor.datatypes.Recordset;
import org.welrilor.datatypes.StringConstraint;
import org.welrilor.datatypes.StringType;
import org.welrilor.util.BasicLogKinds;
import org.welrilor.util.ComputingCache;
import org.welrilor.util.Logger;
import org.welrilor.util.UnaryFunction;

public abstract class Database {

	/**
	 * Created by setClassLoader and null until then, so getClass outside dev mode needs
	 * setClassLoader first.
	 */
	private ComputingCache<String, SQLClass> classes;

	private SQLClassLoader loader;

	protected boolean DEV_MODE; // 方便调试，禁用sqlclass缓存

	protected final SQLContext defaultContext = new SQLContext();
	
	protected volatile String seqTable;

	protected Database() {}

	public void setDevModeFlag(boolean flag) {
		this.DEV_MODE = flag;
	}

	public void setSeqTable(String seqTable) {
		this.seqTable = seqTable;
	}

	/**
	 * Keys are upper-cased by getTable; a load failure is rethrown as a RuntimeException naming
	 * the table.
	 */
	protected ComputingCache<String, Table> tables = new ComputingCache<String, Table>(
				new UnaryFunction<String, Table>() {
						@Override
						public Table call(String input) {
							try {
								return loadTable(input);
							} catch (Exception e) {
								throw new RuntimeException("load table'"+input+"' error", e);
							}
						}
				}
			);
	
	public void setClassLoader(SQLClassLoader loader) {
		this.loader = loader;
		this.classes = new ComputingCache<String, SQLClass>(
				new UnaryFunction<String, SQLClass>() {
					public SQLClass call(String className) {
						try {
							return loader.loadClass(className);
						} catch (Throwable e) {
							// With the default reportError, which throws, a load failure
							// propagates; the null return is reached only if a subclass's
							// reportError returns.
							reportError("loadClass '"+ className+ "'", e);
							return null;
						}
					}
				}
			);
	}
	
	protected abstract boolean accepts(String dbtype, String gatewayPattern);
	
	protected abstract Connection getConnection() throws Exception;
	
	private String schema;
	
	/**
	 * The metadata user name serves as the schema for metadata lookups; it is fetched once over
	 * its own connection and then reused.
	 */
	protected synchronized String getSchema() throws Exception {
		if (schema != null) return schema;
		Connection con = getConnection();
		try{
			DatabaseMetaData dbmeta = con.getMetaData();
			schema =  dbmeta.getUserName();
			return schema;
			
		}finally{
			con.close();
		}
	}
	
	/**
	 * Maps a JDBC type code to a BasicType, e.g. NUMERIC with precision 10 and scale 2 gives
	 * DECIMAL(10, 2) and VARCHAR of size 50 gives STRING(50). An override that returns null makes
	 * createRecordType and loadTable skip that column; an unlisted code throws.
	 */
	protected BasicType typeOf(String colname, int sqltype, String dtname, int precision, int scale){
		switch(sqltype){
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return BasicType.INT;
		case Types.BIGINT:
			return BasicType.LONG;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return BasicType.DECIMAL(precision, scale);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			return BasicType.STRING(precision);
		case Types.CLOB:
			return BasicType.STRING;
		case Types.DATE:
			return BasicType.DATE;
		case Types.TIME:
			return BasicType.DATE('h', 's');
		case Types.TIMESTAMP:
			return BasicType.DATE('Y', 'f');
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return BasicType.BINARY;
		default:
			throw new RuntimeException(String.format("Unsupported type, sqltype : %s, dtname : %s, precision : %s, scale : %s", sqltype, dtname, precision, scale));
		}
	}
	
	protected abstract Charset getCharset();

	protected void setCharset(String cs) { }

	/**
	 * By default passes the level's JDBC constant through unchanged; an override can map it to a
	 * different level.
	 */
	protected int ceilTransactionIsolation(TransactionIsolation level){
		return level.jdbcLevel;
	}

	protected RecordType createRecordType(ResultSetMetaData rsmd) throws Exception{
		RecordTypeBuilder builder = new RecordTypeBuilder();
		// JDBC columns are numbered from 1, and labels are used so column aliases become the field
		// names.
		for(int i = 1; i <= rsmd.getColumnCount(); i++){
			String name = rsmd.getColumnLabel(i);
			BasicType type = null;
			try {
				type = typeOf(
						name,
		        		rsmd.getColumnType(i), 
		        		rsmd.getColumnTypeName(i),
		        		rsmd.getPrecision(i), 
		        		rsmd.getScale(i));
			} catch (Exception e) {
				// Rethrown with the column name added, since typeOf's own message lacks it.
				throw new RuntimeException(String.format("Unsupported type, columnname: %s, sqltype : %s, dtname : %s, precision : %s, scale : %s", name, rsmd.getColumnType(i), rsmd.getColumnTypeName(i),
		        		rsmd.getPrecision(i), 
		        		rsmd.getScale(i)), e);
			}
			if (type == null) continue;
			builder.add(name, type);
		}
		return builder.toRecordType();
	}

	/**
	 * The default wraps and rethrows, so callers never get past a reported error unless this is
	 * overridden.
	 */
	public void reportError(String msg, Throwable e){
		throw new RuntimeException(msg, e);
	}
	
	protected SQLClass getClass(String fullName){
		if(DEV_MODE){
			try {
				return loader.loadClass(fullName);
			} catch (Exception e) {
				throw new RuntimeException("error load sqlclass:" + fullName, e);
			}
		}else {
			return classes.get(fullName);
		}
	}

	protected Table getTable(String name) throws Exception{
		// Upper-casing makes names that differ only in case share one cache entry, and the
		// upper-case name is what the metadata lookup receives.
		return tables.get(name.toUpperCase());
	}

	/**
	 * Builds a Table from the column metadata and then the primary key metadata for the
	 * connection's catalog and getSchema(); its own connection is closed on every path.
	 */
	private Table loadTable(String tableName) throws Exception {
		Connection con = getConnection();
		ResultSet cols_rs = null;
    	ResultSet pk_rs = null;
    	Table table = null;
    	try{
    		DatabaseMetaData dbmeta = con.getMetaData();
    		String catalog = con.getCatalog();
    		String schema = getSchema();

    		TableBuilder builder = new TableBuilder();

    		cols_rs = dbmeta.getColumns(catalog, schema, tableName, null);

    		while(cols_rs.next()){
    			String columnName = cols_rs.getString("COLUMN_NAME");
    			BasicType type = null;
    			try {
    				type = typeOf(columnName, cols_rs.getInt("DATA_TYPE"), cols_rs.getString("TYPE_NAME"),
    						cols_rs.getInt("COLUMN_SIZE"), cols_rs.getInt("DECIMAL_DIGITS"));
    			} catch (Exception e) {
    				throw new RuntimeException(String.format("Unsupported type, tablename : %s, columnname: %s, sqltype : %s, dtname : %s, precision : %s, scale : %s", 
    						tableName, columnName, 
    						cols_rs.getInt("DATA_TYPE"), cols_rs.getString("TYPE_NAME"),
    						cols_rs.getInt("COLUMN_SIZE"), 
    						cols_rs.getInt("DECIMAL_DIGITS")), e);
    			}
    			if (type == null) continue;
    			builder.add(columnName, type);
    		}

    		pk_rs = dbmeta.getPrimaryKeys(catalog, schema, tableName);

    		while(pk_rs.next()){
    			String columnName = pk_rs.getString("COLUMN_NAME");
    			builder.addPKColumn(columnName);
    		}

    		table = builder.toTable(tableName);
    		builder.reset();
    		// A table whose builder yields no record type is reported as nonexistent.
    		if (table.getType() == null) throw new RuntimeException("表 "+ tableName +" 不存在");
    		return table;

    	}finally{
    		if (cols_rs != null) cols_rs.close();
    		if (pk_rs != null) pk_rs.close();
    		try{
    			con.close();
    		}catch (Throwable ex){
    			System.out.println(String.format("load table '%s', ok ? %s, close has error", tableName, table == null));
    		}
    	}
	}

	/**
	 * Runs a batch with the BATCH flag set on the context for its whole run and cleared
	 * afterwards. With the prepared flag, the SQL is built once from the first argument set and
	 * each set is then bound to the same statement, e.g. three sets give one prepareStatement,
	 * three addBatch calls and one executeBatch returning three counts. Without it, SQL text is
	 * built for each set.
	 */
	protected final int[] invokeBatch(SQLService sqlsvc, SQLMethod method, BatchArguments batchArgs, SQLContext sqlctx) throws Exception {
		Statement stmt = null;
		boolean writeLogFlag = true;
		try{
			sqlctx.set(SQLContext.BATCH);
			Logger logger = sqlsvc.getLogger();
			writeLogFlag = logger != null && sqlctx.getLogFlag();
			Connection con = sqlsvc.getConnection();
			Arguments args;
			Record record;
			int[] updateCounts;
			String sql;
			if (sqlctx.getPreparedFlag()){
				args = batchArgs.nextArguments();
				// An empty batch still builds SQL with a null record, prepares it and executes an
				// empty batch.
				sql = createSQL(sqlsvc, method, args == null ? null : getCompliantArguments(method, args), sqlctx);
				PreparedStatement pstmt = con.prepareStatement(sql);
				stmt = pstmt;
				for (; args != null; args = batchArgs.nextArguments()){
					record = getCompliantArguments(method, args);
					// The logged values come from the marks of the SQL built once above, since
					// this path never rebuilds it.
					writeBatchInvokeLog(writeLogFlag, sqlsvc, sqlctx, args);
					setParameters(pstmt, record, sqlctx);
					pstmt.addBatch();
				}
				updateCounts = pstmt.executeBatch();
			}else{
				stmt = con.createStatement();
				while ((args = batchArgs.nextArguments()) != null){
					record = getCompliantArguments(method, args);
					sql = createSQL(sqlsvc, method, record, sqlctx);
					stmt.addBatch(sql);
				}
				updateCounts = stmt.executeBatch();
			}
			return updateCounts;
		}catch(Exception e){
			// When a logger exists but logging was off, the argument sets not yet read are logged,
			// so the failing input is recorded; sets already consumed are not.
			if (!writeLogFlag && sqlsvc.getLogger() != null){
				Arguments args = null;
				try {
					while ((args = batchArgs.nextArguments()) != null){
						writeBatchInvokeLog(true, sqlsvc, sqlctx, args);
					}
				} catch (Exception le) {
					e.addSuppressed(le); // the batch's own error stays the one thrown
				}
			}
			throw e;
		}finally {
			if (stmt != null) stmt.close();
			// Clearing the flag lets the same context be reused for non-batch calls.
			sqlctx.clear(SQLContext.BATCH);
		}
	}
	
	private void writeBatchInvokeLog(boolean writeLogFlag, SQLService sqlsvc, SQLContext sqlctx, Arguments args){
		if (!writeLogFlag) return;
		Logger logger = sqlsvc.getLogger();
		// 打印参数日志
		SQLArg sqlarg;
		int i;
		StringBuffer buf = new StringBuffer();
		// Marks are indexed from 0 and parameters from 1; the loop ends at the first null mark,
		// e.g. two marks give "1:a;2:b;".
		for (i = 1; (sqlarg = sqlctx.getMark(i - 1)) != null; i++) {
			Object x = sqlarg.getSQLValue(args, sqlctx);
			buf.append(i+":"+x+";");
		}
		logger.log(BasicLogKinds.SQL, buf.toString());
	}
	
	private String getMethodFullname(SQLMethod method){
		return method.getDeclaringClass().getName()+"."+method.getName();
	}

	/**
	 * Checks the arguments, builds the SQL, executes it and wraps any result set with a RecordType
	 * built from its metadata.
	 */
	protected final Recordset invoke(SQLService sqlsvc, SQLMethod method, Arguments args, SQLContext sqlctx) throws Exception{
		if (method == null) throw new NullPointerException("sqlmethod");
		Record record = getCompliantArguments(method, args);
		String sql = createSQL(sqlsvc, method, record, sqlctx);
		
		ResultSet rs = execute(sqlsvc, sql, record, sqlctx);
		// Null means the statement produced an update count, which sqlsvc now holds.
		if (rs == null) return null;
		RecordType type = createRecordType(rs.getMetaData());
		SQLRecordset sqlrs = new SQLRecordset(type, rs);
		// With the cache flag, the recordset returned by populate(null) is handed back instead of
		// the SQLRecordset itself.
		return sqlctx.getCacheFlag() ? sqlrs.populate(null) : sqlrs;
	}
	
	protected ResultSet execute(SQLService sqlsvc, String sql, Arguments args, SQLContext sqlctx) throws Exception {
		Connection con = sqlsvc.getConnection();
		Record pagingInfo = sqlctx.getAnnex("page");
		// Only the page size is used here: above 0 it caps the rows through setMaxRows, and with
		// no "page" annex it is -1, giving no cap.
		int pageSize = pagingInfo == null ? -1 : pagingInfo.getInt("pagesize");
		Statement stmt;
		boolean is_rs;
		if (sqlctx.getPreparedFlag()){ // 如果是PreparedStatement, 则设置参数
			PreparedStatement pstmt = con.prepareStatement(sql);
			stmt = pstmt;
			if (pageSize > 0) stmt.setMaxRows(pageSize);
			setParameters(pstmt, args, sqlctx);
			is_rs = pstmt.execute();
		}else {
			stmt = con.createStatement();
			if (pageSize > 0) stmt.setMaxRows(pageSize);
			is_rs = stmt.execute(sql);
		}
		ResultSet rs = null;
		if (is_rs) {
			// An update count of -1 marks a result-set call; the statement stays open because the
			// returned ResultSet depends on it.
			sqlsvc.setUpdateCount(-1);
			rs = stmt.getResultSet();
		}
		else{
			sqlsvc.setUpdateCount(stmt.getUpdateCount());
			stmt.close();
		}
		return rs;
	}

	/**
	 * When the statement stores data and the charset is known, each string-typed field is checked
	 * by a StringConstraint built with that charset before the SQL is built.
	 */
	protected Record getCompliantArguments(SQLMethod method, Arguments args){
		Record record = method.getCompliantArguments(args);
		if(method.getStatement().willStoreData()){
			Charset cs = getCharset();
			if(cs != null){
				Constraint constraint = new StringConstraint(null, null, cs);
				RecordType rt = record.getType();
				for(int i = 0; i < rt.getCount(); i++){
					BasicType type = rt.getType(i);
					if(type instanceof StringType){
						Object data = record.get(i);
						constraint.check(data, type);
					}
				}
			}
		}
		return record;
	}

	protected String buildSQL(SQLMethod method, Record args, SQLContext sqlctx){
		// Marks are cleared first so they hold only this build's parameters, which setParameters
		// and the batch log read.
		sqlctx.clearMarks();
		return method.getStatement().toSQL(args, sqlctx);
	}

	private String createSQL(SQLService sqlsvc, SQLMethod method, Record args, SQLContext sqlctx){
		String debugSQL = null;
		// For a non-batch prepared call, a copy of the context with prepare off is built first to
		// produce readable SQL for the log; the real build runs last on sqlctx, so its marks are
		// the ones bound.
		if(sqlctx.getPreparedFlag() && !sqlctx.getBatchFlag()){  // 调试时使用
			SQLContext sc = sqlctx.copy();
			sc.setPrepareFlag(false);
			debugSQL = buildSQL(method, args, sc);
		}
		String sqlId = sqlctx.generateSqlId();
		String sql = buildSQL(method, args, sqlctx);
		
		Logger logger = sqlsvc.getLogger();
		if(logger != null){
			String methodName = getMethodFullname(method);
			String logPre = sqlctx.getPreparedFlag() ? ":prepared" : "";
			String logSql = sqlctx.getSQLLogFlag() ? "\n"+ (debugSQL != null ? debugSQL : sql): "";
			// For example, the SQL id, then Class.method, then ":prepared" for prepared calls, and
			// the SQL on a new line when the SQL log flag is on.
			logger.log(BasicLogKinds.SQL, String.format("%s %s%s%s", sqlId, methodName, logPre, logSql));
		}

		return sql;
	}

	protected void setParameters(PreparedStatement pstmt, Arguments args, SQLContext sqlctx) throws Exception{
		SQLArg sqlarg;
		int i;
		for(i = 1; (sqlarg = sqlctx.getMark(i-1)) != null; i++){
			setParameter(pstmt, i, sqlarg.type, sqlarg.getSQLValue(args, sqlctx));
		}
	}

	/**
	 * Chooses the JDBC setter from the BasicType; a null int, long, date-and-time or binary value
	 * is sent through setNull with the matching JDBC type. A date-and-time type takes a Timestamp
	 * or falls back to a Date, and an unlisted type goes through setObject.
	 */
	protected void setParameter(PreparedStatement pstmt, int index,
			BasicType type, Object value) throws Exception {
		if(type instanceof DecimalType)
			pstmt.setBigDecimal(index, ((BigDecimal)value));
		else if (type instanceof IntType){
			if(value == null)
				pstmt.setNull(index, Types.INTEGER);
			else pstmt.setInt(index, (Integer) value);
		}
		else if (type instanceof LongType) {
			if(value == null)
				pstmt.setNull(index, Types.BIGINT);
			else pstmt.setLong(index, (Long) value);
		}
		else if (type instanceof DateType) {
			if(((DateType)type).hasDatePart() && ((DateType)type).hasTimePart()){
				if(value == null) pstmt.setNull(index, Types.TIMESTAMP);
				else if(value instanceof Timestamp)
					pstmt.setTimestamp(index, (Timestamp)value);
				else
					pstmt.setDate(index, (Date)value);
			}else if(((DateType)type).hasDatePart()){
				pstmt.setDate(index, (Date)value);
			}else{
				pstmt.setTime(index, (Time)value);
			}
		}
		else if (type instanceof BinaryType){
			if(value == null) pstmt.setNull(index, Types.BINARY);
			else {
				Binary bv = (Binary)value;
				long l = bv.length();
				if (l > Integer.MAX_VALUE) // setBinaryStream takes the length as int
					throw new IllegalArgumentException("BinaryStream length over");
				pstmt.setBinaryStream(index, bv.getInputStream(), (int)l);
			}
		}
		else if (type instanceof StringType)
			pstmt.setString(index, (String) value);
		else
			pstmt.setObject(index, value);
	}

	/**
	 * Callers get a copy, so changing it leaves the shared default as it is.
	 */
	public SQLContext newContext(){
		return defaultContext.copy();
	}
	
	public void setDefaultContext(SQLContext ctx){
		// The final default is updated in place from ctx, so later newContext copies include the
		// change.
		defaultContext.apply(ctx);
	}

	/**
	 * The parameter hides the field: the context passed in, not this database's default, goes to
	 * the SQLService.
	 */
	public SQLService newService(boolean strict, SQLContext defaultContext){
		return new SQLService(this, strict, defaultContext);
	}
	
	/**
	 * Opens a connection only to read the driver version, and closes it even if the read fails.
	 */
	public String getDriverVersion() throws Exception{
		Connection con = getConnection();
		try{
			DatabaseMetaData dmd = con.getMetaData();
			return dmd.getDriverVersion();
		}finally{
			con.close();
		}
	}

}
