/*
 * Interprets a multipart/form-data body one line at a time and fills in one MultiPartData part at
 * a time. Each call to parse takes the raw bytes of one line and the part being built, and decodes
 * the line as UTF-8. It then does one of four things: updates the part from a Content-Disposition
 * or Content-Type header, adds the line as a parameter value, appends it to the file data, or
 * starts a new part at a boundary. Callers must feed lines in body order and must keep using
 * whatever object parse returns, because a boundary that ends a filled part hands back a new
 * instance.
 */
package valvirel.core.security.multipart;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.StringUtils;

public class MultiPartDataParser {
	/**
	 * After trimming, a start boundary is one or more hyphens followed only by letters and digits,
	 * e.g. "----abc123"; the end boundary adds a trailing "--", e.g. "----abc123--".
	 */
	private final static Pattern START_BOUNDARY = Pattern.compile("^(-)+([0-9a-zA-Z])+$");
	private final static Pattern END_BOUNDARY = Pattern.compile("^(-)+([0-9a-zA-Z])+(--)$");
	private final static String RETURN = "\r\n";
	private final static String PARAM_NAME = "name=";
	private final static String FILE_NAME = "filename=";
	private final static String CONTENT_DISPOSITION = "Content-Disposition: ";
	private static final int CONTENT_DISPOSITION_LEN = CONTENT_DISPOSITION.length();
	private final static String CONTENT_TYPE = "Content-Type: ";
	private static final int CONTENT_TYPE_LEN = CONTENT_TYPE.length();

	/**
	 * Returns the part to use for the next line, which is the same object in every case except a
	 * boundary line reached while isParamOrFileType is true. Null bytes leave the part untouched.
	 */
	public static MultiPartData parse(MultiPartData multiPartData, byte[] bytes) {
		if (bytes == null) {
			return multiPartData;
		}
		try {
			String str = new String(bytes, "UTF-8");
			// A bare CRLF line, such as the blank line between headers and body, is skipped. A
			// boundary only closes the part once it has a type, so leading boundaries keep reusing
			// the same empty part.
			if ((RETURN.equals(str)) || (isBoundaryStartOrEnd(str))) {
				if ((isBoundaryStartOrEnd(str)) && (multiPartData.isParamOrFileType())) {
					return new MultiPartData();
				}
			} else {
				if (isContentDisposition(str)) {
					
					// Name and filename both come from this one header line; getParamName yields
					// an empty string when no quoted name is found.
					multiPartData.setName(getParamName(str));
					multiPartData.setFilename(getFileName(str));
					
				} else if (isContentType(str)) {
					multiPartData.setContentType(getContentType(str));
				} else if (multiPartData.isParamType()) {
					// Parameter lines are added as decoded text, so a value spanning several lines
					// arrives as several addParamValue calls.
					multiPartData.addParamValue(str);
				} else if (multiPartData.isFileType()) {
					// File content keeps the raw bytes, not the decoded string. Each line grows
					// the array by copying, e.g. 10 stored bytes plus a 4-byte line give a new
					// 14-byte array. getFileData must not return null here.
					byte[] oldfileData = multiPartData.getFileData();
					byte[] newFileData = new byte[oldfileData.length + bytes.length];

					System.arraycopy(oldfileData, 0, newFileData, 0, oldfileData.length);
					System.arraycopy(bytes, 0, newFileData, oldfileData.length, bytes.length);
					
					multiPartData.setFileData(newFileData);
				}
				return multiPartData;
			}
		} catch (UnsupportedEncodingException e) {
			// A decoding failure is logged and passed to the self-test hook, and the part is
			// returned unchanged.
			VMLog.debug(LogCategory.HTTP, e);
			BuiltInSelfTest.SERVLET.failIfEnabled(e);
		}
		return multiPartData;
	}

	private static boolean isBoundaryStartOrEnd(String str) {
		return (isBoundaryStart(str)) || (isBoundaryEnd(str));
	}

	private static boolean isBoundaryStart(String str) {
		// Trimming first lets a boundary line that still carries its line ending match the
		// anchored patterns.
		str = str.trim();
		if (StringUtils.isBlank(str)) {
			return false;
		}
		return START_BOUNDARY.matcher(str).matches();
	}

	private static boolean isBoundaryEnd(String str) {
		str = str.trim();
		if (StringUtils.isBlank(str)) {
			return false;
		}
		return END_BOUNDARY.matcher(str).matches();
	}

	private static boolean isContentType(String str) {
		if ((str == null) || (StringUtils.isBlank(str))) {
			return false;
		}
		if (CONTENT_TYPE_LEN > str.length()) {
			return false;
		}
		// The header name is matched without regard to case, so "content-type: " is accepted as
		// well.
		return str.toUpperCase().startsWith(CONTENT_TYPE.toUpperCase());
	}

