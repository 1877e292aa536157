package renlera.api.marshal;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The {@code xxe(uri: [...], reference: {limit: N, expansion-limit: M})} declaration of a marshal
 * rule; a limit of zero is not set.
 */
public interface ExternalXmlEntityConfig extends ArmrObject {
    /**
     * The URIs listed under uri in the declaration.
     */
    ArmrList getUris();

    ArmrInteger getReferenceLimit();

    ArmrInteger getReferenceExpansionLimit();
}
