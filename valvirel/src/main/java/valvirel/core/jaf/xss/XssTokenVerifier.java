package valvirel.core.jaf.xss;

import java.util.EnumSet;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.html.token.HtmlTagToken;

/**
 * Component verifying whether a token can be safely used in HTML code
 *
 */
public class XssTokenVerifier {
    /**
     * Tags that are considered safe
     * Used a whitelist strategy
     *
     * Whitelisted tags:
     *  - SECTION headings
     *  - Block-level elements
     *  - Text-level semantics
     *  - Interactive elements
     *  - Table Content
     *
     * Note about &lt;base&gt; tag (not included):
     * Could be used to disable URLs in page and redirect to hostile server
     *
     * Note about &lt;bdo&gt; tag (included):
     * Might be possible to use it to write text RTL/LTR to exfiltrate data
     * Or use it to obfuscate an attack
     * Better include it for now and disable it if it is proven to be abused
     *
     * Note about &lt;details&gt; and &lt;summary&gt; tags (not included):
     * Might be possible to used them for UI redressing attack
     * But do not know how
     *
     * Note about &lt;dialog&gt; tag (not included)
     * Same as above for &lt;details&gt;
     *
     * Note about &lt;menu&gt; and &lt;menuitem&gt; tags (not included but might be included):
     * They are buggy and not available in all browser
     * But might be able to do UI redressing attack with this tag
     *
     */
    private static final EnumSet<HtmlTagToken> WHITELIST_OF_TAG_NAMES;

    static {
        // Membership in this set is the only test isTagSafe applies, so every HtmlTagToken left
        // out is reported unsafe.
        WHITELIST_OF_TAG_NAMES = EnumSet.of(
                // <address> is used to mark contact information
                HtmlTagToken.ADDRESS,

                // <p> only represent block text
                HtmlTagToken.P,

                // <hr> is a theme-break tag and can not be attack
                HtmlTagToken.HR,

                // <pre> exists for preformatted texts
                HtmlTagToken.PRE,

                // <blockquote> is a quote for long sentences.
                // it carries no sensitive information
                HtmlTagToken.BLOCKQUOTE,

                // <ol> is "ordered list" is a list with order
                HtmlTagToken.OL, HtmlTagToken.UL,
                HtmlTagToken.LI,

                // Description lists (indentation)
                HtmlTagToken.DL, HtmlTagToken.DT, HtmlTagToken.DD,

                // Content describes the content of its parent element
                HtmlTagToken.FIGURE, HtmlTagToken.FIGCAPTION,

                // <div> is a division with no particular semantics
                HtmlTagToken.DIV,

                // <main> is the main element of a document
                HtmlTagToken.MAIN,

                // <a> does not carry any sensitive information, and will most likely always be considered a mutation
                HtmlTagToken.A,

                // <em> <strong> and other correspond to different kind of emphasis.
                // it carries no sensitive information
                HtmlTagToken.EM, HtmlTagToken.STRONG, HtmlTagToken.SMALL, HtmlTagToken.S, HtmlTagToken.CITE, HtmlTagToken.Q, HtmlTagToken.DFN, HtmlTagToken.ABBR, HtmlTagToken.DATA, HtmlTagToken.TIME, HtmlTagToken.CODE, HtmlTagToken.VAR, HtmlTagToken.SAMP, HtmlTagToken.KBD, HtmlTagToken.SUB, HtmlTagToken.SUP, HtmlTagToken.I, HtmlTagToken.B, HtmlTagToken.U, HtmlTagToken.MARK, HtmlTagToken.RUBY, HtmlTagToken.RB, HtmlTagToken.RT, HtmlTagToken.RTC, HtmlTagToken.RP, HtmlTagToken.BDI,

                // <bdo> does not carry any sensitive information on its own
                HtmlTagToken.BDO,

                // <span>, <br> and <wbr> are inline tags with no particular signification
                HtmlTagToken.SPAN, HtmlTagToken.BR, HtmlTagToken.WBR,

                // tables are only used to display data, without any semantics
                HtmlTagToken.TABLE, HtmlTagToken.CAPTION, HtmlTagToken.COLGROUP, HtmlTagToken.COL, HtmlTagToken.TBODY, HtmlTagToken.THEAD, HtmlTagToken.TFOOT, HtmlTagToken.TR, HtmlTagToken.TD, HtmlTagToken.TH,

                // <h1>, <h2>, <h3>, <h4>, <h5> and <h6> only carry heading information
                HtmlTagToken.H1, HtmlTagToken.H2, HtmlTagToken.H3, HtmlTagToken.H4, HtmlTagToken.H5, HtmlTagToken.H6
        );
    }

    /**
     * blacklist containing all attribute names whose value is considered unsafe
     */
    private static final String[] ATTRIBUTE_BLACKLIST_NAMES = {
            // <async> is used to tell the browser to launch scripts in parallel
            // could be used by attacker to make browser work harder and create race conditions
            "async",

            // autocomplete could make forms store or fill in credentials
            "autocomplete",

            // autoplay starts media without user interaction
            "autoplay",

            // crossorigin="use-credentials" could be used to get data from external domain and then send
            // this domains data to hostile server
            // => forbid completely
            "crossorigin",

            // href could point to javascript: URLs or hostile sites
            "href",

            // allows hash to be set on external scripts
            // => forbid completely
            "integrity",

            // src loads external resources such as scripts
            "src",

            // srcset lists candidate resource URLs
            "srcset",

            // <target> for <a> tag only
            // could be used to load arbitrary URLs
            "target",

            // <text> is used for SVG
            // Empty in script makes no sense but attack payload could be put inside it
            "text",

            // "type" is used for selecting the type of resource (image, sound, video...)
            // could be used to load arbitrary resources
            "type"
        };

