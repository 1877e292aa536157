/*
 * Checks a rule's metadata list and builds an ArmrMetadata from it. validateMetadata walks the
 * list, and each key-value entry is handled in one of two ways. A log list has its own entries
 * collected separately as loggable metadata. Any other entry goes through the ordered entry
 * validators, and the first non-null result replaces its value. Repeated keys within one
 * collection, and keys found both at top level and inside the log list, raise ValidationError; the
 * result maps every key to its value and marks the keys that came from the log list.
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;
import renlera.impl.core.ArmrMetadataImpl;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.ArmrMetadataEntryValidator;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ArmrMetadataValidator implements FirstClassRuleObjectValidator {

    /**
     * Order matters: the first validator that returns non-null decides the stored value.
     */
    List<ArmrMetadataEntryValidator> metadataEntryValidators;

    private final ArmrList metadataList;
    /**
     * validateMetadata fills these maps and never clears them, so each instance should validate
     * its list only once; a second call would report every key as a duplicate.
     */
    private final HashMap<ArmrConstant, ArmrNamedValue> descriptiveMetadata;
    private final HashMap<ArmrConstant, ArmrNamedValue> loggableMetadata;

    public ArmrMetadataValidator(ArmrList metadataList) {
        metadataEntryValidators = Arrays.asList(new ArmrMetadataEntryValidator[]{
                new ArmrListOrArmrStringEntryValidator(ArmrGeneralConstants.CWE_KEY),
                new ArmrListOrArmrStringEntryValidator(ArmrGeneralConstants.CVE_KEY),
                new ArmrCvssEntryValidator(),
                new ArmrStringEntryValidator(ArmrGeneralConstants.DESCRIPTION_KEY),
                new ArmrListOrArmrStringEntryValidator(ArmrGeneralConstants.AFFECTED_OS_KEY),
                new ArmrStringEntryValidator(ArmrGeneralConstants.AFFECTED_PRODUCT_NAME_KEY),
                new ArmrAffectedProductVersionEntryValidator(),
                new ArmrStringEntryValidator(ArmrGeneralConstants.CREATION_TIME_KEY),
                new ArmrIntegerEntryValidator(ArmrGeneralConstants.VERSION_KEY)
        });

        this.descriptiveMetadata = new HashMap<>();
        this.loggableMetadata = new HashMap<>();
        this.metadataList = metadataList;
    }

    public ArmrMetadata validateMetadata() throws ValidationError {
        // A missing declaration means no metadata, but a declaration that is present and empty is
        // an error.
        if (this.metadataList == null)
            return ArmrMetadataImpl.EMPTY;

        if (ArmrPrimitives.toJavaBoolean(this.metadataList.isEmpty()))
            throw new ValidationError("metadata declaration cannot be empty");

        // Top-level entries go to the descriptive map, while a log list sends its entries to the
        // loggable map.
        for (ArmrObjectIterator it = this.metadataList.getObjectIterator(); ArmrPrimitives.toJavaBoolean(it.hasNext()); )
            validateMetadataEntry(this.descriptiveMetadata, it.next());

        // A key may appear either as descriptive or as loggable metadata, not both.
        this.validateDuplicateEntries(this.descriptiveMetadata.keySet(), this.loggableMetadata.keySet());
        // The merge runs after the overlap check, so no key is overwritten. For example, top-level
        // description plus cve inside log yields a map holding both, with the loggable set {cve}.
        this.descriptiveMetadata.putAll(this.loggableMetadata);
        return new ArmrMetadataImpl(this.descriptiveMetadata, this.loggableMetadata.keySet());
    }

    private void validateDuplicateEntries(Set<ArmrConstant> descriptiveMetadataKeys, Set<ArmrConstant> loggableMetadataKeys) throws ValidationError {
        for (ArmrConstant key : descriptiveMetadataKeys)
            if (loggableMetadataKeys.contains(key))
                throw new ValidationError("duplicate metadata entry \"" + key + "\" detected");
    }

    private void validateMetadataEntry(HashMap<ArmrConstant, ArmrNamedValue> metadataCollection, ArmrObject entry) throws ValidationError {
        if (!(entry instanceof ArmrNamedValue))
            throw new ValidationError("metadata entries can only be key value pairs");

        final ArmrNamedValue metadataEntry = (ArmrNamedValue)entry;
        if (isLoggableEntry(metadataCollection, metadataEntry)) {
            // The cast holds because isLoggableEntry has already confirmed the value is a list.
            for (ArmrObjectIterator it = ((ArmrList)metadataEntry.getArmrObject()).getObjectIterator(); ArmrPrimitives.toJavaBoolean(it.hasNext()); )
                validateMetadataEntry(this.loggableMetadata, it.next());
            return;
        }
        else
            for (ArmrMetadataEntryValidator validator : this.metadataEntryValidators) {
                // The key is the same on every pass, so this acts as a single check before any
                // validation. For example, a second top-level description entry fails here.
                if (metadataCollection.containsKey(metadataEntry.getName()))
                    throw new ValidationError("duplicate metadata entry \"" + metadataEntry.getName() + "\" detected");

                // the first validator that accepts the entry supplies its stored value
                ArmrObject newValue = validator.validate(metadataEntry);
                // A null result passes the entry on to the next validator.
                if (newValue != null) {
                    metadataCollection.put(metadataEntry.getName(), ArmrPrimitives.newArmrNamedValue(metadataEntry.getName(), newValue));
                    return;
                }
            }
        // Entries that no validator accepts are stored unchanged.
        metadataCollection.put(metadataEntry.getName(), metadataEntry);
    }

    private boolean isLoggableEntry(HashMap<ArmrConstant, ArmrNamedValue> parsedMetadata, ArmrNamedValue metadataEntry) {
        // The last condition stops nesting: a log list found inside the log list is treated as an
        // ordinary entry. A second top-level log list, however, is merged into the same loggable
        // map.
        return metadataEntry.getName().equals(ArmrGeneralConstants.LOG_KEY) &&
                metadataEntry.getArmrObject() instanceof ArmrList &&
                this.loggableMetadata != parsedMetadata;
    }

    public List<ArmrConstant> allowedKeys() {
        // The only key this validator covers is the metadata key.
        return Collections.singletonList(ArmrGeneralConstants.METADATA_KEY);
    }

}
