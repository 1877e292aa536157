/*
 * Turns a patch's imports and body into Java source for a uniquely named subclass of CodeImpl,
 * compiles it with javac and returns a new instance of it. The constructor fixes the class header
 * and a name drawn from a class-wide counter. compile then builds the full source, runs the shared
 * compiler through JavacFileManager, defines the output in a new ARMRClassLoader and remembers
 * that loader for the given class loader reference. A later compile for the same reference reuses
 * the class already defined there instead of compiling again. Every failure ends in a null return
 * and a logged link failure.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefSeverity;

/**
 * Compiles the code of a patch into a {@link CodeImpl} subclass.
 * <p> The source code is generated ad-hoc based on a {@link ArmrPatch} object
 *
 * @see CodeImpl
 */
@Inaccessible
public class CodeBlock {

    private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;

    /**
     * When set, javac errors for rejected patches are printed to the console.
     */
    private static final boolean SHOW_ERRORS = Flag.getBoolean("oceanic.ShowARMRErrors");

    /**
     * When set, each generated source is printed with line numbers before it is compiled.
     */
    private static final boolean SHOW_COMPILATION = Flag.getBoolean("oceanic.ShowARMRCompilation");

    /**
     * Package of every generated class; getClassName prefixes it to the simple name.
     */
    private static final String PACKAGE = "valvirel.handle.armr.patch";

    public static final String PACKAGE_SLASH_NAME = PACKAGE.replace('.', '/');

    /**
     * Class-wide counter guarded by the CodeBlock class lock; the first name handed out is
     * CodeImpl1.
     */
    private static int uniqueClassID = 1;

    /**
     * Every generated source starts with the package declaration and wildcard imports of the patch
     * API, placed before the patch's own imports.
     */
    private static final String PACKAGE_AND_IMPORTS_HEADER =
            "package " + PACKAGE + ";\n" +
                    "\n" +
                    "import renlera.patch.*;\n" +
                    "import renlera.java.*;\n" +
                    "import renlera.core.*;\n";

    private final String classTemplate;
    private final String language;
    private final String[] imports;
    /**
     * Set once, in the constructor, by initSimpleName.
     */
    private String simpleName;
    private final String patchCode;

    /**
     * Generated class loader per backing loader reference; created lazily on the first successful
     * compile and guarded by this object's lock.
     */
    private HashMap<ClassLoaderReference, ARMRClassLoader> activeLoaders;

    // ************************************************************************************************************************************ //
    // INITIALIZATION

    /**
     * Constructor.
     *
     * @param language the language used;
     * @param imports the array of imports patch;
     * @param bodyCode the body code for the patch
     */
    public CodeBlock(String language, String[] imports, String bodyCode) {
        this.language = language;
        this.imports = imports;
        this.patchCode = bodyCode;

        StringBuilder sb = new StringBuilder();
        // The annotation is emitted only when the application JRE is Java 5 or later, since
        // annotations need that source level.
        if (Environment.getEnvironment().getApplicationJRE().isJava5Plus())
            sb.append('@').append(Inaccessible.class.getName()).append('\n');
        // The class is package-private and final; generateSourceCode closes the opening brace
        // after the body.
        sb.append("final class ").append(initSimpleName());
        sb.append(" extends ").append(CodeImpl.class.getName()).append(" {\n");
        classTemplate = sb.toString();

        if (null == simpleName)
            BuiltInSelfTest.ARMR.fail("Name not initialized");
    }

    // ************************************************************************************************************************************ //
    // COMPILATION & LINKING

