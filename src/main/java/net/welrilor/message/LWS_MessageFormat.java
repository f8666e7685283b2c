package net.welrilor.message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.welrilor.core.Message;
import org.welrilor.core.MessageFormat;
import org.welrilor.core.MessagePhantomAnnex;
import org.welrilor.core.MessageSchema;
import org.welrilor.datatypes.Annex;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.CachedRecordset;
import org.welrilor.datatypes.DataType;
import org.welrilor.datatypes.Hierarchy;
import org.welrilor.datatypes.HierarchyType;
import org.welrilor.datatypes.Range;
import org.welrilor.datatypes.Record;
import org.welrilor.datatypes.RecordType;
import org.welrilor.datatypes.Recordset;
import org.welrilor.datatypes.RecordsetType;
import org.welrilor.util.Resolver;
import org.welrilor.util.Strings;
import org.welrilor.xml.Namespace;
import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLBuilder;
import org.welrilor.xml.XMLFormat;

@Namespace("m=http://www.welrilor.org/ns/lws/1.0")
@Pattern(value = "M=/m:message")
public class LWS_MessageFormat extends XMLFormat implements MessageFormat{
    private final MessageSchema schema;
    private Resolver<Annex> resolver;
    /**
     * The message is created once per instance and parse returns that same object. The cursor
     * fields below are never reset, so each instance parses a single document.
     */
    private final Message message;

    /**
     * Parse cursor. _stIndex is the next top-level schema slot and _rIndex the next field of _r.
     * _arr, _r, _rs and _node are non-null only while inside their element.
     */
    private int _stIndex;
    private ArrayList<String> _arr;
    private String _data;
    private Record _r;
    private int _rIndex;
    private Recordset _rs;
    private Hierarchy.Node _node;

    public LWS_MessageFormat(MessageSchema schema,Resolver<Annex> resolver) {
        this.schema = schema;
        this.message = schema.newInstance();
        this.resolver = resolver;
    }

    @Override
    public Message parse(Object input) throws Exception {
        xpr(input);
        return message;
    }

    @Override
    public void format(Message msg, Object output) throws Exception {
        XMLBuilder xb = new XMLBuilder();
        // Only OutputStream targets are accepted, and the check runs before anything is attached.
        if(!(output instanceof OutputStream)) throw new IllegalArgumentException("ouputobject must be OutputStream");

        OutputStream out = (OutputStream)output;
        xb.attach(out);
        xb.element("message").attr("xmlns","http://www.welrilor.org/ns/lws/1.0");

        // Status is written first, and only when a code is present. Its text is optional.
        String code = msg.getStatusCode();
        if(code != null) {
            xb.element("status").attr("code", code);
            if (msg.getStatusText() != null) {
                xb.text(msg.getStatusText());
            }

            xb.end();
        }

        MessageSchema schema = msg.getSchema();
        int c = schema.getCount();
        // One element per schema slot, in schema order, so the parser can map elements back to
        // slots by position. Null values become <null/>.
        for(int i = 0;i < c;i++){
            DataType t = schema.getType(i);
            Object d = msg.get(i);
            if(t instanceof BasicType){
                format((BasicType)t,d,xb);
            }else if(t instanceof RecordType){
                if(d == null){
                    xb.element("null").end();
                }else{
                    xb.element("record");
                    format((Record)d,xb);
                    xb.end();
                }
            }else if(t instanceof RecordsetType){
                if(d != null){
                    Recordset rs = (Recordset)d;
                    xb.element("recordset");
                    Annex annex = rs.getAnnex();
                    if(annex != null){
                        xb.element("annex").attr("type",annex.getNamespaceURI());
                        format(annex,xb);
                        xb.end();
                    }

                    // Rows are written in the order next() returns them, until it returns null.
                    Record r = null;
                    while((r = rs.next()) != null){
                        xb.element("record");
                        format(r,xb);
                        xb.end();
                    }
                    xb.end();
                }else{
                    xb.element("null").end();
                }
            }else if(t instanceof HierarchyType){
                if(d != null){
                    xb.element("hierarchy");
                    Hierarchy hc = (Hierarchy)d;
                    // The root node itself is not written, only its children, each with its
                    // subtree.
                    for(Hierarchy.Node n = hc.getRootNode().getFirstChild();n != null;n = n.getNextSibling())format(n,xb);
                    xb.end();
                }else{
                    xb.element("null").end();
                }
            }
        }

        // Message annexes follow all slots.
        Collection<Annex> annexes = msg.getAnnexes();
        if(annexes != null){
            for(Annex a:annexes){
                xb.element("annex").attr("type",a.getNamespaceURI());
                format(a,xb);
                xb.end();
            }
        }

        xb.end();
        xb.detach();
    }

