/*
 * Node status message for the V2 controller API, chosen by NodeStatusRequestMessage.create. It
 * writes the same fields and keys as the parent's JSON except the Java home and version, which it
 * sends under runtime-neutral names along with a fixed runtimeLanguage of JAVA; toString and
 * setJvcRulesMd5 are inherited unchanged.
 */
package obnonex.controller.messages;

import org.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.Semver;
import obnonex.controller.ApplicationFingerprint;

public class NodeStatusRequestMessageV1 extends NodeStatusRequestMessage {

    public NodeStatusRequestMessageV1(ApplicationFingerprint applicationFingerprint,
                                      NodeFingerprint nodeFingerprint,
                                      ContainerFingerprint containerFingerprint,
                                      Semver product,
                                      ArmrInfo armrInfo,
                                      boolean withArmrVersion,
                                      int eventBufferSize,
                                      EventWriteStatus eventWriteStatus,
                                      long eventBufferLastFlushTimestamp) {
        // All state lives in the parent, including the severe log for incomplete ARMR info.
        super(applicationFingerprint, nodeFingerprint, containerFingerprint, product, armrInfo, withArmrVersion, eventBufferSize, eventWriteStatus, eventBufferLastFlushTimestamp);
    }

    /**
     * Replaces the parent output in full rather than adding to it, so a key added to the parent's
     * JSON must also be added here to reach V2 controllers.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("jvcRulesMd5", jvcRulesMd5);
        json.put("eventBufferSize", eventBufferSize);
        if (eventBufferLastFlushTimestamp > 0) {
            json.put("eventBufferLastFlushTimestamp", eventBufferLastFlushTimestamp);
        }
        json.put("eventWriteStatus", eventWriteStatus.toString());

        if (product != null) {
            json.put("product", product.productName());
            json.put("version", product.version());
        }

        if (nodeFingerprint != null) {
            json.put("fqdn", nodeFingerprint.getFqdn());
            json.put("operatingSystemName", nodeFingerprint.getOperatingSystemName());
            json.put("operatingSystemVersion", nodeFingerprint.getOperatingSystemVersion());
            json.put("architecture", nodeFingerprint.getArchitecture());
            json.put("javaVmSpecificationVersion", nodeFingerprint.getJavaVmSpecificationVersion());
            json.put("javaVmVersion", nodeFingerprint.getJavaVmVersion());
            json.put("javaVmVendor", nodeFingerprint.getJavaVmVendor());
            // These three replace hostJavaHome and hostJavaVersion; for example a java.home of
            // /opt/jdk is sent as runtimeHome /opt/jdk with runtimeLanguage JAVA, and no
            // hostJavaHome key is written.
            json.put("runtimeLanguage", "JAVA");                      // V2
            json.put("runtimeHome", nodeFingerprint.getHostJavaHome()); // V2
            json.put("runtimeVersion", nodeFingerprint.getHostJavaVersion()); // V2
            json.put("obnonexHome", nodeFingerprint.getObnonexHome());
            json.put("agentPath", nodeFingerprint.getAgentPath());
        }

        if (applicationFingerprint != null) {
            json.put("applicationPath", applicationFingerprint.getApplicationPath());
            json.put("applicationArgs", applicationFingerprint.getApplicationArgs());
        }

        if (containerFingerprint != null) {
            json.put("agentName", containerFingerprint.getAgentName());
        }

        // Same inherited helper as the parent, so the ARMR part of the JSON matches in both
        // classes.
        writeArmrInfo(json, armrInfo);
        return json.toString();
    }
}