	private static boolean isContentDisposition(String str) {
		return !notContentDisposition(str);
	}

	private static boolean notContentDisposition(String str) {
		if ((str == null) || (StringUtils.isBlank(str))) {
			return true;
		}
		if (CONTENT_DISPOSITION_LEN > str.length()) {
			return true;
		}
		return !str.toUpperCase().startsWith(CONTENT_DISPOSITION.toUpperCase());
	}

	private static String getParamName(String str) {
		if (notContentDisposition(str)) {
			return "";
		}
		// Stripping the header leaves e.g. form-data; name="user", where name= is at 11, the
		// opening quote at 16 and the closing quote at 21, so substring(17, 21) gives user.
		str = removeContentDisposition(str);
		int paramIndex = str.indexOf(PARAM_NAME);
		if (paramIndex < 0) {
			return "";
		}
		// filename= is 4 characters longer than name=. In form-data; filename="a.txt"; name="f"
		// the first name= hit sits exactly 4 past filename=, so the search resumes after it and
		// finds the real name.
		int fileNameIndex = str.indexOf(FILE_NAME);
		// The first "name=" found may be the tail of "filename="
		if (fileNameIndex == paramIndex - (FILE_NAME.length() - PARAM_NAME.length())) {
			paramIndex = str.indexOf(PARAM_NAME, paramIndex + 1);
			if (paramIndex == -1) {
				return "";
			}
		}
		int nameValueStarter = paramIndex + PARAM_NAME.length();
		int nameValueEnder = findClosingQuote(str, nameValueStarter);
		// The +1 skips the opening quote; an unquoted value makes the end equal the start and
		// yields no name.
		if (nameValueEnder == nameValueStarter) {
			return "";
		}
		return str.substring(nameValueStarter + 1, nameValueEnder);
	}

	private static String getFileName(String str) {
		if (notContentDisposition(str)) {
			return "";
		}
		// Unlike getParamName, this searches the whole line without stripping the header; the
		// value runs from just after the opening quote to its matching close.
		int fileNameStarter = str.indexOf(FILE_NAME);
		if (fileNameStarter < 0) {
			return "";
		}
		int fileNameValueStarter = fileNameStarter + FILE_NAME.length();
		int fileNameValueEnder = findClosingQuote(str, fileNameValueStarter);
		return str.substring(fileNameValueStarter + 1, fileNameValueEnder);
	}

	private static String getContentType(String str) {
		if (!isContentType(str)) {
			return "";
		}
		// The index is found on an upper-cased copy and applied to the original; everything after
		// the header name is returned untrimmed.
		int starter = str.toUpperCase().indexOf(CONTENT_TYPE.toUpperCase());
		if (starter < 0) {
			return "";
		}
		return str.substring(starter + CONTENT_TYPE_LEN, str.length());
	}

	private static String removeContentDisposition(String str) {
		if (notContentDisposition(str)) {
			return "";
		}
		return str.trim().substring(CONTENT_DISPOSITION_LEN);
	}

	/**
	 * Returns the index of the quote that closes a value whose opening quote sits at
	 * paramValueStartIdx. When there is no opening quote or no valid close, it returns
	 * paramValueStartIdx itself, which callers read as no value.
	 */
	private static int findClosingQuote(String str, int paramValueStartIdx) {
		char openingQuote = str.charAt(paramValueStartIdx);
		if (!isQuote(openingQuote)) {
			return paramValueStartIdx;
		}
		int closingQuoteIdx = paramValueStartIdx + 1;
		// Starts at the first character after the opening quote, so an empty value like "" is
		// matched at once.
		char closingQuote = str.charAt(closingQuoteIdx);
		// A matching quote counts only when isValidQuote accepts it. In name="a"b"; the quote
		// after a is followed by b and is passed over, and the one before ; closes the value,
		// giving a"b.
		while ((closingQuote != openingQuote) || (!isValidQuote(str, closingQuoteIdx))) {
			if (closingQuoteIdx >= str.length() - 1) {
				break;
			}
			closingQuote = str.charAt(++closingQuoteIdx);
		}
		if (closingQuote != openingQuote) {
			return paramValueStartIdx;
		}
		return closingQuoteIdx;
	}

	/**
	 * A closing quote must be the last character or be followed by a space, semicolon, CR or LF.
	 */
	private static boolean isValidQuote(String str, int idx) {
		if (idx == str.length() - 1) {
			return isQuote(str.charAt(idx));
		}
		if (idx >= str.length()) {
			return false;
		}
		char nextChar = str.charAt(idx + 1);
		return (isSeparator(nextChar)) || (nextChar == '\r') || (nextChar == '\n');
	}

	private static boolean isSeparator(char c) {
		return (c == ' ') || (c == ';');
	}

	private static boolean isQuote(char c) {
		return (c == '\'') || (c == '"');
	}
}
