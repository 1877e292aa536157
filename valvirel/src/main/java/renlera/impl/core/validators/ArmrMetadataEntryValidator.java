package renlera.impl.core.validators;

import renlera.api.ArmrConstant;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.impl.core.ValidationError;

/**
 * This class is intended to be a abstract base for classes that validate
 * specific metadata entry from {@link ArmrNamedValue} objects provided as
 * elements in the metadata section of Armr rules.
 * <p>
 * Entries whose key is not the one a validator is configured for are not
 * validated by it, so the metadata may contain other elements as well.
 */
public abstract class ArmrMetadataEntryValidator {
  /**
   * The metadata key that this validator recognizes.
   */
  protected final ArmrConstant configuredEntryKey;

  /**
   * Creates a validator configured to validate the specified metadata entry.
   *
   * @param configuredEntryKey The key in the metadata that this validator
   *                           recognizes.
   */
  protected ArmrMetadataEntryValidator(
          final ArmrConstant configuredEntryKey) {
    // The key is fixed for the life of the validator; a subclass cannot re-target it after
    // construction.
    this.configuredEntryKey = configuredEntryKey;
  }

  /**
   * Validates the specified metadata entry if and only if the entry is one
   * that this validator recognizes per {@link #configuredEntryKey}.
   *
   * @param metadataEntry The metadata entry to evaluate if this validator
   *                      should process it.
   * @return The result of {@link #validateValue(ArmrObject)} if this
   * validator processes the entry, or null if the entry is skipped.
   * @throws ValidationError If the metadata entry is supported but
   *     fails validation.
   */
  public ArmrObject validate(final ArmrNamedValue metadataEntry)
          throws ValidationError {
    // Equality is checked on the entry name only, so several validators can each be offered every
    // entry and all but the matching one return null. A null result means the entry was skipped,
    // not that it failed.
    if (!metadataEntry.getName().equals(configuredEntryKey)) {
      // Entry is not one we are validating
      return null;
    }

    // We know the entry is one we are validating. Pass the entry value to
    // the implementers to do the rest.
    return validateValue(metadataEntry.getArmrObject());
  }

  /**
   * Implemented by subclasses to validate whether the metadata entry's value
   * is something we recognize.
   *
   * @param metadataEntryValue The metadata entry's value as defined in the
   *                           rule, that we pass into
   *                           {@link #validate(ArmrNamedValue)}.
   * @return The metadata entry's value if it passed validation, possibly
   *     cleaned or modified in some way. For example, if the metadata entry
   *     was an {@link renlera.api.ArmrList} then we might remove duplicates
   *     and return a new {@code ArmrList} instance.
   * @throws ValidationError If the metadata entry failed validation.
   */
  protected abstract ArmrObject validateValue(
          final ArmrObject metadataEntryValue) throws ValidationError;
}
