/*
 * Opens packages of the JRE to the module that holds this class by redefining the named module
 * that owns each package, through the Instrumentation kept by JdkModuleClassTransformer. Both
 * entry points end in open, which remembers each module and package pair it has handled so that
 * later requests for it return at once.
 */
package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Module support for Java 9 and later: packages are opened (which also exports them) to the
 * module of the runtime through {@link Instrumentation#redefineModule}, the only way to change a
 * named module of the JRE from outside.
 */
public final class ModuleSupportImpl extends ModuleSupport {

    private final Instrumentation instrumentation;
    private final Module runtimeModule;

    // "module/package" already opened
    private final Set<String> opened = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The Instrumentation is read only here, so JdkModuleClassTransformer.transformOnce must
     * already have run when this is constructed.
     */
    public ModuleSupportImpl() {
        this.instrumentation = JdkModuleClassTransformer.getInstrumentation();
        this.runtimeModule = ModuleSupportImpl.class.getModule();
    }

    @Override
    protected void addOpensForJREImpl(String packageName) {
        // A package belongs to at most one module of the boot layer, so the first match is the
        // only one; java.lang, for example, is found in java.base.
        for (Module module : ModuleLayer.boot().modules()) {
            if (module.getPackages().contains(packageName)) {
                open(module, packageName);
                return;
            }
        }
        trace("package '" + packageName + "' is not in the JRE");
    }

    @Override
    protected void addOpensForClassImpl(Class<?> clazz) {
        // An array class such as String[][] is reduced to String, whose package is the one to
        // open; int[] reduces to the primitive int, which has no package.
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        if (clazz.isPrimitive()) {
            return;
        }
        final Module module = clazz.getModule();
        // Every package of an unnamed module is already open to all modules, so only named modules
        // need redefining.
        if (module.isNamed()) {
            open(module, clazz.getPackageName());
        }
    }

    private void open(Module module, String packageName) {
        // The key has the form "java.base/java.lang".
        final String key = module.getName() + '/' + packageName;
        if (opened.contains(key)) {
            return;
        }
        if (!module.isOpen(packageName, runtimeModule)) {
            final Map<String, Set<Module>> opens =
                    Collections.singletonMap(packageName, Collections.singleton(runtimeModule));
            instrumentation.redefineModule(module,
                    Collections.<Module>emptySet(),
                    Collections.<String, Set<Module>>emptyMap(),
                    opens,
                    Collections.<Class<?>>emptySet(),
                    Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
            trace("opened " + key);
        }
        // The key is recorded even when the package was already open, so later calls for it skip
        // the isOpen check as well.
        opened.add(key);
    }
}
