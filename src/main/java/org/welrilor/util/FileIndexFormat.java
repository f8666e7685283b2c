/*
 * Maintains an XML index of stored files: an index element holding one child per file id, whose
 * attributes describe that file. Each public method sets mode and fid and then runs xpr over in.
 * The handlers either collect matching children as rows of TYPE or, for edits, replay every
 * element to out through xb while adding, extending or dropping one. mode, fid and rs are instance
 * state shared between the entry methods and the handlers, so an instance serves one operation at
 * a time.
 */
package org.welrilor.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.welrilor.core.Attachment;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.Recordset;
import org.welrilor.datatypes.RecordsetType;
import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLBuilder;
import org.welrilor.xml.XMLFormat;

public class FileIndexFormat extends XMLFormat
{
	private OutputStream out;
	private XMLBuilder xb = new XMLBuilder();
	private Attachment am;
	private String fid;
	private String fileName;
	private Recordset rs;
	private int mode;
	/**
	 * Query modes are zero or below and edit modes are positive, which the check in onIndex relies
	 * on.
	 */
	private int QUERY_ALL=0, QUERY_SINGLE=-1, ADDFILE=1, DELETE=2, ADDFID=3;
	private InputStream in;
	private String userId;
	private String documentEncode = "GBK";
	/**
	 * Row layout; columns are filled from element attributes, and fid from the element name.
	 */
	private static RecordType TYPE = new RecordType("fid string, filename string, contenttype string, "+
             "filesize long, uploadtime date, uploaduser string");
	
	public void setDocumentEncode(String encode){
		this.documentEncode = encode;
	}
	
	public FileIndexFormat(String userId,InputStream in,OutputStream out)
	{
		this.in = in;
		this.out = out;
		this.userId = userId;
	}
	
	public String getFileName(String fid) throws Exception
	{
		this.mode = QUERY_SINGLE;
		this.fid = fid;
	
		Record r = query(fid);
		// Null when no element is named fid.
		return r==null? null : r.getString("filename");
	}
	
	/**
	 * The new element is written after all existing ones, just before index closes.
	 */
	public void addFid(String fid,String fileName) throws Exception
	{
		this.mode = ADDFID;
		this.fid = fid;
		this.fileName = fileName;
		edit();
	}
	
	/**
	 * Only an existing element named fid gets the upload attributes; no element is created.
	 */
	public void add(String fid, Attachment am) throws Exception
	{
		this.mode = ADDFILE;
		this.am = am;
		this.fid = fid;
		edit();
	}
	
	public Recordset query() throws Exception
	{
		this.mode = QUERY_ALL;
		rs = new RecordsetType(TYPE).newInstance();
		xpr(in);
		return rs;
	}
	
	public Record query(String fid) throws Exception
	{
		this.mode = QUERY_SINGLE;
		this.fid = fid;
		rs = new RecordsetType(TYPE).newInstance();
		xpr(in);
		return rs.next();
	}

	/**
	 * Every element except the one named fid is copied.
	 */
	public void delete(String fid) throws Exception
	{
		this.mode = DELETE;
		this.fid = fid;
		edit();
	}
	
	private void edit() throws Exception
	{
		// document(documentEncode) is called before xpr so that it comes ahead of the copied
		// elements.
		xb.attach(out);
	
		xb.document(documentEncode);	
		xpr(in);
	
		xb.detach();
	}
	
	@Pattern("/index/^$")
	public void onIndex(String text) throws Exception
	{
		// Queries write nothing here.
		if(mode<=0)return;
		if(!xe.isEnd()){
			xb.element("index");
		}else{
			if(mode==ADDFID)
				xb.element(fid).attr("filename", fileName).end();
			xb.end("index");
		}
	}
	
	@Pattern("/index/*/^$")
	public void onFid(String text) throws Exception
	{
		if(!xe.isEnd()){
			Map attrs = xe.exportAttrs("", null);
			String fid = xe.name();
			
			// QUERY_ALL takes every child; QUERY_SINGLE takes only the one named fid.
			if(mode==QUERY_ALL || (mode==QUERY_SINGLE && fid.equals(this.fid))){
				Record r = rs.append();
				HashMap<String,String> map = new HashMap<String,String>();
				MapArguments<String,String> args = new MapArguments<String,String>(map);
				Iterator it = attrs.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry e = (Map.Entry) it.next();
					args.put((String)e.getKey(),(String)e.getValue());
				}
				
				r.fill(args);
				r.set("fid", fid);
				
			}else if(mode==ADDFILE || mode==ADDFID || (mode==DELETE && (!fid.equals(this.fid)) )){
				xb.element(fid);
						
				if (attrs != null) {	
					xb.attrs(attrs);
				}
				// The upload attributes follow the copied ones; the time is local, in
				// yyyy-MM-dd'T'HH:mm:ss.SSS form.
				if(mode==ADDFILE && fid.equals(this.fid)){
					HashMap<String,String> map = new HashMap<String,String>();
					map.put("contenttype", am.getContentType());
					map.put("filesize", String.valueOf( am.getFileSize() ));
					map.put("uploaduser", userId);
					map.put("uploadtime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));
					xb.attrs(map);
				}
			}
		}else{
			String fid = xe.name();
			// Uses the same condition as the start branch, so a skipped element gets no end
			// either.
			if(mode==ADDFILE || mode==ADDFID || (mode==DELETE && !fid.equals(this.fid)) )
				xb.end();
		}
	}

}
