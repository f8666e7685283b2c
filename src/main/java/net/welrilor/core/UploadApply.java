/*
 * Registers a client's upload under a fresh fid. process draws a random fid, then, while holding a
 * class-wide lock, rewrites the fidIndex.xml file under the configured file root with one more
 * entry that maps that fid to the given filename, and returns the fid in the output message.
 * FidIndexFormat copies the index XML from an input stream to an output stream through its pattern
 * handlers. Depending on the mode and fid fields, those handlers either append an entry or look
 * one up.
 */
package net.welrilor.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Random;

import org.welrilor.core.Message;
import org.welrilor.util.Config;
import org.welrilor.util.ConfigKey;
import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLBuilder;
import org.welrilor.xml.XMLFormat;

/*
 * 为客户端要上传的文件登记文件名，返回一个fid。
 */
public class UploadApply implements Modulet {

    @Override
    public void process(Message input,Message output, Config cfg) throws Exception {
        String fileName = input.getString("filename");
        Random random = new Random();
        // The leading "f" keeps the fid a legal XML element name, since onIndex writes the fid as
        // the tag; for example, draws of 123 and 45 give "f12345".
        String fid = "f" + String.valueOf(random.nextInt(Integer.MAX_VALUE)) + random.nextInt(Integer.MAX_VALUE);
        ConfigKey ck = cfg.getKey("fileroot");
        // With no fileroot key or no path value, the index goes in "/"; the slash added below
        // turns "/data" into "/data/fidIndex.xml".
        String dir = (ck == null) ? "/" : ck.getStringValue("path", "/");
        if ( !dir.endsWith("/") ) {
            dir += "/";
        }
        synchronized (UploadApply.class) { // one index file: one registration at a time
        new File(dir).mkdirs();
        File f = new File(dir + "fidIndex.xml");
        if ( ! f.exists() ) {
            f.createNewFile();
            FileOutputStream out = new FileOutputStream(f);
            out.write("<?xml version=\"1.0\" encoding=\"GBK\"?><index></index>".getBytes());
            out.close();
        }
        // The new document is built fully in memory before the file is reopened, because opening
        // it for writing truncates the content that is still being read.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FidIndexFormat fif = new FidIndexFormat(new FileInputStream(f),bos);
        fif.add(fid, fileName);
        FileOutputStream out = new FileOutputStream(f);
        bos.writeTo(out);
        bos.close();
        out.close();
        }
        output.set("fid", fid);
    }

    /**
     * 该类用于编辑并提供读取文件名索引文件的方法。
     */
    public class FidIndexFormat extends XMLFormat {
        private String fid;
        private String fileName;
        private int mode;

        private InputStream in;
        private OutputStream out;
        private XMLBuilder xb = new XMLBuilder();

        public FidIndexFormat(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        private void edit() throws Exception {
            xb.attach(out);
            xb.document("GBK");
            xpr(in);
            xb.detach();
        }

        /**
         * Also copies the index to out, and returns the filename of the last element named fid, or
         * null on a fresh instance when no element matches.
         */
        public String getFileName(String fid) throws Exception {
            this.fid = fid;
            mode = 0;
            edit();
            return fileName;
        }

        public void add(String fid,String fileName) throws Exception {
            mode =1;
            this.fid = fid;
            this.fileName = fileName;
            edit();
        }

        @Pattern("/index/^$")
        public void onIndex(String s) throws Exception {
            if (!xe.isEnd()) {
                xb.element("index");
            } else {
                // Appending just before the closing tag puts the new entry after all existing
                // ones.
                if ( mode == 1) {
                    xb.element(fid).attr("filename",fileName).end();
                }
                xb.end();
            }
        }

        @Pattern("/index/*/^$")
        public void onFid(String s) throws Exception {
            if (!xe.isEnd()) {
                xb.element(xe.name());
                Map attrs = xe.exportAttrs("", null);
                if (attrs != null) {
                    xb.attrs(attrs);
                }
                if (mode == 0) {
                    if (fid.equals(xe.name())) {
                        if (attrs != null) {
                            fileName = (String) attrs.get("filename");
                        }
                    }
                }
            } else {
                xb.end();
            }
        }
    }
}
