/*
 * Converts a duration such as '1h30m' into milliseconds by summing number-unit pairs, with the
 * units MS, S, M, H and D in any letter case.
 */
package org.welrilor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TimeLength {

	private static Map<String, Long> table = new HashMap<>();
	
	static {
		table.put("MS", 1L);
		table.put("S", 1000L);
		table.put("M", 60000L);
		table.put("H", 3600000L);
		table.put("D", 86400000L);
	}
	
	private TimeLength() {
		//no instance
	}
	
	static long parse(String s) {
		//^(\\d+)([A-Za-z]+)(\\w+)?$
		String ts = s.replaceAll("\\p{Space}", "");
		long rs = 0L;
		Pattern p = Pattern.compile("(\\d+)([A-Za-z]+)(\\w+)?");
		Matcher m = null;
		long d = 0L;
		ArrayList<String> unitList = new ArrayList<>();
		// Each pass matches the whole remaining text, takes its leading number and letter run as
		// one pair, and carries group 3 into the next pass. So '1h30m' gives 3600000 + 1800000 =
		// 5400000.
		for(;;) {
			m = p.matcher(ts);
			if(!m.matches()) {
				throw new IllegalArgumentException(s);
			}
			d = Long.parseLong(m.group(1));
			String unit = m.group(2).toUpperCase();
			// An unknown unit or a repeated unit rejects the input, so '1h2h' fails.
			if(!table.containsKey(unit) || unitList.contains(unit)) {
				throw new IllegalArgumentException(s);
			}
			unitList.add(unit);
			ts = m.group(3);
			rs += table.get(unit) * d;
			if(ts == null) {
				break;
			}
		}
		return rs;	
	}
	
}
