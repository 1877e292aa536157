/*
 * Builds one CEF log record: a constructor fills the header fields and stamps shared mandatory
 * extensions, callers add more key-value extensions, and commit appends loggable rule metadata
 * before passing the event to LogService. Extensions enter through different gates: mandatory,
 * ruleType and securityFeature entries go straight into the map, addExtension drops nulls and
 * redacted keys, and addUserDefinedExtension also rejects reserved or already present keys and
 * sanitizes the key. The writer, redaction policy, node id and key filter are static and shared by
 * all events, so the filter's caches span every event. write renders the header and extensions as
 * escaped CEF text.
 */
package valvirel.core.logging;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.Date;
import java.util.Map;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSecurityFeature;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class CefEvent {

    private static final ArmrLogger LOGGER = new ArmrLogger();
    private static final CefExtensionKeyFilter CEF_EXTENSION_KEY_FILTER = new CefExtensionKeyFilter(LOGGER);
    private static final int SYSLOG_FACILITY_PART = 8; // any constant value (0 - 23)
    /**
     * The node id is null unless the user set the flag, and a null id leaves out the nodeid
     * extension.
     */
    private static final String MC_NODE_ID = Flag.isSpecifiedByUser("oceanic.NodeId") ? Flag.getValue("oceanic.NodeId") : null;
    /**
     * Built once during class initialization, so the hostname and process id are captured a single
     * time for all events.
     */
    private static MandatoryExtensionWriter
            MANDATORY_EXTENSION_WRITER = makeMandatoryExtensionWriter(MC_NODE_ID, AgentNameReader.getInstance());
    private static final CefRedaction CEF_REDACTION = CefRedaction.getInstance();
    private final ArmrRule rule;
    private final String deviceVendor;
    private final String deviceProduct;
    private final String deviceVersion;
    private final String deviceEventClassId;
    private final CefEventType cefEventType;
    private final CefSeverity severity;
    /**
     * Backing map keyed by extension name; a later put for the same key replaces the earlier
     * value.
     */
    final CefExtensions extensions = new CefExtensions();
    private final boolean isAboveLimit;

    public CefEvent(String deviceVendor, String deviceProduct, String deviceVersion,
                    String deviceEventClassId, CefEventType cefEventType, CefSeverity severity) {
        this.rule = null;
        this.deviceVendor = deviceVendor;
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.deviceEventClassId = deviceEventClassId;
        this.cefEventType = cefEventType;
        // A null severity is stored as UNKNOWN so the header label and the syslog priority can
        // still be derived.
        this.severity = (severity != null) ? severity : CefSeverity.UNKNOWN;
        this.isAboveLimit = false;
        // With no rule, commit adds no metadata, so the event carries only the mandatory
        // extensions and what callers add.
        MANDATORY_EXTENSION_WRITER.addMandatoryExtensions(this);
    }

    /**
     * The header fields come from the rule's app and name, and vendor and product both hold the
     * app name; the severity is stored as given, with no UNKNOWN fallback.
     */
    public CefEvent(ArmrRule rule, CefEventType cefEventType, CefSeverity severity, boolean isAboveLimit) {
        this.rule = rule;
        
        ArmrApp app = rule.getApp();
        this.deviceVendor = app.getAppName().toString();
        this.deviceProduct = app.getAppName().toString();
        this.deviceVersion = app.getRequiredVersion().asConstant().toString();
        this.deviceEventClassId = rule.getRuleName().toString();
        this.cefEventType = cefEventType;
        this.severity = severity;
        this.isAboveLimit = isAboveLimit;

        // Mandatory extensions go in first; appVersion then passes the redaction check, while
        // ruleType and securityFeature bypass it.
        MANDATORY_EXTENSION_WRITER.addMandatoryExtensions(this);
        
        addExtension("appVersion", app.getAppVersion().toString());
        addExtension0("ruleType", rule.getRuleType().toString());
        addSecurityFeatureExtension(rule);
    }

    private void addSecurityFeatureExtension(ArmrRule rule) {
        ArmrSecurityFeature armrSecurityFeature = ArmrSecurityFeature.fromArmrRule(rule);
        // A null result means the rule maps to no security feature, and no securityFeature key is
        // written.
        if(armrSecurityFeature != null){
            addExtension0("securityFeature", armrSecurityFeature.getCefSecurityFeatureLabel());
        }
    }

    public void addExtension(String reservedExtensionKey, String value) {
        // A null key, a null value or a redacted key is dropped silently; an allowed key that
        // already exists is overwritten.
        if (reservedExtensionKey == null || value == null || !CEF_REDACTION.isAllowed(reservedExtensionKey)) {
            return;
        }

        addExtension0(reservedExtensionKey, value);
    }

    /**
     * Adds a custom (user defined) extension key to the CEF_Event instance which may be used by calling method of given CefEvent.
     * @param customExtensionKey This represents the String value for the extenision key to be added
     * @param value The String value for the extenision key to be added
     */
    public void addUserDefinedExtension(String customExtensionKey, String value) {
        // Omit extension with one of the reserved extension keys set.
        if (CEF_EXTENSION_KEY_FILTER.isReserved(this, customExtensionKey)) {
            return;
        }

        // Omit extension when duplicate.
        if (CEF_EXTENSION_KEY_FILTER.isDuplicate(this, customExtensionKey)) {
            return;
        }

        // Replace invalid characters with allowed ones; omit extension when key is empty.
        String key = CEF_EXTENSION_KEY_FILTER.replaceInvalidCharacters(this, customExtensionKey);
        // The sanitized key is what gets checked here, e.g. "my-key" becomes "myKey", and a key
        // made only of '-' characters ends up empty and is dropped; the duplicate check above used
        // the raw key.
        if (StringUtils.isBlank(key)) {
            LOGGER.logEngineEvent(this.cefEventType, CefSeverity.LOW,
                    "CEF extension with value '" + value + "' ommitted due to key being empty.");
            return;
        }

        // Cleanse the value.
        value = value.replaceAll("\\s{2,}", " ");

        // Each run of two or more whitespace characters in the value has been collapsed to one
        // space, e.g. "a \t b" becomes "a b", while a single tab or newline stays; the key still
        // passes the redaction check in addExtension.
        addExtension(key, value);
    }

    private void addExtension0(String reservedExtensionKey, String value) {
        // Writes with no null, redaction or reserved-key check; used for mandatory and
        // rule-derived extensions.
        extensions.put(reservedExtensionKey, value);
    }

    /**
     * Adds the rule's loggable metadata as user defined extensions and sends the event
     * to the log services.
     */
    public void commit() {        
        // Only loggable metadata values should be committed
        if (this.rule != null) {
            // Only metadata entries the rule marks as loggable are added, each through the
            // user-defined path, so names that clash with reserved or existing keys are skipped.
            ArmrObjectIterator metadataItrator = this.rule.getMetadata().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(metadataItrator.hasNext())) {
                ArmrNamedValue metadata = (ArmrNamedValue) metadataItrator.next();
                if (ArmrPrimitives.toJavaBoolean(this.rule.getMetadata().isLoggable(metadata.getName()))) {
                    String name = metadata.getName().toString();
                    String value = metadata.getArmrObject().toString();
                    addUserDefinedExtension(name, value);
                }
            }
        }

        // An event over the limit is sent only to local services instead of to all of them.
        if (isAboveLimit) {
            LogService.sendEventToLocalServices(this);
        } else {
            LogService.sendEventToAllServices(this);
        }
    }
    
    private void write(StringBuilder sb) {
        // The vendor is appended right after "ARMR:" in the same field, which gives seven
        // pipe-delimited header fields, starting with version 0.
        sb.append("CEF:0|ARMR:");
        writeCEFHeader(sb, deviceVendor);
        writeCEFHeader(sb, deviceProduct);
        writeCEFHeader(sb, deviceVersion);
        writeCEFHeader(sb, deviceEventClassId);
        writeCEFHeader(sb, cefEventType.getName());
        writeCEFHeader(sb, severity.getLabel());
        if (extensions != null) {
            String separator = "";
            // Extensions follow as space-separated key=value pairs in HashMap iteration order,
            // which is unspecified.
            for (Map.Entry<String, String> entry : extensions.getExtensions().entrySet()) {
                sb.append(separator);
                writeCEFExtName(sb, entry.getKey());
                writeCEFExtValue(sb, entry.getValue());
                separator = " ";
            }
        }
    }
    
    String getAgentId() {
        return MC_NODE_ID;
    }
    
    /**
     * Unlike write, this leaves out the vendor, so index 0 holds the product.
     */
    String[] getHeaderProperties() {
        String[] headerProperties = new String[5];
        headerProperties[0] = deviceProduct;
        headerProperties[1] = deviceVersion;
        headerProperties[2] = deviceEventClassId;
        headerProperties[3] = cefEventType.getName();
        headerProperties[4] = severity.getLabel();
        return headerProperties;
    }
    
    /**
     * Pairs of key and value, leaving out keys for which Extensions.isNotRequiredByMcSaas returns
     * true.
     */
    String[][] getMcExtensions() {
        return extensions.getMcExtensions();
    }
    
    private void writeCEFHeader(StringBuilder sb, String value) {
        // Backslashes are escaped before pipes so the backslash added for a pipe is not doubled,
        // e.g. a|b\c is written as a\|b\\c| .
        sb.append(value.replace("\\", "\\\\").replace("|", "\\|")).append('|');
    }

    private void writeCEFExtName(StringBuilder sb, Object keyObj) {
        String key = String.valueOf(keyObj);
        // Whitespace is dropped, and each backslash or equals sign gets a leading backslash, e.g.
        // the key "a b=c" is written as ab\=c= .
        for (int i = 0; i < key.length(); ++i) {
            char c = key.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '\\' || c == '=') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('=');
    }

    private void writeCEFExtValue(StringBuilder sb, Object valueObj) {
        // A null value is written as "null". Backslash is escaped first, then equals, and line
        // breaks become the two-character sequences \n and \r so each record stays on one line.
        // Pipes are left as they are.
        String value = String.valueOf(valueObj);
        sb.append(value.replace("\\", "\\\\").replace("=", "\\=").replace("\n", "\\n").replace("\r", "\\r"));
    }

    public int getSyslogPriority() {
        int syslogPriority;
        // A higher severity maps to a smaller number (VERY_HIGH 9 up to LOW 14). A null severity
        // makes the switch throw NullPointerException, and any other constant reaches the
        // IllegalStateException.
        switch (severity) {
            case LOW:
                syslogPriority = 14;
                break;
            case MEDIUM:
                syslogPriority = 12;
                break;
            case HIGH:
                syslogPriority = 10;
                break;
            case VERY_HIGH:
                syslogPriority = 9;
                break;
            case UNKNOWN:
                syslogPriority = 13;
                break;
            default:
                throw new IllegalStateException("unsupported severity " + severity.getLabel());
        }
        return syslogPriority;
    }

    StringBuilder write(int bufSize) {
        // bufSize only sets the initial capacity; the builder grows if the record is longer.
        StringBuilder sb = new StringBuilder(bufSize);
        write(sb);
        return sb;
    }

    interface MandatoryExtensionWriter {
        void addMandatoryExtensions(CefEvent cefEvent);
    }

    static MandatoryExtensionWriter makeMandatoryExtensionWriter(final String mcNodeId,
                                                                 final AgentNameReader agentNameReader) {
        return new MandatoryExtensionWriter() {
            // The hostname and process id are read once, when the writer is made, while the
            // timestamp and agent name are taken for each event.
            private final String hostname = OSInfo.getHostName();
            private final String processId = OSInfo.getProcessID();

            public void addMandatoryExtensions(CefEvent e) {
                if (e == null) {
                    throw new IllegalArgumentException("adding mandatory extension without a CefEvent is not possible");
                }
                // The timestamp is the moment the event is constructed, not the moment it is
                // committed.
                e.addExtension0("rt", LogService.CEF_DATE_FORMATTER.format(new Date()));
                // dvchost is left out when OSInfo reports the host name as unknown.
                if (!OSInfo.isUnknownHostName()) {
                    e.addExtension0("dvchost", hostname);
                }
                e.addExtension0("procid", processId);
                if (mcNodeId != null) {
                    e.addExtension0("nodeid", mcNodeId);
                }
                // The agent name is read for every event, so each construction repeats the
                // reflective lookup; a null or blank name leaves out the key.
                String agentName = agentNameReader.getName();
                if (!StringUtils.isBlank(agentName)) {
                    e.addExtension0("agentName", agentName);
                }
            }
        };
    }

    /**
     * Returns the live backing map, which the key filter reads for duplicate checks; changes made
     * through it change what write outputs.
     */
    public Map<String, String> getExtensions() {
        return extensions.getExtensions();
    }

    public CefEventType getCefEventType() {
        return cefEventType;
    }
}