    @Pattern(value="$M/^$")
    public void onmessage(String s){
        if(xe.isEnd()){
            // At the end of the document, every schema slot must have been consumed.
            if(_stIndex != schema.getCount()){
                throw new RuntimeException("MessageSchema has " + schema.getCount() + " item, but source message has " + _stIndex + " item");
            }
        }
    }

    /**
     * Text is held in _data until the element ends, when s is null. An element with no text yields
     * "". The value goes to the open array first, then the open record, else the next message
     * slot.
     */
    @Pattern(value={"$M/m:d/%$","$M//m:array/m:d/%$","$M//m:record/m:d/%$","$M//m:annex/m:d/%$"})
    public void onarraydata(String s){
        if(s != null){
            _data = s;
        }else{
            if(_data == null) _data = "";

            if(_arr != null){
                _arr.add(_data);
            }else if(_r != null){
                _r.set(_rIndex++,_data);
            }else{
                message.set(_stIndex++,_data);
            }

            _data = null;
        }

    }

    // number of range bounds read so far, with their bound types and values
    private int _rflag = 0;
    private char[] _rtarr = null;
    private String[] _rvarr = null;
    /**
     * A non-null _rtarr marks an open range. Exactly two bounds are required: <c> is inclusive and
     * <o> exclusive, so <c>1</c><o>5</o> reads as [1,5).
     */
    @Pattern(value={"$M/m:range/^$","$M//m:record/m:range/^$","$M//m:annex/m:range/^$"})
    public void onrange(String s){
        if(!xe.isEnd()){
            _rtarr = new char[2];
            _rvarr = new String[2];
        }else{
            if(_rflag != 2) throw new IllegalArgumentException("Message name(or Index):" + getName() + ", range boundtype error");
            Range<String> range = new Range<String>(_rtarr[0],_rvarr[0],_rvarr[1],_rtarr[1]);
            if(_r != null){
                _r.set(_rIndex++,range);
            }else{
                message.set(_stIndex++, range);
            }

            _rflag = 0;
            _rtarr = null;
            _rvarr = null;
        }
    }

    @Pattern(value="$M//m:range/m:c/%")
    public void onrangeclose(String s){
        // The first bound is the lower one and the second the upper one. A third is rejected.
        if(_rflag == 0){
            _rtarr[0] = '[';
        }else if(_rflag == 1){
            _rtarr[1] = ']';
        }else{
            throw new IllegalArgumentException("Message name(or Index):" + getName() + ", range boundtype error");
        }

        _rvarr[_rflag] = s;
        _rflag++;
    }

    @Pattern(value="$M//m:range/m:o/%")
    public void onrangeopen(String s){
        if(_rflag == 0){
            _rtarr[0] = '(';
        }else if(_rflag == 1){
            _rtarr[1] = ')';
        }else{
            throw new IllegalArgumentException("Message name(or Index):" + getName() + ", range must has two element");
        }

        _rvarr[_rflag] = s;
        _rflag++;
    }

