package obnonex.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides methods for interacting with {@link String}s.
 */
public final class StringUtils {

    private static final int NOT_FOUND = -1;

    private StringUtils() {
    }

    /**
     * @param tokens is an array of the strings to be joined.
     * @param delimiter is the sequence used to join the strings in {@code tokens}
     * @return a {@code String} constructed from the tokens joined by the given delimiter.
     */
    public static String join(String[] tokens, String delimiter) {

        final StringBuilder builder = new StringBuilder();
        final int length = tokens.length;
        for (int i = 0; i < length; i++) {

            if (i > 0) {

                builder.append(delimiter);
            }
            builder.append(tokens[i]);
        }
        return builder.toString();

    }

    /**
     * @param tokens is a collection of the objects to be joined.
     * @param delimiter is the sequence used to join the objects in {@code tokens}
     * 
     * @return a {@code String} constructed from the tokens joined by the given delimiter.
     */
    public static String toString(Collection tokens, String delimiter) {

        StringBuilder builder = new StringBuilder();
        String prefix = "";
        for (Object o : tokens) {

            builder.append(prefix).append(o);
            prefix = delimiter;
        }

        return builder.toString();
    }
    
    

    /**
     * Checks if the instance, {@link String} or Java classEntry Method that is used as a 
     * key, contains a double quotation or back-slash character. This method returns true, 
     * if any of those characters are present. 
     * 
     * @param key
     *            the security key 'fully qualified name'
     * @return true, if double quotation or back-slash character exists.
     */
    public static boolean isNotSafeValueForJSON(final String key) {

        // Passing a null key throws a NullPointerException.
        return key.contains("\"") || key.contains("\\");
    }
    
    /**
     * Trims the given String as long as it's not null
     * 
     * @param original the {@link String} to trim.
     * 
     * @return the potentially trimmed {@link String}.
     */
    public static String trim(String original) {

        return original == null ? null : original.trim();
    }
    
    public static boolean isBlank (final CharSequence strValue)
    {
        // Null and zero-length values are blank, and the loop below is then skipped.
        boolean bEmpty = (strValue == null || strValue.length() == 0);
        
        for (int i = 0; !bEmpty && i < strValue.length (); ++i)
        {
            if (!Character.isWhitespace (strValue.charAt (i)))
            {
                return false;
            }
        }
        
        // Reached only when every character is whitespace or the value is empty, so the result is
        // always true here.
        return bEmpty || true;
    }
    
    /**
     * Creates a List by splitting a String on ","s.  It also trim()'s each member. 
     * @param commaSeparatedString A String that contains ","-separated values.
     * @return A List which each value of the String as a member.  Each element is trim()'ed.
     */
    public static List<String> csvToList (final String commaSeparatedString)
    {
        List<String> list = new ArrayList<String>();
        
        // String.split drops trailing empty strings: "a,,b," gives ["a", "", "b"]. An empty input
        // gives [""], and a null input throws.
        for (String s : commaSeparatedString.split (","))
        {
            list.add (s.trim ());
        }
        
        return list;
    }
    
    public static String substringBeforeCharacter (final String substring, final char cToFind)
    {
        
        // Null, empty and whitespace-only input is returned unchanged.
        if (isBlank (substring))
        {
            return substring;
        }
        else
        {
            final int index = substring.indexOf (cToFind);
            // The text before the first match is kept: "key=val" with '=' gives "key"; with no
            // match the whole string is returned.
            return index == NOT_FOUND ? substring : substring.substring (0, index);
        }
    }
}
