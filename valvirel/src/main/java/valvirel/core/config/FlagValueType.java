package valvirel.core.config;

/**
 * The value type of a flag, as declared by {@link FlagInfo#type()} and shown in the flag table.
 */
public enum FlagValueType {
    /**
     * Defaults stay strings in FlagInfo even for BOOLEAN and INT flags.
     */
    BOOLEAN,
    INT,
    STRING
}
