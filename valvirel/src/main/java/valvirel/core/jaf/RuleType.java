/*
 * Lists rule kinds, each with a Category. CACHED_VALUES holds values() once, and ordinals index
 * RuleSet arrays, so adding or reordering constants changes those slots. isTainted is true only
 * for XSS_HTML and PATH_TRAVERSAL, which makes RuleSet enable and disable taint sources for them.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.EnumSet;

@Inaccessible
public enum RuleType {
    FILE_EXEC(Category.FILE),
    FILE_NATIVE(Category.FILE),
    NETWORK_DNS(Category.NETWORK),
    NETWORK_TCPTOSSL(Category.NETWORK),
    NETWORK_TLSUPGRADE(Category.NETWORK),
    XSS_HTML(Category.XSS),
    PATH_TRAVERSAL(Category.PATH),
    HEADER_SERVLET(Category.HEADER),
    DESERIAL_HARDEN(Category.DESERIAL);

    public static final RuleType[] CACHED_VALUES = values();

    private static final EnumSet<RuleType> TAINTED_RULE_TYPES = EnumSet.of(XSS_HTML, PATH_TRAVERSAL);
    
    private final Category category;
    
    private RuleType (Category category ) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isTainted() {
        return TAINTED_RULE_TYPES.contains(this);
    }
}
