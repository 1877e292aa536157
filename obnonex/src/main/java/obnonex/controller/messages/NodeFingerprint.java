/*
 * Captures host and runtime details once at construction: the canonical host name, operating
 * system and JVM system properties, and two obnonex properties from Configuration.
 * NodeStatusRequestMessage reads them through the getters when it writes its node fields.
 */
package obnonex.controller.messages;

import java.net.InetAddress;
import java.net.UnknownHostException;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

/**
  * Host context that AIMR is running on
  * Host can be a physical machine or virtual machine
 */
public class NodeFingerprint {

    /**
     * Stays empty when the local host lookup fails, so the status message then sends an empty
     * fqdn.
     */
    private String fqdn = "";
    private final String operatingSystemName;
    private final String operatingSystemVersion;
    private final String architecture;

    private final String javaVmSpecificationVersion;
    private final String javaVmVersion;
    private final String javaVmVendor;
    private final String hostJavaHome;
    private final String hostJavaVersion;

    private final String obnonexHome;
    private final String agentPath;

    public NodeFingerprint(Logger logger) {
        try {
            // getCanonicalHostName may do a reverse name lookup, so construction can wait on the
            // network; a failed lookup is only logged at debug level and construction continues.
            fqdn = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException ue) {
            logger.debug("Unable to aquire network properties of this instance: " + ue.getMessage());
        }
        // System.getProperty returns null for an unset key, and that null is stored as it is.
        operatingSystemName     = System.getProperty("os.name");
        operatingSystemVersion  = System.getProperty("os.version");
        architecture            = System.getProperty("os.arch");

        javaVmSpecificationVersion  = System.getProperty("java.vm.specification.version");
        javaVmVersion   = System.getProperty("java.vm.version");
        javaVmVendor    = System.getProperty("java.vm.vendor");
        hostJavaHome    = System.getProperty("java.home");
        hostJavaVersion = System.getProperty("java.version");

        // These two come from the obnonex properties rather than system properties, under the keys
        // OceanicHome and OceanicAgent.
        obnonexHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicHome");
        agentPath   = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicAgent");
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getOperatingSystemName() {
        return operatingSystemName;
    }

    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getJavaVmSpecificationVersion() {
        return javaVmSpecificationVersion;
    }

    public String getJavaVmVersion() {
        return javaVmVersion;
    }

    public String getJavaVmVendor() {
        return javaVmVendor;
    }

    public String getHostJavaHome() {
        return hostJavaHome;
    }

    public String getHostJavaVersion() {
        return hostJavaVersion;
    }

    public String getObnonexHome() {
        return obnonexHome;
    }

    public String getAgentPath() {
        return agentPath;
    }
}
