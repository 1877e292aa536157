/*
 * Hooks system-package definition. When attr is null and the slash-form name of the trampolines
 * package is requested, a java.lang.Package is built through constructor access with only its
 * dotted name set and returned in a ReturnAction. If that constructor is not supported,
 * RETURN_NULL is returned; any other request returns Action.NOP.
 */
package valvirel.core.java.lang;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JavaLangTrampoline;
import valvirel.core.utils.ConstructorAccess;

public final class JavaLangTrampolineImpl extends JavaLangTrampoline {
    private final static String TRAMPOLINE_PACKAGE = "valvirel/core/trampolines/";
    private final static ConstructorAccess newPackage;

    @Override
    protected Object defineSystemPackageImpl(String name, String attr) {
        if(attr == null) {
            final boolean isTrampolinesPackage = TRAMPOLINE_PACKAGE.equals(name);
            if(isTrampolinesPackage) {

                // define the trampolines package with only its name set
                if(newPackage.isSupported()) {
                    Package pck = (Package)newPackage.newInstance("valvirel.core.trampolines", null, null, null, null, null, null, null, null);
                    return new ReturnAction(pck);
                }
                else return ReturnAction.RETURN_NULL;
            }
        }
        return Action.NOP;
    }


    static {
        // The descriptor lists nine parameters (seven strings, a URL and a ClassLoader), which
        // matches the name plus eight nulls passed at construction.
        newPackage = new ConstructorAccess("java/lang/Package.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;Ljava/lang/ClassLoader;)V");
    }
}
