/*
 * Builds the node status report sent to a controller. The static create picks the class and which
 * optional parts to include from the API and the requested format; toJSONString then writes the
 * buffer fields and write status plus each optional block that is non-null, and toString gives a
 * shorter form for logs. setJvcRulesMd5 has to be called before serialising for a rules hash to be
 * sent, otherwise an empty string goes out.
 */
package obnonex.controller.messages;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.Semver;
import obnonex.controller.ApplicationFingerprint;
import obnonex.controller.ControllerApi;
import obnonex.events.EventBufferUsage;
import obnonex.safezone.Logger;

public class NodeStatusRequestMessage extends RequestMessage implements JSONAware {

    protected static final Logger logger = Logger.getInstance();

    protected final Semver product;
    protected final boolean withArmrVersion;
    protected final int eventBufferSize;
    protected final EventWriteStatus eventWriteStatus;
    protected final long eventBufferLastFlushTimestamp;
    protected final ApplicationFingerprint applicationFingerprint;
    protected final NodeFingerprint nodeFingerprint;
    protected final ContainerFingerprint containerFingerprint;
    protected final ArmrInfo armrInfo;
    /**
     * Defaults to empty and is the only field not fixed at construction; it is written to the JSON
     * even when empty.
     */
    protected String jvcRulesMd5 = "";

    /**
     * Node fingerprint and product travel together under isWithNodeFingerprint, and a fresh
     * ContainerFingerprint, which reads its system property when created, is made only when
     * requested. For V2 a MINIMAL format also drops the application fingerprint and ARMR info,
     * while the other path always passes both. Example: V2 with MINIMAL and both format flags
     * false leaves only the rules hash, buffer fields and write status in the JSON.
     */
    public static NodeStatusRequestMessage create(ControllerApi api,
                                                  NodeStatusRequestMessageFormat format,
                                                  Product product,
                                                  ApplicationFingerprint applicationFingerprint,
                                                  NodeFingerprint nodeFingerprint,
                                                  EventBufferUsage eventBufferUsage,
                                                  EventWriteStatus eventWriteStatus) {
        boolean sendNodeFingerprint = format.isWithNodeFingerprint();
        boolean sendContainerFingerprint = format.isWithContainerFingerprint();
        // ControllerApi.V2 is served by NodeStatusRequestMessageV1, whose JSON renames the Java
        // runtime fields; any other api value uses this class.
        if (ControllerApi.V2.equals(api)) {
            boolean notMinimal = !NodeStatusRequestMessageFormat.MINIMAL.equals(format);
            return new NodeStatusRequestMessageV1(notMinimal ? applicationFingerprint : null,
                    sendNodeFingerprint ? nodeFingerprint : null,
                    sendContainerFingerprint ? new ContainerFingerprint() : null,
                    sendNodeFingerprint ? product : null,
                    notMinimal ? product.getArmrInfo() : null,
                    sendContainerFingerprint,
                    eventBufferUsage.getEventBufferSize(),
                    eventWriteStatus,
                    eventBufferUsage.getEventBufferLastFlushTimestamp());
        } else {
            return new NodeStatusRequestMessage(applicationFingerprint,
                    sendNodeFingerprint ? nodeFingerprint : null,
                    sendContainerFingerprint ? new ContainerFingerprint() : null,
                    sendNodeFingerprint ? product : null,
                    product.getArmrInfo(),
                    sendContainerFingerprint,
                    eventBufferUsage.getEventBufferSize(),
                    eventWriteStatus,
                    eventBufferUsage.getEventBufferLastFlushTimestamp());
        }
    }

    public NodeStatusRequestMessage(ApplicationFingerprint applicationFingerprint,
                                    NodeFingerprint nodeFingerprint,
                                    ContainerFingerprint containerFingerprint,
                                    Semver product,
                                    ArmrInfo armrInfo,
                                    boolean withArmrVersion,
                                    int eventBufferSize,
                                    EventWriteStatus eventWriteStatus,
                                    long eventBufferLastFlushTimestamp) {
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.containerFingerprint = containerFingerprint;
        this.product = product;
        // A present ArmrInfo missing its versions or models is logged as severe but still kept, so
        // the message is built either way.
        if (armrInfo != null && (armrInfo.getVersions() == null || armrInfo.getModels() == null)) {
            logger.severe("Unable to provide ARMR version information to the Management Console");
        }
        this.armrInfo = armrInfo;
        this.withArmrVersion = withArmrVersion;
        this.eventBufferSize = eventBufferSize;
        this.eventWriteStatus = eventWriteStatus;
        this.eventBufferLastFlushTimestamp = eventBufferLastFlushTimestamp;
    }


    public void setJvcRulesMd5(String jvcRulesMd5) {
        this.jvcRulesMd5 = jvcRulesMd5;
    }

    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("jvcRulesMd5", jvcRulesMd5);
        json.put("eventBufferSize", eventBufferSize);
        // The key is left out for zero or negative values, e.g. a timestamp of 0 sends no
        // eventBufferLastFlushTimestamp.
        if (eventBufferLastFlushTimestamp > 0) {
            json.put("eventBufferLastFlushTimestamp", eventBufferLastFlushTimestamp);
        }
        // eventWriteStatus has to be non-null here, since toString is called on it directly.
        json.put("eventWriteStatus", eventWriteStatus.toString());

        // Each optional block is written only when its part was passed in, so the choices made in
        // create decide which keys appear.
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
            json.put("hostJavaHome", nodeFingerprint.getHostJavaHome());
            json.put("hostJavaVersion", nodeFingerprint.getHostJavaVersion());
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

        // ARMR info goes through the inherited writeArmrInfo helper, which receives null when
        // create left it out.
        writeArmrInfo(json, armrInfo);

        return json.toString();
    }

    /**
     * For logging - *not* used for comms.
     */
    public String toString() {

        // Unlike the JSON form, this leaves out the product, node and container blocks and prints
        // the application fingerprint through its own toString, showing "null" when it is absent.
        StringBuilder result = new StringBuilder();
        result.append(applicationFingerprint);
        result.append(", jvcRulesMd5:");
        result.append(jvcRulesMd5);
        appendArmrInfo(result, armrInfo);
        result.append(", eventBufferSize:");
        result.append(eventBufferSize);
        if (eventBufferLastFlushTimestamp > 0) {
            result.append(", eventBufferLastFlushTimestamp:");
            result.append(eventBufferLastFlushTimestamp);
        }
        result.append(", ");
        result.append("eventWriteStatus");
        result.append(':');
        result.append(eventWriteStatus.toString());

        return result.toString();
    }
}
