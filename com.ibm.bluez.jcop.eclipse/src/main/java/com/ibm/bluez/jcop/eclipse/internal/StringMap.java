/*
 * Keeps string keys and string values in a private HashMap behind the IStringMap interface. Reads
 * return the stored value's toString, or null when the key is absent or maps to null. The backing
 * map reaches outside code through getMap, and through the protected entrySet, which same-package
 * code such as XMLConfiguration's commit uses.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.IStringMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StringMap implements IStringMap {
	
	private HashMap storage;
	
	public StringMap() {
		super();
		this.storage = new HashMap();
	}
	
	public StringMap(Map map) {
		this();
		
		Set set = map.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Object key_obj = entry.getKey();
			Object val_obj = entry.getValue();
			
			// Each key and value becomes its toString, so keys such as Integer 1 and "1" collapse
			// into one entry, and the later one in iteration order wins; nulls stay null.
			String key = key_obj == null ? null : key_obj.toString();
			String val = val_obj == null ? null : val_obj.toString();
			
			storage.put(key , val);
		}
	}
	
	public String put(String key, String value) {
		Object ret_obj = storage.put(key, value);
		return ret_obj == null ? null : ret_obj.toString();
	}
	
	public String get(String key) {
		Object ret_obj = storage.get(key);
		return ret_obj == null ? null : ret_obj.toString();
	}
	
	public boolean containsKey(String key) {
		return storage.containsKey(key);
	}
	
	public String remove(String key) {
		Object ret_obj = storage.remove(key);
		return ret_obj == null ? null : ret_obj.toString();
	}
	
	public void clear() {
		storage.clear();
	}
	
	public boolean containsValue(String value) {
		return storage.containsValue(value);
	}
	
	/**
	 * Linear scan in which a null argument matches a null value. With duplicate values the key
	 * returned depends on HashMap order, and null is returned both for no match and for a matching
	 * null key.
	 */
	public String searchKey(String value) {
		Set entries = storage.entrySet();
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Object val_obj = entry.getValue();
			
			if (val_obj == null) {
				if (value == null) {
					Object key_obj = entry.getKey();
					return key_obj == null ? null : key_obj.toString();
				}
			}
			else if (value != null && val_obj.toString().equals(value)) {
				Object key_obj = entry.getKey();
				return key_obj == null ? null : key_obj.toString();
			}
		}
		return null;
	}
	
	protected Set entrySet() {
		return storage.entrySet();
	}
	
	public String[] getKeys() {
		Set keys = storage.keySet();
		String[] ans = new String[keys.size()];
		keys.toArray(ans);
		return ans;
	}
	
	/**
	 * Returns the live backing map, not a copy, so changes made through it change this object.
	 */
	public Map getMap() {
		return this.storage;
	}
	
	public int size() {
		return storage.size();
	}
	
}
