/*
 * Finds a substring from an offset, scanning forward or backward and wrapping past either end so
 * every position is tried once. It can ignore case and can require whitespace or a string end on
 * both sides of the match, and it returns the match's start index or -1.
 */
package com.ibm.bluez.jcop.eclipse.internal;

/**
 * A class that helps with the finding of text in a string
 *
 */
public class TextUtil {

	public static int find(String origString, int offset, String findString, boolean searchForward, boolean caseSensitive, boolean wholeWord) {
		
		if (origString == null || "".equals(origString))
			return -1;
		
		if (findString == null || "".equals(findString))
			return -1;
			
		int origStringLen = origString.length();
		int findStringLen = findString.length();
		
		if (findStringLen > origStringLen)
			return -1;
			
		// Forward from the end sets offset to the length, so the first step wraps to index 0.
		if (offset < 0)
			offset = 0;
		else if (offset >= origStringLen) // backward from the end starts at the last character
			offset = searchForward ? origStringLen : origStringLen - 1;

		int inc = searchForward ? 1 : -1;
		
		// A forward match is anchored on its first character at i; a backward match is anchored on
		// its last character, so the match ends at i.
		char sc = findString.charAt(searchForward ? 0 : findStringLen - 1);
		if (!caseSensitive)
			sc = Character.toLowerCase(sc);
		
		boolean first = true;
		// The index wraps: below 0 it becomes the length, then steps to length-1; at the length it
		// becomes -1, then steps to 0. For example, "abc abc" from offset 5 searching forward for
		// "abc" checks 5 and 6, wraps, and returns 0.
		for (int i=offset; i!=offset || first; i+=inc) {
			
			first = false;
			if (i < 0)
				i = origStringLen;
			else if (i >= origStringLen)
				i = -1;
			else {
				
				char cc = origString.charAt(i);
				if (!caseSensitive)
					cc = Character.toLowerCase(cc);
				
				if (cc == sc) {
					int toffset = searchForward ? i : i - (findStringLen - 1);
					if (origString.regionMatches(!caseSensitive, toffset, findString, 0, findStringLen)) {
						if (!wholeWord)
							return toffset;
						else {
							if ((toffset == 0 || Character.isWhitespace(origString.charAt(toffset-1))) &&
								(toffset + findStringLen == origStringLen || Character.isWhitespace(origString.charAt(toffset + findStringLen))))
								return toffset;
						}
					}
				}
				
			}
		}
	
		return -1;
	}
	
	public static boolean containsWhitespace(String str) {
		int n = str.length();
		for (int i=0; i<n; i++)
			if (Character.isWhitespace(str.charAt(i)))
				return true;
		return false;
	}
	
}
