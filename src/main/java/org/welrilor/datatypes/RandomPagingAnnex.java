/*
 * Annex with a fixed record type for paging: page size, row count, ordering columns, starting row
 * number and a page context string. It is passed to Annex together with the "#RandomPaging"
 * fragment.
 */
package org.welrilor.datatypes;

public class RandomPagingAnnex extends Annex
{
	public final static String NAMESPACE = "http://www.welrilor.org/datatypes/annex#RandomPaging";

	public static final RecordType TYPE = new RecordTypeBuilder<>()
			.add("pagesize", BasicType.INT)
			.add("rowcount", BasicType.LONG)
			.add("orderby", BasicType.STRING_ARRAY)
			.add("startrowno",  BasicType.LONG)
			.add("pagecontext", BasicType.STRING).toRecordType();

	public RandomPagingAnnex()
	{
		super(TYPE, "#RandomPaging");
	}
}
