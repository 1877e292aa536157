/*
 * Maps each Controller API generation to the HTTP routes used to register a node, report its
 * status and download the rules file, plus a readable label and shared header names. The legacy
 * routes carry the node ID in the path or query; the V2 routes do not use it.
 */
package obnonex.controller;

public enum ControllerApi {
    LEGACY_UNVERSIONED("legacy API") {

        @Override
        String postRegisterNodeRoute() {
            return "/api/nodes";
        }

        @Override
        String putNodeStatusRoute(final String nodeId) {
            // For node ID 42 this yields /api/nodes/42/status.
            return "/api/nodes/" + nodeId + "/status";
        }

        @Override
        String getRulesRoute(final String nodeId) {
            return "/api/files/jvc.rules?nodeId=" + nodeId;
        }

    },

    V2("API v2") {

        @Override
        String postRegisterNodeRoute() {
            return "/api/2/agents";
        }

        @Override
        String putNodeStatusRoute(final String nodeId) {
            // The nodeId argument is ignored, so every node gets the same path.
            return "/api/2/agents/status";
        }

        @Override
        String getRulesRoute(final String nodeId) {
            return "/api/2/agents/file/jvc.rules";
        }
    };

    static final Long VERSION_2 = Long.valueOf(2L);
    public static final String HTTP_REQUEST_ORG_ID_HEADER_NAME = "X-WTK-OrgId";
    public static final String HTTP_REQUEST_AUTH_HEADER_NAME = "X-WTK-Auth";
    public static final String JVM_AGENT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";
    private final String label;

    ControllerApi(final String label) {
        this.label = label;
    }

    abstract String postRegisterNodeRoute();

    abstract String putNodeStatusRoute(final String nodeId);

    abstract String getRulesRoute(final String nodeId);

    public String getLabel() {
        return label;
    }
}
