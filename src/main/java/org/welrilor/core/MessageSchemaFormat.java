/*
 * Parses an XML message-interface document into a MessageInterface made of one input and one
 * output MessageSchema. XMLFormat calls the @Pattern-annotated handlers as elements are met.
 * Handlers that test xe.isEnd() open a collection when an element starts and close it when it
 * ends. The in_ts and out_ts lists show which section is open. The mode field sends each field
 * into the open record builder, the open node builder, or straight into the section list. Fields,
 * records and hierarchies must therefore sit between the start and end of their section.
 */
package org.welrilor.core;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrilor.core.MessageSchema.Type;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.BoolType;
import org.welrilor.datatypes.Constraint;
import org.welrilor.datatypes.DataType;
import org.welrilor.datatypes.DateType;
import org.welrilor.datatypes.EnumConstraint;
import org.welrilor.datatypes.EnumType;
import org.welrilor.datatypes.HierarchyType;
import org.welrilor.datatypes.HierarchyType.NodeType;
import org.welrilor.datatypes.InputType;
import org.welrilor.datatypes.NodeTypeBuilder;
import org.welrilor.datatypes.NumberType;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.RecordTypeBuilder;
import org.welrilor.datatypes.RecordsetType;
import org.welrilor.datatypes.Ref;
import org.welrilor.datatypes.StringConstraint;
import org.welrilor.datatypes.StringType;
import org.welrilor.datatypes.TypesRegistry;
import org.welrilor.util.Resolver;
import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLFormat;

/**
 * The label M set here is what $M refers to in the handler patterns below.
 */
@Pattern(value = "M=/message-interface")
public class MessageSchemaFormat extends XMLFormat {
    
    /**
     * Set once, at the end of its section, and left null if the document has no such section;
     * parse passes it on as it is.
     */
    private MessageSchema input;
    private MessageSchema output;
    /**
     * Non-null only while the input section is open; onField, onRecord and onHierarchy use it as
     * the input-mode flag.
     */
    private List<Type> in_ts;
    private List<Type> out_ts;
    /**
     * Both builders are created lazily and reset after each record or nodetype, so one instance is
     * reused for every one of them.
     */
    private RecordTypeBuilder rb;
    private NodeTypeBuilder nb;
    /**
     * Node types of the hierarchy being read, keyed by nodetype name; a fresh map is made for each
     * hierarchy and dropped at its end.
     */
    private Map<String, NodeType> nodeTypes;
    
    /**
     * Matches an interval such as "[0, 10)": group 1 is "[", group 2 is "0", group 3 is "10" and
     * group 4 is ")". Bounds may be empty, so "(,5]" gives an empty group 2.
     */
    protected static final java.util.regex.Pattern RANGE_REGEX;
    static {
        String lowerType = "([\\(\\[])";
        String upperType = "([\\)\\]])";
        String bound = "(\\S*)";
        String space = "\\s*";
        String rangePattern = space + lowerType + space + bound +
                space + "," + space + bound + space + upperType + space;
        RANGE_REGEX = java.util.regex.Pattern.compile(rangePattern);
    }

    /**
     * Turns each field's type attribute into a BasicType; it is called once per field element.
     */
    private final Resolver<BasicType> typeResolver;
    private static final Resolver<BasicType> DEFAULT_TYPE_RESOLVER = new Resolver<BasicType>() {
        @Override
        public BasicType resolve(String typeName) {
            return TypesRegistry.typeOf(typeName);
        }
    };
    
    /**Instance with <code>TypesRegistry.typeOf</code> as the type resolver.*/
    public MessageSchemaFormat() {
        this.typeResolver = DEFAULT_TYPE_RESOLVER;
    }
    
    public MessageSchemaFormat(Resolver<BasicType> typeResolver) {
        this.typeResolver = typeResolver;
    }
    
    /**
     * The instance fields are not cleared here, so a second parse on the same instance fails at
     * its input section with "only has one input".
     */
    public MessageInterface parse(Object src) throws Exception {
        xpr(src);
        return new MessageInterface(input, output);
    }
    
    /**
     * This empty handler gives the root element a match of its own, so it is not passed to
     * onError.
     */
    @Pattern(value = "$M")
    public void onMessage(String path) {}
    
