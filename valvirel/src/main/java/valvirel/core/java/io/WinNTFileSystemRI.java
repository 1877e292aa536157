/*
 * Holds the platform separator, taken from the file.separator property, and its alternate, plus
 * separator and ASCII drive-letter tests for the Windows path code.
 */
package valvirel.core.java.io;

class WinNTFileSystemRI {
    private WinNTFileSystemRI(){}


    protected static final char slash;
	protected static final char altSlash;
	static {
		slash = System.getProperty("file.separator").charAt(0);
		altSlash = (WinNTFileSystemRI.slash == '\\') ? '/' : '\\';
	}

	protected static boolean isSlash(char c) {
		return (c == '\\') || (c == '/');
	}

	protected static boolean isLetter(char c) {
		return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
	}

}
