package valvirel.core.lexer.html.consumer;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlTagLexer;
import valvirel.core.lexer.html.model.FormTagAttributeStore;
import valvirel.core.lexer.html.model.TagAttribute;
import valvirel.core.lexer.html.token.HtmlAttributeToken;
import valvirel.core.lexer.html.token.HtmlTagToken;

/**
 * This class is responsible for consuming the html tag attributes associated with Form, A, Frame, and IFrame tags.
 * These tag attributes include action, method, href, and src.
 * <p>
 * Uses the csrfInjector to inject CSRF URL and request tokens into two types of resources:
 * 1. URL parameters for GET requests, and
 * 2. Hidden input fields attached to Forms
 * <p>
 * This class is responsible for re-building the resources mentioned above but modifying the content with the CSRF token.
 * In order to do this, it must keep track of an important url attribute value.
 * This url type attribute is will need to be compared to a list of urls to test whether it needs to be modified.
 * When the urls match, they need to be modified.
 * <p>
 * This class takes a HtmlTagLexer and a CSRFInjector as parameters.
 * The HtmlTagLexer is often comprised of many such consumers and hence is responsible
 * for the overall lexer behavior. The CSRFInjector provides a method used to handle whether to inject
 * the url attribute value and how to inject it.
 * <p>
 * All logic that deals with which url types to modify is in the CSRFInjector.
 */
@Inaccessible
public class CsrfConsumer extends HtmlTagConsumer {

    /* Each tag attribute's state needs to be tracked */
    private final TagAttribute srcTagAttribute = new TagAttribute(HtmlAttributeToken.SRC, "");
    /**
     * Each tag kind keeps its own attribute object, so the one in use can be chosen by identity
     * and its value parsed separately.
     */
    private final TagAttribute hrefTagAttribute = new TagAttribute(HtmlAttributeToken.HREF, "");
    private final TagAttribute actionTagAttribute = new TagAttribute(HtmlAttributeToken.ACTION, "");
    /**
     * Defaults to "GET", which is the HTML default when a form gives no method attribute.
     */
    private final TagAttribute methodTagAttribute = new TagAttribute(HtmlAttributeToken.METHOD, "GET");

    /* CSRF support is implemented by the CSRFInjector */
    private final CSRFInjector csrfInjector;

    /**
     * Not final so tests can swap in a store; the same store is reset after every tag end.
     */
    private FormTagAttributeStore formTagStore = new FormTagAttributeStore();
    private TagAttribute activeTagAttribute;

    public CsrfConsumer(final HtmlTagLexer htmlTagLexer, final CSRFInjector csrfInjector) {
        super(htmlTagLexer);
        this.csrfInjector = csrfInjector;
    }

    /* Package policy visibility is solely for testing */

    void setActiveTagAttribute(final TagAttribute activeTagAttribute) {
        this.activeTagAttribute = activeTagAttribute;
    }

    TagAttribute getActiveTagAttribute() {
        return activeTagAttribute;
    }

    void setFormTagAttributeStore(final FormTagAttributeStore formTagStore) {
        this.formTagStore = formTagStore;
    }

    /* Consumer implementation */

    @Override
    public Result consumeAttributeName(DataWrapper wrapper, int start, int end) {
        // A null active tag leaves activeTagAttribute untouched, so a value from an earlier
        // attribute can still be matched.
        final HtmlTagToken activeTagToken = lexer.getActiveTagToken();

        if (activeTagToken != null) {
            switch (activeTagToken) {
                case FORM:
                    /* Save action and method tag attributes if they exist */
                    final String actionName = "action";
                    final String methodName = "method";

                    // Only the start of the name is matched, so a name that merely begins with
                    // "action" also counts; the end index is not consulted.
                    if (wrapper.matchIgnoreCase(start, actionName) > 0) {
                        formTagStore.setActionTagAttributeFound(true);
                        activeTagAttribute = actionTagAttribute;
                    }

                    // Both checks run independently; if both matched, the later method assignment
                    // would win.
                    if (wrapper.matchIgnoreCase(start, methodName) > 0) {
                        formTagStore.setMethodTagAttributeFound(true);
                        activeTagAttribute = methodTagAttribute;
                    }
                    break;
                case FRAME:
                case IFRAME:
                    if (wrapper.matchIgnoreCase(start, "src") > 0) {
                        activeTagAttribute = srcTagAttribute;
                    }
                    break;
                case A:
                    if (wrapper.matchIgnoreCase(start, "href") > 0) {
                        activeTagAttribute = hrefTagAttribute;
                    }
                    break;
                // Only tags other than FORM, FRAME, IFRAME and A clear the active attribute; a
                // non-matching name on those four keeps the previous one.
                default:
                    activeTagAttribute = null;
            }
        }

        return Result.PASS;
    }

    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper wrapper, int start, int end) {
        return consumeAttributeValue(wrapper, start, end);
    }

    @Override
    public Result consumeQuotedAttributeValue(DataWrapper wrapper, int start, int end) {
        // Drops the surrounding quote characters, so a value spanning 10..17 including quotes is
        // read from 11 to 16.
        return consumeAttributeValue(wrapper, start + 1, end - 1);
    }

    private Result consumeAttributeValue(final DataWrapper wrapper, final int start, final int end) {
        if (activeTagAttribute != null) {
            // Every branch clears activeTagAttribute, so a value is applied to at most one
            // attribute name.
            switch (activeTagAttribute.getAttributeName()) {
                case SRC:
                case HREF:
                    // The value is read before injection because injection may rewrite the wrapper
                    // in this range.
                    final String value = wrapper.toString(start, end);
                /* Attempt to inject the CSRF token into the URL */
                    if (csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, value)) {

                        /* Inject the CSRF token */
                        csrfInjector.injectCSRFTokenForGet(wrapper, start, end);
                    }

                    // The shared src/href object is reset so its state does not carry into the
                    // next tag.
                    activeTagAttribute.reset();  // This is important to keep within valid state
                    activeTagAttribute = null;
                    break;
                case METHOD:
                    formTagStore.setMethodTagAttributeValue(wrapper.toString(start, end));
                    activeTagAttribute = null;
                    break;
                case ACTION:
                    formTagStore.setActionTagAttributeValue(wrapper.toString(start, end));
                    activeTagAttribute = null;
                    break;
            }
        }

        return Result.PASS;
    }

    @Override
    public Result consumeTagEnd(DataWrapper wrapper, int start, int end) {
        // Injection happens only when the FORM start tag ends, after both action and method values
        // have been collected.
        if (lexer.getActiveTagToken() == HtmlTagToken.FORM) {


            if (isFormInjectable(formTagStore)) {
                final String attributeValue = formTagStore.getMethodAttribute().getAttributeValue();
                csrfInjector.injectCSRFTokenAsHiddenInput(wrapper, attributeValue);
            }
        }

        // Reset for every tag end, so form attributes never leak into the next tag.
        formTagStore.reset();

        return Result.PASS;
    }

    @Override
    public void reset() {
        formTagStore.reset();
    }

    private boolean isFormInjectable(final FormTagAttributeStore formTagStore) {
        // Either value may be null when the form lacks that attribute; such a form gets no hidden
        // input.
        final String methodValue = formTagStore.getMethodAttribute().getAttributeValue();
        final String actionValue = formTagStore.getActionAttribute().getAttributeValue();
        return methodValue != null && actionValue != null &&
                csrfInjector.isInjectableFormUrl(CSRFHttpMethod.resolve(methodValue), actionValue);
    }
}
