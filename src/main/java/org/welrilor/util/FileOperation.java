/*
 * Keeps uploaded files on disk with an XML index that FileIndexFormat reads and rewrites.
 * generateFid must run first: through addFid it creates the index if needed and records the fid,
 * and only then can addFile add the attachment to that index and write its bytes to a file named
 * by the fid. With perUser each uid gets its own directory and index, and deleteFile, getFile and
 * getFileName recover that uid from the Base64 part of the fid.
 */
package org.welrilor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Random;

import org.welrilor.core.Attachment;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.Recordset;

public class FileOperation
{
	/**
	 * Joined to uid and file names by plain string concatenation, so it needs a trailing
	 * separator, e.g. "/data/up/" gives "/data/up/index.xml".
	 */
	private String basedir;
	private boolean perUser;
	private static final char SEP='.'; //as BASE64 does not have '.'.
	private String fileEncode = "UTF-8";

	public FileOperation(boolean perUser,
			String basedir) {
		super();
		this.perUser = perUser;
		this.basedir = basedir;
	}
	
	/**
	 * Yields "f" + Base64(uid) + SEP + millis + SEP + random, e.g. "fXYZ.<millis>.<random>";
	 * readers skip the leading "f" by starting at index 1. Indexing failures come back as an
	 * IOException with the cause attached.
	 */
	public String generateFid(String uid,String fileName) throws IOException{
		fileName = URLDecoder.decode(fileName,fileEncode);
		byte[] arr=uid.getBytes("UTF-8");
		Random random = new Random();
		int randomNum = random.nextInt(Integer.MAX_VALUE);
		String buid=Base64.encodeForURL(arr);
		String time = String.valueOf(System.currentTimeMillis());
		String fid = "f" + buid + SEP + time + SEP + randomNum;
		try{
			addFid(uid,fid,fileName);
		}catch(Exception e){
			IOException ioe  = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
		return fid;
	}
	
	/**
	 * Stores nothing when the index is missing, so generateFid must have run for this uid. The
	 * index is built in memory and only then written over, since the same file is both read and
	 * replaced.
	 */
	public synchronized void addFile(String uid,String fid,Attachment am)throws Exception{
		if(perUser)
		  new File(basedir+uid+"/").mkdirs();
		else
		  new File(basedir).mkdirs();
		File f = null;
		if(perUser)
		  f = new File(basedir+uid+"/"+uid+".xml");
		else
		  f = new File(basedir+"index.xml");
		if(!f.exists()) return;
		ByteArrayOutputStream bos  =new ByteArrayOutputStream();
		FileIndexFormat fif = new FileIndexFormat(uid, new FileInputStream(f), bos);
		fif.add(fid, am);
		FileOutputStream out = new FileOutputStream(f);
		bos.writeTo(out);
		bos.close();
		out.close();
		
		out = new FileOutputStream(perUser?basedir+uid+"/"+fid:basedir+fid);
		try {
			Streams.copy(am.getInputStream(), out);
		} finally {
			am.getInputStream().close();
			out.close();
		}
	}
	public synchronized void deleteFile(String uid,String fid) throws Exception
	{
		String fuid=null;
		if(perUser) {
			// For fid "fXYZ.1.2" idx is 4 and substring(1, 4) is "XYZ", the owner's Base64; with
			// no '.' after position 0 the caller's uid is used instead.
			int idx=fid.indexOf('.');
			if(idx>0) {
				fuid=new String(Base64.decodeForURL(fid.substring(1, idx)),fileEncode);
			} else {
				fuid=uid;
			}
			new File(basedir+fuid+"/").mkdirs();
		}
		else
		  new File(basedir).mkdirs();
		File f = null;
		if(perUser)
		  f = new File(basedir+fuid+"/"+fuid+".xml");
		else
		  f = new File(basedir+"index.xml");
		if(!f.exists()) return;
		ByteArrayOutputStream bos  =new ByteArrayOutputStream();
		FileIndexFormat fif = new FileIndexFormat(fuid, new FileInputStream(f), bos);
		// The entry leaves the index first; the data file is then resolved through inside, which
		// throws for a path outside basedir.
		fif.delete(fid);
		FileOutputStream out = new FileOutputStream(f);
		bos.writeTo(out);
		bos.close();
		out.close();
		inside(perUser?basedir+fuid+"/"+fid:basedir+fid).delete();
	}
	public FormData getFile(String uid,String fid)throws Exception {
		String fuid=null;
		if(perUser) {
			int idx=fid.indexOf('.');
			if(idx>0) {
				fuid=new String(Base64.decodeForURL(fid.substring(1, idx)),fileEncode);
			} else {
				fuid=uid;
			}
			new File(basedir+fuid+"/").mkdirs();
		}
		else
		  new File(basedir).mkdirs();
		File f = null;
		if(perUser)
		  f = new File(basedir+fuid+"/"+fuid+".xml");
		else
		  f = new File(basedir+"index.xml");
		if(!f.exists()) return null;
		FileIndexFormat fif = new FileIndexFormat(fuid, new FileInputStream(f), null);
		Record r = fif.query(fid);
		if(r == null) return null;
		// No-argument constructor, so it is not temporary and closing its stream keeps the stored
		// file.
		FormData fd = new FormData();
		fd.setContentType(r.getString("contenttype"));
		fd.setFileName(r.getString("filename"));
		fd.setData(inside(perUser?basedir+fuid+"/"+fid:basedir+fid));
		return fd;
	}
	public Recordset queryFiles(String uid) throws Exception {
		if(perUser)
		  new File(basedir+uid+"/").mkdirs();
		else
		  new File(basedir).mkdirs();
		File f = null;
		if(perUser)
		  f = new File(basedir+uid+"/"+uid+".xml");
		else
		  f = new File(basedir+"index.xml");
		if(!f.exists()) return null;
		FileIndexFormat fif = new FileIndexFormat(uid, new FileInputStream(f), null);
		return fif.query();
	}

	public String getFileName(String uid,String fid) throws Exception
	{
		String fuid=null;
		if(perUser) {
			int idx=fid.indexOf('.');
			if(idx>0) {
				fuid=new String(Base64.decodeForURL(fid.substring(1, idx)),fileEncode);
			} else {
				fuid=uid;
			}
			new File(basedir+fuid+"/").mkdirs();
		}
		else
		  new File(basedir).mkdirs();
		File f = null;
		if(perUser)
		  f = new File(basedir+fuid+"/"+fuid+".xml");
		else
		  f = new File(basedir+"index.xml");
		if(!f.exists()) return null;
		FileIndexFormat fif = new FileIndexFormat(fuid, new FileInputStream(f), null);
		return fif.getFileName(fid);
	}
	// a file of the upload directory, never one outside it
	private File inside(String path) throws IOException {
		File f = new File(path);
		String base = new File(basedir).getCanonicalPath();
		// Appending the separator stops base "/data/up" from accepting the sibling "/data/up2/x";
		// the canonical forms resolve ".." segments before the comparison.
		if(!f.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("InvalidFid");
		return f;
	}
	/**
	 * Seeds a missing index with an empty root element, then records fid and fileName.
	 */
	private synchronized void addFid(String uid,String fid,String fileName) throws Exception{
		if(perUser)
		  new File(basedir+uid+"/").mkdirs();
		else
		  new File(basedir).mkdirs();
		File f = null;
		if(perUser)
		  f = new File(basedir+uid+"/"+uid+".xml");
		else
		  f = new File(basedir+"index.xml");
		if(!f.exists()){
			f.createNewFile();
			FileOutputStream out = new FileOutputStream(f);
			out.write("<?xml version=\"1.0\" encoding=\"GBK\"?><index></index>"
					.getBytes());
			out.close();
		}
		ByteArrayOutputStream bos  =new ByteArrayOutputStream();
		FileIndexFormat fif = new FileIndexFormat(uid, new FileInputStream(f), bos);
		fif.addFid(fid, fileName);
		FileOutputStream out = new FileOutputStream(f);
		bos.writeTo(out);
		bos.close();
		out.close();
	}
}
