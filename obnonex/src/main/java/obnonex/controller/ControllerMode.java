/*
 * Derives the controller mode from the OrgId setting. A non-blank OrgId means Portal mode, with
 * the V2 API, V1 events, the events API route and the cloud API label. Otherwise the legacy API,
 * legacy events, the local Elasticsearch bulk route and the Management Console label are used. The
 * mode is fixed when the object is built because orgId is final, but the API and event version
 * have package-private setters.
 */
package obnonex.controller;

import obnonex.Messages;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class ControllerMode implements ControllerModeChecker {
    private static final String EVENTS_ROUTE_LOCAL_ELASTICSEARCH = "/_bulk";
    private static final String EVENTS_API_ROUTE = "/events/2";

    private final Logger logger;
    private final String orgId;
    private ControllerApi controllerApi;

    static ControllerMode createControllerMode(Logger logger) {
        return new ControllerMode(logger, Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OrgId"));
    }

    private EventVersion eventVersion = EventVersion.LEGACY;

    public ControllerMode(Logger logger, String orgId) {
        // Assigned before the setters below run, because each setter logs through it.
        this.logger = logger;
        this.orgId = orgId;

        if (hasOrgId()) {
            logger.debug("OrgId configured to " + orgId);
            setControllerApi(ControllerApi.V2);
            setEventVersion(EventVersion.V1);
        } else {
            setControllerApi(ControllerApi.LEGACY_UNVERSIONED);
            setEventVersion(EventVersion.LEGACY);
        }

        logger.info(Messages.selectedControllerApi(this, controllerApi));
    }

    public boolean hasOrgId() {
        return !StringUtils.isBlank(orgId);
    }

    public boolean isPortal() {
        return hasOrgId();
    }

    public String getOrgId() {
        return orgId;
    }

    public ControllerApi getControllerApi() {
        return controllerApi;
    }

    void setControllerApi(ControllerApi controllerApi) {
        logger.debug("ControllerApi set to " + controllerApi);
        this.controllerApi = controllerApi;
    }

    EventVersion getEventVersion() {
        return eventVersion;
    }

    void setEventVersion(EventVersion eventVersion) {
        logger.debug("EventVersion set to " + eventVersion);
        this.eventVersion = eventVersion;
    }

    public String getSecurityEventsRoute() {
        // For example, an OrgId gives "/events/2", while no OrgId gives "/_bulk" for posting to
        // Elasticsearch directly.
        return isPortal() ? EVENTS_API_ROUTE : EVENTS_ROUTE_LOCAL_ELASTICSEARCH;
    }

    public String controllerLabel() {
        return isPortal() ? HttpDestinationImpl.CLOUD_API.getLabel() : HttpDestinationImpl.MANAGEMENT_CONSOLE.getLabel();
    }
}