    /**
     * Name of the common prefix of all JS attributes
     */
    private static final String JS_EVENT_BLACKLIST_COMMON_PREFIX = "on";

    /**
     * Blacklisted JavaScript event handlers
     */
    private static final String[] JS_EVENT_BLACKLIST_NAMES = {
            "onabort",
            "onauxclick",
            "onblur",
            "oncancel",
            "oncanplay",
            "oncanplaythrough",
            "onchange",
            "onclick",
            "onclose",
            "oncontextmenu",
            "oncuechange",
            "ondblclick",
            "ondrag",
            "ondragend",
            "ondragenter",
            "ondragexit",
            "ondragleave",
            "ondragover",
            "ondragstart",
            "ondrop",
            "ondurationchange",
            "onemptied",
            "onended",
            "onerror",
            "onfocus",

            "oninput",

            "oninvalid",
            "onkeydown",
            "onkeypress",
            "onkeyup",
            "onload",
            "onloadeddata",
            "onloadedmetadata",
            "onloadend",
            "onloadstart",
            "onmousedown",
            "onmouseenter",
            "onmouseleave",
            "onmousemove",
            "onmouseout",
            "onmouseover",
            "onmouseup",
            "onwheel",

            "onpause",
            "onplay",
            "onplaying",
            "onprogress",

            "onratechange",
            "onreset",
            "onresize",
            "onscroll",
            "onseeked",
            "onseeking",
            "onselect",
            "onshow",
            "onstalled",
            "onsubmit",
            "onsuspend",
            "ontimeupdate",
            "ontoggle",
            "onvolumechange",
            "onwaiting",

            "onafterprint",
            "onbeforeprint",
            "onbeforeunload",
            "onhashchange",
            "onlanguagechange",
            "onmessage",
            "onoffline",
            "ononline",
            "onpagehide",
            "onpageshow",
            "onrejectionhandled",
            "onpopstate",
            "onstorage",
            "onunhandledrejection",
            "onunload",

            // Clipboard events
            "oncut",
            "oncopy",
            "onpaste",

            // Legacy events included for completion
            "onreadystatechange",
            "onmousewheel",

    };
    /**
     * Set by the static block below, which has to stay after the JS_EVENT_BLACKLIST_NAMES
     * initializer. Static initializers run in text order, so the array would still be null if the
     * block came first.
     */
    private static final int SHORTEST_JS_EVENT_BLACKLIST_NAME;

    static {
        // Compute the shortest length of the blacklisted names and check their common prefix
        int shortest = Integer.MAX_VALUE;
        // An empty list would leave shortest at Integer.MAX_VALUE, so isUnsafeEventHandler would
        // report no attribute at all.
        for (final String handler : JS_EVENT_BLACKLIST_NAMES) {
            if (!handler.startsWith(JS_EVENT_BLACKLIST_COMMON_PREFIX)) {
                // A name without the "on" prefix makes class initialization fail. That shows up as
                // ExceptionInInitializerError on first use of this class.
                throw new IllegalArgumentException("Each attribute name has to have a common prefix");
            }
            final int nameLength = handler.length();
            if (nameLength < shortest) {
                shortest = nameLength;
            }
        }

        // With the current list this is 5, from "oncut".
        SHORTEST_JS_EVENT_BLACKLIST_NAME = shortest;
    }

    /**
     * Returns whether an HTML tag is considered as safe
     *
     * @param tagToken HTML tag token
     * @return whether it is safe
     */
    public boolean isTagSafe(final HtmlTagToken tagToken) {
        // Only whitelisted tokens pass; every other token counts as unsafe.
        return WHITELIST_OF_TAG_NAMES.contains(tagToken);
    }

    /**
     * Returns whether an HTML attribute is considered unsafe
     *
     * @param data      data a tag belongs to
     * @param nameStart start index of the attribute name
     * @param nameEnd   end index (exclusive) of the attribute name
     * @return whether it is unsafe
     */
    public boolean isUnsafeAttribute(final DataWrapper data, final int nameStart, final int nameEnd) {
        // The match is exact on length and ignores case, so "HREF" is caught but "hrefx" and "hre"
        // are not.
        return containsIgnoreCase(ATTRIBUTE_BLACKLIST_NAMES, nameEnd - nameStart, data, nameStart);
    }

    /**
     * Returns true for any name at least SHORTEST_JS_EVENT_BLACKLIST_NAME long that starts with
     * "on" in any case. The listed names matter only through that length. Example: "onfoo" (5
     * chars) is unsafe, "onx" (3 chars) is not.
     */
    public boolean isUnsafeEventHandler(final DataWrapper data, final int nameStart, final int nameEnd) {
        final int nameLength = nameEnd - nameStart;

        if (nameLength < SHORTEST_JS_EVENT_BLACKLIST_NAME) {
            // Name is shorter than any blacklisted name
            return false;
        }

        final int commonPrefixPosition = data.matchIgnoreCase(nameStart, JS_EVENT_BLACKLIST_COMMON_PREFIX);
        // matchIgnoreCase returns the matched length, which is 2 only when the whole prefix "on"
        // is there.
        if (2 != commonPrefixPosition) {
            // Name does not start with the common prefix
            return false;
        }

        // Any attribute with the common prefix is treated as an event handler
        return true;
    }

    /**
     * The length is checked first because matchIgnoreCase compares only up to the target length.
     * Without it, "hrefx" would match "href" with a count of 4.
     */
    private boolean containsIgnoreCase(final String[] values, final int length, final DataWrapper data,
                                       final int start) {
        for (final String value : values) {
            if (value.length() == length && data.matchIgnoreCase(start, value) == length) {
                return true;
            }
        }
        return false;
    }
}
