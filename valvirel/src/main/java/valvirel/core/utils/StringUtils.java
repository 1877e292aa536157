package valvirel.core.utils;

import drlvm.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.tainting.TaintDebugger;

/**
 * Contains methods for dealing with string and its related implementations.
 */
@Inaccessible
public final class StringUtils {

    public final static char ESCAPE_CHARACTER = '\\';
    public final static String ESCAPE_CHARACTER_STRING = String.valueOf(ESCAPE_CHARACTER);
    public final static String ESCAPED_ESCAPE_CHARACTER = "\\\\";


    private static final boolean ALLOC_UTF16_STRINGS;

    public static final long STRING_OFFSET_OFFSET;
    public static final long STRING_COUNT_OFFSET;

    public static final long
            STRING_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(String.class,                            "value"),
            STRING_METADATA_OFFSET,

            STRING_HASH_OFFSET,

    STRING_BUILDER_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuilder.class,                     "value"),
    STRING_BUILDER_COUNT_OFFSET,
    STRING_BUILDER_CAPACITY_OFFSET,
    STRING_BUILDER_METADATA_OFFSET,

    STRING_BUFFER_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuffer.class,                       "value"),
    STRING_BUFFER_COUNT_OFFSET,
    STRING_BUFFER_CAPACITY_OFFSET,
    STRING_BUFFER_METADATA_OFFSET,

    STRING_CODER_OFFSET,
    STRING_BUILDER_CODER_OFFSET,
    STRING_BUFFER_CODER_OFFSET;

    public static final boolean
            CHAR_CODED_STRING,
            CHAR_CODED_STRING_BUILDER,
            CHAR_CODED_STRING_BUFFER;

    public static final String ISO_LATIN1_CHARSET_NAME = "ISO-8859-1";
    public static String UTF16_CHARSET_NAME;

    public static final byte LATIN1_CODED = 0, UTF16_CODED = 1;

    public static final Charset LATIN1_CHARSET, UTF16_CHARSET;

    public static int HI_BYTE_SHIFT, LO_BYTE_SHIFT;

    public static final String LINE_SEPARATOR;

    static {
        STRING_BUILDER_COUNT_OFFSET    = UnsafeUtils.getFieldOffsetOrFail( StringBuilder.class, "count"    );
        STRING_BUFFER_COUNT_OFFSET     = UnsafeUtils.getFieldOffsetOrFail(  StringBuffer.class, "count"    );

        {
            long hashOffset = UnsafeUtils.getFieldOffset(String.class, "hash");
            STRING_HASH_OFFSET = hashOffset != Long.MIN_VALUE ? hashOffset :
                                 UnsafeUtils.getFieldOffsetOrFail(String.class, "hashCode");
        }

        STRING_OFFSET_OFFSET            = UnsafeUtils.getFieldOffset(String.class, "offset");
        STRING_COUNT_OFFSET             = UnsafeUtils.getFieldOffset(String.class, "count" );

                STRING_METADATA_OFFSET  = UnsafeUtils.getFieldOffset(       String.class, "metadata");
        STRING_BUILDER_METADATA_OFFSET  = UnsafeUtils.getFieldOffset(      StringBuilder.class, "metadata");
         STRING_BUFFER_METADATA_OFFSET  = UnsafeUtils.getFieldOffset(       StringBuffer.class, "metadata");

        STRING_BUILDER_CAPACITY_OFFSET  = UnsafeUtils.getFieldOffset(      StringBuilder.class, "capacity");
         STRING_BUFFER_CAPACITY_OFFSET  = UnsafeUtils.getFieldOffset(       StringBuffer.class, "capacity");

        STRING_CODER_OFFSET             = UnsafeUtils.getFieldOffset(       String.class, "coder", byte.class);
        CHAR_CODED_STRING               = STRING_CODER_OFFSET == Long.MIN_VALUE;

        STRING_BUILDER_CODER_OFFSET     = UnsafeUtils.getFieldOffset(      StringBuilder.class, "coder", byte.class);
        CHAR_CODED_STRING_BUILDER       = STRING_CODER_OFFSET == Long.MIN_VALUE;

        STRING_BUFFER_CODER_OFFSET      = UnsafeUtils.getFieldOffset(       StringBuffer.class, "coder", byte.class);
        CHAR_CODED_STRING_BUFFER        = STRING_CODER_OFFSET == Long.MIN_VALUE;

        LATIN1_CHARSET = Charset.forName(ISO_LATIN1_CHARSET_NAME);

        if(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            HI_BYTE_SHIFT = 8;
            LO_BYTE_SHIFT = 0;
            UTF16_CHARSET_NAME = "UTF-16BE";
        } else {
            HI_BYTE_SHIFT = 0;
            LO_BYTE_SHIFT = 8;
            UTF16_CHARSET_NAME = "UTF-16LE";
        }

        UTF16_CHARSET = Charset.forName(UTF16_CHARSET_NAME);

        boolean allocUtf16 = false;

        if(JREInfo.getHostInfo().isJava9Plus()) {
            allocUtf16 = Flag.getBoolean("oceanic.AllocUTF16Strings");
            if(allocUtf16) try {
                for(Field field : String.class.getDeclaredFields()) if(!Modifier.isStatic(field.getModifiers())) {
                    String fieldName = field.getName();
                    Class     type = field.getType();

                    if((!fieldName.equals( "value")    || type !=   byte[].class)
                    && (!fieldName.equals( "coder" )   || type !=     byte.class)
                    && (!fieldName.equals( "hash"  )   || type !=      int.class)
                    && (!fieldName.equals( "metadata") || type != Object.class)
                    && (!fieldName.equals( "hashIsZero") || type != boolean.class)) {
                        ConsoleLogger.warning(Messages.allocUtf16StringsIsNotSupported(field.toString()));
                        allocUtf16 = false;
                    }
                }

            } catch(Throwable t) {
                BuiltInSelfTest.ENVIRONMENT.fail(t);
                allocUtf16 = false;
            }
        }

        ALLOC_UTF16_STRINGS = allocUtf16;

        if(TaintDebugger.TEST_TAINTING) {
            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "java.lang.String uses "                  +
                    (CHAR_CODED_STRING                                        ? "char[]" : "byte[]"));

            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "java.lang.StringBuffer uses "           +
                    (CHAR_CODED_STRING_BUFFER                                 ? "char[]" : "byte[]"));

            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "java.lang.StringBuilder uses "          +
                    (CHAR_CODED_STRING_BUILDER                                ? "char[]" : "byte[]"));

            FieldAccess<Object> compactStrings = new FieldAccess<>("java/lang/String.COMPACT_STRINGS");

            if(compactStrings.isSupported())
                ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "byte[] compaction is "              +
                (compactStrings.getBoolean(null)
                    ? "ENABLED (mixed encoding in LATIN1 and UTF16)"
                    : "DISABLED (all encoding in UTF16)"));

            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "AllocUTF16Strings is "                  +
                    (ALLOC_UTF16_STRINGS                                      ? "ENABLED" : "DISABLED"));
        }

        String lineSeparator = System.getProperty("line.separator");

        if(lineSeparator == null) {
            lineSeparator =
            OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)
                    ? "\r\n"
                    : "\n";
        }

        LINE_SEPARATOR = lineSeparator;
    }


    /**
     * Checks whether every char of the given string is in the range 0 to 0xFF.
     *
     * @return whether no char is above 0xFF
     */
    public static boolean isAllASCII(String str) {
        for(int c = 0; c < str.length(); c++)
            if(str.charAt(c) > 255)
                return false;

        return true;
    }


    public static byte getCoder(String string) {
        if(STRING_CODER_OFFSET < 0)
            throw failAccess();

        return string != null ? UnsafeUtils.getByte(string, STRING_CODER_OFFSET) : 0;
    }

    public static byte getCoder(StringBuilder stringBuilder) {
        if(STRING_BUILDER_CODER_OFFSET < 0)
            throw failAccess();

        return stringBuilder != null ? UnsafeUtils.getByte(stringBuilder, STRING_BUILDER_CODER_OFFSET) : 0;
    }

    public static void setCoder(StringBuilder stringBuilder, byte coder) {
        if(STRING_BUILDER_CODER_OFFSET < 0)
            throw failAccess();
        else if(stringBuilder != null)
            UnsafeUtils.putByte(stringBuilder, STRING_BUILDER_CODER_OFFSET, coder);
    }

    public static byte getCoder(StringBuffer stringBuffer) {
        if(STRING_BUFFER_CODER_OFFSET < 0)
            throw failAccess();

        return stringBuffer != null ? UnsafeUtils.getByte(stringBuffer, STRING_BUFFER_CODER_OFFSET) : 0;
    }

    public static void setCoder(StringBuffer stringBuffer, byte coder) {
        if(STRING_BUFFER_CODER_OFFSET < 0)
            throw failAccess();
        else if(stringBuffer != null)
            UnsafeUtils.putByte(stringBuffer, STRING_BUFFER_CODER_OFFSET, coder);
    }


    public static char getLatin1Char(byte[] value, int index) {
        if(value != null && index >= 0 && index < value.length)
            return (char)(value[index] & 0xFF);

        throw failAccess();
    }

    public static char getUtf16Char(byte[] value, int index) {
        index <<= 1;

        if(value != null && index >= 0 && index < value.length)
            return (char)((value[index++] & 0xFF) << HI_BYTE_SHIFT | (value[index] & 0xFF) << LO_BYTE_SHIFT);

        throw failAccess();
    }

    public static void putLatin1Char(byte[] value, int index, char ch) {
        if(isLatin1Coded(ch) && value != null && index >= 0 && index < value.length)
            value[index] = (byte)ch;

        else throw failAccess();
    }

    public static void putUtf16Char(byte[] value, int index, char ch) {
        index <<= 1;

        if(value != null && index >= 0 && index < value.length) {
            value[index++] = (byte)(ch >> HI_BYTE_SHIFT);
            value[index  ] = (byte)(ch >> LO_BYTE_SHIFT);

        } else throw failAccess();
    }


    public static int getOffset(String string) {
        return STRING_OFFSET_OFFSET < 0 || string == null ? 0 : UnsafeUtils.getInt(string, STRING_OFFSET_OFFSET);
    }

    /**
     * Returns the internal chars array of the given {@code String}.
     */
    public static char[] getCharValue(String string) {
        if(!CHAR_CODED_STRING || STRING_VALUE_OFFSET < 0)
            throw failAccess();

        return string != null ? (char[])UnsafeUtils.getObject(string, STRING_VALUE_OFFSET) : null;
    }

    /**
     * Returns the internal bytes array of the given {@code String}.
     */
    public static byte[] getByteValue(String string) {
        if(CHAR_CODED_STRING || STRING_VALUE_OFFSET < 0)
            throw failAccess();

        return string != null ? (byte[])UnsafeUtils.getObject(string, STRING_VALUE_OFFSET) : null;
    }


    public static int getCount(StringBuffer stringBuffer) {
        if(STRING_BUFFER_COUNT_OFFSET < 0)
            throw failAccess();

        return stringBuffer != null ? UnsafeUtils.getInt(stringBuffer, STRING_BUFFER_COUNT_OFFSET) : 0;
    }

    public static char[] getCharValue(StringBuffer stringBuffer) {
        if(!CHAR_CODED_STRING_BUFFER || STRING_BUFFER_VALUE_OFFSET < 0)
            throw failAccess();

        return stringBuffer != null
                  ? (char[])UnsafeUtils.getObject(stringBuffer, STRING_BUFFER_VALUE_OFFSET) : null;
    }

    public static void setCharValue(StringBuffer stringBuffer, char[] value) {
        if(!CHAR_CODED_STRING_BUFFER || STRING_BUFFER_VALUE_OFFSET < 0)
            throw failAccess();

        else if(stringBuffer != null)
            UnsafeUtils.putObject(stringBuffer, STRING_BUFFER_VALUE_OFFSET, value);
    }

    public static byte[] getByteValue(StringBuffer stringBuffer) {
        if(CHAR_CODED_STRING_BUFFER || STRING_BUFFER_VALUE_OFFSET < 0)
            throw failAccess();

        return stringBuffer != null
                   ? (byte[])UnsafeUtils.getObject(stringBuffer, STRING_BUFFER_VALUE_OFFSET) : null;
    }

    public static void setByteValue(StringBuffer stringBuffer, byte[] value) {
        if(CHAR_CODED_STRING_BUFFER || STRING_BUFFER_VALUE_OFFSET < 0)
            throw failAccess();

        else if(stringBuffer != null)
            UnsafeUtils.putObject(stringBuffer, STRING_BUFFER_VALUE_OFFSET, value);
    }


    public static byte[] charsToUtf16Bytes(char[] chars) {
        if(chars == null) return null;

        byte[] value = new byte[chars.length << 1];

        for(int i = 0; i < chars.length; i++) putUtf16Char(value, i, chars[i]);

        return value;
    }

    public static int getCount(StringBuilder stringBuilder) {
        if(STRING_BUILDER_COUNT_OFFSET < 0)
            throw failAccess();

        return stringBuilder != null ? UnsafeUtils.getInt(stringBuilder, STRING_BUILDER_COUNT_OFFSET) : 0;
    }

    public static char[] getCharValue(StringBuilder stringBuilder) {
        if(!CHAR_CODED_STRING_BUILDER || STRING_BUILDER_VALUE_OFFSET < 0)
            throw failAccess();

        return stringBuilder != null
                   ? (char[])UnsafeUtils.getObject(stringBuilder, STRING_BUILDER_VALUE_OFFSET) : null;
    }

    public static void setCharValue(StringBuilder stringBuilder, char[] value) {
        if(!CHAR_CODED_STRING_BUILDER || STRING_BUILDER_VALUE_OFFSET < 0)
            throw failAccess();

        else if(stringBuilder != null)
            UnsafeUtils.putObject(stringBuilder, STRING_BUILDER_VALUE_OFFSET, value);
    }

    public static byte[] getByteValue(StringBuilder stringBuilder) {
        if(CHAR_CODED_STRING_BUILDER || STRING_BUILDER_VALUE_OFFSET < 0)
            throw failAccess();

        return stringBuilder != null
                   ? (byte[])UnsafeUtils.getObject(stringBuilder, STRING_BUILDER_VALUE_OFFSET) : null;
    }

    public static void setByteValue(StringBuilder stringBuilder, byte[] value) {
        if(CHAR_CODED_STRING_BUILDER || STRING_BUILDER_VALUE_OFFSET < 0)
            throw failAccess();

        else if(stringBuilder != null)
            UnsafeUtils.putObject(stringBuilder, STRING_BUILDER_VALUE_OFFSET, value);
    }


    public static char[] toCharValue(StringBuffer stringBuffer) {
        if(CHAR_CODED_STRING_BUFFER) return getCharValue(stringBuffer);

        byte[] value = getByteValue(stringBuffer);

        return isUtf16Coded(stringBuffer) ? utf16BytesToChars(value) : latin1BytesToChars(value);
    }

    private static char[] latin1BytesToChars(byte[] value) {
        if(value == null) return null;

        char[] chars = new char[value.length];

        for(int i = 0; i < chars.length; i++) chars[i] = getLatin1Char(value, i);

        return chars;
    }

    private static char[] utf16BytesToChars(byte[] value) {
        if(value == null) return null;

        char[] chars = new char[value.length >> 1];

        for(int i = 0; i < chars.length; i++) chars[i] = getUtf16Char(value, i);

        return chars;
    }

    public static char[] toCharValue(StringBuilder stringBuilder) {
        if(CHAR_CODED_STRING_BUILDER) return getCharValue(stringBuilder);

        byte[] value = getByteValue(stringBuilder);

        return isUtf16Coded(stringBuilder) ? utf16BytesToChars(value) : latin1BytesToChars(value);
    }


    public static boolean isLatin1Coded(String string) {
        return STRING_CODER_OFFSET >= 0 && string != null && UnsafeUtils.getByte(string, STRING_CODER_OFFSET) == LATIN1_CODED;
    }

    public static boolean isLatin1Coded(StringBuilder stringBuilder) {
        return STRING_BUILDER_CODER_OFFSET >= 0 && stringBuilder != null &&
               UnsafeUtils.getByte(stringBuilder, STRING_BUILDER_CODER_OFFSET) == LATIN1_CODED;
    }

    public static boolean isLatin1Coded(StringBuffer stringBuffer) {
        return STRING_BUFFER_CODER_OFFSET >= 0 && stringBuffer != null &&
               UnsafeUtils.getByte(stringBuffer, STRING_BUFFER_CODER_OFFSET) == LATIN1_CODED;
    }

    public static boolean isUtf16Coded(String string) {
        return STRING_CODER_OFFSET >= 0 && string != null && UnsafeUtils.getByte(string, STRING_CODER_OFFSET) == UTF16_CODED;
    }

    public static boolean isUtf16Coded(StringBuilder stringBuilder) {
        return STRING_BUILDER_CODER_OFFSET >= 0 && stringBuilder != null &&
               UnsafeUtils.getByte(stringBuilder, STRING_BUILDER_CODER_OFFSET) == UTF16_CODED;
    }

    public static boolean isUtf16Coded(StringBuffer stringBuffer) {
        return STRING_BUFFER_CODER_OFFSET >= 0 && stringBuffer != null &&
               UnsafeUtils.getByte(stringBuffer, STRING_BUFFER_CODER_OFFSET) == UTF16_CODED;
    }


    public static String inflate(String string) {
        if(isLatin1Coded(string)) {
            byte[] latin1Bytes = getByteValue(string);
            byte[] utf16Bytes = new byte[latin1Bytes.length << 1];
            for(int i = 0; i < latin1Bytes.length; i++) putUtf16Char(utf16Bytes, i, getLatin1Char(latin1Bytes, i));

            string = newUtf16String(utf16Bytes, 0, latin1Bytes.length);
        }

        return string;
    }


    public static boolean isLatin1Coded(int codePoint) {
        return codePoint >>> 8 == 0;
    }


    private static InternalError failAccess() {
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("string access error");
        throw new InternalError("string access error");
    }


    public static String newString(char[] value, int offset, int count) {
        if(value == null || offset < 0 || count < 0 || offset > value.length || offset + count > value.length)
            failAccess();

        return new String(value, offset, count);
    }


    public static String newLatin1String(byte[] value, int offset, int count) {
        if(value == null || offset < 0 || count < 0 || offset > value.length || offset + count > value.length)
            failAccess();

        try {
            return new String(value, offset, count, ISO_LATIN1_CHARSET_NAME);
        } catch(UnsupportedEncodingException ignored) {
            throw failAccess();
        }
    }


    public static String newUtf16String(byte[] value, int offset, int count) {
        int  byteOffset = offset << 1,
             byteCount  = count  << 1;

        if(value == null || offset < 0 || count < 0 || byteOffset + byteCount > value.length)
            throw failAccess();

        if(ALLOC_UTF16_STRINGS)
            return allocUtf16String(value,      byteOffset,       byteCount);

        else try {
            return new String(value, byteOffset, byteCount, UTF16_CHARSET_NAME);
        }

        catch(UnsupportedEncodingException ignored) {
            throw failAccess();
        }
    }

    // Create a String without calling the constructor
    private static String allocUtf16String(byte[] value, int offset, int count) {
        if( CHAR_CODED_STRING
        ||  STRING_VALUE_OFFSET <= 0 || STRING_CODER_OFFSET  <= 0)
            throw failAccess();

        if(offset != 0 || count != value.length) {
            byte[] copy = new byte[count];
            System.arraycopy(value, offset, copy, 0, count);
            value = copy;
        }

        String string = (String)UnsafeUtils.allocateInstance(String.class);

        UnsafeUtils.putObject(string, STRING_VALUE_OFFSET, value);
        UnsafeUtils.putByte(string, STRING_CODER_OFFSET, UTF16_CODED);

        return string;
    }


    public static <T> String joinNoEmptyValues(T[] array, String separator) {
        StringBuilder builder = new StringBuilder();
        String  str,
                sep = "";

        for(Object object : array)

            if(object != null && (str = object.toString()).length() != 0) {
                builder.append(sep).append(str);
                sep = separator;
            }

        return builder.toString();
    }


    /**
     * Joins <code>array</code> elements with <code>with</code>.
     *
     * @param with   separator string
     * @param array  array
     * @return       joined array string
     * @throws       NullPointerException if <code>with</code> or <code>array</code> is null
     */
    public static String join(CharSequence with, CharSequence[] array) {
        if(with == null)
            throw new NullPointerException();

        StringBuilder buffer = new StringBuilder();
        for(CharSequence element : array) {
            if(buffer.length() > 0) buffer.append(with);
            buffer.append(element);
        }

        return buffer.toString();
    }


    public static <T> String join(T[] array, String with) {
        StringBuilder builder = new StringBuilder();
        for(Object v : array) builder.append(with).append(v == null ? "" : v.toString());
        if(builder.length() > 0) builder.delete(0, with.length());
        return builder.toString();
    }

    /**
     * Joins elements of the <code>array</code> with " " string.
     * @param array array
     * @return joined array string
     */
    public static <T> String join(T[] array) {
        return join(array, " ");
    }

    public static String join(Collection<?> collection, String with) {
        return join(collection.toArray(), with);
    }

    public static String join(Collection<?> collection) {
        return join(collection, " ");
    }

    public static String join(Map<?, ?> map, String with, String kvWith) {
        StringBuilder builder = new StringBuilder();
        for(Map.Entry entry : map.entrySet())
            builder.append(with)
                   .append(entry.getKey())
                   .append(kvWith)
                   .append(entry.getValue());
        if(builder.length() > 0) builder.delete(0, with.length());
        return builder.toString();
    }


    /**
     * Returns true if the <code>str</code> contains only digits;
     * otherwise returns false.
     *
     * @param str string (null not allowed)
     * @return    true if the <code>str</code> contains only digits
     */
    public static boolean isUnsignedInteger(String str) {
        return containsIntegersFrom(str, 0);
    }

    /**
     * Returns true if the <code>str</code> represents an signed
     * integer; otherwise returns false.
     *
     * @param str string (null allowed)
     * @return    true if the <code>str</code> represents a signed integer
     */
    public static boolean isSignedInteger(String str) {
        if(str == null || str.length() == 0) return false;

        char ch = str.charAt(0);
        if(ch == '-' || ch == '+') {
            if(str.length() == 1) return false;
            return containsIntegersFrom(str, 1);
        }
        else return containsIntegersFrom(str, 0);
    }


    /**
     * Returns true if the <code>str</code> contains only numeric characters
     * from <code>from</code> index.
     *
     * @param str  string
     * @param from index
     * @return     true if the <code>str</code> contains only numeric characters
     * from <code>from</code> index; otherwise false
     */
    private static boolean containsIntegersFrom(String str, int from) {
        for(int i = from, len = str.length(); i < len; i++)
            if(!Character.isDigit(str.charAt(i)))
                return false;

        return true;
    }


    /**
     * Returns true if the specified character sequence is either
     * a null reference or the empty string; otherwise false.
     *
     * @param  seq character sequence
     * @return true if the specified character sequence is either
     * a null reference or the empty string; otherwise false
     */
    public static boolean isNullOrEmpty(CharSequence seq) {
        return seq == null || seq.length() == 0;
    }


    /**
     * Returns true if the specified character is a control character;
     * otherwise false.
     *
     * @param c character
     * @return true if the specified character is a control character;
     *         otherwise false
     */
    public static boolean isControlChar(char c) {
        return c == '\r' || c == '\f' || c == '\n' || c == '\t';
    }

    public static boolean isWhitespace(char c) {
        return c == ' ' || c == '\r' || c == '\f' || c == '\n' || c == '\t' || c == '\u000B';
    }

    public static boolean isNewLine(char c) {
        return c == '\r' || c == '\n';
    }


    /**
     * Removes leading and trailing occurrences of the <code>trimCh</code> character.
     *
     * @param str   string
     * @param trimCh character to trim
     */
    public static String trimCharacter(String str, char trimCh) {
        if(str == null || str.length() == 0) return str;

        int f = 0, l = str.length();

        while(f < l)
            if(str.charAt(f) == trimCh)
                f++;

            else if(str.charAt(l - 1) == trimCh)
                l--;

            else break;

        return str.substring(f, l);
    }


    /**
     * Transforms a CSV string into a list of strings.
     *
     * @param csv CSV string
     * @return list of strings
     */
    public static List<String> csvToList(String csv) {
        List<String> list = new ArrayList<>();
        String[] elements = csv.split(",");
        for(String e : elements) list.add(e.trim());
        return list;
    }


    /**
     * Surrounds each element of a collection with a string using <code>toString()</code>
     * @param c    collection
     * @param with separator
     * @return     list of strings
     */
    public static List<String> surroundEach(Collection<?> c, String with) {
        ArrayList<String> list = new ArrayList<>(c.size());
        for(Object e : c)
            list.add(with + e + with);

        return list;
    }


    /**
     * Converts a string to a boolean value.
     *
     * @param str string argument
     * @return    boolean value
     * @throws    IllegalArgumentException If the <code>str</code> is neither
     *                                     "true" or "false".
     */
    public static boolean toBoolean(String str) throws IllegalArgumentException {
        if("true".equalsIgnoreCase(str)) return true;
        else if("false".equalsIgnoreCase(str)) return false;
        throw new IllegalArgumentException("Argument is neither true or false");
    }


    /**
     * Returns true if the <code>s</code> sequence is null or contains only white space characters.
     *
     * @param s null allowed
     * @return  true if the <code>s</code> sequence is null or contains only white space characters
     */
    public static boolean isBlank(CharSequence s) {
        if(isNullOrEmpty(s)) return true;

        for(int i = 0; i < s.length(); i++)
            if(!Character.isWhitespace(s.charAt(i)))
                return false;

        return true;
    }


    /**
     * Returns the index of the first letter or digit, else -1.
     * @param str   string (null arg not allowed)
     * @param start first search index
     * @return      the index of the first letter or digit, else -1
     */
    public static int indexOfFirstLetterOrDigit(String str, int start) {
        for(int i = start, len = str.length(); i < len; i++)
            if(Character.isLetterOrDigit(str.charAt(i)))
                return i;
        return -1;
    }


    public static void toLowerCase(String[] array) {
        for(int i = 0; i < array.length; i++) array[i] = array[i].toLowerCase();
    }


    /**
     * Splits a string by a single character. In contrast to
     * {@code String.split()}, this method also handles empty
     * strings and empty substrings and drops the escape character.
     *
     * @param str    string
     * @param escChar delimiter character
     * @return split array
     */
    public static String[] split(String str, char escChar) throws IllegalArgumentException {
        if(escChar == '\\') throw new IllegalArgumentException(
                "Only a single character is supported as delimiter that's not '\\'");

        int start = 0;
        int end = 0;

        List<String> tokens = new ArrayList<>();

        do {
            end = str.indexOf(escChar, end);

            if(end == -1) end = str.length();

            else if(isCharEscapedAtIndex(str, end)) {
                end++;
                continue;
            }

            tokens.add(str.substring(start, end)
                    .replace(ESCAPED_ESCAPE_CHARACTER, ESCAPE_CHARACTER_STRING)
                    .replace(ESCAPE_CHARACTER_STRING + escChar, String.valueOf(escChar))
            );

            end++;
            start = end;
        } while(end <= str.length());

        return tokens.toArray(new String[ tokens.size()]);
    }


    /**
     * Checks whether the char at {@code index} in {@code str} is escaped. A char
     * is escaped, if it's preceded by an odd number of escape characters. This way,
     * the char{@code \\\\,} can be interpreted as an unescaped char, escaping an escape char.
     * @param str   string
     * @param index index
     * @return      whether the char is escaped
     */
    static boolean isCharEscapedAtIndex(String str, int index) {
        return countEscapeCharactersFromIndexBackwards(str, index) % 2 == 1;
    }

    /**
     * Counts the number of backslash chars in consecutive sequence starting at
     * index move to the left (backwards).
     *
     * @param str   string
     * @param index index to start from
     * @return      number of characters
     */
    private static int countEscapeCharactersFromIndexBackwards(String str, int index) {
        int endIndex = index;

        while(--index >= 0 && str.charAt(index) == '\\');

        return endIndex - index  - 1;
    }


    /**
     * Returns true if {@code str} contains at least one control character otherwise false.
     * @param str   string - may be null
     * @return      true if {@code str} contains at least one control character otherwise false
     */
    public static boolean containsCntrlCharacters(String str) {
        if(str == null) return false;

        for(int i = 0, len = str.length(); i < len; i++)
            if(CharacterUtils.isCntrl(str.charAt(i)))
                return true;

        return false;
    }


    /**
     * Replaces all control characters in {@code str} with {@code replacement}.
     *
     * @param str string - may be null in which it returns the null reference
     * @param replacement  replacement character
     * @return replaced {@code str}
     */
    public static String replaceCntrlCharacters(String str, char replacement) {
        if(str == null) return str;

        char[] chars = str.toCharArray();

        for(int i = 0, len = chars.length; i < len; i++)
            if(CharacterUtils.isCntrl(chars[i]))
                chars[i] = replacement;

        return new String(chars);
    }
}// StringUtils
