/*
 * Builds another form of the node registration request from the same inputs as
 * RegisterNodeRequestMessage. Those inputs are the agent name, container home and controller key
 * captured at construction, plus node and application fingerprints read on demand. Its JSON puts
 * the host Java home and version under runtimeHome and runtimeVersion, and it has no JVM
 * specification, vendor or version fields. The fingerprint accessors are private, so toJSONString
 * and toString are the only outputs. Armr fields are appended only when the product provides them.
 */
package obnonex.controller.messages;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

import obnonex.AgentName;
import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;
import obnonex.safezone.Configuration;

public final class RegisterNodeRequestMessageV1 extends RequestMessage implements JSONAware {
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final Product product;
    private final String containerHome;
    private final String controllerKey;
    private final String name;

    public RegisterNodeRequestMessageV1(Product product,
                                        ApplicationFingerprint applicationFingerprint,
                                        NodeFingerprint nodeFingerprint) {
        this.name = AgentName.getName();
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.product = product;
        // Configuration is read once, at construction, so a changed property is seen only by
        // messages built afterwards.
        this.containerHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        this.controllerKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerKey");
    }

    /**
     * These private accessors forward to the fingerprints on each call and take no snapshot of the
     * values.
     */
    private String getFqdn() {
        return nodeFingerprint.getFqdn();
    }

    private String getOperatingSystemName() {
        return nodeFingerprint.getOperatingSystemName();
    }

    private String getOperatingSystemVersion() {
        return nodeFingerprint.getOperatingSystemVersion();
    }

    private String getArchitecture() {
        return nodeFingerprint.getArchitecture();
    }

    private String getHostJavaHome() {
        return nodeFingerprint.getHostJavaHome();
    }

    private String getHostJavaVersion() {
        return nodeFingerprint.getHostJavaVersion();
    }

    private String getObnonexHome() {
        return nodeFingerprint.getObnonexHome();
    }

    private String getAgentPath() {
        return nodeFingerprint.getAgentPath();
    }

    private String getApplicationPath() {
        return applicationFingerprint.getApplicationPath();
    }

    private String getApplicationArgs() {
        return applicationFingerprint.getApplicationArgs();
    }

    /**
     * The raw json-simple JSONObject forces the unchecked suppression. Its HashMap base means the
     * order of the puts below does not fix the order of keys in the output.
     */
    @SuppressWarnings("unchecked")
    @Override
    public String toJSONString() {
        final JSONObject result = new JSONObject();
        result.put("agentPath", getAgentPath());
        result.put("applicationArgs", getApplicationArgs());
        result.put("applicationPath", getApplicationPath());
        result.put("architecture", getArchitecture());
        result.put("containerHome", containerHome);
        result.put("controllerKey", controllerKey);
        result.put("fqdn", getFqdn());
        result.put("name", name);
        result.put("operatingSystemName", getOperatingSystemName());
        result.put("operatingSystemVersion", getOperatingSystemVersion());
        // These are the same host Java values that the other request sends as hostJavaHome and
        // hostJavaVersion, here placed under the runtimeHome and runtimeVersion keys.
        result.put("runtimeHome", getHostJavaHome());
        result.put("runtimeVersion", getHostJavaVersion());
        result.put("obnonexHome", getObnonexHome());
        result.put("product", product.productName());
        result.put("version", product.version());
        result.put("runtimeLanguage", "JAVA");
        writeArmrInfo(result, product.getArmrInfo());

        return result.toJSONString();
    }

    /**
     * The text form starts with the application fingerprint's own string and, unlike the JSON,
     * omits the controller key.
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder()
                .append(applicationFingerprint)
                .append(", agentPath : ").append(getAgentPath())
                .append(", architecture : ").append(getArchitecture())
                .append(", containerHome : ").append(containerHome)
                .append(", fqdn : ").append(getFqdn())
                .append(", name : ").append(name)
                .append(", operatingSystemName : ").append(getOperatingSystemName())
                .append(", operatingSystemVersion : ").append(getOperatingSystemVersion())
                .append(", runtimeHome : ").append(getHostJavaHome())
                .append(", runtimeVersion : ").append(getHostJavaVersion())
                .append(", obnonexHome : ").append(getObnonexHome())
                .append(", ").append("product").append(" : ").append(product.productName())
                .append(", ").append("version").append(" : ").append(product.version())
                .append(", runtimeLanguage : ").append("JAVA");
        appendArmrInfo(buffer, product.getArmrInfo());

        return buffer.toString();
    }
}
