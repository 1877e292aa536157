/*
 * Carries out an actionable rule's action on the response of the current request and does nothing
 * without one. A NEW_RESPONSE attribute on the HTTP response target sends an error using the
 * configured code, and other attribute actions do nothing. An action without attributes closes the
 * response output. Failures are logged, never rethrown.
 */
package valvirel.core.servlet;

import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.io.IOException;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

public class ServletSecurityController {

    public static void applyAction(final ArmrActionableRule rule) {
        final Object currentServletResponse = ServletServiceEvent.getCurrentServletResponse();
        if(currentServletResponse == null || rule == null ) return;

        try {
            if(rule.getAction() instanceof ArmrActionWithAttribute) {
                final ArmrActionWithAttribute ac = (ArmrActionWithAttribute) rule.getAction();
                if(ac.getTarget() == ArmrActionTarget.HTTP_RESPONSE && ac.getAttribute() == ArmrActionAttribute.NEW_RESPONSE)
                    sendHttpError(currentServletResponse, ac, "Access denied to the resource");
            } else {
                disconnect(currentServletResponse);
            }
        } catch(IOException ex) {
            VMLog.info(LogCategory.HTTP, ex);
        } catch(IllegalStateException ex) {
            VMLog.warn(LogCategory.HTTP, "Has the response been committed? Someone could have committed the response in a finally block...", ex);
        } catch(Throwable ex) {
            VMLog.warn(LogCategory.HTTP, "Unexpected error occurred", ex);
        }
    }

    /**
     * Under the Servlet API, getOutputStream throws IllegalStateException once getWriter was used,
     * and the writer is closed instead. An IOException while closing the stream is ignored.
     */
    private static void disconnect(final Object response) throws IOException {
        try {
            // close the output stream first, falling back to the writer
            ServletResponseAccess.get().getOutputStream(response).close();
        } catch(IOException ioex) {
            // do nothing...
        } catch(IllegalStateException ex) {
            final Object writer = ServletResponseAccess.get().getWriter(response);
            WriterAccess.get().close(writer);
        }
    }

    /**
     * Scans the config for the code key and sends the first match. For example, code "403" sends
     * sendError(403, "Access denied to the resource"). Without a code nothing is sent, and a
     * non-numeric code throws NumberFormatException, which applyAction logs.
     */
    private static void sendHttpError(final Object response, final ArmrActionWithAttribute ac, final String message) throws IOException {
        final ArmrObjectIterator it = ac.getConfigMap().getObjectIterator();
        while(ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            final ArmrNamedValue pair = (ArmrNamedValue) it.next();
            if(ArmrGeneralConstants.CODE_KEY.toString().equals(pair.getName().toString())) {
                ServletResponseAccess.get().sendError(response, Integer.parseInt(pair.getArmrObject().toString()), message);
                return;
            }
        }
    }
}