    private String generateSourceCode(String targetClass) {
        StringBuilder sb = new StringBuilder();
        sb.append(PACKAGE_AND_IMPORTS_HEADER);

        // Each import is trimmed and gets a semicolon only if it lacks one, so " java.util.List "
        // and "java.util.List;" both give "import java.util.List;".
        if (null != imports)
            for (String key : imports) {
                key = key.trim();

                sb.append("import ").append(key);

                if (!key.endsWith(";"))
                    sb.append(';');

                sb.append('\n');
            }

        // The body is pasted verbatim between the header and the closing brace, so it must be
        // valid class-member code.
        sb.append('\n').append(classTemplate).append('\n');
        sb.append(patchCode);
        sb.append("\n\n}");

        return sb.toString();
    }

    private String initSimpleName() {
        // Locked on the class because the counter is static, so two CodeBlocks built concurrently
        // still get distinct names such as CodeImpl1 and CodeImpl2.
        synchronized (CodeBlock.class) {
            if (null == simpleName) {
                simpleName = "CodeImpl" + uniqueClassID;
                uniqueClassID++;
            }
            return simpleName;
        }
    }

    /**
     * Returns the patch language.
     */
    public String getLanguage() {
        return language;
    }
    /**
     * Returns the binary name of the generated class.
     */
    public String getClassName() {
        // For the first block this gives "valvirel.handle.armr.patch.CodeImpl1", the name used
        // both for the compiled source unit and for the loader lookups.
        return PACKAGE + '.' + simpleName;
    }

    // ************************************************************************************************************************************ //
    // COMPILATION

    private void showCompilation(String targetClass, ArmrPatch patchRule, String sourceCode) {
        StringBuilder sb = new StringBuilder();

        int lineStart = 0;
        int lineEnd;
        int lineNumber = 0;

        // Walks the source one newline at a time, copying each line after a numbered prefix.
        while ((lineEnd = sourceCode.indexOf('\n', lineStart)) >= 0) {
            lineNumber++;
            addLinePrefix(sb, lineNumber);
            // Stepping past the newline includes it in the copied line and makes the next search
            // start on the following line.
            lineEnd++;
            sb.append(sourceCode, lineStart, lineEnd);
            lineStart = lineEnd;
        }

        ConsoleLogger.info("ARMR debug: compiling patch for " + targetClass + " at " + patchRule.getLocation() + '\n' + sb.toString());
    }

    private static void addLinePrefix(StringBuilder sb, int lineNumber) {
        String str = String.valueOf(lineNumber);
        sb.append('[').append(str);
        // Pads the number to three characters, so 7 gives "[7  ] " and 123 gives "[123] "; larger
        // numbers simply widen the bracket.
        for (int i = str.length(); i < 3; i++)
            sb.append(' ');
        sb.append("] ");
    }

