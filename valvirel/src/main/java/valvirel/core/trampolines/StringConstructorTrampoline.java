/*
 * Forwards string-constructor events to one registered subclass instance through static entry
 * points, but only when the source is non-null and the shared taint implementation in
 * TaintTrampoline reports it as possibly tainted. Each typed init overload pairs a target of
 * String, StringBuilder or StringBuffer with a source of one of those same three types and calls
 * the matching initImpl. The two CharSequence overloads pick the typed overload by the source's
 * exact runtime class. A subclass must have been constructed, and TaintTrampoline registered,
 * before any source reaches these methods; otherwise the static impl fields are still null.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Trampoline for string constructors
 */
@SuppressWarnings("unused")
public abstract class StringConstructorTrampoline extends BootstrapTrampoline {
    /**
     * Holds the first instance constructed; later instances leave it unchanged, so every static
     * entry point talks to that one object.
     */
    private static StringConstructorTrampoline impl;

    protected StringConstructorTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    // Implementations

    protected abstract void initImpl(String target, String source);

    protected abstract void initImpl(String target, StringBuilder source);

    protected abstract void initImpl(String target, StringBuffer source);

    protected abstract void initImpl(StringBuilder target, String source);

    protected abstract void initImpl(StringBuilder target, StringBuilder source);

    protected abstract void initImpl(StringBuilder target, StringBuffer source);

    protected abstract void initImpl(StringBuffer target, String source);

    protected abstract void initImpl(StringBuffer target, StringBuilder source);

    protected abstract void initImpl(StringBuffer target, StringBuffer source);

    // Trampolines

    @KeepClassMember
    public static void init(String target, String source) {
        // The null test runs first so the taint query never receives null; a source reported as
        // not tainted skips initImpl entirely, so no hook call is made for the new object.
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(String target, StringBuilder source) {
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(String target, StringBuffer source) {
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(StringBuilder target, String source) {
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(StringBuilder target, StringBuilder source) {
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(StringBuilder target, StringBuffer source) {
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(StringBuilder target, CharSequence source) {
        if (source != null) {
            // Exact class comparison is enough because String, StringBuilder and StringBuffer are
            // final; any other CharSequence type matches no branch and no hook runs.
            Class<?> clazz = source.getClass();
            if (TaintTrampoline.STRING_CLASS == clazz) {
                // The cast selects the typed overload at compile time, and that overload repeats
                // the null and taint test before forwarding.
                init(target, (String)source);
            } else if (TaintTrampoline.STRING_BUILDER_CLASS == clazz) {
                init(target, (StringBuilder)source);
            } else if (TaintTrampoline.STRING_BUFFER_CLASS == clazz) {
                init(target, (StringBuffer)source);
            }
        }
    }

    @KeepClassMember
    public static void init(StringBuffer target, String source) {
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(StringBuffer target, StringBuilder source) {
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(StringBuffer target, StringBuffer source) {
        if (source != null && !TaintTrampoline.impl.isNotTainted(source))
            impl.initImpl(target, source);
    }

    @KeepClassMember
    public static void init(StringBuffer target, CharSequence source) {
        if (source != null) {
            Class<?> clazz = source.getClass();
            if (TaintTrampoline.STRING_CLASS == clazz) {
                init(target, (String)source);
            } else if (TaintTrampoline.STRING_BUILDER_CLASS == clazz) {
                init(target, (StringBuilder)source);
            } else if (TaintTrampoline.STRING_BUFFER_CLASS == clazz) {
                init(target, (StringBuffer)source);
            }
        }
    }
}
