package renlera.api.core;

/**
 * The severity of a rule's events; toString() gives the label the CEF events use.
 */
public enum ArmrSeverity {
    UNKNOWN("Unknown"),
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    /**
     * Labels are capitalised, and this one is hyphenated as Very-High, unlike its constant name.
     */
    VERY_HIGH("Very-High");

    private final String label;

    ArmrSeverity(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