    @Pattern(value = "I=$M/input/^$")
    public void onInput(String path) {
        // At start a second input section is rejected and a new list is opened; at end the
        // gathered types become the input schema.
        if (!xe.isEnd()) {
            if (input != null) {
                throw new RuntimeException("only has one input");
            }
            in_ts = new ArrayList<Type>();
        } else {
            input = new MessageSchema(in_ts);
            in_ts = null;
        }
    }
    
    @Pattern(value = "O=$M/output/^$")
    public void onOutput(String path) {
        // Mirrors onInput for the output section.
        if (!xe.isEnd()) {
            if (output != null) {
                throw new RuntimeException("only has one output");
            }
            out_ts = new ArrayList<Type>();
        } else {
            output = new MessageSchema(out_ts);
            out_ts = null;
        }
    }

    @Pattern(value = {"$I//field", "$O//field"})
    public void onField(String path) {
        String name = xe.attr("name");
        String st = xe.attr("type");
        if (name == null || st == null) {
            throw new RuntimeException("'field' element must has 'name' and 'type' attribute");
        }
        BasicType type = typeResolver.resolve(st);
        // In input mode each field becomes an InputType that carries a default value, an optional
        // flag and an optional constraint.
        if (in_ts != null) {//input mode
            Object dv = xe.attr("default");
            if (dv != null) {
                try {
                    // Through parseValue, "'abc'" on a string becomes cast("abc"), "5" on a number
                    // type becomes cast("5"), and any other text becomes a Ref.
                    dv = parseValue((String)dv, type);
                } catch (Exception e) {
                    throw new RuntimeException("field:'" + name + "', parse default value error",e);
                }
            }
            String use  = xe.attr("use");
            boolean opt = isOptional(name, use);
            Constraint c = null;
            // Number and date fields never get a constraint; only string and enum fields can have
            // one.
            if (!(type instanceof NumberType || type instanceof DateType)) {
                if (type instanceof StringType) {//@String{pattern|charset|patternid}
                    String sp = xe.attr("pattern");
                    String scs = xe.attr("charset");
                    // A bad regex or an unknown charset name throws here, from Pattern.compile or
                    // Charset.forName.
                    java.util.regex.Pattern p = sp!=null? java.util.regex.Pattern.compile(sp):null;
                    Charset cs = scs!=null? Charset.forName(scs):null;
                    // A constraint is built only if pattern or charset is given, and a pattern
                    // also requires a patternid.
                    if (p!=null || scs!=null) {
                        String pid = null;
                        if (p != null) {
                            pid = xe.attr("patternid");
                            if(pid == null) {
                                throw new RuntimeException("'" + name + "' field error,"
                                        + " has 'pattern' must has 'patternid'");
                            }
                        }
                        c = new StringConstraint(p, pid, cs);
                    }
                } else if (type instanceof EnumType) {//@Enum{filter}
                    String f = xe.attr("filter");
                    if (f!= null) {
                        // A leading '-' makes the list an exclusion list: "-a,b" gives
                        // exclude=true with {a,b}, while "a,b" allows only a and b. An empty
                        // filter throws on charAt(0).
                        boolean exclude = (f.charAt(0) == '-');
                        Set<String> opts = new HashSet<String>();
                        String[] arr = (exclude? f.substring(1).split(","):f.split(","));
                        for(String option : arr)
                            opts.add(option);
                        c = new EnumConstraint(exclude, opts);
                    }
                }
            }
            InputType intype = new InputType(type,dv,opt,c);
            // Mode 1 adds the field to the open record, mode 2 to the open nodetype, and otherwise
            // to the input list.
            if (mode == 1) {
                rb.add(name, intype);
            } else if (mode == 2) {
                nb.add(name, intype);
            } else {
                in_ts.add(MessageSchema.newType(name,opt,intype));
            }
        } if (out_ts != null) {//output mode
            if (mode == 1) {
                rb.add(name, type);
            } else if (mode == 2) {
                nb.add(name, type);
            } else {
                // Top-level output fields are always marked optional.
                out_ts.add(MessageSchema.newType(name,true,type));
            }
        }
    }

