/*
 * Holds one node of a configuration tree: values and child keys share one insertion-ordered map,
 * values under "@" plus the lowercased name and children under the lowercased name. Lookups
 * lowercase their input, so names are case-insensitive. A node with a lock can only be reached by
 * passing that same object as the credential. The package-level methods newKey, addValue,
 * importKey, merge and setLock build the tree, and the public getters read it.
 */
package org.welrilor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 读取配置文件存放容器
 *
 */
public class ConfigKey
{
	/**
	 * Entries whose names begin with "@" are values; all others hold ConfigKey children.
	 */
	private Map<String,Object> map = new LinkedHashMap<String,Object>();
	/**
	 * Compared by identity, not by equals.
	 */
	private Object lock;
	
	/**
	 * 得到子节点的名字列表
	 */
	public Iterable<String> getKeyNames(){
		return getKeyNamesCommon(null); 
	}
	
	/**
	 * 得到属性的名字列表
	 */
	public Iterable<String> getValueNames(){
		ArrayList<String> names = new ArrayList<String>();
		// Returns value names without their "@" prefix.
		for(String n : map.keySet()){
			if( n.startsWith("@") )
				names.add( n.substring(1) ); 
		}
		return names;
	}
	
	/**
	 * 得到具有授权的名字列表(有可能是上层节点为保护节点,而该节点为可访问节点)
	 */
	public Iterable<String> getKeyNames(Object credential){
		return getKeyNamesCommon(credential);
	}
	
	/**
	 * 得到子节点(不具备授权)
	 */
	public ConfigKey getKey(String path) throws SecurityException{
		return getKeyCommon(path,null,false);
	}
	
	/**
	 * 得到子节点(具备授权)
	 */
	public ConfigKey getKey(String path,Object credential) throws SecurityException{
		return getKeyCommon(path,credential,true);
	}
	
