/*
 * Gathers what the agent knows about its host, its runtime and the monitored application into one
 * node registration request. The constructor fixes the agent name and reads the container home and
 * controller key from configuration once. Every other value is pulled from the node and
 * application fingerprints each time a getter runs. toJSONString turns the values into a flat JSON
 * object, and toString gives a comma-separated text form. Both add the armr fields only when the
 * product supplies armr info.
 */
package obnonex.controller.messages;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

import obnonex.AgentName;
import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;
import obnonex.safezone.Configuration;

public final class RegisterNodeRequestMessage extends RequestMessage implements JSONAware {
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final Product product;
    private final String containerHome;
    private final String controllerKey;
    private final String name;

    public RegisterNodeRequestMessage(Product product,
                                      ApplicationFingerprint applicationFingerprint,
                                      NodeFingerprint nodeFingerprint) {
        this.name = AgentName.getName();
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.product = product;
        // Configuration is read once, here, so a later change to these properties does not reach a
        // message that is already built.
        this.containerHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        this.controllerKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerKey");
    }

    public String getContainerHome() {
        return containerHome;
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public String getName() {
        return name;
    }

    /**
     * The node getters forward to the fingerprint on every call instead of caching, so the request
     * shows whatever the fingerprint returns at that moment.
     */
    public String getFqdn() {
        return nodeFingerprint.getFqdn();
    }

    public String getOperatingSystemName() {
        return nodeFingerprint.getOperatingSystemName();
    }

    public String getOperatingSystemVersion() {
        return nodeFingerprint.getOperatingSystemVersion();
    }

    public String getArchitecture() {
        return nodeFingerprint.getArchitecture();
    }

    public String getJavaVmSpecificationVersion() {
        return nodeFingerprint.getJavaVmSpecificationVersion();
    }

    public String getJavaVmVersion() {
        return nodeFingerprint.getJavaVmVersion();
    }

    public String getJavaVmVendor() {
        return nodeFingerprint.getJavaVmVendor();
    }

    public String getHostJavaHome() {
        return nodeFingerprint.getHostJavaHome();
    }

    public String getHostJavaVersion() {
        return nodeFingerprint.getHostJavaVersion();
    }

    public String getObnonexHome() {
        return nodeFingerprint.getObnonexHome();
    }

    public String getAgentPath() {
        return nodeFingerprint.getAgentPath();
    }

    public String getApplicationPath() {
        return applicationFingerprint.getApplicationPath();
    }

    public String getApplicationArgs() {
        return applicationFingerprint.getApplicationArgs();
    }

    /**
     * The unchecked warning is suppressed because json-simple's JSONObject is a raw HashMap. Being
     * a HashMap, it also does not keep the order of the puts below, so readers of the JSON must
     * look fields up by name.
     */
    @SuppressWarnings("unchecked")
    @Override
    public String toJSONString() {
        final JSONObject result = new JSONObject();
        result.put("name", getName());
        result.put("agentPath", getAgentPath());
        result.put("applicationArgs", getApplicationArgs());
        result.put("applicationPath", getApplicationPath());
        result.put("architecture", getArchitecture());
        // These two fields are read directly because they were captured at construction rather
        // than delegated to a fingerprint.
        result.put("containerHome", containerHome);
        result.put("controllerKey", controllerKey);
        result.put("fqdn", getFqdn());
        result.put("hostJavaHome", getHostJavaHome());
        result.put("hostJavaVersion", getHostJavaVersion());
        result.put("javaVmSpecificationVersion", getJavaVmSpecificationVersion());
        result.put("javaVmVendor", getJavaVmVendor());
        result.put("javaVmVersion", getJavaVmVersion());
        result.put("operatingSystemName", getOperatingSystemName());
        result.put("operatingSystemVersion", getOperatingSystemVersion());
        result.put("obnonexHome", getObnonexHome());
        // The product name and version come from the Product given to the constructor, and
        // runtimeLanguage is always the constant JAVA.
        result.put("product", product.productName());
        result.put("version", product.version());
        result.put("runtimeLanguage", "JAVA");
        // Adds armrVersion and armrModels only when the product has armr info; when that info is
        // null, the JSON has neither key.
        writeArmrInfo(result, product.getArmrInfo());

        return result.toJSONString();
    }

    /**
     * The text form begins with the application fingerprint's own string instead of separate path
     * and args entries. It also leaves out the controller key that the JSON carries.
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder()
                .append(applicationFingerprint)
                .append(", name : ").append(getName())
                .append(", agentPath : ").append(getAgentPath())
                .append(", architecture : ").append(getArchitecture())
                .append(", containerHome : ").append(containerHome)
                .append(", fqdn : ").append(getFqdn())
                .append(", hostJavaHome : ").append(getHostJavaHome())
                .append(", hostJavaVersion : ").append(getHostJavaVersion())
                .append(", javaVmSpecificationVersion : ").append(getJavaVmSpecificationVersion())
                .append(", javaVmVendor : ").append(getJavaVmVendor())
                .append(", javaVmVersion : ").append(getJavaVmVersion())
                .append(", operatingSystemName : ").append(getOperatingSystemName())
                .append(", operatingSystemVersion : ").append(getOperatingSystemVersion())
                .append(", obnonexHome : ").append(getObnonexHome())
                .append(", ").append("product").append(" : ").append(product.productName())
                .append(", ").append("version").append(" : ").append(product.version())
                .append(", runtimeLanguage : ").append("JAVA");
        appendArmrInfo(buffer, product.getArmrInfo());

        return buffer.toString();
    }
}
