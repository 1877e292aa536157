/*
 * Immutable value holding external XML entity settings: a URI list, a reference limit and a
 * reference expansion limit. Null constructor arguments become the empty list or zero, so the
 * getters never return null. toString renders only the parts that are set, while equals and
 * hashCode compare all three fields; the hash is computed once at construction.
 */
package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.java.ArmrPrimitives;

import valvirel.core.utils.ObjectsUtils;

public class ExternalXmlEntityConfigImpl implements ExternalXmlEntityConfig {

    /**
     * Zero serves as the default for both limits and as the threshold: toString prints a limit
     * only when it is greater than zero.
     */
    private static final ArmrInteger ZERO = ArmrPrimitives.newArmrInteger(0);
    private final int hashCode;
    private final ArmrList uris;
    private final ArmrInteger referenceLimit;
    private final ArmrInteger referenceExpansionLimit;

    public ExternalXmlEntityConfigImpl() {
        this(ArmrList.EMPTY, ZERO, ZERO);
    }

    public ExternalXmlEntityConfigImpl(ArmrList uris, ArmrInteger referenceLimit, ArmrInteger referenceExpansionLimit) {
        // Defaults are applied before hashing, so the cached hash and equals never see null
        // fields.
        this.uris = uris == null ? ArmrList.EMPTY : uris;
        this.referenceLimit = referenceLimit == null ? ZERO : referenceLimit;
        this.referenceExpansionLimit = referenceExpansionLimit == null ? ZERO : referenceExpansionLimit;
        hashCode = ObjectsUtils.hash(this.uris, this.referenceLimit, this.referenceExpansionLimit);
    }

    @Override
    public ArmrList getUris() {
        return uris;
    }

    @Override
    public ArmrInteger getReferenceLimit() {
        return referenceLimit;
    }

    @Override
    public ArmrInteger getReferenceExpansionLimit() {
        return referenceExpansionLimit;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(ArmrMarshalConstants.XXE_KEY).append("(");
        String delimiter = "";
        // URIs are printed only when the list is non-empty; the delimiter then starts the
        // reference part on a new, tab-indented line.
        if (uris.size().isGreaterThan(ZERO) == ArmrBoolean.TRUE) {
            builder.append(ArmrMarshalConstants.URI_KEY).append(": ");
            builder.append(uris);
            delimiter = "," + LINE_SEPARATOR + '\t';
        }
        // The reference block appears if either limit is above zero. For example, limits 0 and 5
        // print only the expansion limit, with no leading comma because the delimiter was reset to
        // empty.
        if (referenceLimit.isGreaterThan(ZERO) == ArmrBoolean.TRUE
                || referenceExpansionLimit.isGreaterThan(ZERO) == ArmrBoolean.TRUE) {
            builder.append(delimiter).append(ArmrMarshalConstants.REFERENCE_KEY).append(": {");
            delimiter = "";
            if (referenceLimit.isGreaterThan(ZERO) == ArmrBoolean.TRUE) {
                builder.append(ArmrMarshalConstants.REFERENCE_LIMIT_KEY).append(": ").append(referenceLimit);
                delimiter = ", ";
            }
            if (referenceExpansionLimit.isGreaterThan(ZERO) == ArmrBoolean.TRUE) {
                builder.append(delimiter).append(ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY).append(": ").append(referenceExpansionLimit);
            }
            builder.append("}");
        }
        // Example: one URI and limits 3 and 0 give the XXE key, the URI entry, a line break with a
        // tab, then the reference key with only the limit 3, closed by a parenthesis and a line
        // separator.
        builder.append(")").append(LINE_SEPARATOR);

        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, and it admits subclasses, since the class is not final.
        if (!(obj instanceof ExternalXmlEntityConfigImpl)) {
            return false;
        }

        ExternalXmlEntityConfigImpl that = (ExternalXmlEntityConfigImpl) obj;
        return ObjectsUtils.equals(uris, that.uris) &&
                ObjectsUtils.equals(referenceLimit, that.referenceLimit) &&
                ObjectsUtils.equals(referenceExpansionLimit, that.referenceExpansionLimit);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

}
