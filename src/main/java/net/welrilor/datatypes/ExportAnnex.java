/*
 * Annex under its own namespace whose record has two string fields, type and fid; every instance
 * shares the static record type.
 */
package net.welrilor.datatypes;

import org.welrilor.datatypes.Annex;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.RecordTypeBuilder;

public class ExportAnnex extends Annex {
	public static final String NAMESPACE = "http://www.welrilor.net/datatypes/annex#export";
	public static final RecordType TYPE = new RecordTypeBuilder<>()
		.add("type", BasicType.STRING)
		.add("fid", BasicType.STRING)
		.toRecordType();

	public ExportAnnex() { super(TYPE, NAMESPACE); }

}
