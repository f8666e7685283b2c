/*
 * Reads and writes option lists as XML, with an "all" root holding "options" elements and "option"
 * children. parse fills a shared map keyed by the lower-cased options name. format writes each
 * Options back in the same shape. During parsing, an options start opens an ordered value-to-text
 * map, option elements fill it, and the options end stores it.
 */
package org.welrilor.core;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLBuilder;
import org.welrilor.xml.XMLFormat;

public class
OptionsFormat extends XMLFormat {

    /**
     * Shared result map; repeated parse calls keep adding to it.
     */
    private Map<String,Options> map;
    /**
     * Non-null only between the start and end of an options element.
     */
    private Map<String,String> options =null;
    
    public OptionsFormat(Map<String,Options> map) {
        // A null map is replaced with an empty one, so parse always has a target.
        if (map == null) map = new HashMap<String,Options>();
        this.map = map;
    }
    
    public Map<String,Options> parse(Object input) throws Exception {
        xpr(input);
        return map;
    }
    
    /**
     * Names are written lower-cased, and each element call is closed by a matching end before
     * detach.
     */
    public void format(Iterable<Options> optsList, OutputStream output) throws Exception {
        XMLBuilder xb = new XMLBuilder();
        xb.attach(output);
        xb.element("all");
        for(Options opts : optsList) {
            xb.element("options").attr("name",opts.getName().toLowerCase())
                    .attr("label",opts.getLabel());
            for (String value : opts.valueSet()) {
                String text = opts.getText(value);
                xb.element("option")
                        .attr("value",value).attr("text",text)
                        .end();
            }
            xb.end();
        }
        xb.end();
        xb.detach();
    }
    
    @Pattern(value = "/all")
    public void onall(String path) {}
    
    @Pattern(value = "/all/options/^$")
    public void onoptions(String path) {
        if (!xe.isEnd()) {
            String name = xe.attr("name");
            if (name==null) {
                throw new RuntimeException("must assign options's 'name' attribute");
            }
            // Keys are lower-cased, so "Colors" clashes with an existing "colors", including
            // entries supplied to the constructor.
            if (map.containsKey(name.toLowerCase())) {
                throw new RuntimeException("repeat options: '" + name + "'");
            }
            // LinkedHashMap keeps the options in document order.
            options = new LinkedHashMap<String,String>();
        } else {
            String name = xe.attr("name");
            String label = xe.attr("label");
            map.put(name.toLowerCase(),
                    new Options(name,label,options));
            options = null;
        }
    }
    
    @Pattern(value = "/all/options/option")
    public void onoption(String path) {
        String value = xe.attr("value");
        String text = xe.attr("text");
        if (value == null || text == null) {
            throw new RuntimeException("must assign option's 'value' and 'text' attribute");
        }
        // A repeated value replaces the earlier text but keeps its first position.
        options.put(value, text);
    }

    @Pattern(value = "*")
    public void onError(String path) {
        throw new RuntimeException("not matched element: '" + xe.name() + "'");
    }
}