    /**
     * Set at the start of a record or nodetype and reset to 0 at its end; onField reads it to
     * route fields.
     */
    private int mode;//0 -> none;  1 -> record; 2 -> nodetype
    @Pattern(value = {"$I/record/^$","$O/record/^$",
            "$I/recordset/^$","$O/recordset/^$"})
    public void onRecord(String path) {
        if (!xe.isEnd()) {
            // Mode 1 makes the following fields go into rb until this element ends.
            if (rb==null) rb = new RecordTypeBuilder<>();
            mode = 1;
        } else {
            String name = xe.attr("name");
            String use = xe.attr("use");
            boolean opt = isOptional(name,use);
            // At end the collected fields become a RecordType, which a recordset element then
            // wraps; the element name is compared case-insensitively.
            DataType rt = rb.toRecordType();
            if (xe.name().equalsIgnoreCase("recordset")) {
                rt = new RecordsetType((RecordType)rt);
            }
            Type type = MessageSchema.newType(name,opt,rt);
            // The input list is checked first, so the type joins whichever section is open.
            if (in_ts != null) {
                in_ts.add(type);
            } else if (out_ts != null) {
                out_ts.add(type);
            }
            // Resetting empties the builder for the next record, and mode 0 sends later fields
            // back to the section list.
            rb.reset();
            mode = 0;
        }
    }

    @Pattern(value = {"$I/hierarchy/^$","$O/hierarchy/^$"})
    public void onHierarchy(String path) {
        if (!xe.isEnd()) {
            // contain is required on the start tag.
            if (xe.attr("contain") == null) {
                throw new RuntimeException("'hierarchy' must has 'contain'");
            }
            nodeTypes = new HashMap<String,NodeType>();
        } else {
            String name = xe.attr("name");
            String use = xe.attr("use");
            boolean opt = isOptional(name,use);
            String contain = xe.attr("contain");
            Set<String> topnts = null;
            if (contain != null) {
                topnts = new HashSet<String>();
                // The names are split on single spaces: "a b" gives {a,b}, while "a  b" also adds
                // an empty string.
                for (String item : contain.split(" ")) {
                    topnts.add(item);
                }
            }
            HierarchyType ht = new HierarchyType(nodeTypes, topnts);
            Type type = MessageSchema.newType(name,opt,ht);
            if (in_ts != null) {
                in_ts.add(type);
            } else if (out_ts != null) {
                out_ts.add(type);
            }
            nodeTypes = null;
        }
    }

    @Pattern(value = "hierarchy/nodetype/^$")
    public void onNodetype(String path) {
        if (!xe.isEnd()) {
            if (xe.attr("name") == null) {
                throw new RuntimeException("'nodetype' must has 'name' attribute");
            }
            // Mode 2 routes nested fields into nb until this nodetype ends.
            if (nb == null) nb = new NodeTypeBuilder();
            mode = 2;
        } else {
            String name = xe.attr("name");
            String contain = xe.attr("contain");
            Set<String> subNS = null;
            if (contain != null) {
                subNS = new HashSet<String>();
                for (String item : contain.split(" ")) {
                    subNS.add(item);
                }
            }
            NodeType nt = nb.toNodeType(subNS);
            // A repeated nodetype name replaces the earlier entry.
            nodeTypes.put(name,nt);
            nb.reset();
            mode = 0;
        }
    }

    /**
     * Any element no other pattern matches is rejected.
     */
    @Pattern(value = "*")
    public void onError(String path) {
        throw new RuntimeException("not matched element: '" + xe.name() + "'");
    }

    
    private Object parseValue(String value, BasicType dt) {
        // For bool types only "true", in any case, gives true; every other text gives false.
        if (dt instanceof BoolType) return "true".equalsIgnoreCase(value);
        // An empty value throws here.
        char start = value.charAt(0);
        if (start=='\'') {//constant
            // A lone "'" has length 1 and is rejected as unclosed; "'x'" is cast as "x".
            if (value.length()<2 || value.charAt(value.length()-1)!='\'')
                throw new RuntimeException("not closed constant string");
            return dt.cast(value.substring(1,value.length()-1));
        } else if (dt instanceof NumberType && NumberType.isNumber(value)) {
            return dt.cast(value);
        } else {//ref
            // Text that is neither quoted nor a number literal for a number type is kept as a
            // reference by name.
            return new Ref(value);
        }
    }

    private boolean isOptional(String name, String use) {
        // A missing use means required (false); "optional" means true, in any case; any other
        // value throws.
        if (use!=null
                && (!use.equalsIgnoreCase("optional")&&!use.equalsIgnoreCase("required"))) {
            throw new RuntimeException("'" + name + "' error, "
                    + "'use' only can be 'optional' or 'required");
        }
        return (use!=null? "optional".equalsIgnoreCase(use):false);
    }
}
