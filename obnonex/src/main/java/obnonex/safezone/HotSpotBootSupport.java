/*
 * Detects the HotSpot VM for boot support, taking all other behaviour unchanged from
 * OpenJDKBootSupport.
 */
package obnonex.safezone;

/**
 * Boot support for HotSpot Java VM.
 */
class HotSpotBootSupport extends OpenJDKBootSupport{

    @Override
    boolean isSupported()
    {
        final String javaRuntimeName = System.getProperty("java.runtime.name");
        final String javaVMName = System.getProperty("java.vm.name");
        // Both the runtime name and the VM name prefix must match.
        return   javaRuntimeName.equals("Java(TM) SE Runtime Environment") &&
                 javaVMName.startsWith("Java HotSpot(TM)");
    }

}
