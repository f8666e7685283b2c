/*
 * Builds a tree of Record nodes whose types come from a HierarchyType. A virtual root sits above
 * the real nodes. Children are only added through newChild, which checks the parent's node type
 * allows the child type. Each node links to its parent, its first and last child and its next
 * sibling, and Node is an inner class so every node uses the enclosing hierarchy's htype.
 */
package org.welrilor.datatypes;

public class Hierarchy {
	
	private HierarchyType htype;
	private Node virtualRoot;
	
	public Hierarchy(HierarchyType htype){
		this.htype=htype;
		virtualRoot=new Node("");
	}
	
	public HierarchyType getType(){
		return this.htype;
	}
	
	public Node getRootNode(){
		return this.virtualRoot;
	}
	
	/**
	 * Top-level nodes are added under the virtual root, so the root's node type must allow typeid.
	 */
	public Node newChild(String typeid){
		return this.virtualRoot.newChild(typeid);
		}
	
	public class Node extends Record{
		
		private String ntid;
		private Node parent;
		private Node firstChild;
		private Node lastChild;
		private Node nextSibling;
		
		public Node(String typeid){
			// The Record is built with the node type looked up by typeid.
			super(htype.getType(typeid));
			ntid=typeid;
		}
		
		public Node newChild(String typeid){
			// The parent's id is lowercased for the lookup while the child's id is checked as
			// given.
			HierarchyType.NodeType nt=htype.getType(ntid.toLowerCase());
			if(!nt.isChild(typeid)) throw new IllegalArgumentException("not exist child: "+typeid);
			else{
				Node n=new Node(typeid);
				n.ntid=typeid;
				n.parent=this;
				// lastChild lets appends run in constant time; siblings keep the order in which
				// they were created.
				if(firstChild==null){
					firstChild=n;
					lastChild=n;
				}else{
					lastChild.nextSibling=n;
					lastChild=n;
				}
				return n;
			}
		}
		
		public String getTypeID(){
			return this.ntid;
		}
		
		public Node getParent(){
			return this.parent;
		}
		
		/**
		 * Children are walked with getFirstChild, then getNextSibling until it returns null.
		 */
		public Node getFirstChild(){
			return this.firstChild;
		}
		
		public Node getNextSibling(){
			return this.nextSibling;
		}
		
	}

}
