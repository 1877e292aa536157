/*
 * Supplies fully qualified class names as public static String constants, plus package prefixes
 * and directory paths derived from some of them. The static initializer assigns every name and
 * computes the prefixes with resolvePackageName and the directories with packageToDirectory. It
 * then reflects over the class's own static String fields and fails class initialization with an
 * InternalError if any is empty or the check itself throws. Because the fields are blank finals
 * assigned in the initializer, they are not compile-time constants, so other classes read them at
 * run time instead of copying the literals. initialize lets callers force that whole sequence to
 * run and surface its failure.
 */
package valvirel.core.env;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@Inaccessible
public final class ProGuardNames {

    /**
     * Blank finals: each must be assigned exactly once in the static block below or the class does
     * not compile, which keeps the declarations and the assignments in step.
     */
    public static final String drlvm_unsafe_Inaccessible,
        drlvm_unsafe_Interrupt,
        drlvm_unsafe_PrivilegedAccessor;

    public static final String valvirel_unsafe_IntrinsicImpl;

    public static final String valvirel_core_utils_TypeAccess,
        valvirel_host_HostInit;

    public static final String valvirel_handle_VC;

    public static final String valvirel_host_jvc_BootInfo,
        valvirel_core_recompiler_JREInfo,
        valvirel_handle_VCBootHelper,
        valvirel_handle_ProGuardStub,
        valvirel_handle_lunicore_LunicoreHelper,
        valvirel_handle_lunicore_LunicoreHelperJava6Plus,
        valvirel_handle_lunicore_LunicoreHelperJava7Plus,
        valvirel_handle_lunicore_LunicoreHelperJava8Plus,
        valvirel_handle_lunicore_UnsupportedLunicoreHooks,
        valvirel_handle_jaf_ServletRequestTraps,
        valvirel_handle_jaf_ServletResponseTraps;

    public static final String valvirel_handle_lang_ToStringHooks,
        valvirel_handle_lang_GuestThrowable,
        valvirel_handle_lang_ClassHandle,
        valvirel_handle_lang_ReflectHandle,
        valvirel_handle_lang_ThrowableHooks,
        valvirel_handle_lang_EnumHandle,
        valvirel_handle_lang_StringHooksForLunicore,
        valvirel_handle_lang_StringHooksForLunicoreJava6Plus,
        valvirel_handle_lang_StringHooksForLunicoreJava8Plus,
        valvirel_handle_lunicore_DefaultCharSequenceMethodHooks,
        valvirel_handle_lunicore_CharSequenceHooks,
        valvirel_handle_lunicore_DefaultAnnotatedElementMethodHooks,
        valvirel_handle_lang_AnnotationHooks,
        valvirel_handle_lang_AnnotationHooksJava8Plus,
        valvirel_handle_lang_StacklessExceptionHooks,
        valvirel_handle_lang_StringBuilderHooksForLunicore,
        valvirel_handle_lang_StringBufferHooksForLunicore,
        valvirel_handle_lang_ByteHandle, valvirel_handle_lang_ShortHandle, valvirel_handle_lang_IntegerHandle, valvirel_handle_lang_LongHandle,
        valvirel_handle_lang_JavaAgentImplJava5Plus;

    public static final String valvirel_handle_lang_CharacterHandleJava4,
        valvirel_handle_lang_CharacterHandleJava5Plus,
        valvirel_handle_lang_CharacterHandleJava7Plus;

    public static final String valvirel_handle_lang_reflect_ExecutableHooks,
        valvirel_host_lang_reflect_ExecutableBackend,
        valvirel_host_lang_ProcessHelper;

    /**
     * These groups hold plain names only; nothing in this class loads the named classes or checks
     * that they exist, only that the strings are non-empty.
     */
    public static final String valvirel_handle_awt_AwtSysNativeTrapsJava5Plus,
        valvirel_handle_awt_TextLayoutHooksJava6Plus,
        valvirel_handle_awt_GuestGraphicsConvertersJava5Plus,
        valvirel_handle_awt_GuestGraphicsConvertersJava6Plus,
        valvirel_handle_awt_FontHooksJava4,
        valvirel_handle_awt_Graphics2DHandle,
        valvirel_handle_awt_Graphics2DHandleJava6Plus;

