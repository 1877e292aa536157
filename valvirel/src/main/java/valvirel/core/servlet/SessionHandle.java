/*
 * Regenerates an HTTP session's ID once a request carries both a session and an authenticated user
 * principal, keeping the session's attributes. regenerateSessionID gates the work on the backend's
 * rule flag and on isSessionIDRegenerationAllowed. regenerateSessionId then copies all attributes,
 * invalidates the old session, creates a new one, restores the attributes and writes a marker
 * attribute, so later requests on that session skip regeneration.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.session.SessionBackend;

@Inaccessible
class SessionHandle {
    /**
     * Captured once at construction, so isRuleEnabled asks the backend that was current when this
     * handle was built.
     */
    private SessionBackend attachedBackend;

    public SessionHandle() {
        attachedBackend = SessionBackend.getBackend();
    }

    public boolean isRuleEnabled() {
        return attachedBackend.isRuleEnabled();
    }

    synchronized void regenerateSessionID(Object servletRequest) {
        if (this.isRuleEnabled()) {
            if (isSessionIDRegenerationAllowed(servletRequest)) {
                this.regenerateSessionId(servletRequest);
            }
        }
    }

    /**
     * Returns false, skipping regeneration, when the session lookup throws, when there is no
     * session or no user principal, or when reading the marker throws IllegalStateException.
     * Otherwise it returns true unless the marker attribute already equals the regenerated value.
     */
    boolean isSessionIDRegenerationAllowed(Object servletRequest) {
        Object session = null;
        try {
            session = ServletRequestAccess.get().getSessionOrNull(servletRequest, false);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return false;
        }
        if (session == null) {
            return false;
        }
        Object user = ServletRequestAccess.get().getUserPrincipalOrNull(servletRequest);
        if (user == null) {
            return false;
        }
        String flag;
        try {
            flag = (String) HttpSessionAccess.get()
                    .getAttribute(session, SessionBackend.getSessionIdRegeneratedAttributeName());
        } catch (IllegalStateException e) {
            return false;
        }

        return flag == null || !flag.equals(SessionBackend.getSessionIdRegeneratedAttributeValue());
    }

    public synchronized void regenerateSessionId(Object servletRequest) {
        Object session = null;
        try {
            session = ServletRequestAccess.get().getSessionOrNull(servletRequest, false);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return;
        }
        if (session == null) {
            return;
        }
        // Attributes must be read before invalidate, because the old session cannot be read
        // afterwards. If creating the new session then fails, the method returns with the old
        // session gone and the copied attributes not restored.
        HashMap<String, Object> sessionAttrs = copySessionAttributesToNewMap(session);
        HttpSessionAccess.get().invalidate(session);
        try {
            session = ServletRequestAccess.get().getSessionOrNull(servletRequest, true);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return;
        }
        addMapToSession(sessionAttrs, session);
        // The marker is written after the restored attributes, so a copied attribute with the same
        // name cannot overwrite it.
        setSessionFixationAttributeFlag(session);
    }

    void setSessionFixationAttributeFlag(Object session) {
        HttpSessionAccess.get().setAttribute(session, SessionBackend.getSessionIdRegeneratedAttributeName(),
                SessionBackend.getSessionIdRegeneratedAttributeValue());
    }

    HashMap<String, Object> copySessionAttributesToNewMap(Object session) {
        HashMap<String, Object> newSessAttrs = new HashMap<String, Object>();
        // A null session yields an empty map, which addMapToSession then ignores.
        if (session == null) {
            return newSessAttrs;
        }
        Enumeration names = HttpSessionAccess.get().getAttributeNames(session);
        String name;
        while (names.hasMoreElements()) {
            name = (String) names.nextElement();
            newSessAttrs.put(name, HttpSessionAccess.get().getAttribute(session, name));
        }
        return newSessAttrs;
    }

    void addMapToSession(Map<String, Object> map, Object session) {
        if (map == null || map.isEmpty() || session == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            HttpSessionAccess.get().setAttribute(session, entry.getKey(), entry.getValue());
        }
    }
}
