/*
 * Adapts OpenJDK boot support to the J9 VM: it detects J9 by property values, reaches the system
 * class loader through a differently named ClassLoader field, and keeps a fixed set of properties
 * with the host in legacy launch.
 */
package obnonex.safezone;

import java.lang.reflect.Field;

/**
 * Boot support for IBM J9 Java VM.
 */
class J9BootSupport extends OpenJDKBootSupport{

    private static String[] REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH = new String[]{
        "com.ibm.oti.vm.bootstrap.library.path",
        "sun.boot.library.path",
        "java.runtime.version",
        "java.home"
    };

    @Override
    boolean isSupported()
    {
        final String javaRuntimeName = System.getProperty("java.runtime.name");
        final String javaVMName = System.getProperty("java.vm.name");
        return   javaRuntimeName.equals("Java(TM) SE Runtime Environment") &&
                 javaVMName.equals("IBM J9 VM");
    }

    @Override
    Field getSystemClassLoaderField() throws NoSuchFieldException{
        // Reflects on ClassLoader's private applicationClassLoader field; throws
        // NoSuchFieldException on a VM without it.
        Field f =  ClassLoader.class.getDeclaredField("applicationClassLoader");
        f.setAccessible(true);
        return f;
    }

    @Override
    boolean isGuestOnlyPropertyForLegacyLaunch(String key){
        // Keys matching REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH are never guest-only and always
        // host-only; other keys follow the parent's rules.
        if(matchProperty(key,REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH)) return false;
        return super.isGuestOnlyPropertyForLegacyLaunch(key);
    }

    @Override
    boolean isHostOnlyPropertyForLegacyLaunch(String key){
        if(matchProperty(key,REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH)) return true;
        return super.isHostOnlyPropertyForLegacyLaunch(key);
    }

}
