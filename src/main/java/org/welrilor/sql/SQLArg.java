/*
 * Turns one named argument into SQL, either as a "?" placeholder or as an inline literal. The mode
 * depends on the context's prepared flag. Values come from the argument map, or from a record
 * attached to the context when the name has the form "annex:field". Date values are converted to
 * JDBC date, time or timestamp types, and inline literals are rendered with JDBC escape syntax or
 * as quoted strings. Subclasses change null handling and rendering.
 */
package org.welrilor.sql;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.DateType;
import org.welrilor.datatypes.NumberType;
import org.welrilor.datatypes.Record;

public class SQLArg implements SQLFragment {
    
    protected final String name;
    protected final BasicType type;
    
    public SQLArg(final String name, final BasicType type) {
        this.name = name;
        this.type = type;
    }
    
    public Object getValue(final Arguments args, final SQLContext ctx) {
        
        Object v = null;
        // The colon must come after at least one character. "user:id" reads field "id" of annex
        // "user", while ":id" is looked up in args unchanged. A missing annex gives null.
        int idx = name.indexOf(":");
        if(idx > 0) {
            final Record r = ctx.getAnnex(name.substring(0, idx));
            v = r != null ? r.get(name.substring(idx + 1)) : null;
        } else {
            v = args.get(name);
        }
        
        // acceptsNull is the hook that lets the not-null subclasses reject a missing value here.
        if(v == null && ! acceptsNull()) {
            throw new IllegalArgumentException("'"+name+"' can't be null");
        }
        
        return v;
    }
    
    public Object getSQLValue(final Arguments args, final SQLContext ctx) {
        return getSQLValue(getValue(args, ctx));
    }
    
    public void buildSQL(final StringBuilder buf, final Arguments args, final SQLContext ctx) {
        
        // In prepared mode only a placeholder is written, and this argument is passed to
        // ctx.addMark. Otherwise the value is read and formatted into the text at once.
        if(ctx.getPreparedFlag()) {
            buf.append('?');
            ctx.addMark(this);
        } else {
            format(getValue(args, ctx), buf);
        }
    }
    
    protected Object getSQLValue(final Object v) {
        // For a date-and-time type, a value exactly at local midnight becomes java.sql.Date and
        // any other value becomes Timestamp. A date-only type gives Date, and a type with neither
        // part gives Time.
        if(type instanceof DateType && v != null) {
            final long d = ((Date)v).getTime();
            if(((DateType)type).hasDatePart() && ((DateType)type).hasTimePart()) {
                return containsTime((Date)v) ? new Timestamp(d) : new java.sql.Date(d);
            } else if(((DateType)type).hasDatePart()) {
                return new java.sql.Date(d);
            } else {
                return new Time(d);
            }
        } else {
            return v;
        }
    }
    
    protected void format(final Object v, final StringBuilder buf) {
        
        if(v == null) {
            buf.append("null");
            return;
        }
        
        // Numbers are written unquoted through the type's own formatter. Every type other than
        // number and date is quoted as a string.
        if(type instanceof NumberType) {
            
            buf.append(type.singletonType().format(v));

        } else if(type instanceof DateType) {
            
            final String fmt;
            if(((DateType)type).hasDatePart() && ((DateType)type).hasTimePart()) {
                fmt = containsTime((Date)v) ? JDBC_TIMESTAMP : JDBC_DATE;
            } else if(((DateType)type).hasDatePart()) {
                fmt = JDBC_DATE;
            } else {
                fmt = JDBC_TIME;
            }
            buf.append(formatDate(v, fmt));
            
        } else {
            
            buf.append("'");
            final StringBuilder b = new StringBuilder(type.singletonType().format(v));
            // Embedded quotes are doubled, so it's becomes 'it''s'.
            escape(b);
            buf.append(b);
            buf.append("'");
        }
    }
    
    /**
     * The builder is rewritten in place, with each single quote replaced by two.
     */
    static void escape(final StringBuilder b) {
        String s = b.toString();
        s = s.replaceAll("'", "''");
        b.setLength(0);
        b.append(s);
    }
    
    private String formatDate(final Object v, final String format) {
        final SimpleDateFormat df = new SimpleDateFormat(format);
        df.setLenient(false);
        return df.format((Date)v);
    }
    
    protected boolean acceptsNull() { return true; }
    
    /**
     * In SimpleDateFormat, quoted text is literal and '' yields one quote. These patterns
     * therefore print JDBC escapes such as {d '…'}, {t '…'} and {ts '…'}.
     */
    private static final String JDBC_DATE = "{'d' ''yyyy-MM-dd''}";
    private static final String JDBC_TIME = "{'t' ''HH:mm:ss''}";
    private static final String JDBC_TIMESTAMP = "{'ts' ''yyyy-MM-dd HH:mm:ss.SSS''}";
    
    /**
     *  检查时间是否有有效的时间部分
     */
    private static boolean containsTime(final Date date) {
        // The date is rebuilt at midnight of its own day in the default time zone. Any non-zero
        // hour, minute, second or millisecond makes it differ.
        final Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        final Calendar trimmedCal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        final Date trimmedDate = trimmedCal.getTime();
        return ! trimmedDate.equals(date);
    }
}
