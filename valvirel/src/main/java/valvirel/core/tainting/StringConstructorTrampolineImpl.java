/*
 * Copies taint from a string constructor's argument onto the object that constructor has just
 * built. The first parameter of each overload is the new object and the second is the argument. A
 * String target goes through CommonStringTrampolineImpl.copy. A StringBuilder or StringBuffer
 * target goes through the append helper for its own type. Each call covers the source from index 0
 * to its full length.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.StringConstructorTrampoline;

public final class StringConstructorTrampolineImpl extends StringConstructorTrampoline {
    /**
     * Returns a new instance on each call; the class keeps no fields.
     */
    public static StringConstructorTrampoline getImpl() {
        return new StringConstructorTrampolineImpl();
    }

    @Override
    protected void initImpl(String s, String str) {
        final int len = str.length();
        // An empty source has no characters and so no taint to copy, so the helper is not called.
        if(len > 0) {
            CommonStringTrampolineImpl.copy(str, 0, len, s);
        }
    }

    @Override
    protected void initImpl(String s, StringBuilder sb) {
        final int len = sb.length();
        if(len > 0) {
            CommonStringTrampolineImpl.copy(sb, 0, len, s);
        }
    }

    @Override
    protected void initImpl(String s, StringBuffer sb) {
        final int len = sb.length();
        if(len > 0) {
            CommonStringTrampolineImpl.copy(sb, 0, len, s);
        }
    }

    @Override
    protected void initImpl(StringBuilder sb, String s) {
        final int len = s.length();
        if(len > 0) {
            // The new builder's content starts at index 0, since the constructor has just filled
            // it from this source.
            CommonStringBuilderTrampolineImpl.append(s, 0, sb, 0,  len);
        }
    }

    @Override
    protected void initImpl(StringBuilder sb, StringBuilder sb2) {
        final int len = sb2.length();
        if(len > 0) {
            CommonStringBuilderTrampolineImpl.append(sb2, 0, sb, 0,  len);
        }
    }

    @Override
    protected void initImpl(StringBuilder sb, StringBuffer sb2) {
        final int len = sb2.length();
        if(len > 0) {
            CommonStringBuilderTrampolineImpl.append(sb2, 0, sb, 0,  len);
        }
    }

    @Override
    protected void initImpl(StringBuffer sbuf, String s) {
        final int len = s.length();
        if(len > 0) {
            CommonStringBufferTrampolineImpl.append(s, 0, sbuf, 0, len);
        }
    }

    @Override
    protected void initImpl(StringBuffer sbuf, StringBuilder sb2) {
        final int len = sb2.length();
        if(len > 0) {
            CommonStringBufferTrampolineImpl.append(sb2, 0, sbuf, 0, len);
        }
    }

    @Override
    protected void initImpl(StringBuffer sbuf, StringBuffer sbuf2) {
        final int len = sbuf2.length();
        if(len > 0) {
            CommonStringBufferTrampolineImpl.append(sbuf2, 0, sbuf, 0, len);
        }
    }
}
