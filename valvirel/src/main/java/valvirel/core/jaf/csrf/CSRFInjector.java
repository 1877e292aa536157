package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

import java.net.MalformedURLException;
import java.net.URL;

import valvirel.core.config.VMLog;
import valvirel.core.lexer.DataWrapper;

@Inaccessible
public class CSRFInjector {

    private final String INJECTED_HTML_CSRF_TOKEN_PRE;

    private static final String INJECTED_HTML_CSRF_TOKEN_POST = "\" />";

    private final CsrfStpBackend csrfStpBackend;

    private final String csrfTokenName;

    private final String csrfTokenValueGet;

    private final String csrfTokenValuePost;

    private final URL requestURL;


    /**
     * The request URL is parsed once here; if it is null or malformed, requestURL stays null and
     * both isInjectable checks always return false.
     */
    public CSRFInjector(CsrfStpBackend backend, String tokenValueGet, String tokenValuePost, String requestUrl) {
        this.csrfStpBackend = backend;
        this.csrfTokenName = backend.getRequestCSRFTokenName();
        this.csrfTokenValueGet = tokenValueGet;
        this.csrfTokenValuePost = tokenValuePost;
        this.INJECTED_HTML_CSRF_TOKEN_PRE = "\n<input type=\"hidden\" name=\"" + csrfTokenName + "\" value=\"";

        URL requestUrlTmp = null;
        if (requestUrl != null) {
            try {
                requestUrlTmp = new URL(requestUrl);
            } catch (MalformedURLException nevermind) {
                VMLog.__assert(false, nevermind);
            }
        }

        this.requestURL = requestUrlTmp;
    }


    /**
     * Injects the CSRF token into the given URL.
     * The modified URL is put back into the data of the given DataWrapper.
     *
     * @param data the data containing the URL to rewrite
     * @param firstCharIndex the index of the first character of the URL in the buffer
     * @param lastCharIndex the index of the last character of the URL in the buffer
     */
    public void injectCSRFTokenForGet(DataWrapper data, int firstCharIndex, int lastCharIndex) {
        // get the URL string from the data
        final String oldAttrValue = data.toString(firstCharIndex, lastCharIndex);

        // get the new URL with the CSRF token injected as a query parameter
        final String newURL = injectCSRFTokenIntoUrl(oldAttrValue);

        // place the data back in the data
        data.offset = firstCharIndex;
        // The replaced span is lastCharIndex - firstCharIndex chars long. The offset is then moved
        // past the new URL, so scanning resumes after the injected text and never reads the token
        // again.
        data.replace(lastCharIndex - firstCharIndex, newURL);
        data.offset = firstCharIndex + newURL.length();
    }


    /**
     * Injects the CSRF token into the given URL.
     * The CSRF token is appended as a query parameter if no
     * query parameters are present, otherwise it is simply
     * placed as the first parameter.
     *
     * @param url the URL in which we want to inject the CSRF token
     * @return the URL with the CSRF token injected
     */
    public String injectCSRFTokenIntoUrl(String url) {
        // URLs rewritten here always get the GET token, whatever form or link they belong to.
        final String csrfTokenValue = csrfTokenValueGet;

        // this should not happen, but we make sure that we give something valid back
        if (url == null || csrfTokenValue == null || csrfTokenValue.length() == 0) {
            return url;
        }

        // get the parameter-value pair
        StringBuilder paramValuePair = getCSRFTokenParameterValuePair(csrfTokenValue);

        // find the injection index
        int injectIndex = getUrlInjectIndex(url);
        // A '?' before the index means a query already exists. The token then goes first and is
        // followed by '&'. For "a?x=1" with token name t and value v this gives "a?t=v&x=1".
        if (injectIndex != 0 && url.charAt(injectIndex - 1) == '?') {
            // check whether this parameter was already injected or not
            if (url.startsWith(paramValuePair.toString(), injectIndex)) {
                // Seeing the same pair again right after '?' means the URL was already rewritten,
                // so injecting twice is avoided.
                return url; // return the url itself as we already injected the token
            }

            paramValuePair.append('&');
        } else {
            // append a question mark if we didn't find one
            paramValuePair.insert(0, '?');
        }

        // insert the parameter-value pair at that index
        StringBuilder sb = new StringBuilder(url);
        sb.insert(injectIndex, paramValuePair);

        String newURL = sb.toString();

        return newURL;
    }

