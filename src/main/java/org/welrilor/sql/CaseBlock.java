/*
 * Keeps the TestBlock branches of a case construct in order and, when building SQL, writes only
 * the first branch that qualifies. append requires the first branch to be of type 2 and lets a
 * branch follow only a type-2 branch, so any other type can only come last.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;

class CaseBlock extends SQLBlock {
	
	CaseBlock(SQLBlock parent){ super(parent); }
	
	public SQLBlock append(SQLFragment f){
		if (f instanceof TestBlock){
			TestBlock t = (TestBlock)f;
			final int len = list.size();
			if (len == 0){
				if (t.type != 2) throw new IllegalArgumentException("caseblock first testblock only be 'when'");
				super.append(t);
			}
			else if (len < 1) throw new IllegalArgumentException("caseblock at least has one testblock");
			else {
				TestBlock prev = (TestBlock)last();
				if (prev.type != 2) throw new IllegalArgumentException("caseblock only 'when' testblock can has testblock at back");
				super.append(t);
			}
			return this;
		}
		else throw new IllegalArgumentException("caseblock only has testblock");
	}
	
	public void buildSQL(StringBuilder buf, Arguments args, SQLContext ctx){
		if(ctx.getBatchFlag() && ctx.getPreparedFlag())
			throw new RuntimeException("CaseBlock not support batch+prepare");
		for (SQLFragment f : list){
			TestBlock t = (TestBlock)f;
			if (t.type == 3 && t.test == null || t.test.toBoolean(args, ctx)){
				t.buildSQL(buf, args, ctx);
				// Later branches are skipped; if no branch qualifies, nothing is written.
				break;
			}
		}
	}
}
