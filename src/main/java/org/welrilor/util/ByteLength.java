/*
 * Parses a size such as "1.5 MB" into a byte count using binary multiples. Whitespace is removed
 * first; the rest must be digits, an optional fractional part and a unit from the table, matched
 * case-insensitively, otherwise IllegalArgumentException is thrown.
 */
package org.welrilor.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ByteLength {

    private static Map<String, Long> table = new HashMap<String, Long>();
    
    static {
        table.put("B", 1L);
        table.put("K", 1024L);
        table.put("KB", 1024L);
        table.put("M", 1024*1024L);
        table.put("MB", 1024*1024L);
        table.put("G", 1024*1024*1024L);
        table.put("GB", 1024*1024*1024L);
    }
    
    private ByteLength() {
        
    }
    
    static long parse(String s) {
        
        s = s.replaceAll("\\p{Space}", "");
        
        Pattern p = Pattern.compile("(\\d+)(?:\\.(\\d+))?([A-Za-z]+)");
        Matcher m = p.matcher(s);
        if (m.matches()) {
            String d1 = m.group(1);
            String d2 = m.group(2);
            String unit = m.group(3);
            
            if ((d1==null && d2==null) || unit==null) {
                throw new IllegalArgumentException(s);
            }
            
            unit = unit.toUpperCase();
            if (!table.containsKey(unit)) {
                throw new IllegalArgumentException(s);
            }
            
            // The whole part is multiplied by the unit and the fraction is scaled with BigDecimal
            // and truncated by longValue: "1.5MB" gives 1048576 + 524288 = 1572864, and "0.3K"
            // gives 307 because 307.2 is truncated. A whole part above Integer.MAX_VALUE fails in
            // parseInt with NumberFormatException.
            long l = table.get(unit);
            long rs = 0;
            if (d1 != null) {
                rs = (Integer.parseInt(d1) * l);
            }
            if (d2 != null) {
                BigDecimal d = (new BigDecimal("0." + d2)).multiply(new BigDecimal(l));
                rs += d.longValue();
            }
            
            return rs;
        }
        else {
            throw new IllegalArgumentException(s);
        }
    }
}
