package com.welvavex.mobile.util;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class TextUtil {
	public static final String DEFAULT_STRING_ENCODING = "UTF-8";
	public static final String ELLIPSIS = "\u2026";
	
	/**
	 * Url decode a string
	 * 
	 */
	public static String urlDecode(String urlEncodedString) {
		StringBuffer urlDecodedStringBuff = new StringBuffer();
		int length = urlEncodedString.length();
		for (int i = 0; i < length; i++) {
			if (urlEncodedString.charAt(i) == '%') {
				// A '%' needs two characters after it; a shorter tail, or non-hex digits, drops
				// the '%' and keeps the following characters as plain text.
				if (urlEncodedString.length() >= i + 3) {
					String hex = urlEncodedString.substring(i + 1, i + 3);
					try {
						int ch = Integer.parseInt(hex, 16);
						// Each pair gives one char; multi-byte UTF-8 sequences are not joined, so
						// "%C3%A9" gives two chars.
						urlDecodedStringBuff.append((char)ch);
						i += 2;
					} catch (NumberFormatException nfe) {
						//invalid hex sequence
					}
				}
			} else {
				urlDecodedStringBuff.append(urlEncodedString.charAt(i));
			}
		}
		return urlDecodedStringBuff.toString();
	}

	/**
	 * Splits a string at each token occurrence.
	 * 
	 * @param stringToSplit The string to split.
	 * @param token The token that signifies the split.
	 * @return The vector of split strings.
	 */
	public static Vector<String> split(String stringToSplit, String token) {
		return split(stringToSplit, token, null);
	}

	/**
	 * Splits a string at each token occurrence then encodes the strings with
	 * the specified encoding type.
	 * 
	 * @param stringToSplit The string to split.
	 * @param token The token that signifies the split.
	 * @param encoding The type of encoding to use on the split strings.
	 * @return The vector of split strings.
	 */
	public static Vector<String> split(String stringToSplit, String token,
	        String encoding) {
		Vector<String> tokenList = new Vector<String>();
		int startIndex = 0;
		// An empty token matches at every index and would loop forever, because startIndex never
		// moves forward.
		int endIndex = stringToSplit.indexOf(token);
		while (endIndex > -1) {
			String encodedString = getEncodedString(stringToSplit
			        .substring(startIndex, endIndex), encoding);
			if (encodedString != null) {
				tokenList.addElement(encodedString);
			} else {
				// getEncodedString returns null for empty pieces and when no encoding is given, so
				// the raw substring is kept.
				tokenList.addElement(stringToSplit.substring(startIndex,
				        endIndex));
			}
			startIndex = endIndex + token.length();
			endIndex = stringToSplit.indexOf(token, startIndex);
		}
		// A trailing token leaves no empty last element, yet adjacent tokens produce empty
		// elements in the middle.
		if (startIndex < stringToSplit.length()) {
			String encodedString = getEncodedString(stringToSplit.substring(
			        startIndex, stringToSplit.length()), encoding);
			if (encodedString != null) {
				tokenList.addElement(encodedString);
			} else {
				tokenList.addElement(stringToSplit.substring(startIndex,
				        stringToSplit.length()));
			}
		}
		return tokenList;
	}

	/**
	 * returns the encoded string for the given encoding
	 * 
	 * @param stringToEncode
	 * @param encoding
	 * @return
	 */
	public static String getEncodedString(String stringToEncode, String encoding) {
		String encodedString = null;
		if (stringToEncode != null && stringToEncode.length() != 0
		        && encoding != null && encoding.length() != 0) {
			try {
				// Decodes the encoded bytes with the same encoding, so the text is kept.
				encodedString = new String(stringToEncode.getBytes(encoding), encoding);
			} catch (Exception ex) {
				Debug.debugWrite("TU::GES ex: " + ex);
			}
		}
		return encodedString;
	}

	/**
	 * This function splits a string into 2 given a delimiter and an option to
	 * control whether to use default encoding. Each line of the string gives
	 * one row: splitString("test|12\ntest2|23\ntest3|23", '|', true) =>
	 * 2 columns: test | 12 test2 | 23 test3 | 23
	 * 
	 * @param stringToSplit
	 * @param delimiter
	 * @param defaultEncoding
	 * @return Two dimensional String Array
	 */
	public static String[][] splitString(String stringToSplit, char delimiter,
	        boolean defaultEncoding) {
		if (defaultEncoding) {
			return splitString(stringToSplit, delimiter,
			        DEFAULT_STRING_ENCODING);
		}
		return splitString(stringToSplit, delimiter, null);
	}

	public static String[][] splitString(String stringToSplit, char delimiter,
	        String encoding) {
		String strings[][] = null;
		// Null or empty input returns null, not an empty array.
		if (stringToSplit != null && stringToSplit.length() != 0) {
			//initialize
			int stringCount = 0;
			int strLen = stringToSplit.length();
			int prevLoc = 0;
			// The array starts with one row and grows by one for every line break, copying all
			// earlier rows.
			strings = new String[1][2];
			//Iterate through all characters
			for (int i = 0; i < strLen; i++) {
				//If the character is the delimiter in the first column
				if (stringToSplit.charAt(i) == delimiter) {
					//Save the string so far as the first column of the array
					try {
						if ((encoding != null) && (encoding.length() > 0)) {
							strings[stringCount][0] = 
								new String(stringToSplit.substring(
							    		prevLoc, i).getBytes(encoding), encoding).trim();
						} else {
							strings[stringCount][0] = (stringToSplit
							    .substring(prevLoc, i));
						}
					} catch (Throwable e) {
						Debug.debugWrite("TU::SS ex1: " + e);
					}
					prevLoc = i + 1;
				} else //If the character is a new line or the end of string
				if ((stringToSplit.charAt(i) == '\n')
				        || (stringToSplit.charAt(i) == '\r')
				        || (i == (strLen - 1))) {
					//Save the string so far as the second column of the array
					try {
						if ((encoding != null) && (encoding.length() > 0)) {
							strings[stringCount][1] = 
								new String(stringToSplit.substring(
								    prevLoc, i + 1).getBytes(encoding), encoding).trim();
						} else {
							strings[stringCount][1] = (stringToSplit
							    .substring(prevLoc, i + 1));
						}
					} catch (Throwable e) {
						Debug.debugWrite("TU::SS ex2: " + e);
					}
					//Extend the array to a new line
					stringCount++;
					//If the end of the string then we have hit the end of the file
					if (i == (strLen - 1)) {
						return strings;
					}
					//Extend array
					String tempStrings[][] = new String[strings.length + 1][2];
					for (int j = 0; j < strings.length; j++) {
						tempStrings[j][0] = strings[j][0];
						tempStrings[j][1] = strings[j][1];
					}
					strings = null;
					strings = tempStrings;
				}
			}
		}
		// Reached when the input ends on a delimiter, leaving the last row partly filled.
		return strings;
	}

	/**
	 * replace all instances of a string with another string
	 * 
	 * @param src
	 * @param replace
	 * @param with
	 * @return
	 */
	public static String replace(String src, String replace, String with) {
		// split drops a trailing match, so replace("a,", ",", ";") gives "a" rather than "a;".
		Vector parts = split(src, replace);
		String dst = "";
		for (int i = 0; i < parts.size(); i++) {
			dst = dst + parts.elementAt(i);
			if ((parts.size() > 1) && (i < parts.size() - 1)) {
				dst = dst + with;
			}
		}
		return dst;
	}

	/**
	 * This method will read a file formatted in unicode and return a str with
	 * the chars read
	 * 
	 * @param filename
	 * @return
	 */
	public static String readUnicodeFile(String filename) {
		return readUnicodeFile(filename, DEFAULT_STRING_ENCODING);
	}

	/**
	 * This method will read a file and return a str or the chars read
	 * 
	 * @param filename
	 * @param encodingType the encoding standard used (UTF-8) 
	 * @return
	 */
	public static String readUnicodeFile(String filename, String encodingType) {
		InputStreamReader inputstream = null;
		StringBuffer strBuffer = new StringBuffer();

		try {

			// A missing resource is logged like any other failure and gives an empty string.
			InputStream s = Application.getPlatformProvider().getResource(filename);
			
			if (s != null) {
				inputstream = new InputStreamReader(s, encodingType);
				int ch;
				while ((ch = inputstream.read()) > -1) {
					strBuffer.append((char)ch);
				}
			} else {
				throw new Exception("File Does Not Exist");
			}
		} catch (Throwable e) {
			Debug.debugWrite("TU::RUF ex: " + e + " Filename: " + filename +
			        " Encoding: " + encodingType);
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (IOException e) {
				}
			}
		}
		// Any read failure still returns whatever was read so far, re-encoded; an empty result
		// gives null.
		return getEncodedString(strBuffer.toString(), encodingType);
	}

	public static String formatNumber(long number) {
		String tmp = Long.toString(number);
		return tmp;
	}

	public static String leftPad(String orginal, char padChar, int length) {
		String padded = orginal;

		// Strings already at or past length are returned unchanged, never cut.
		while (padded.length() < length) {
			padded = padChar + padded;
		}

		return padded;
	}

	/**
	 * This method creates an int from a IP-address-string (127.0.0.1 etc.)
	 * 
	 * @param address The IP-address string
	 * @return Four bytes in one int
	 * @exception java.lang.IllegalArgumentException If the argument does not
	 *        contain a correct IP-address string.
	 */
	public static int getIpAddressFromString(String address) {
		int index;
		int ipA, ipD;
		int returnValue = 0;
		String sub;

		for (int i = 0; i < 3; i++) {
			index = address.indexOf('.');
			if (index == -1) {
				throw new IllegalArgumentException(
				        "IP address format wrong");
			}
			sub = address.substring(0, index);
			ipA = Integer.parseInt(sub);
			if ((ipA < 0) || (ipA > 255)) {
				throw new IllegalArgumentException(
				        "IP address format wrong");
			}
			returnValue += ipA << ((3 - i) * 8);
			address = address.substring(index + 1);
		}
		// Extra dots or non-numeric parts end in a NumberFormatException, which is an
		// IllegalArgumentException.
		ipD = Integer.parseInt(address);
		if ((ipD < 0) || (ipD > 255)) {
			throw new IllegalArgumentException("IP address format wrong");
		}
		returnValue += ipD;
		return returnValue;
	}
	
	/**
	 * This method concatenates elements of a Vector to one String with
	 * a delimiter.
	 * 
	 * @param stringsToJoin the set of Strings to be joined.
	 * @param delimiterString The string that separates the Strings.
	 * @return a String of joined Strings.
	 */
	public static String join(Vector stringsToJoin, String delimiterString) {
		String result = "";
		if (stringsToJoin.size() == 0) {
			return result;
		}
		StringBuffer sb = new StringBuffer((String)stringsToJoin.elementAt(0));
		for (int i = 1; i < stringsToJoin.size(); i++) {
			sb.append(delimiterString).
				append((String)stringsToJoin.elementAt(i));
		}
		
		return sb.toString();
	}
	
	/**
	 * This method concatenates the elements of a Vector into one String with
	 * a delimiter, where the last delimiter of the string is different than
	 * the other delimiters. This allows for proper punctuation.
	 * 
	 * e.g. join({"ham", "eggs", "cheese"}, ", ", " and ")
	 *  				would produce "ham, eggs and cheese".
	 *           join({"ham"}, ", ", " and ") would produce "ham".
	 *           join({"ham","eggs"}, ", ", " and ") would produce 
	 *           		"ham and eggs".
	 * 
	 * @param stringsToJoin the set of Strings to be joined.
	 * @param delimiterString The string that separates the Strings.
	 * @param lastDelimiterString the String that separates the last and
	 * 		  second to last Strings in the Vector.
	 * @return a String of joined Strings.
	 */
	public static String join(Vector stringsToJoin, String delimiterString, 
			String lastDelimiterString) {
		String result = "";
		if (stringsToJoin.size() == 0) {
			return result;
		}
		StringBuffer sb = new StringBuffer((String)stringsToJoin.elementAt(0));

		// Sequence: [first] [middle elements with delimiter] [last delimiter] [last element]
		for (int i = 1; i < stringsToJoin.size()-1; i++) {
			sb.append(delimiterString).
				append((String)stringsToJoin.elementAt(i));
		}
				
		// With a single element no delimiter is added, and the loop above covers only the middle
		// elements.
		if (stringsToJoin.size() >= 2) { // Last delimiter should not come before/between elements 
			sb.append(lastDelimiterString).
				append((String)stringsToJoin.elementAt(stringsToJoin.size()-1));
		}
		
		return sb.toString();
	}

}