    public static final String valvirel_host_awt_Graphics2DBackend;

    public static final String valvirel_handle_awt_GuestToolkitJava4,
        valvirel_handle_awt_GuestToolkitJava5Plus,
        valvirel_handle_awt_SunFontManagerHooks;

    public static final String valvirel_handle_awt_PCMMHooks;

    public static final String valvirel_handle_net_ssl_SSLSocketHandleJava6Plus;

    public static final String valvirel_handle_net_ssl_SSLEngineImplJava5Plus,
        valvirel_handle_net_ssl_SSLEngineImplJava6Plus;

    public static final String valvirel_host_net_ssl_SSLEngineBackend;

    public static final String valvirel_handle_nio_channels_SocketChannelImplJava4Plus,
        valvirel_handle_nio_channels_SocketChannelImplJava7Plus;

    public static final String valvirel_handle_nio_channels_ServerSocketChannelImplJava4Plus,
        valvirel_handle_nio_channels_ServerSocketChannelImplJava7Plus,
        valvirel_handle_nio_channels_DatagramChannelImplJava4Plus,
        valvirel_handle_nio_channels_DatagramChannelImplJava7Plus;

    public static final String valvirel_host_nio_channels_ServerSocketChannelBackend,
        valvirel_host_nio_channels_SocketChannelBackend;

    public static final String valvirel_handle_injector_trampolines_CachedHttpServletResponse,
        valvirel_handle_injector_trampolines_CachedServletOutputStream,
        valvirel_handle_injector_trampolines_CachedPrintWriter,
        valvirel_handle_injector_trampolines_MultiReadHttpServletRequest,
        valvirel_handle_injector_trampolines_CachedServletInputStream;

    /**
     * The BuiltInProfiler entry holds a binary name with a $ separator, the form Class.getName
     * returns for a nested class, not the dotted canonical form.
     */
    public static final String valvirel_core_trampolines_BootstrapTrampoline,
        valvirel_core_trampolines_ProfilerTrampoline,
        valvirel_core_env_BuiltInProfiler$ProfilerTrampolineImpl;

    public static final String valvirel_core_trampolines_StringConstructorTrampoline;

    public static final String valvirel_core_trampolines_TaintTrampoline;

    /**
     * renlera_core_Reference also feeds RENLERA_PACKAGE, and com_obnonex_ProGuardStub feeds
     * COM_OBNONEX_PACKAGE and its directory, so changing either literal changes those derived
     * values too.
     */
    public static final String renlera_core_Reference;

    public static final String com_obnonex_ProGuardStub;

    /**
     * Every package value here ends with a dot and every directory value with File.separatorChar,
     * because resolvePackageName keeps the dot it stops on. A prefix test with "valvirel.host."
     * therefore does not match a sibling name like "valvirel.hostx".
     */
    public static final String DRLVM_UNSAFE_PACKAGE,
        VALVIREL_PACKAGE,
        VALVIREL_CORE_PACKAGE,
        VALVIREL_HOST_PACKAGE,
        VALVIREL_UNSAFE_PACKAGE,
        VALVIREL_HANDLE_PACKAGE,
        VALVIREL_HANDLE_JAF_PACKAGE,
        COM_OBNONEX_PACKAGE,

        DRLVM_DIRECTORY,
        VALVIREL_DIRECTORY,
        COM_OBNONEX_DIRECTORY,

        VALVIREL_CORE_TRAMPOLINES_PACKAGE,

        RENLERA_PACKAGE;

