/*
 * Named, labelled list of options, each mapping a value to its display text. valueSet and getText
 * read the wrapped map itself, so its iteration order, insertion order when OptionsFormat builds
 * it, carries through.
 */
package org.welrilor.core;

import java.util.Map;
import java.util.Set;

public class
Options {
    
    private final String name;
    private final String label;
    private final Map<String,String> options;
    
    public Options(String name, String label, Map<String,String> options) {
        this.name = name;
        this.label = label;
        this.options = options;
    }
    public String getName() {
        return name;
    }
    public String getLabel() {
        return label;
    }
    public Set<String> valueSet() {
        return options.keySet();
    }
    public String getText(String value) {
        return options.get(value);
    }
}