    /**
     * Returns the index where to inject the given parameter in the URL.
     * <br/><br/>
     * If the URL doesn't contain a query parameter (question mark),
     * the index returned should be where the question mark goes. Otherwise,
     * it should be where we first start the new parameter entry.
     *
     * @param url the URL to rewrite
     * @return the index where to inject the parameter in the URL
     */
    private int getUrlInjectIndex(String url) {
        // see whether we have any parameters
        int injectIndex = url.indexOf('?');
        if (injectIndex != -1) {
            // place the new parameter entry just after the question mark
            return injectIndex + 1;
        } else {
            // find if we have a fragment component for the URL.
            // if so, then inject before the fragment component.
            injectIndex = url.indexOf('#');
            // Injecting before '#' keeps the token in the query part; a token placed after the
            // fragment would never be sent to the server.
            return injectIndex != -1 ? injectIndex : url.length();
        }
    }


    /**
     * Injects the CSRF token as a hidden field in the existing &lt;form&gt; attributes that will
     * be dumped to the buffer. The hidden field is inserted into the given data.
     *
     * @param formAttributes the attributes that will be written in the output
     * @param methodAttrValue the value of the form's method attribute
     */
    public void injectCSRFTokenAsHiddenInput(DataWrapper formAttributes, final String methodAttrValue) {
        // The method attribute picks the token; an unknown or missing method yields null and no
        // hidden field is added.
        String csrfTokenValue = getCSRFTokenValue(CSRFHttpMethod.resolve(methodAttrValue));
        if (csrfTokenValue != null && csrfTokenValue.length() != 0) {
            String hiddenField = getHTMLCodeForFormField(csrfTokenValue);
            formAttributes.insert(hiddenField);
            // The offset is moved past the inserted field so the next write lands after it.
            formAttributes.moveOffset(hiddenField.length());
        }
    }

    private String getCSRFTokenValue(CSRFHttpMethod method) {
        switch (method) {
        case GET:
            return csrfTokenValueGet;

        case POST:
            return csrfTokenValuePost;

        default:
            return null;
        }
    }

    public boolean isInjectableAttributeURL(CSRFHttpMethod method, String url) {
        // Blank link URLs are rejected here, while the form check below allows them. A blank form
        // action resolves against the request URL and therefore still gets a token.
        return requestURL != null && url != null && !isWhitespace(url) && isInjectableUrl(method, url);
    }

    public boolean isInjectableFormUrl(CSRFHttpMethod method, String url) {
        return requestURL != null && url != null && isInjectableUrl(method, url);
    }

    /**
     * A token is added only for a supported scheme, on the same host as the request, off the
     * whitelist, and for a method that protection covers. This keeps the token from being sent to
     * other hosts.
     */
    private boolean isInjectableUrl(CSRFHttpMethod method, String url) {
        URL absoluteURL = getAbsoluteURL(url);
        if (absoluteURL == null) {
            return false;
        }

        // check the scheme
        if (!csrfStpBackend.isSchemeSupported(absoluteURL.getProtocol())) {
            return false;
        }

        // check the domain
        if (!absoluteURL.getHost().equals(requestURL.getHost())) {
            return false;
        }

        // check whether or not the url is white listed
        if (csrfStpBackend.isURIWhitelisted(absoluteURL.getPath())) {
            return false; 
        }

        // check whether or not the method is enforced
        if (!csrfStpBackend.isRuleEnforcingProtectionForMethod(method.name())) {
            return false; 
        }

        return true;
    }

    private URL getAbsoluteURL(String url) {
        try {
            // Relative URLs are resolved against the request URL, so "/x" takes the request's
            // scheme and host.
            return new URL(requestURL, url);
        } catch (MalformedURLException nevermind) {
            return null;
        }
    }

    private boolean isWhitespace(String urlStr) {
        return urlStr.trim().length() == 0;
    }

    StringBuilder getCSRFTokenParameterValuePair(String csrfTokenValue) {
        // The capacity is sized exactly for "name=value".
        StringBuilder paramValuePair = new StringBuilder(csrfTokenName.length() + 1 + csrfTokenValue.length());
        return paramValuePair.append(csrfTokenName).append('=').append(csrfTokenValue);
    }

    String getHTMLCodeForFormField(String csrfTokenValue) {
        // 150 is only an initial capacity; the builder grows when the name or token is longer.
        StringBuilder res = new StringBuilder(150);

        return res.append(INJECTED_HTML_CSRF_TOKEN_PRE)
                  .append(csrfTokenValue)
                  .append(INJECTED_HTML_CSRF_TOKEN_POST)
                  .toString();
    }
}
