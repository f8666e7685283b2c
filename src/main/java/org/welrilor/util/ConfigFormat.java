/*
 * Reads an XML configuration into a tree of ConfigKey nodes through @Pattern handlers inherited
 * from XMLFormat. keyStack holds the nesting: parse pushes the given root, each key start pushes a
 * new child of the top key, and the key's end pops it. A value element is handled in steps: its
 * start records the type and name, item texts are gathered into listData, and then the scalar text
 * or the collected list is converted and added to the top key. define stores macros for %name%
 * expansion. import parses another resource with a fresh parser into a separate key and then
 * merges that key into the top key.
 */
package org.welrilor.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.TypesRegistry;
import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLFormat;

/**
 * 读取配置解析器:支持宏、继承关系、Base64扩展类型
 */
public class ConfigFormat extends XMLFormat
{
	/**
	 * Macro texts keyed by lowercased name; each is expanded when it is defined, so it can only
	 * use macros defined before it.
	 */
	private Map<String,String> macros = new HashMap<String,String>();
	/**
	 * The top is the key that receives new child keys and values.
	 */
	private Stack<ConfigKey> keyStack = new Stack<ConfigKey>();
	/**
	 * Normalized type of the value element being read, shared by onvalue, onitem and
	 * parseValueType.
	 */
	private String valueType;
	private String valueName;
	/**
	 * Item texts of the current array value; cleared at the start of each array value.
	 */
	private List<String> listData = new ArrayList<String>();
	
	/**
	 * When null, import throws and parse passes every source straight to xpr.
	 */
	private ResourceResolver resolver;
	
	public ConfigFormat(ResourceResolver resolver)
	{
		this.resolver = resolver;
	}
	
	public void parse(Object xmlsrc,ConfigKey key) throws Exception
	{		
		keyStack.push(key);
		
		// A string with no '<' is taken as a resource location rather than XML text; resolver is
		// swapped for one relative to it, so nested imports resolve from that location, and is
		// then restored.
		if( (xmlsrc instanceof String) && (resolver!=null) && ((String)xmlsrc).indexOf("<")<0 ){
			ResourceResolver oldresolver = resolver;
			resolver = oldresolver.relativize((String)xmlsrc);			
			xpr( oldresolver.resolve((String)xmlsrc) );
			resolver = oldresolver;
		}else{
			xpr(xmlsrc);
		}
	}
		
	@Pattern("/config/^$")
	public void onConfig(String text)
	{
	}
	
	@Pattern("/config/define/%")
	public void ondefine(String text)
	{
		if(text!=null){
			String name = xe.attr("name");
			if(name==null){
				throw new RuntimeException("'define' element must has 'name' attribute");
			}else{
				text = parseExpand(text);
				// Stored lowercased, e.g. name "Home" becomes "home", matching the lowercased
				// lookups in parseExpand.
				macros.put(name.toLowerCase(),text);
			}
		}
	}
	
	@Pattern({"/config/key/^$","//key/key/^$"})
	public void onkey(String text)
	{		
		if(!xe.isEnd()){	
			String keyName = xe.attr("name");
			if(keyName==null){
				throw new RuntimeException("'key' element must has 'name' attribute");
			}else{
				ConfigKey parentKey = keyStack.peek();
				// newKey throws if the parent already has a key with this name.
				keyStack.push(parentKey.newKey(keyName)); 
			}
		}else{
			keyStack.pop();
		}
	}
	
	@Pattern({"/config//key/import","/config/import"})
	public void onimport(String text) throws Exception
	{
		if(resolver==null)
			throw new RuntimeException("no resolver, so unsupport 'import'");
		
		String href = xe.attr("href");
		if(href==null)
			throw new RuntimeException("'import' element must has 'href' attribute");
		else{
			ConfigKey key = new ConfigKey();
			// A separate parser gets its own macros and stack, so defines in the imported file do
			// not reach this one; importKey throws on names that are already present.
			ConfigFormat subFormat = new ConfigFormat(resolver);
			subFormat.parse(href,key);
			ConfigKey parentKey = keyStack.peek();
			parentKey.importKey(key);
		}
			
	}
	
