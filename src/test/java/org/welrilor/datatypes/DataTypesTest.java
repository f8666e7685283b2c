/*
 * Unit tests for constraints, casts, record types and hierarchy node types, each building its
 * values directly and checking one behaviour.
 */
package org.welrilor.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;
import org.welrilor.util.MapArguments;

/** The data types that messages and the SQL layer are made of. */
public class DataTypesTest {

	@Test
	public void constraintsPassOverTheEmptyItemsOfAnArray() {
		// The range has the epoch as its lower bound and no upper bound, and each array holds a
		// null element, so check must skip nulls rather than throw.
		new DateRangeConstraint(new Range<Date>(new Date(0), null)).check(new Date[] {new Date(), null}, BasicType.DATE_ARRAY);
		new StringConstraint(Pattern.compile("[a-z]+"), "lower", null).check(new String[] {"a", null}, BasicType.STRING_ARRAY);
	}

	@Test
	public void castsRefuseWhatTheTypeCannotHold() {
		try {
			// 1L << 40 is 1099511627776, far above the int maximum of 2147483647, so the cast must
			// fail and report that value.
			BasicType.INT_ARRAY.cast(new long[] {1L << 40});
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("value invalid: 1099511627776", e.getMessage());
		}
	}

	@Test
	public void recordTypesOfSizedFieldsAndOfAFieldWithoutName() {
		RecordType sized = RecordTypeBuilder.parse("a string(5),b string(7)");
		// The sized field b keeps its own length of 7 and does not take the 5 of field a.
		assertEquals(BasicType.STRING(7), sized.getType("b"));

		// A field added with a null name prints as "null" in toString; fill is then given only b,
		// so the unnamed field stays unset.
		RecordType t = new RecordTypeBuilder<>().add(null, BasicType.INT).add("b", BasicType.STRING).toRecordType();
		assertEquals("int null, string b", t.toString());
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("b", "x");
		Record r = t.newInstance();
		r.fill(new MapArguments<String, Object>(m));
		assertEquals("x", r.getString("b"));
	}

	@Test
	public void aLeafNodeTypeIsNotANodeTypeWithSubtypes() {
		HierarchyType.NodeType leaf = new HierarchyType.NodeType(new ArrayList<RecordType.Field>(), null);
		assertFalse(new HierarchyType.NodeType(new ArrayList<RecordType.Field>(), Collections.singleton("x")).equals(leaf));
	}
}
