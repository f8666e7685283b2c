/*
 * Annex under its own namespace whose record type declares no fields; every instance shares that
 * empty type.
 */
package net.welrilor.datatypes;

import org.welrilor.datatypes.Annex;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.RecordTypeBuilder;

public class PrecheckAnnex extends Annex {
	public static final String NAMESPACE = "http://www.welrilor.net/datatypes/annex#precheck";
	public static final RecordType TYPE = new RecordTypeBuilder<>()
		.toRecordType();

	public PrecheckAnnex() { super(TYPE, NAMESPACE); }
}
