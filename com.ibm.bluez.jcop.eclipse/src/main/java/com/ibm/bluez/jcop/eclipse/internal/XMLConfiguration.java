/*
 * Loads and saves configuration entries as an XML file through Eclipse's XMLMemento, keeping them
 * in the inherited storage map. The File constructor creates the file with an empty root element
 * when it is missing, then parses it. Each entry element carries a key and a type of boolean, int,
 * string or stringmap, and a string map's values sit in nested entry elements. commit rewrites the
 * whole file from storage and, when the configuration came from a workspace IFile, refreshes that
 * resource. I/O and parse failures are logged through JCPlugin.log instead of thrown.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.IStringMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;


public class XMLConfiguration extends Configuration {
	
	private static final String JCOP_CONFIG_VERSION = "1.0";
	
	private static final String TAG_JCOPCONFIG = "jcopconfig";
	private static final String TAG_ENTRY = "entry";
	
	private static final String ATTR_VERSION = "version";
	private static final String ATTR_KEY = "key";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_ENCODING = "encoding";
	private static final String ATTR_VALUE = "value";
	
	private static final String TYPE_STRING = "string";
	private static final String TYPE_INT = "int";
	private static final String TYPE_BOOLEAN = "boolean";
	private static final String TYPE_STRINGMAP = "stringmap";
	
	private static final String ENC_BASE64 = "base64";
	private static final String ENC_LITERAL = "literal";
	
	private static final String BOOL_TRUE = "true";
	private static final String BOOL_FALSE = "false";
	
	private File xmlFile;		// our xml file
	private IResource resource;	// the above file as a resource, if applicable	
	
	/**
	 * The file is read through its file-system location before resource is set, so loading never
	 * touches the workspace resource.
	 */
	public XMLConfiguration(IFile xmlIFile) {
		this(xmlIFile.getLocation().toFile());
		this.resource = xmlIFile;
	}
	
	public XMLConfiguration(File xmlFile) {
		super();
		this.storage = new HashMap(); 
		
		this.xmlFile = xmlFile;
		
		// Writing an empty root first lets the read below parse a new file; if that fails, the
		// error is logged and the read is still attempted.
		if (!xmlFile.exists()) {
			try {
				xmlFile.createNewFile();
				XMLMemento templateMemento = XMLMemento.createWriteRoot(TAG_JCOPCONFIG);
				templateMemento.save(new FileWriter(xmlFile));
			} catch (IOException e) {
				JCPlugin.log(e);
			}
		}
		
		try {
			initFromXML(new FileReader(xmlFile));
		} catch (FileNotFoundException e) {
			JCPlugin.log(e);
		}
	}
	
	private void initFromXML(Reader reader) {
		
		IMemento memConfig = null;
		
		try {
			// On a parse error memConfig stays null and storage is left empty.
			memConfig = XMLMemento.createReadRoot(reader);
		} catch (WorkbenchException e) {
			JCPlugin.log(e);
		}
		
		if (memConfig != null) {
			
			/* add all entries */
			IMemento[] memEntries = memConfig.getChildren(TAG_ENTRY);
			int n = memEntries.length;
				
			for (int i=0; i<n; i++) {
			
				String key = memEntries[i].getString(ATTR_KEY);
				String type = memEntries[i].getString(ATTR_TYPE);
				
				// Entries with any other or missing type are skipped. Boolean parsing yields true
				// only for "true" ignoring case, so a missing value becomes false; a missing or
				// non-numeric int value throws NumberFormatException, which is not caught here.
				if (TYPE_BOOLEAN.equals(type))
					storage.put(key , new Boolean(memEntries[i].getString(ATTR_VALUE)));
				else if (TYPE_INT.equals(type))
					storage.put(key , new Integer(memEntries[i].getString(ATTR_VALUE)));
				else if (TYPE_STRING.equals(type)) {
					String str = memEntries[i].getTextData();
					String enc = memEntries[i].getString(ATTR_ENCODING);
					// The MIME decoder skips the line separators that encode inserts; on invalid
					// input str keeps the undecoded text and is stored as is.
					if (ENC_BASE64.equals(enc)) {
						try {
							Base64.Decoder dec = Base64.getMimeDecoder();
							str = new String(dec.decode(str));
						}
						catch (IllegalArgumentException e) {
							JCPlugin.log(e);
							/* we can only lose a single configuration value if this happens */
						}
					}
					storage.put(key, str);
				} 
				else if (TYPE_STRINGMAP.equals(type)) {

					// Only string-typed sub-entries are read back; others are dropped.
					IStringMap subStorage = new StringMap();
					IMemento[] memSubEntries = memEntries[i].getChildren(TAG_ENTRY);
					int m = memSubEntries.length;	
								
					for (int j=0; j<m; j++) {
					
						String subKey = memSubEntries[j].getString(ATTR_KEY);
						String subType = memSubEntries[j].getString(ATTR_TYPE);
					
						if (TYPE_STRING.equals(subType)) {
							String str = memSubEntries[j].getTextData();
							String enc = memSubEntries[j].getString(ATTR_ENCODING);
							if (ENC_BASE64.equals(enc)) {
								try {
									Base64.Decoder dec = Base64.getMimeDecoder();
									str = new String(dec.decode(str));
								}
								catch (IllegalArgumentException e) {
									JCPlugin.log(e);
									/* we can only lose a single configuration value if this happens */
								}
							}
							subStorage.put(subKey, str);
						}
					}
				
					storage.put(key, subStorage);					
				}
			}
		}
	}
	
	/**
	 * Writes the stored entries to the XML file.
	 */
	public void commit() {
		XMLMemento memConfig = XMLMemento.createWriteRoot(TAG_JCOPCONFIG);
		// The version attribute is written, but initFromXML does not read it.
		memConfig.putString(ATTR_VERSION, JCOP_CONFIG_VERSION);
		
		/* add entries */
		Set entries = storage.entrySet();
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			IMemento memEntry = memConfig.createChild(TAG_ENTRY);
			// A key that is not a String throws ClassCastException here.
			memEntry.putString(ATTR_KEY, (String) entry.getKey());
			
			Object o = entry.getValue();
			// A value of any other type, including null or an IStringMap that is not a StringMap,
			// leaves an entry with only its key, which initFromXML skips on reload.
			if (o instanceof String) {
				memEntry.putString(ATTR_TYPE, TYPE_STRING);
				String value = (String) o;
				if (this.containsNonPrintable(value)) {
					memEntry.putString(ATTR_ENCODING, ENC_BASE64);
					value = encode(value.getBytes());
				}
				else
					memEntry.putString(ATTR_ENCODING, ENC_LITERAL);
				
				memEntry.putTextData(value);
			}
			else if (o instanceof Integer) {
				memEntry.putString(ATTR_TYPE, TYPE_INT);
				memEntry.putString(ATTR_VALUE, ((Integer) o).toString());
			}
			else if (o instanceof Boolean) {
				memEntry.putString(ATTR_TYPE, TYPE_BOOLEAN);
				memEntry.putString(ATTR_VALUE, ((Boolean) o).booleanValue() ? BOOL_TRUE : BOOL_FALSE);
			}
			else if (o instanceof StringMap) {
				memEntry.putString(ATTR_TYPE, TYPE_STRINGMAP);

				Set entries2 = ((StringMap) o).entrySet();
				Iterator it2 = entries2.iterator();
				while (it2.hasNext()) {
					Map.Entry entry2 = (Map.Entry) it2.next();
					IMemento memSubEntry = memEntry.createChild(TAG_ENTRY);
					memSubEntry.putString(ATTR_KEY, (String) entry2.getKey());
					memSubEntry.putString(ATTR_TYPE, TYPE_STRING);
					String value = (String) entry2.getValue();
					// A null sub-value is saved as an empty string, so it reloads as "" rather
					// than null.
					if (value == null)
						value = "";
					if (containsNonPrintable(value)) {
						memSubEntry.putString(ATTR_ENCODING, ENC_BASE64);
						value = encode(value.getBytes());
					}
					else
						memSubEntry.putString(ATTR_ENCODING, ENC_LITERAL);
						
					memSubEntry.putTextData(value);
				}
			}
		}
		
		try {
			// The file is overwritten in full with the current storage.
			memConfig.save(new FileWriter(this.xmlFile));
		} catch (IOException e) {
			JCPlugin.log(e);
		}	
		
		if (this.resource != null) {
			try {
				// DEPTH_ZERO refreshes only this file so the workspace sees the new contents.
				this.resource.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
		}
	}
	
	/**
	 * Base64 as sun.misc.BASE64Encoder wrote it: lines of 76 characters separated by the line
	 * separator, and one more separator after the last line when that line is full.
	 */
	private static String encode(byte[] b) {
		String nl = System.lineSeparator();
		String s = Base64.getMimeEncoder(76, nl.getBytes()).encodeToString(b);
		// 57 input bytes fill exactly one 76-character line. For example, 57 bytes give one full
		// line plus a separator, 58 bytes give a second line and no trailing separator, and 0
		// bytes give an empty string.
		return b.length > 0 && b.length % 57 == 0 ? s + nl : s;
	}

	/**
	 * Check if a string contains characters other than letters, digits, '.', ':' and '_'
	 */
	private boolean containsNonPrintable(String str) {
		// An empty string has no such character and is written literally; spaces, hyphens or
		// accented letters all force base64.
		char[] s = str.toCharArray();
		for (int i=0; i<s.length; i++)
			if (!((s[i] >= 'a' && s[i] <= 'z') ||
				(s[i] == '.') ||
				(s[i] >= '0' && s[i] <= '9') ||
				(s[i] == ':') ||
				(s[i] == '_') ||
				(s[i] >= 'A' && s[i] <= 'Z')))
				return true;
		return false;
	}
	
}
