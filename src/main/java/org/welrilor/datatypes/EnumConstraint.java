/*
 * Allows or forbids enum values by case-insensitive membership in a set of strings. The
 * constructor flag decides whether the set lists the allowed values or the forbidden ones.
 */
package org.welrilor.datatypes;

import java.util.HashSet;
import java.util.Set;

/** 枚举值约束
 * 
 * */
public class EnumConstraint implements Constraint {
	
	/**
	 * When true, listed values are forbidden; when false, only listed values are allowed.
	 */
	private final boolean exclude;
	private final Set<String> set;
	
	public EnumConstraint(boolean inclOrExcl,Set<String> set){
		this.exclude=inclOrExcl;
		// Keeps its own lowercased copy, so later changes to the caller's set have no effect; a
		// null set gives an empty one, which rejects everything in include mode and accepts
		// everything in exclude mode.
		this.set=new HashSet<String>();
		if(set!=null)
			for(String v:set)
				this.set.add(v.toLowerCase());
	}
	
	@Override
	public void check(Object data, BasicType type) throws ConstraintViolationException {
		if(data==null) return;
		if(!(type instanceof EnumType))
			throw new IllegalArgumentException("is not EnumType: "+type.toString());
		else if(!type.isInstance(data))
			throw new IllegalArgumentException("value is not EnumType data: "+data.toString());

		if(type.isArray()){
			// The first failing element is reported with its index, while the whole array is
			// attached as data.
			String[] arr=(String[])data;
			for(int i=0;i<arr.length;i++){
				if(!check(arr[i])){
					EnumViolationException e=new EnumViolationException();
					e.setDataType(type);
					e.setData(data);
					e.setIndex(i);
					throw e;
				}
			}
			return;
		}else{
			// isInstance has already passed, so cast returns the same string.
			String v=(String)type.cast(data);
			if(!check(v)){
				EnumViolationException e=new EnumViolationException();
				e.setDataType(type);
				e.setData(data);
				throw e;
			}
		}
	}

	private boolean check(String data){
		// Both sides are lowercased, so "Red" matches a set entry given as "RED".
		data=data.toLowerCase();
		if((!exclude&&set.contains(data))||
			(exclude&&!set.contains(data))){
			return true;
		}else return false;

	}

}