	/**
	 * 得到子节点列表
	 */
	private Iterable<String> getKeyNamesCommon(Object credential){
		if( map.size()==0 ){
			return Collections.emptyList();
		}
		
		ArrayList<String> keyList = new ArrayList<String>();
		String keyName = null;
		ConfigKey key = null;
		Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,Object> e = it.next();
			keyName = e.getKey();
			if( keyName.startsWith("@"))continue;
			
			key = (ConfigKey)e.getValue();
			// A locked child is listed only when the credential is that very lock object.
			if( key.lock==null){
				keyList.add(keyName);
			}else{
				if(  (credential!=null) &&  (credential==key.lock) ){
					keyList.add(keyName);
				}
			}	
		}
		return keyList;
	}

	
	/**
	 * 取得子节点的执行入口(具有授权)
	 */
	private ConfigKey getKeyCommon(String path,Object credential,boolean hasCredential) 
	{
		if (path == null)
			throw new NullPointerException("has not path");
		
		// Rejects "//" and a leading or trailing "/"; an empty path is also rejected, because
		// indexOf gives -1, which equals length minus one.
		if (path.indexOf("//")>=0 || path.indexOf("/")==0 || path.indexOf("/")==(path.length()-1) ){
			throw new IllegalArgumentException("Invalid path: ".concat(path));
		}
		
		path = path.toLowerCase();
		// Walks one segment per level, e.g. "a/b" looks up a and then its child b; a missing
		// segment returns null.
		String[] t = path.split("/");

		ConfigKey key = this;		 
		for (int i = 0; i < t.length; i++) {
			key = (ConfigKey) key.map.get(t[i]);
			if (key == null)
				return null;

			// A lock on any node along the way, not only on the target, throws unless the exact
			// credential was given; getKey(path) passes none.
			if( key.lock != null && (!hasCredential || credential != key.lock) ){
				throw new SecurityException("no access");				
			}
		}
		
		return key;
	}
	
	/**
	 * 取得属性
	 */
	public Object getValue(String valueName){
		valueName = valueName.toLowerCase();
		return map.get("@".concat(valueName));
	}
	
	public Object getValue(String valueName,Object defaultValue){
		valueName = valueName.toLowerCase();
		Object v = map.get("@".concat(valueName));
		// The default is used only when no value is stored under the name.
		if(v==null)
			return defaultValue;
		return v;
	}
	
	/**
	 * A stored value of another type throws ClassCastException.
	 */
	public String getStringValue(String valueName){
		Object v = getValue(valueName);
		if(v != null)
			return (String)v;
		return null;
	}
	
	public String getStringValue(String valueName,String defaultValue){
		Object v = getValue(valueName,defaultValue);
		return (String)v;
	}
	
	public int getIntValue(String valueName){
		Object v = getValue(valueName);
		if(v != null)
			return ((Integer)v).intValue();
		// A missing value throws instead of returning a default.
		throw new IllegalArgumentException("no ".concat(valueName));
	}
	
	public int getIntValue(String valueName,int defaultValue) {
		// Boxing the default lets one cast serve both stored and default values.
		Object v = getValue(valueName,Integer.valueOf(defaultValue));
		return ((Integer) v).intValue();
	}
	
	public long getLongValue(String valueName){
		Object v = getValue(valueName);
		if(v != null)
			return ((Long)v).longValue();
		throw new IllegalArgumentException("no ".concat(valueName));
	}
	
	public long getLongValue(String valueName,long defaultValue){
		Object v = getValue(valueName,Long.valueOf(defaultValue));
		return ((Long)v).longValue();
	}
	
	
	public boolean getBooleanValue(String valueName){
		Object v = getValue(valueName);
		if(v != null)
			return ((Boolean)v).booleanValue();
		throw new IllegalArgumentException("no ".concat(valueName));
	}
	
	public boolean getBooleanValue(String valueName,boolean defaultValue){
		Object v = getValue(valueName,Boolean.valueOf(defaultValue));
		return ((Boolean)v).booleanValue();
	}
	
	public byte[] getBinaryValue(String valueName){		
		Object v = getValue(valueName);
		if(v != null)
			return (byte[])v;
		return null;
	}
	
	
	//----以下为定制接口---//
	ConfigKey newKey(String keyName){
		// A '/' in a name would clash with path splitting, so it is refused; a repeated name also
		// throws.
		if(keyName==null || keyName.indexOf("/")>=0){
			throw new IllegalArgumentException(keyName);
		}
		
		String t = keyName.toLowerCase();
		if(map.containsKey(t))
			throw new IllegalArgumentException(keyName);
		
		ConfigKey key = new ConfigKey();
		map.put(t,key);
		return key;
	}
	
	void addValue(String valueName,Object value){
		if(valueName==null || valueName.indexOf("/")>=0){
			throw new IllegalArgumentException(valueName);
		}
		
		// Values get the "@" prefix so they never collide with child names.
		String t = "@".concat(valueName.toLowerCase());
		if(map.containsKey(t))
			throw new IllegalArgumentException(valueName);
		
		map.put(t, value);
	}
	
	void setLock(Object lock){
		this.lock = lock;
	}
	
	/**
	 * 如果key包的name是相同的,则把子节点的属性进行合并,如果后来的节点在前者不存在,则加上后来的节点
	 */
	void merge(ConfigKey anotherKey){
		
		Iterator<Map.Entry<String,Object>> it = anotherKey.map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,Object> e = it.next();
			String k = e.getKey();
			Object v = e.getValue();
			String t = k.toLowerCase();
			if( t.startsWith("@") ){
				map.put(t, v);
			}else{
				ConfigKey tk = (ConfigKey) v;
				if(map.containsKey(t))
					((ConfigKey)map.get(t)).merge(tk);
				else{
					ConfigKey key = new ConfigKey();
					map.put(k,key);
					key.merge(tk);
				}
			}				
		}
		
	}
	
	/**
	 * 用anotherKey的内容填补本key的内容
	 * 如果本key和anotherKey的内容出现重复则异常
	 */
	void importKey(ConfigKey anotherKey){
		
		Iterator<Map.Entry<String,Object>> it = anotherKey.map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,Object> e = it.next();
			String k = e.getKey();
			Object v = e.getValue();
			String t = k.toLowerCase();
			if(map.containsKey(t))
				throw new IllegalArgumentException("repeat ".concat(k)); 
			map.put(t,v);
			
		}
		
	}
	
	
	
}
