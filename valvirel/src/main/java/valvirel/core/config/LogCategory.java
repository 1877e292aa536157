/*
 * Lists the log categories and turns a comma-separated list of their names into a set of
 * categories.
 */
package valvirel.core.config;

import java.util.EnumSet;
import java.util.Set;

public enum LogCategory {
    ANNOTATION_BACKEND,
    ANNOTATION_CLASSLOADER,
    ARMR,
    ATTRIBUTE_UTILS,
    AWT,
    BIST_DYNATRACE,
    BOOTSTRAP_CLASSLOADER,
    BOOT_INFO,
    CLASS_ASSERT,
    CLASS_BACKEND,
    CLASS_LOADER_SUPPORT,
    CLASS_UTILS,
    CSRF_SAME_ORIGIN,
    CSRF_STP,
    DESERIAL,
    DIRECT_BYTE_BUFFER_PROXY,
    DNS_LOOKUP_RULE,
    DUMP_STACK,
    ENVIRONMENT,
    FILE_HANDLE,
    GUEST,
    GUEST_APPLICATION,
    GUEST_REFLECT_FILTER,
    GUEST_TOOLKIT,
    HOST,
    HOSTINIT,
    HTTP,
    HTTP_INPUT,
    IO_UTILS_HOOKS,
    JAVA_AGENT,
    JAVA_LANG_PROCESS,
    JAVA_LANG_SYSTEM,
    JAVA_NET,
    JNI_ENV_HOOKS,
    LAUNCHER,
    LOGGING,
    MAIN_LAUNCHER,
    NATIVE,
    NETWORK,
    NIO,
    NIO_BUFFERS,
    NIO_FILE,
    PARALLEL_LOADING,
    PRE_PROC_QUEUE,
    PRIV_ACCESSOR,
    PROXY_MANGLE,
    RECOMPILER,
    REFLECT_BACKEND,
    REFLECT_HANDLE,
    RENDERING_HINTS,
    RULES_UPDATER_SERVICE,
    RUNTIME_BACKEND,
    RUNTIME_ENVIRONMENT,
    SECURITY,
    SERVLET,
    SQLI,
    SUN_MISC_UNSAFE,
    TAINTING,
    THREAD_BACKEND,
    VC_BOOT_HELPER,
    VERIFIER,
    WARN,
    XSS,
    ;

    static final EnumSet<LogCategory> ALL_CATEGORIES = EnumSet.allOf(LogCategory.class);

    /**
     * A null list selects every category; otherwise each comma-separated piece is trimmed and
     * matched case-sensitively against the constant names, e.g. " HTTP, xss,SQLI" yields {HTTP,
     * SQLI} because "xss" fails valueOf and is skipped.
     */
    static Set<LogCategory> parseFromCsv(final String csv) {
        if (csv == null) {
            // Returns the shared ALL_CATEGORIES instance itself, so a caller that modifies the
            // result changes it for every later null call.
            return ALL_CATEGORIES;
        }
        final EnumSet<LogCategory> retVal = EnumSet.noneOf(LogCategory.class);
        for (final String s : csv.split(",")) {
            try {
                retVal.add(LogCategory.valueOf(s.trim()));
            } catch (final IllegalArgumentException e) {
                // unknown category names are ignored
            }
        }
        // An empty string or a list of only unknown names gives an empty set rather than all
        // categories.
        return retVal;
    }
}