    /**
     * Compiles this code block. Each compiled code block is linked with a
     * {@link CodeImpl} object, in a thread-safe way.
     *
     * @param logService the {@link ArmrLogger} service to report the compilation errors;
     * @param rule the compiled rule;
     * @param loader the class loader reference backing the loader of the generated class(es);
     * @param targetClass the binary name of the guest class targeted by the patch;
     * @param sourceCode the bytes of the guest class targeted by the patch
     *
     * @return the {@link CodeImpl} object linked with this patch, or {@code null}, if
     * the compilation failed
     */
    synchronized CodeImpl compile(ArmrLogger logService, ArmrPatch rule, ClassLoaderReference loader,
                                  String targetClass, byte[] sourceCode) {
        // Non-null only on a failure path; the finally block reports it.
        String errorMsg = null;
        JavacFileManager fileManager = null;
        try {
            // For a loader reference compiled before, the class is already defined in its ARMR
            // loader, so only a fresh instance is needed.
            if (null != activeLoaders) {
                ARMRClassLoader armrClassLoader = activeLoaders.get(loader);
                if (null != armrClassLoader) {
                    Class<?> cls = armrClassLoader.findLoadedGuestClass(getClassName());
                    if (null == cls)
                        BuiltInSelfTest.ARMR.failIfEnabled("Unexpected compilation state");
                    return CodeBlockTrampoline.runNewInstance(cls);
                }
            }

            // initialize the compilation files
            fileManager = JavacFileManager.getInstance(loader, imports, targetClass, sourceCode);
            // generate the body code
            final String sourceCode2 = generateSourceCode(targetClass);
            if (SHOW_COMPILATION)
                showCompilation(targetClass, rule, sourceCode2);

            // The single source unit is named by the binary class name, which is how the ARMR
            // loader later asks for the generated class.
            List<JavaFileObject> sources = new ArrayList<>();
            sources.add(new JavacFileManager.SourceCodeBuffer(getClassName(), sourceCode2));

            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            JavaCompiler compiler = JavacFileManager.getJavaCompiler();

            // Collects javac's own text output, which is placed before the diagnostics in the
            // error message.
            StringWriter javacError = new StringWriter();
            boolean success;
            // the compiler instance is shared, so compilations are serialized on it
            synchronized (compiler) {
                final JavaCompiler.CompilationTask compilerTask = compiler.getTask(javacError,
                        fileManager, diagnostics, JavacFileManager.getJavaCompilerOptions(), null, sources);
                success = compilerTask.call();
            }

            // On failure the message is javac's text, then each diagnostic on its own line, then a
            // count such as "2 errors" or "1 error"; returning null still runs the finally block,
            // which reports it.
            if (!success) {
                StringBuilder sb = new StringBuilder();
                List<Diagnostic<? extends JavaFileObject>> allDiagnostics = diagnostics.getDiagnostics();

                sb.append(javacError.toString());
                if (!allDiagnostics.isEmpty()) {
                    sb.append('\n');
                    for (Diagnostic<? extends JavaFileObject> diag : allDiagnostics)
                        sb.append(diag).append('\n');
                    sb.append('\n');
                    sb.append(allDiagnostics.size()).append(allDiagnostics.size() == 1 ? " error" : " errors");
                }
                errorMsg = sb.toString();
                return null;
            }

            // The new loader consumes the generated class buffers as it defines them.
            final ARMRClassLoader armrClassLoader = Environment.getEnvironment().newARMRClassLoader(
                    loader, fileManager.getGeneratedClasses()
            );

            // ARMRClassLoader.loadClass finds the generated class first and defines it through the
            // recompiler.
            final Class<?> patchClass = armrClassLoader.loadClass(getClassName());
            final CodeImpl patch = CodeBlockTrampoline.runNewInstance(patchClass);

            // The loader is recorded only after the instance is created, so a failed definition
            // leaves nothing cached and the next call compiles again.
            if (null == activeLoaders)
                activeLoaders = new HashMap<>();
            activeLoaders.put(loader, armrClassLoader);

            return patch;

        } catch (Throwable th) {
            // Any throwable, including errors raised while defining the class, becomes a null
            // result.
            VMLog.error(LOG_CATEGORY, th);
            // For ClassNotFoundException, toString is used so that both the exception type and the
            // message appear; an empty message falls back to the throwable's class name.
            if (th instanceof ClassNotFoundException)
                errorMsg = th.toString();
            else
                errorMsg = th.getMessage();
            if (null == errorMsg || errorMsg.length() == 0)
                errorMsg = th.getClass().getName();
        } finally {
            // Close failures are ignored so they cannot mask the result or the error report.
            if (null != fileManager)
                try {
                    fileManager.close();
                } catch (IOException ignored) {
                }

            // A failure is reported on the console when the flag is set, and always in the VM log
            // and as a very-high-severity link failure through the patch logger.
            if (null != errorMsg) {
                if (SHOW_ERRORS)
                    ConsoleLogger.severe("invalid ARMR patch for " + targetClass + " at " + rule.getLocation() + '\n' + errorMsg);
                VMLog.info(LOG_CATEGORY, "Javac error: " + errorMsg);
                logService.logRuleLinkFailure(rule, errorMsg, CefSeverity.VERY_HIGH);
            }
        }

        // Reached only after the catch block has recorded an error.
        return null;
    }

}
