package valvirel.core.tainting;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.BitSet;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.ArraysUtils;

/**
 * Maps per-character taint between a plain string and its URL-encoded form, using the same rules
 * as encode() below.
 */
public final class URLCoderTainter {

	/**
	 * Walks plain and encoded in step. Returns one TaintData per encoded char, or null when the
	 * pair does not match the expected pattern. For example, plain "a b" encoded "a+b" copies
	 * taint index for index.
	 */
	public static TaintData[] propagateTaintingFromPlainToEncode(TaintData[] taintsPlain, String plain, String encoded, String charset) throws UnsupportedEncodingException
	{
		TaintData[] taintsEncoded = new TaintData[encoded.length()];

		int encodedOffset = 0;
		for (int originOffset=0;originOffset<plain.length();originOffset++)
		{
			// A literal match, or a space that was written as '+', consumes exactly one encoded
			// char.
			if ((encoded.charAt(encodedOffset) == plain.charAt(originOffset) && plain.charAt(originOffset) != '%') || (encoded.charAt(encodedOffset) == '+' && plain.charAt(originOffset) == ' ')) 
			{ // find one not percent encoded char, just copy the taint.
				taintsEncoded[encodedOffset] = taintsPlain[originOffset];
				encodedOffset++;
			}
			else if (encoded.charAt(encodedOffset) == '%')
			{ 
				// we know how to deal with that- percent encoding.
				// fill the taint with taint from char that is being percent encoded.				
				int charLen = Character.charCount(plain.codePointAt(originOffset));
				String sCharEncoded = encode(plain.substring(originOffset, originOffset + charLen), charset);
				
				// Every char of the percent run, such as "%C3%A9" (six chars), gets the plain
				// char's taint. Untainted chars leave null.
				if (taintsPlain[originOffset] != null)
				{
					ArraysUtils.fill(taintsEncoded, encodedOffset, encodedOffset+sCharEncoded.length(), taintsPlain[originOffset]);
				}
				// Re-encoding a single char, or a whole surrogate pair, yields the length of its
				// percent run.
				encodedOffset += sCharEncoded.length();
				originOffset += charLen - 1;
			}
			else // we have a case rising upon some encoding type that we have not take into consideration
			{ 
				return recordError("URLEncodeDecodeTaintUtils.encode() found a case that was not expected.", plain, encoded, charset);
			}
		}
		return taintsEncoded;
	}


	/**
	 * Inverse mapping: each decoded char takes the first non-null taint found in its percent run.
	 */
	public static TaintData[] propagateTaintingFromEncodeToDecode(TaintData[] taintsEncoded, String encoded, String original, String charset) throws UnsupportedEncodingException
	{
		TaintData[] taintsOriginal = new TaintData[original.length()];

		int encodedOffset = 0;
		for (int origOffset=0;origOffset<original.length();origOffset++)
		{
			// Index order matters here. If encodedOffset reaches the end of encoded before
			// original is finished, charAt throws StringIndexOutOfBoundsException.
			if ((original.charAt(origOffset) == encoded.charAt(encodedOffset) && original.charAt(origOffset) != '%') || (original.charAt(origOffset) == ' ' && encoded.charAt(encodedOffset) == '+'))
			{
				// found a char that was not coded, just copy taint.
				taintsOriginal[origOffset] = taintsEncoded[encodedOffset];
				encodedOffset++;
			}
			else if (encoded.charAt(encodedOffset) == '%')
			{
				// we know how to deal with that- percent encoding.
				// fill the taint with taints from the chars that are percent encoded.
				int charLen = Character.charCount(original.codePointAt(origOffset));
				String sCharEncoded = encode(original.substring(origOffset, origOffset + charLen), charset);
				
				for (int j=encodedOffset;j<encodedOffset+sCharEncoded.length();j++)
				{
					// I know that we do not have multiple taints for a single UTF value 
					if (taintsEncoded[j] != null)
					{
						taintsOriginal[origOffset] = taintsEncoded[j];
						break;						
					}
				}
				encodedOffset += sCharEncoded.length(); 
				if (charLen == 2)
				{
					taintsOriginal[origOffset + 1] = taintsOriginal[origOffset];
					origOffset++;
				}
			}
			else
			{ 
				// we have a case rising upon some encoding type that we have not take into consedaration
				return recordError("URLEncodeDecodeTaintUtils.decode() found a case that was not expected.", encoded, original, charset);
			}
		}
		return taintsOriginal;
	}

	private static TaintData[] recordError(String message, String originalEncoded, String percentDecoded, String charset)
	{
		VMLog.debug(LogCategory.TAINTING, message + " textBefore:" + originalEncoded + " textAfter:" + percentDecoded + " ecoding:" + charset);
		return null;
	}

	/**
	 * Code points below 256 that are copied as-is. Every other char is percent-encoded.
	 */
	static final BitSet dontNeedEncoding;
	static final int caseDiff = ('a' - 'A');

	/*
	 * Static initializer for dontNeedEncoding
	 */
	static {
		dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set(' '); /*
		 * The space is not percent encoded; encode() writes it as a +.
		 */
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
	}

	/**
	 * @param s
	 *            String to be translated.
	 * @param enc
	 *            The name of a supported character encoding.
	 * @return the translated <code>String</code>.
	 * @exception UnsupportedEncodingException
	 *                If the named encoding is not supported
	 */
	public static String encode(String s, String enc) throws UnsupportedEncodingException {

		boolean needToChange = false;
		StringBuffer out = new StringBuffer(s.length());
		Charset charset;
		CharArrayWriter charArrayWriter = new CharArrayWriter();

		if (enc == null) {
			throw new NullPointerException("charsetName");
		}

		try {
			charset = Charset.forName(enc);
		} catch (IllegalCharsetNameException e) {
			throw new UnsupportedEncodingException(enc);
		} catch (UnsupportedCharsetException e) {
			throw new UnsupportedEncodingException(enc);
		}

		for (int i = 0; i < s.length();) {
			// A char wider than 255 is outside the BitSet's initial size, and BitSet.get returns
			// false for such indices, so it is encoded.
			int c = (int) s.charAt(i);
			if (dontNeedEncoding.get(c)) {
				if (c == ' ') {
					c = '+';
					needToChange = true;
				}
				out.append((char) c);
				i++;
			} else {
				// convert to external encoding before hex conversion
				do {
					charArrayWriter.write(c);
					/*
					 * If this character represents the start of a Unicode surrogate pair, then pass in two characters.
					 * It's not clear what should be done if a bytes reserved in the surrogate pairs range occurs
					 * outside of a legal surrogate pair. For now, just treat it as if it were any other character.
					 */
					if (c >= 0xD800 && c <= 0xDBFF) {
						if ((i + 1) < s.length()) {
							int d = (int) s.charAt(i + 1);
							if (d >= 0xDC00 && d <= 0xDFFF) {
								charArrayWriter.write(d);
								i++;
							}
						}
					}
					i++;
				} while (i < s.length() && !dontNeedEncoding.get((c = (int) s.charAt(i))));

				charArrayWriter.flush();
				String str = new String(charArrayWriter.toCharArray());
				byte[] ba = str.getBytes(charset.name());
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					// Each byte becomes two uppercase hex digits. For example, byte 0xE9 gives
					// "%E9": forDigit yields 'e', and subtracting caseDiff (32) turns it into 'E'.
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
				}

				needToChange = true;
				charArrayWriter.reset();
			}
		}
		// When nothing changed, the original instance is returned rather than a copy.
		return (needToChange)? out.toString() : s;
	}

}
