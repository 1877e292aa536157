/*
 * Adds the header rules configured in HeaderBackend to a response when the rule is enabled,
 * logging each one. It then stores the lowercased header names in request state under
 * INJECTED_HTTP_RESPONSE_HEADERS. removeInjectedHeader later removes a name from that stored set,
 * ignoring case.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.header.HeaderBackend;

@Inaccessible
class HeaderHandle {
    private final HeaderBackend attachedBackend;

    HeaderHandle()
    {
        this.attachedBackend = new HeaderBackend();
    }

    boolean isRuleEnabled()
    {
        return attachedBackend.isRuleEnabled();
    }

    void setResponseHeader(Object resp, String key, String value)
    {
        ServletResponseAccess.get().setHeader(resp, key, value);
    }

    void setResponseHeaders(Object resp)
    {
        HeaderRule[] rules = getHeaderRules();
        for(HeaderRule rule : rules)
        {
            final String headerName = rule.getHeaderName();
            setResponseHeader(resp, headerName, rule.getHeaderValue());
            // An event is logged for each header after it is set, one per rule.
            rule.logEvent(headerName);
        }
    }


    HeaderRule[] getHeaderRules()
    {
        return attachedBackend.getRulesArray();
    }

    private HashSet<String> getHeaderNames()
    {
        HashSet<String> names = new HashSet<>();
        HeaderRule[] rules = getHeaderRules();
        for(HeaderRule rule : rules)
        {
            // Names are lowercased here and the set drops duplicates, so rules that differ only in
            // case leave one entry.
            names.add( rule.getHeaderNameInLowerCase() );
        }
        return names;
    }

    void setHttpResponseHeaders(Object resp, ThreadEvent event)
    {
        if(isRuleEnabled())
        {
            setResponseHeaders(resp);
            // The name set is stored only after the headers have been written, and only when the
            // rule is enabled.
            event.setState( ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS, getHeaderNames());
        }
    }

    boolean removeInjectedHeader(String header)
    {
        Object names = ServletServiceEvent.getCurrentStateValue(ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS);
        // Returns false when no headers were injected in this request or the name was not among
        // them. Lowercasing the argument matches the stored names whatever case the argument uses.
        if(null != names)
            return ((HashSet<String>)names).remove(header.toLowerCase());
        return false;
    }

}
