package valvirel.core.lexer;

import drlvm.unsafe.Inaccessible;

import valvirel.core.utils.StringUtils;

@Inaccessible
public final class LexerUtils {

    /*
     * skip whitespace
     * return index of first non-whitespace char from begin, returns end_pos if none is found
     */
    public static int skipWhitespace(DataWrapper data, int i){

        // NOTE: use of data.end assumes no modification (addition of characters) to the wrapped data
        int end = data.end;

        for(;i < end; i++) if(!isWhitespace(data, i)) break;

        return i;
    }

    public static boolean isWhitespace(DataWrapper data, int i) {
        char c = data.charAt(i);
        return StringUtils.isWhitespace(c);
    }

    public static boolean isAsciiLetter(char c) {
        // The char cast wraps values below 'a' to large ones, so one compare is the range check.
        if((char) (c-'a') < 26) return true;

        if((char) (c-'A') < 26) return true;

        return false;
    }
}
