package valvirel.core.lexer;

import valvirel.core.config.Flag;
import valvirel.core.tainting.TaintData;

/**
 * Data wrapper for String objects
 */
public class StringDataWrapper extends DataWrapper{
	private static final boolean USE_FAST_STRING_LEXING = Flag.getBoolean("oceanic.FastStringLexing");

	protected String data;
	
	public static StringDataWrapper newStringDataWrapper(){
		// The flag is read once, when the class loads.
		return USE_FAST_STRING_LEXING ? new FastStringDataWrapper() : new StringDataWrapper();
	}

	public DataWrapper wrap(String data, TaintData[] taintData){
		return wrap(data, 0, data.length(), taintData);
	}

	/**
	 * Resets bounds and the modified mark, because one instance is rewrapped for each call.
	 */
	public DataWrapper wrap(String data, int offset, int end, TaintData[] taintData){
		this.start = offset;
		this.offset = offset;
		this.end = end;
		this.modified = false;

		setTaintData(taintData);

		this.data = data;

		return this;
	}

	@Override
	public int match(int offset, String token){
		int tokenLen = token.length();

		// The token is clipped to the data left. A return shorter than token.length() then means
		// the data ran out.
		if(tokenLen > end - offset){
			tokenLen = end - offset;
		}

		int charIndex = 0;

		while(charIndex < tokenLen){
			if(data.charAt(offset + charIndex) != token.charAt(charIndex)){
				// We've found a mismatched character.
				// Make sure that we don't miss matches because we're at the end of the buffer.
				return tokenLen < end - offset ? 0 : charIndex;
			}

			charIndex++;
		}

		// With data "<!-" left and token "<!--", this returns 3.
		return tokenLen;
	}

	@Override
	public int matchIgnoreCase(int offset, String token){
		int tokenLen = token.length();

		// Same clipping and return rules as match, but the comparison ignores case.
		if(tokenLen > end - offset){
			tokenLen = end - offset;
		}

		int charIndex = 0;

		while(charIndex < tokenLen){
			if(toLowerCase(data.charAt(offset + charIndex)) != toLowerCase(token.charAt(charIndex))){
				// We've found a mismatched character.
				// Make sure that we don't miss matches because we're at the end of the buffer.
				return tokenLen < end - offset ? 0 : charIndex;
			}

			charIndex++;
		}

		return tokenLen;
	}

	@Override
	public char charAt(int index){
		return data.charAt(index);
	}

	@Override
	public int indexOf(char c, int offset){
		return data.indexOf(c, offset);
	}

	@Override
	public int lastIndexOf(String str, int offset){
		return data.lastIndexOf(str, offset);
	}

	@Override
	public boolean startsWith(String prefix, int offset){
		return data.startsWith(prefix, offset);
	}
	
	@Override
	public int hashCode(){
		// Uses only the lowercased first char and the window length, so wrappers that are equal
		// ignoring case hash alike.
		int firstCharHash = toLowerCase(charAt(offset));

		return firstCharHash << end - offset << firstCharHash - 'a';
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj == this){
			return true;
		}

		// Compares only the window from offset to end of each wrapper, ignoring case.
		if(obj instanceof DataWrapper){
			int offset = this.offset;
			int end = this.end;

			DataWrapper dataWrapper = (DataWrapper) obj;

			if(end - offset != dataWrapper.available()){
				return false;
			}

			int objOffset = dataWrapper.offset;

			while(offset < end){
				if(toLowerCase(charAt(offset)) != toLowerCase(dataWrapper.charAt(objOffset))){
					return false;
				}

				offset++;
				objOffset++;
			}

			return true;
		}

		return false;
	}

	/**
	 * Replaces characters from the position {@code #offset} to {@code offset + len} with characters specified by {@code
	 * with}.
	 * @param len length of characters to replace
	 * @param with {@code String} to replace characters with
	 */
	@Override
	public void replace(int len, String with){
		// Text outside start..end is dropped, and the new start is 0. For example, start 2, offset
		// 5, len 3 and with "ab" give "xyz"+"ab"+rest, and the position moves to 3.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(data, start, offset)
				  .append(with)
				  .append(data, offset + len, end);

		String modifiedData = strBuilder.toString();

		shiftTaintData(len, with.length(), modifiedData.length());

		// Update start, end offset
		setBounds(0, modifiedData.length(), offset - start);

		data = modifiedData;
		modified = true;
	}

	@Override
	public String toString(int startOffset, int endOffset){
		return data.substring(startOffset, endOffset);
	}

	@Override
	public String toString(){
		return data.substring(start, end);
	}
}
