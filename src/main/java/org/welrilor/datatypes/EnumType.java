/*
 * String type whose values must belong to a named set, as a single value or an array. Membership
 * here is exact and case-sensitive. cast does not convert anything: it returns the input only if
 * it is already a valid instance.
 */
package org.welrilor.datatypes;

import java.util.Set;

/** 枚举值类型
 * 
 * */
public class EnumType extends BasicType {
	
	protected final String name;
	protected final Set<String> values;
	
	public EnumType(boolean isArray,Set<String> valueSet,String name) {
		super(isArray);
		// The set is held by reference and shared with the variants made by arrayType and
		// singletonType.
		this.values=valueSet;
		this.name=name;
	}
	
	@Override
	public boolean isInstance(Object obj) {
		if(isArray()){
			if(obj.getClass()==String[].class){
				for(String v:(String[])obj){
					// A null element makes the whole array fail to be an instance.
					if(v==null) return false;
					if(!factorMatches(v)) return false;
				}
				return true;
			}else
				return false;
		}else{
			if(obj instanceof String&&factorMatches((String)obj))
				return true;
			else
				return false;
		}
	}
	private boolean factorMatches(String value){
		return values.contains(value);
	}
	@Override
	protected boolean factorEquals(Object obj) {
		EnumType other=(EnumType)obj;
		// Types match only when both the set name and the set contents are equal.
		if(this.name.equals(other.name)&&this.values.equals(other.values))
			return true;
		else
			return false;
	}
	@Override
	public Object cast(Object obj) {
		if(obj==null) return null;
		if(isInstance(obj))
			return obj;
		else
			throw new IllegalArgumentException("'"+name+"' enum case '"+obj.toString()+"' error");
	}

	@Override
	public BasicType arrayType() {
		// Each call builds a new instance over the same set and name.
		return isArray()?this:new EnumType(true,values,name);
	}

	@Override
	public BasicType singletonType() {
		return isArray()? (new EnumType(false,values,name)) :this;
	}

	@Override
	public String toString() {
		String s="enum("+name+")";
		if(isArray())
			s+="[]";
		return s;
	}
	
	/** 返回枚举值集合的名称
	 * */
	public String valuesetName(){
		return name;
	}

}
