/*
 * Defines a check that takes a config value and returns it, possibly reshaped, or null when it is
 * invalid, plus two shared checks for host and URI settings. Both accept either one string or a
 * list and hand a single string back as a list.
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.http.validators.v2.utils.ArmrHttpValidatorUtils;
import renlera.java.ArmrPrimitives;

public interface ConfigValueValidator {
  ConfigValueValidator SINGLE_OR_LIST_OF_NOT_EMPTY_HOSTS_VALIDATOR = createSingleOrListOfNotEmptyHostsValidator();
  ConfigValueValidator SINGLE_OR_LIST_OF_NOT_EMPTY_URIS_VALIDATOR = createSingleOrListOfNotEmptyUrisValidator();

  private static ConfigValueValidator createSingleOrListOfNotEmptyHostsValidator() {
    return new ConfigValueValidator() {
      @Override
      public ArmrObject test(ArmrObject obj) {
        // A bare string is wrapped so the list check below applies to it; for example, one host
        // string becomes a one-element list.
        if (obj instanceof ArmrString) {
          obj = ArmrPrimitives.newArmrList(obj);
        }

          // Failure is reported by returning null, not by throwing.
          if (!ArmrHttpValidatorUtils.isValidListOfNonEmptyHosts(obj)) {
            return null;
          }

          return obj;
      }
    };
  }

  private static ConfigValueValidator createSingleOrListOfNotEmptyUrisValidator() {
    return new ConfigValueValidator() {
      @Override
      public ArmrObject test(ArmrObject obj) {
        if (obj instanceof ArmrString) {
          obj = ArmrPrimitives.newArmrList(obj);
        }

          if (!ArmrHttpValidatorUtils.isValidListOfNonEmptyUris(obj)) {
            return null;
          }
          return obj;
      }
    };
  }

  // Returns the (possibly normalized) value, or null if it is invalid.
  ArmrObject test(ArmrObject obj);
}