    @Pattern(value={"$M/m:array/^$","$M//m:record/m:array/^$","$M//m:annex/m:array/^$"})
    public void onarray(String s){
        if(xe.isEnd()){
            // Collected values, nulls included, are copied into a String[] in document order.
            String[] toarr = new String[_arr.size()];
            for(int i = 0;i < _arr.size();i++){
                toarr[i] = _arr.get(i);
            }

            if(_r != null){
                _r.set(_rIndex++,toarr);
            }else{
                message.set(_stIndex++,toarr);
            }

            _arr = null;
        }else{
            _arr = new ArrayList<String>();
        }
    }

    @Pattern(value={"$M/m:null","$M//m:array/m:null","$M//m:record/m:null","$M//m:annex/m:null","$M//m:range/m:null"})
    public void onnull(String s){
        // Inside a range, <null/> only counts as a bound, leaving its type unset and its value
        // null.
        if(_rtarr != null){
            _rflag++;
            return;
        }

        if(_arr != null) {
            _arr.add(null);
        }else if(_r != null){
            _r.set(_rIndex++,null);
        }else{
            message.set(_stIndex++,null);
        }
    }

    @Pattern(value={"$M/m:record/^$","$M/m:recordset/m:record/^$","$M//m:node/m:record/^$"})
    public void onrecord(String s){
        if(!xe.isEnd()){
            _rIndex = 0;
            // Inside a recordset, each record becomes a new row appended to it.
            if(_rs != null){
                _r = _rs.append();
            }else{
                // Inside a hierarchy node, _r is already the node, so no new record is created.
                if(_node != null) return;

                RecordType recordType = (RecordType)schema.getType(_stIndex);
                _r = recordType.newInstance();
            }
        }else{
            // A record must supply exactly as many values as its type has fields.
            if(_rIndex != _r.getType().getCount()){
                throw new RuntimeException("Message Name(or Index): " + getName() + ", current fields number: " + _rIndex + ", but recordtype fields: " + _r.getType().getCount());
            }

            // Only a top-level record is stored in a message slot. Rows and node records already
            // belong to their container.
            if(_node != null || _rs != null) return;

            message.set(_stIndex, _r);
            _stIndex++;
            _r = null;
        }
    }

    @Pattern(value="$M/m:recordset/^$")
    public void onrecordset(String s){
        if(!xe.isEnd()){
            DataType dataType = schema.getType(_stIndex);
            if(!(dataType instanceof RecordsetType)){
                throw new RuntimeException("message Name(or Index): " + getName() + ", datetype is not recordsettype");
            }
            _rs = new CachedRecordset(((RecordsetType) dataType).getType());
        }else{
            message.set(_stIndex++,_rs);
            _rs = null;
            _r = null;
        }
    }

    @Pattern(value="$M/m:hierarchy/^$")
    public void onhierarchy(String s){
        if(!xe.isEnd()){
            DataType dataType = schema.getType(_stIndex);
            if(!(dataType instanceof HierarchyType)){
                throw new RuntimeException("message current Name(or Index): " + getName() + ", datetype is not HierarchyType");
            }

            // The hierarchy is stored at the start so that nodes attach to it. _stIndex only moves
            // at the end, so errors inside still name this slot.
            Hierarchy hc = new Hierarchy((HierarchyType)schema.getType(_stIndex));
            message.set(_stIndex,hc);

            _node = hc.getRootNode();
        }else{
            _stIndex++;
            _node = null;
            _r = null;
        }
    }

    @Pattern(value="$M/m:hierarchy//m:node/^$")
    public void onhierarchynode(String s){
        if(!xe.isEnd()){
            _rIndex = 0;

            String t = xe.attr("t");
            if(t == null) throw new RuntimeException("message Name(or Index): " + getName() + ", node must has 't' attribute");
            // A node is itself a record and its fields are written into it. At its end, _r returns
            // to the parent node.
            _node = _node.newChild(t);
            _r = _node;
        }else{
            _node = _node.getParent();
            _r = _node;
        }
    }

