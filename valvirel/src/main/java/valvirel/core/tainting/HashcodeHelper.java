/*
 * Computes the same polynomial hash as String.hashCode (h = 31 * h + c over each character) by
 * reading the string's backing array directly. It picks one of three loops by how the string
 * stores its characters: a char array, or a byte array coded as Latin-1 or as UTF-16.
 */
package valvirel.core.tainting;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

public class HashcodeHelper {
    static int computeHashCode(String s){		
		if(StringUtils.CHAR_CODED_STRING){
			return charHashCode(s);
		}else if(StringUtils.isLatin1Coded(s)){
			return latin1HashCode(s);
		}else{
			return utf16HashCode(s);
		}		
	}

	private static int charHashCode(String s){
		char[] value = (char[]) UnsafeUtils.getObject(s, StringUtils.STRING_VALUE_OFFSET);
		// A negative field offset means String has no offset or count field, so the whole array is
		// hashed; otherwise the loop runs from off to off + count.
		int off = (StringUtils.STRING_OFFSET_OFFSET < 0)? 0 : UnsafeUtils.getInt(s, StringUtils.STRING_OFFSET_OFFSET);
		int count = (StringUtils.STRING_COUNT_OFFSET < 0)? value.length : off + UnsafeUtils.getInt(s, StringUtils.STRING_COUNT_OFFSET);
		int h = 0;
		for (int i = off; i < count; i++) {
			// (h << 5) - h equals 31 * h.
			h = (h << 5) - h + value[i];
		}
		return h;
	}

	private static int latin1HashCode(String s){
		int h = 0;
		for (byte v : StringUtils.getByteValue(s)) {
			// The mask reads each byte as unsigned, e.g. byte -23 adds 233.
			h = 31 * h + (v & 0xFF);
		}
		return h;
	}

	private static int utf16HashCode(String s){
		int h = 0;
		byte[] v = StringUtils.getByteValue(s);
		// Two bytes per char, so a 6-byte array holds 3 chars.
		int n = v.length >> 1;
		for (int i = 0; i < n; i++) {
			h = 31 * h + StringUtils.getUtf16Char(v, i);
		}
		return h;
	}
}
