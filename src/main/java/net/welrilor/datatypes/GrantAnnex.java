/*
 * Annex under its own namespace whose record has two string fields, userid and password; every
 * instance shares the static record type.
 */
package net.welrilor.datatypes;

import org.welrilor.datatypes.Annex;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.RecordTypeBuilder;

public class GrantAnnex extends Annex {
	public static final String NAMESPACE = "http://www.welrilor.net/datatypes/annex#grant";
	public static final RecordType TYPE = new RecordTypeBuilder<>()
		.add("userid", BasicType.STRING)
		.add("password", BasicType.STRING)
		.toRecordType();

	public GrantAnnex() { super(TYPE, NAMESPACE); }
}