    /**
     * Returns s up to and including its ndots-th dot. For example, "valvirel.host.HostInit" with
     * ndots 2 gives "valvirel.host.". With ndots 0 it returns "". If s has fewer than ndots dots,
     * indexOf returns -1 and the search starts over from index 0, so the result depends on where
     * earlier dots fall. Callers here always pass a count below the number of dots in the name.
     */
    private static String resolvePackageName(final String s, int ndots) {
        // x is the index of the last dot found; each pass searches from x + 1, so the first search
        // starts at index 1 and each later one just past the previous dot.
        int x = 0;

        while (ndots > 0) {
            // For "valvirel.host.HostInit" and ndots 2, the first pass finds the dot at 8, the
            // second searches from 9 and finds 13, giving substring(0, 14), "valvirel.host.".
            x = s.indexOf('.', x + 1);
            ndots--;
        }

        // The end index is x + 1 so the last dot found is kept in the result rather than cut off.
        return s.substring(0, x + 1);
    }

    /**
     * Turns a dotted package prefix into a path using the platform separator. The trailing dot
     * becomes a trailing separator, so "valvirel." gives "valvirel/" on Unix-like systems.
     */
    private static String packageToDirectory(final String s) {
        // On Windows, where File.separatorChar is a backslash, "valvirel." becomes valvirel\ ;
        // every dot is replaced, so "com.obnonex." gives com\obnonex\ with two separators.
        return s.replace('.', File.separatorChar);
    }

