/*
 * Turns the collected fields and the given subtype names into a node type, or returns null when no
 * fields were added.
 */
package org.welrilor.datatypes;

import java.util.Set;

public class NodeTypeBuilder extends RecordTypeBuilder<NodeTypeBuilder> {

  public HierarchyType.NodeType toNodeType(Set<String> subtypes) {
    if(fields.size() == 0) {
      return null;
    }
    return new HierarchyType.NodeType(fields, subtypes);
  }
}