    @Pattern(value={"$M/m:annex/^$","$M/m:recordset/m:annex/^$"})
    public void onrecordsetannex(String s){
        if(!xe.isEnd()){
            _rIndex = 0;

            String nsuri = xe.attr("type");
            if(nsuri == null) throw new RuntimeException("annex must has 'type' attribute");

            // b is true when the annex is a direct child of message. Otherwise it belongs to the
            // open recordset.
            boolean b = xe.parent().name().equalsIgnoreCase("message");
            // The phantom annex is only allowed at message level.
            if(nsuri.equalsIgnoreCase(MessagePhantomAnnex.NAMESPACE)){
                if(!b) throw new RuntimeException("current element is 'recordset', can not has 'PhantomAnnex'");
                _r = new MessagePhantomAnnex(schema);
            }else{
                // Unknown namespaces fall back to the resolver. When neither yields an annex, the
                // element is skipped instead of failing.
                _r = Annex.newInstance(nsuri);
                if(_r == null){
                	if((_r = resolveAnnex(nsuri)) == null){
                		skip();
                		return;
                	}
                }
            }

            if(!b){
                _rs.setAnnex((Annex)_r);
            }else{
                message.setAnnex((Annex)_r);
            }
        }else{
            _r = null;
        }
    }

    @Pattern(value="$M/m:status/^%$")
    public void onstatus(String s){
        if(s != null){
            _data = s;
        }else if(!xe.isEnd()){
            // A second status element is rejected.
            if(message.getStatusCode() != null) throw new RuntimeException("already has status");
        }else{
            // The code attribute is read at the end and paired with the buffered text.
            String code = xe.attr("code");
            if(code == null) throw new RuntimeException("must has code");
            message.setStatus(code, _data);
            _data = null;
        }
    }

    @Pattern(value="*")
    public void onerror(String s){
        throw new IllegalArgumentException("not matched element: '" + xe.name() + "'");
    }

    protected Annex resolveAnnex(String namespace){
        // Without a resolver, every unknown annex namespace resolves to null.
        return resolver == null ? null:resolver.resolve(namespace);
    }

    private void format(Record r,XMLBuilder xb) throws IOException {
        RecordType rtype = r.getType();
        int c = rtype.getCount();
        for(int i = 0;i < c;i++){
            BasicType t = rtype.getType(i);
            Object d = r.get(i);
            format(t,d,xb);
        }
    }
    private void format(BasicType t,Object d, XMLBuilder xb) throws IOException {
        if(d == null){
            xb.element("null").end();
        }else if(t.isRange()){
            Range<String> range = t.formatRange(d);
            xb.element("range");
            String v = range.lowerBound;
            if(v == null){
                xb.element("null").end();
            }else {
                xb.element(range.lowerType == '(' ? "o" : "c").text(v).end();
            }

            v = range.upperBound;
            if(v == null){
                xb.element("null").end();
            }else{
                xb.element(range.upperType == ')' ? "o" : "c").text(v).end();
            }
            xb.end();
        }else if(t.isArray()){
            String[] arr = t.formatArray(d);
            xb.element("array");
            for(int j = 0;j < arr.length;j++){
                if(arr[j] == null){
                    xb.element("null").end();
                }else {
                    xb.element("d").text(arr[j]).end();
                }
            }
            xb.end();
        }else{
            xb.element("d").text(t.format(d)).end();
        }
    }
    private void format(Hierarchy.Node n,XMLBuilder xb) throws IOException {
        xb.element("node").attr("t", n.getTypeID());
        xb.element("record");
        // The node's record precedes its children, so the parser fills a node before descending.
        format((Record) n, xb);
        xb.end();
        for(Hierarchy.Node cn = n.getFirstChild(); cn != null; cn = cn.getNextSibling()) format(cn, xb);
        xb.end();
    }

    private String getName(){
        // Name used in error messages: the schema name of the current slot, or its index when
        // unnamed, such as "3".
        String tn = schema.getName(_stIndex);
        if(Strings.isEmpty(tn)) tn = String.valueOf(_stIndex);
        return tn;
    }
}