    static {
        // In every assignment the literal is the field name with underscores turned into dots. The
        // BuiltInProfiler entry keeps its $.
        drlvm_unsafe_Inaccessible = "drlvm.unsafe.Inaccessible";
        drlvm_unsafe_Interrupt = "drlvm.unsafe.Interrupt";
        drlvm_unsafe_PrivilegedAccessor = "drlvm.unsafe.PrivilegedAccessor";

        valvirel_unsafe_IntrinsicImpl = "valvirel.unsafe.IntrinsicImpl";

        valvirel_core_utils_TypeAccess = "valvirel.core.utils.TypeAccess";
        valvirel_host_HostInit = "valvirel.host.HostInit";

        valvirel_handle_VC = "valvirel.handle.VC";

        // None of these literals is read while the others are being assigned, so their order
        // within this block does not matter; only the derived values further down depend on order.
        valvirel_host_jvc_BootInfo = "valvirel.host.jvc.BootInfo";
        valvirel_core_recompiler_JREInfo = "valvirel.core.recompiler.JREInfo";
        valvirel_handle_VCBootHelper = "valvirel.handle.VCBootHelper";
        valvirel_handle_ProGuardStub = "valvirel.handle.ProGuardStub";
        valvirel_handle_lunicore_LunicoreHelper = "valvirel.handle.lunicore.LunicoreHelper";
        valvirel_handle_lunicore_LunicoreHelperJava6Plus = "valvirel.handle.lunicore.LunicoreHelperJava6Plus";
        valvirel_handle_lunicore_LunicoreHelperJava7Plus = "valvirel.handle.lunicore.LunicoreHelperJava7Plus";
        valvirel_handle_lunicore_LunicoreHelperJava8Plus = "valvirel.handle.lunicore.LunicoreHelperJava8Plus";
        valvirel_handle_lunicore_UnsupportedLunicoreHooks = "valvirel.handle.lunicore.UnsupportedLunicoreHooks";
        valvirel_handle_jaf_ServletRequestTraps = "valvirel.handle.jaf.ServletRequestTraps";
        valvirel_handle_jaf_ServletResponseTraps = "valvirel.handle.jaf.ServletResponseTraps";

        valvirel_handle_lang_ToStringHooks = "valvirel.handle.lang.ToStringHooks";
        valvirel_handle_lang_GuestThrowable = "valvirel.handle.lang.GuestThrowable";
        valvirel_handle_lang_ClassHandle = "valvirel.handle.lang.ClassHandle";
        valvirel_handle_lang_ReflectHandle = "valvirel.handle.lang.ReflectHandle";
        valvirel_handle_lang_ThrowableHooks = "valvirel.handle.lang.ThrowableHooks";
        valvirel_handle_lang_EnumHandle = "valvirel.handle.lang.EnumHandle";
        valvirel_handle_lang_StringHooksForLunicore = "valvirel.handle.lang.StringHooksForLunicore";
        valvirel_handle_lang_StringHooksForLunicoreJava6Plus = "valvirel.handle.lang.StringHooksForLunicoreJava6Plus";
        valvirel_handle_lang_StringHooksForLunicoreJava8Plus = "valvirel.handle.lang.StringHooksForLunicoreJava8Plus";
        valvirel_handle_lunicore_DefaultCharSequenceMethodHooks = "valvirel.handle.lunicore.DefaultCharSequenceMethodHooks";
        valvirel_handle_lunicore_CharSequenceHooks = "valvirel.handle.lunicore.CharSequenceHooks";
        valvirel_handle_lunicore_DefaultAnnotatedElementMethodHooks = "valvirel.handle.lunicore.DefaultAnnotatedElementMethodHooks";
        valvirel_handle_lang_AnnotationHooks = "valvirel.handle.lang.AnnotationHooks";
        valvirel_handle_lang_AnnotationHooksJava8Plus = "valvirel.handle.lang.AnnotationHooksJava8Plus";
        valvirel_handle_lang_StacklessExceptionHooks = "valvirel.handle.lang.StacklessExceptionHooks";
        valvirel_handle_lang_StringBuilderHooksForLunicore = "valvirel.handle.lang.StringBuilderHooksForLunicore";
        valvirel_handle_lang_StringBufferHooksForLunicore = "valvirel.handle.lang.StringBufferHooksForLunicore";
        valvirel_handle_lang_ByteHandle = "valvirel.handle.lang.ByteHandle";
        valvirel_handle_lang_ShortHandle = "valvirel.handle.lang.ShortHandle";
        valvirel_handle_lang_IntegerHandle = "valvirel.handle.lang.IntegerHandle";
        valvirel_handle_lang_LongHandle = "valvirel.handle.lang.LongHandle";

        valvirel_handle_lang_JavaAgentImplJava5Plus = "valvirel.handle.lang.JavaAgentImplJava5Plus";

        valvirel_handle_lang_CharacterHandleJava4 = "valvirel.handle.lang.CharacterHandleJava4";
        valvirel_handle_lang_CharacterHandleJava5Plus = "valvirel.handle.lang.CharacterHandleJava5Plus";
        valvirel_handle_lang_CharacterHandleJava7Plus = "valvirel.handle.lang.CharacterHandleJava7Plus";

        valvirel_handle_lang_reflect_ExecutableHooks = "valvirel.handle.lang.reflect.ExecutableHooks";
        valvirel_host_lang_reflect_ExecutableBackend = "valvirel.host.lang.reflect.ExecutableBackend";
        valvirel_host_lang_ProcessHelper = "valvirel.host.lang.ProcessHelper";

        valvirel_handle_awt_AwtSysNativeTrapsJava5Plus = "valvirel.handle.awt.AwtSysNativeTrapsJava5Plus";
        valvirel_handle_awt_TextLayoutHooksJava6Plus = "valvirel.handle.awt.TextLayoutHooksJava6Plus";
        valvirel_handle_awt_GuestGraphicsConvertersJava5Plus = "valvirel.handle.awt.GuestGraphicsConvertersJava5Plus";
        valvirel_handle_awt_GuestGraphicsConvertersJava6Plus = "valvirel.handle.awt.GuestGraphicsConvertersJava6Plus";
        valvirel_handle_awt_FontHooksJava4 = "valvirel.handle.awt.FontHooksJava4";
        valvirel_handle_awt_Graphics2DHandle = "valvirel.handle.awt.Graphics2DHandle";
        valvirel_handle_awt_Graphics2DHandleJava6Plus = "valvirel.handle.awt.Graphics2DHandleJava6Plus";
        valvirel_host_awt_Graphics2DBackend = "valvirel.host.awt.Graphics2DBackend";
        valvirel_handle_awt_GuestToolkitJava4 = "valvirel.handle.awt.GuestToolkitJava4";
        valvirel_handle_awt_GuestToolkitJava5Plus = "valvirel.handle.awt.GuestToolkitJava5Plus";

        valvirel_handle_awt_PCMMHooks = "valvirel.handle.awt.PCMMHooks";
        valvirel_handle_awt_SunFontManagerHooks = "valvirel.handle.awt.SunFontManagerHooks";

        valvirel_handle_net_ssl_SSLSocketHandleJava6Plus = "valvirel.handle.net.ssl.SSLSocketHandleJava6Plus";

        valvirel_handle_net_ssl_SSLEngineImplJava5Plus = "valvirel.handle.net.ssl.SSLEngineImplJava5Plus";
        valvirel_handle_net_ssl_SSLEngineImplJava6Plus = "valvirel.handle.net.ssl.SSLEngineImplJava6Plus";
        valvirel_host_net_ssl_SSLEngineBackend = "valvirel.host.net.ssl.SSLEngineBackend";

        valvirel_handle_nio_channels_ServerSocketChannelImplJava4Plus = "valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus";
        valvirel_handle_nio_channels_ServerSocketChannelImplJava7Plus = "valvirel.handle.nio.channels.ServerSocketChannelImplJava7Plus";
        valvirel_handle_nio_channels_DatagramChannelImplJava4Plus = "valvirel.handle.nio.channels.DatagramChannelImplJava4Plus";
        valvirel_handle_nio_channels_DatagramChannelImplJava7Plus = "valvirel.handle.nio.channels.DatagramChannelImplJava7Plus";
        valvirel_handle_nio_channels_SocketChannelImplJava4Plus = "valvirel.handle.nio.channels.SocketChannelImplJava4Plus";
        valvirel_handle_nio_channels_SocketChannelImplJava7Plus = "valvirel.handle.nio.channels.SocketChannelImplJava7Plus";
        valvirel_host_nio_channels_ServerSocketChannelBackend = "valvirel.host.nio.channels.ServerSocketChannelBackend";
        valvirel_host_nio_channels_SocketChannelBackend = "valvirel.host.nio.channels.SocketChannelBackend";

        valvirel_handle_injector_trampolines_MultiReadHttpServletRequest = "valvirel.handle.injector.trampolines.MultiReadHttpServletRequest";
        valvirel_handle_injector_trampolines_CachedServletInputStream = "valvirel.handle.injector.trampolines.CachedServletInputStream";
        valvirel_handle_injector_trampolines_CachedHttpServletResponse = "valvirel.handle.injector.trampolines.CachedHttpServletResponse";
        valvirel_handle_injector_trampolines_CachedServletOutputStream = "valvirel.handle.injector.trampolines.CachedServletOutputStream";
        valvirel_handle_injector_trampolines_CachedPrintWriter = "valvirel.handle.injector.trampolines.CachedPrintWriter";

        com_obnonex_ProGuardStub = "com.obnonex.ProGuardStub";

        valvirel_core_trampolines_BootstrapTrampoline = "valvirel.core.trampolines.BootstrapTrampoline";
        valvirel_core_trampolines_ProfilerTrampoline = "valvirel.core.trampolines.ProfilerTrampoline";
        valvirel_core_env_BuiltInProfiler$ProfilerTrampolineImpl = "valvirel.core.env.BuiltInProfiler$ProfilerTrampolineImpl";
        valvirel_core_trampolines_TaintTrampoline = "valvirel.core.trampolines.TaintTrampoline";
        valvirel_core_trampolines_StringConstructorTrampoline = "valvirel.core.trampolines.StringConstructorTrampoline";

        // This must be assigned before RENLERA_PACKAGE reads it below; the compiler rejects a read
        // of a blank final before its definite assignment.
        renlera_core_Reference = "renlera.core.Reference";

        //
        // INIT
        //
        // ddd
        // ddd.ddd
        // ddd.ddd.Name
        //

        DRLVM_UNSAFE_PACKAGE = resolvePackageName(drlvm_unsafe_Inaccessible, 2);
        // "valvirel.core.utils.TypeAccess" has dots at 8 and 13, so two dots give
        // "valvirel.core."; the same count on "drlvm.unsafe.Inaccessible" just above gives
        // "drlvm.unsafe.".
        VALVIREL_CORE_PACKAGE = resolvePackageName(valvirel_core_utils_TypeAccess, 2);
        // One dot gives just the top-level package, "valvirel.".
        VALVIREL_PACKAGE = resolvePackageName(valvirel_host_HostInit, 1);
        // Same source as VALVIREL_PACKAGE with one more dot, giving "valvirel.host.".
        VALVIREL_HOST_PACKAGE = resolvePackageName(valvirel_host_HostInit, 2);
        VALVIREL_UNSAFE_PACKAGE = resolvePackageName(valvirel_unsafe_IntrinsicImpl, 2);
        // Three dots gives "valvirel.handle.jaf.".
        VALVIREL_HANDLE_JAF_PACKAGE = resolvePackageName(valvirel_handle_jaf_ServletRequestTraps, 3);
        // Two dots of "valvirel.handle.ProGuardStub" give "valvirel.handle.", which is also a
        // prefix of VALVIREL_HANDLE_JAF_PACKAGE.
        VALVIREL_HANDLE_PACKAGE = resolvePackageName(valvirel_handle_ProGuardStub, 2);
        // "com.obnonex.ProGuardStub" has dots at 3 and 11, so this is "com.obnonex.".
        COM_OBNONEX_PACKAGE = resolvePackageName(com_obnonex_ProGuardStub, 2);

        // Only one dot is taken here, so the directory is the top-level drlvm plus a separator,
        // not the two-level DRLVM_UNSAFE_PACKAGE path.
        DRLVM_DIRECTORY = packageToDirectory(resolvePackageName(drlvm_unsafe_Inaccessible, 1));
        // This line and the next read VALVIREL_PACKAGE and COM_OBNONEX_PACKAGE, so they must stay
        // after those assignments; the compiler rejects a read of a blank final not yet definitely
        // assigned.
        VALVIREL_DIRECTORY = packageToDirectory(VALVIREL_PACKAGE);
        COM_OBNONEX_DIRECTORY = packageToDirectory(COM_OBNONEX_PACKAGE);

        // Three dots gives "valvirel.core.trampolines.".
        VALVIREL_CORE_TRAMPOLINES_PACKAGE = resolvePackageName(valvirel_core_trampolines_StringConstructorTrampoline, 3);

        // One dot of "renlera.core.Reference" gives "renlera.".
        RENLERA_PACKAGE = resolvePackageName(renlera_core_Reference, 1);

        //
        // CHECK
        //

        try {
            // getDeclaredFields lists only this class's own fields. The filter keeps static fields
            // whose declared type is String, which covers every name, package and directory
            // constant above, and f.get(null) works because they are static. An empty value throws
            // IllegalArgumentException and a null one would make equals throw
            // NullPointerException; the catch below handles both.
            for (Field f : ProGuardNames.class.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && (f.getType() == String.class) && f.get(null).equals(""))
                    throw new IllegalArgumentException();
        } catch (Exception e) {
            // A static initializer may not throw checked exceptions. An Error thrown from it
            // propagates as is rather than being wrapped in ExceptionInInitializerError, and it
            // leaves the class unusable, so later accesses get NoClassDefFoundError. initCause
            // keeps the original exception reachable through getCause.
            InternalError err = new InternalError();
            err.initCause(e);
            throw err;
        }
    }

    /**
     * Calling this forces the class to initialize and run the check above. VALVIREL_HOST_PACKAGE
     * is assigned during initialization, so after a normal initialization it is non-null and this
     * returns without throwing.
     */
    public static void initialize() throws ClassNotFoundException {
        // Calling this static method triggers class initialization first, so a failed check
        // surfaces as the InternalError on the first call and as NoClassDefFoundError on later
        // ones, before this test runs.
        if (VALVIREL_HOST_PACKAGE == null)
            throw new ClassNotFoundException();
    }
}