	@Pattern({"/config//key/value/^%$","/config/value/^%$"})
	public void onvalue(String text)
	{
		// Non-null text is the scalar content; a null text marks the element's start or end.
		if(text!=null){
			if(valueType.endsWith("[]")){
				throw new RuntimeException( "type is Array: '" + valueName + "'" );
			}
			Object v = null;
			try {
				v = parseValueType(text);
			} catch (Exception e) {
				throw new RuntimeException("value error: '" + valueName + "'");
			}
			ConfigKey curKey = keyStack.peek();
			curKey.addValue(valueName,v);
			
		}else{
			if(!xe.isEnd()){
				valueType = xe.attr("type");
				valueName = xe.attr("name");
				
				if(valueType==null)
					valueType = "string";
				
				// Only a type beginning with lowercase "date" keeps the case of the rest, e.g.
				// "date(Y,f)" stays as written; any other type, such as "DATE(Y,f)", is lowercased
				// entirely.
				if(valueType.startsWith("date")){
					valueType = valueType.substring(0,4).toLowerCase().concat(valueType.substring(4));
				}else{
					valueType = valueType.toLowerCase();
				}
				
				valueType = valueType.trim();
				// Items are not macro-expanded; an expand list becomes a plain string list.
				if(valueType.equals("expand[]"))
					valueType = "string[]";
				if(valueType.endsWith("[]"))
					listData.clear();
				
			}else{
				if(valueType.endsWith("[]")){
					ConfigKey curKey = keyStack.peek();
					
					// Each item is parsed by TimeLength or ByteLength into a long[], without going
					// through TypesRegistry.
					if(valueType.equals("timelength[]") || valueType.equals("bytelength[]")){
						int len = listData.size();
						long [] arr = new long[listData.size()];
						for(int i=0; i < len; i++){
							arr[i] = valueType.equals("timelength[]") ? TimeLength.parse(listData.get(i)) : ByteLength.parse(listData.get(i));
						}
						curKey.addValue(valueName,arr);
						return;
					}
									
					// The registered type casts the whole item list, and the array class is then
					// chosen by type prefix.
					BasicType type = TypesRegistry.typeOf(valueType);				
					Object obj = type.cast(listData);
					
					if(valueType.startsWith("int")){
						curKey.addValue(valueName,(int[])obj);
					}else if(valueType.startsWith("long")){
						curKey.addValue(valueName,(long[])obj);
					}else if(valueType.startsWith("decimal")){
						curKey.addValue(valueName,(BigDecimal[])obj);
					}else if(valueType.startsWith("bool")){
						curKey.addValue(valueName,(boolean[])obj);
					}else if(valueType.startsWith("string")){
						curKey.addValue(valueName,(String[])obj);
					}else if(valueType.startsWith("date")){
						curKey.addValue(valueName,(Date[])obj);
					}else{
						throw new RuntimeException( "'" + valueName + "' error, unsupport type: '" + valueType + "'" );
					}
					
				}
			}
			
			
		}
		
	}
	
	@Pattern({"/config//key/value/item/%","/config/value/item/%"})
	public void onitem(String text)
	{
		// Items are only accepted inside a value whose type ends in "[]".
		if(!valueType.endsWith("[]"))
			throw new RuntimeException("'" + valueName + "' erro, valuetype is not Array");
		listData.add(text);
	}
	
	@Pattern("*")
	public void onerror(String text)
	{
		throw new IllegalArgumentException("not matched element: '" + xe.name() + "'");
	}
	
	private Object parseValueType(String value)
	{
		// expand values are macro-expanded and then converted as strings; valueType is switched to
		// "string" for the rest of this element.
		if(valueType.equals("expand")){
			value = parseExpand(value);
			valueType = "string";
		}
		
		if(valueType.equals("timelength")){
			return TimeLength.parse(value);
		}else if(valueType.equals("bytelength")){
			return ByteLength.parse(value);
		}
		
		if(valueType.equals("binary.base64")){
			return Base64.decode(value);
		}

		return TypesRegistry.typeOf(valueType).cast(value);
	}
	
	private String parseExpand(String value)
	{
		// Trace with macro x = "1": "a%x%b" appends "a" at the first '%', the text of x at the
		// second, then the tail "b", giving "a1b"; "a%b" has no closing '%' and stays "a%b".
		if(value.indexOf("%")<0)return value;
		// startIdx is the position of an open '%' or -1; k is the last '%' consumed, so the text
		// after it is still to be copied.
		int startIdx = -1;
		int k = -1;
		StringBuffer rs = new StringBuffer();
		for(int i=0; i< value.length(); i++){
			if(startIdx>=0 && value.charAt(i)=='%'){
				k = i; 
				String macroName = value.substring(startIdx+1,i).toLowerCase();
				String t = macros.get( macroName );
				if(t==null)
					throw new RuntimeException("refrence macro error, not define: '"+macroName+"'");
				rs.append(t);
				startIdx = -1;
				continue;
			}
			if( value.charAt(i) == '%'){
				// Copies the literal text between the previous '%' and this opening one.
				rs.append(value.substring(k + 1, i));
				startIdx = i;
				k = i;
			}
		}

		//未闭合的'%'原样保留
		if(startIdx<0)
			rs.append(value.substring(k + 1, value.length()));
		else
			rs.append(value.substring(k, value.length()));
		
		return rs.toString(); 
	}

}
