package renlera.impl.core.validators;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.java.ArmrPrimitives;

public class TargetOSValidator extends ArmrValidatorBase {

  /**
   * ANY is listed here so that it passes the supported-name check before sanitizeTargetOSList
   * collapses it.
   */
  static final ArmrList SUPPORTED_OPERATING_SYSTEMS =
      ArmrPrimitives.newArmrList(
          ArmrGeneralConstants.ANY_KEY, ArmrGeneralConstants.AIX_KEY,
          ArmrGeneralConstants.LINUX_KEY, ArmrGeneralConstants.SOLARIS_KEY,
          ArmrGeneralConstants.WINDOWS_KEY);

  public TargetOSValidator(ArmrObject targetOSObject) {
    super(targetOSObject);
  }

  /**
   * Validates against the strict requirements of the Armr language.
   * Related {@link TargetOSValidator#sanitizeTargetOSList(ArmrList)}.
   */
  public ArmrList validateTargetOSList() throws InvalidArmrRuleException {
    // An absent OS declaration is not an error: it yields a fresh ["ANY"] list, the same result as
    // an explicit ANY.
    if (validatableObject == null) {
      // No OS is defined for the rule. Default to ANY.
      return ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);
    }

    // The order matters: shape and constant-only entries are checked first, then the allowed
    // names, then ANY is collapsed.
    final ArmrList targetOSList =
        validateIsArmrListOfNonEmptyEntries(
            "\"" + ArmrGeneralConstants.OS_KEY + "\" declaration");

    // Check to make sure the list entries are recognized.
    validateListContainsOnlySupportedOS(targetOSList);

    // Return either this list or a list containing ["ANY"] if that is in the
    // list.
    return sanitizeTargetOSList(targetOSList);
  }

  /**
   * Since the targetOS list must be a list of constants, we validate the
   * entries are constants.
   */
  @Override
  protected void validateListEntry(final ArmrObject entry,
                                   final String entryContext)
          throws InvalidArmrRuleException {
    if (!(entry instanceof ArmrConstant)) {
      throw new InvalidArmrRuleException(
          entryContext + " list entries must be constants");
    }
  }

  private static void validateListContainsOnlySupportedOS(
          final ArmrList targetOSList) throws InvalidArmrRuleException {
    ArmrObjectIterator it = targetOSList.getObjectIterator();
    // The iterator answers with an ArmrBoolean, so it is compared against ArmrBoolean.TRUE rather
    // than used as a Java boolean.
    while (it.hasNext() == ArmrBoolean.TRUE) {
      // This cast holds only because validateListEntry has already rejected every non-constant
      // entry; calling this before that check could throw ClassCastException.
      final ArmrConstant osListEntryString = (ArmrConstant) it.next();
      // The first unsupported name stops validation, so an error reports only one bad entry even
      // if several exist.
      if (!isSupportedOperatingSystem(osListEntryString)) {
        throw new InvalidArmrRuleException(
            "unsupported entry in \"" + ArmrGeneralConstants.OS_KEY +
                "\": \"" + osListEntryString + "\". Must be one of: " +
                SUPPORTED_OPERATING_SYSTEMS);
      }
    }
  }

  private static boolean isSupportedOperatingSystem(
          final ArmrConstant operatingSystem) {
    return SUPPORTED_OPERATING_SYSTEMS.contains(operatingSystem)
        == ArmrBoolean.TRUE;
  }

  /**
   * If the list contains {@code ANY} then the list should be trimmed
   * to just contain {@code ANY}, since {@code ANY} already allows all
   * operating systems.
   */
  private static ArmrList sanitizeTargetOSList(final ArmrList targetOSList) {
    // Any list holding ANY collapses to a new ["ANY"], e.g. [LINUX, ANY, AIX] becomes [ANY];
    // otherwise the caller's list instance is returned unchanged, duplicates included.
    return targetOSList.contains(ArmrGeneralConstants.ANY_KEY) == ArmrBoolean.TRUE
        ? ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY)
        : targetOSList;
  }
}
