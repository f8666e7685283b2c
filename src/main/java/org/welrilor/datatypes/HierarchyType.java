/*
 * Holds a schema of named node types, keyed by lowercased name, plus a root node type stored under
 * the empty-string key whose allowed children are the given top-level names. Construction copies
 * the caller's map and adds the root. It then rejects any subtype name that does not resolve to a
 * registered type, so a built schema never points at unknown types. Lookups lowercase the name,
 * which makes type names case-insensitive. Instances are Hierarchy objects whose type compares
 * equal to this schema, and NodeType adds a set of allowed child type names to a record type.
 */
package org.welrilor.datatypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema type definition.
 */
public class HierarchyType implements DataType {

  /**
   * Maps each lowercased type name to its definition, and includes the root entry added by init.
   */
  private HashMap<String, NodeType> types; // node type

  public HierarchyType(Map<String, NodeType> types, Set<String> topnts) {
    init(types, topnts);
  }

  /**
   * Null or blank names are rejected. Because keys are lowercased, "Item" and "item" collapse into
   * one entry, and whichever comes later in the source map's iteration order wins.
   */
  private void init(Map<String, NodeType> src, Set<String> topnts) {
    this.types = new HashMap<String, NodeType>();
    for (Iterator<Map.Entry<String, NodeType>> it = src.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, NodeType> e = it.next();
      String key = e.getKey();
      if (key == null || key.trim().length() == 0) {
        throw new IllegalArgumentException("typename can not be empty or null");
      }
      // The caller's map is never stored, so later changes to it do not affect this schema.
      this.types.put(key.toLowerCase(), e.getValue());
    }
    // 设置顶级节点
    this.types.put("", new NodeType(new ArrayList<RecordType.Field>(), topnts));
    // check
    check(this.types.entrySet());
  }

  // check valid subtypes
  private void check(Set<Map.Entry<String, NodeType>> src) {
    // Each subtype name is looked up lowercased. A type naming an unregistered child, including
    // the root naming an unknown top-level type, aborts construction with
    // IllegalArgumentException.
    for (Iterator<Map.Entry<String, NodeType>> it = src.iterator(); it.hasNext(); ) {
      Map.Entry<String, NodeType> e = it.next();
      String k = e.getKey();
      if (this.types.get(k.toLowerCase()) == null) {
        throw new IllegalArgumentException("not exist nodetype: " + k);
      }
      NodeType v = e.getValue();
      // A null or empty subtype set marks a leaf, so there is nothing to check.
      if (v.validSubtypes != null && v.validSubtypes.size() > 0) {
        for (Iterator<String> it2 = v.validSubtypes.iterator(); it2.hasNext(); ) {
          String k2 = it2.next();
          if (this.types.get(k2.toLowerCase()) == null) {
            throw new IllegalArgumentException("not exist nodetype: " + k2);
          }
        }
      }
    }
  }

  /**
   * get nodetype from type
   *
   * @param typeid type name
   * @return null none type
   */
  public NodeType getType(String typeid) {
    // A null typeid throws NullPointerException from toLowerCase. An unknown name returns null,
    // and the empty string returns the root type.
    return types.get(typeid.toLowerCase());
  }

  public boolean isInstance(Object obj) {
    if (obj instanceof Hierarchy) {
      // The match goes through equals below, so two separately built schemas with equal type maps
      // accept each other's hierarchies.
      if (((Hierarchy) obj).getType().equals(this)) {
        return true;
      }
    }
    return false;
  }

  public boolean equals(Object obj) {
    if (obj != this) {
      if (obj.getClass() == this.getClass()) {
        // Equality depends on NodeType.equals for every entry, including the root.
        if (((HierarchyType) obj).types.equals(this.types)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  public Hierarchy newInstance() {
    return new Hierarchy(this);
  }

  /**
   * A record type that also lists the type names allowed as its children.
   */
  public static class NodeType extends RecordType {

    private Set<String> validSubtypes; // 有效的子类型

    public NodeType(List<RecordType.Field> list, Set<String> subtypes) {
      super(list);
      // A null set is kept distinct from an empty one. Both make isChild false, but equals tells
      // them apart.
      if (subtypes == null) {
        validSubtypes = null;
      } else {
        validSubtypes = new HashSet<String>();
        if (subtypes != null && !subtypes.isEmpty()) {
          for (String t : subtypes) {
            // Names are lowercased to line up with the lowercased keys of the schema map.
            validSubtypes.add(t.toLowerCase()); // nodetypename is lowercase
          }
        }
      }
    }

    @Override
    public boolean isInstance(Object obj) {
      // An object must be a Hierarchy.Node and also pass the RecordType field check.
      if (obj instanceof Hierarchy.Node) {
        if (super.isInstance(obj)) {
          return true;
        }
      }
      return false;
    }

    public boolean equals(Object obj) {
      if (obj.getClass() == this.getClass() && super.equals(obj)) {
        if (java.util.Objects.equals(((NodeType) obj).validSubtypes, this.validSubtypes)) {
          return true;
        }
      }
      return false;
    }

    /**
     * The scan ignores case, so with subtypes {"item"} the call isChild("Item") returns true.
     */
    public boolean isChild(String typeid) {
      if (validSubtypes == null || validSubtypes.isEmpty()) {
        return false;
      }
      for (String t : validSubtypes) {
        if (t.equalsIgnoreCase(typeid)) {
          return true;
        }
      }
      return false;
    }
  }


}
