package obnonex;

import java.util.Collection;
import java.util.Iterator;

import obnonex.controller.Controller;
import obnonex.controller.EventVersion;
import obnonex.events.EventBufferUsage;
import obnonex.events.EventInFormatV1;
import obnonex.events.EventInLegacyFormat;
import obnonex.events.EventsBuffer;
import obnonex.events.ThreadSafeEventsBuffer;

/**
 * Keeps incoming events in buffers to be send to the server
 */
public class HostEvents {

    private static final HostEvents INSTANCE = new HostEvents();

    /**
     * Separate buffers per format; only the one matching the controller's event version ever
     * receives events.
     */
    EventsBuffer<EventInLegacyFormat> securityEventsInLegacyFormatBuffer = new ThreadSafeEventsBuffer<EventInLegacyFormat>();

    EventsBuffer<EventInFormatV1> securityEventsInV1FormatBuffer = new ThreadSafeEventsBuffer<EventInFormatV1>();
    /**
     * Indicates whether management console is present and active.
     * If yes, events are kept in buffers for later sending to the server
     */
    private boolean managementConsolePresent = false;
    /**
     * Events are kept only when a controller is set.
     */
    private Controller controller;

    public static HostEvents getInstance() {
        return INSTANCE;
    }

    private HostEvents() {
    }

    public void setController(Controller controller) {
        this.controller = controller;
        refreshManagementConsolePresent();
    }

    public void onInstanceDeleted() {
        managementConsolePresent = false;
    }

    public void onInstanceUndeleted(){
        refreshManagementConsolePresent();
    }

    /**
     * Console presence simply tracks whether a controller is set; onInstanceDeleted clears it
     * until undelete or setController refreshes it.
     */
    private void refreshManagementConsolePresent() {
        managementConsolePresent = controller != null;
    }


    /**
     * Stores the event if there is an active management console
     */
    public void triggerSecurityEvent(long timestamp, String eventString) {

        // The flag is plain, not volatile, so other threads may briefly see a stale value after a
        // change.
        if (!managementConsolePresent) {
            return;
        }

        // Legacy events are dropped when the controller expects V1, and the reverse holds in
        // triggerSecurityEventV1.
        if (EventVersion.V1.equals(controller.getEventVersion())) {
            return;
        }

        EventInLegacyFormat event = new EventInLegacyFormat(timestamp, eventString);
        securityEventsInLegacyFormatBuffer.addEvent(event);
    }

    /**
     * Stores the event if there is an active management console
     */
    public void triggerSecurityEventV1(long timestamp, String eventString, String[] keys, String[][] values) {
        if (!managementConsolePresent) {
            return;
        }
        if (!EventVersion.V1.equals(controller.getEventVersion())) {
            return;
        }

        EventInFormatV1 event = new EventInFormatV1(timestamp, eventString, keys, values);
        securityEventsInV1FormatBuffer.addEvent(event);
    }

    /**
     * Getter of the security events iterator. Allows to iterate over the security events through published interfaces
     * with no need for a implementation specific class
     */
    public Iterator<EventInLegacyFormat> getSecurityEventsIterator() {
        return securityEventsInLegacyFormatBuffer.iterator();
    }

    public void removeSecurityEvents(Collection<EventInLegacyFormat> events) {
        securityEventsInLegacyFormatBuffer.remove(events);
    }

    public EventBufferUsage getEventsBufferUsage() {
        // Throws NullPointerException when no controller is set, and IllegalStateException for any
        // version other than LEGACY or V1.
        switch (controller.getEventVersion()) {
            case LEGACY:
                return securityEventsInLegacyFormatBuffer.getEventsBufferUsage();
            case V1:
                return securityEventsInV1FormatBuffer.getEventsBufferUsage();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Getter of the security events (Format V1) iterator. Allows to iterate over the security events through published interfaces
     * with no need for an implementation specific class.
     */
    public Iterator<EventInFormatV1> getSecurityEventsV1Iterator() {
        return securityEventsInV1FormatBuffer.iterator();
    }

    public void removeSecurityV1Events(Collection<EventInFormatV1> events) {
        securityEventsInV1FormatBuffer.remove(events);
    }
}
