package valvirel.core.logging;

import drlvm.unsafe.Inaccessible;

/**
 * Represents severity in CEF events.
 */
@Inaccessible
public enum CefSeverity {
    UNKNOWN("Unknown"),
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    VERY_HIGH("Very-High");

    // Lookup table from the integer severity 0 to 10 to its CefSeverity.
    private static final CefSeverity[] SEVERITIES_0_TO_10 = new CefSeverity[] {
          LOW, LOW, LOW, LOW, MEDIUM, MEDIUM, MEDIUM, HIGH, HIGH, VERY_HIGH, VERY_HIGH };

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final CefSeverity[] CACHED_VALULES = CefSeverity.values();

    /**
     * Returns a CefSeverity object based on the integer parameter {@code value}.
     * 0 to 3 : LOW
     * 4 to 6 : MEDIUM
     * 7 to 8 : HIGH
     * 9 to 10 : VERY-HIGH
     */
    public static CefSeverity fromInt(int value) {
        // Use MIN/MAX to restrict the value to 0 to 10 range.
        int max = Math.max(0, Math.min(10, value));
        // Clamps before indexing so any int is safe, e.g. -5 becomes 0 (LOW) and 42 becomes 10
        // (VERY_HIGH); this method never returns UNKNOWN.
        return SEVERITIES_0_TO_10[max];
    }

    /**
     * Returns a CefSeverity object based on the CefSeverity literal names ("Low", "Medium", "High", "Very-High",
     * "Unknown"), integers 0 to 10 or decimal numbers.
     */
    public static CefSeverity fromString(final String text) {

        if (text != null) {
            for (CefSeverity severity : CACHED_VALULES) {
                // Labels are checked before numbers and case is ignored, so "very-high" and "HIGH"
                // both match.
                if (severity.label.equalsIgnoreCase(text)) {
                    return severity;
                }
            }

            try {
                // Decimal numbers are accepted; the fractional digits are truncated.
                float value = Float.parseFloat(text);
                // The cast truncates, e.g. "7.9" gives 7 (HIGH); NaN casts to 0 (LOW) and very
                // large values cast to Integer.MAX_VALUE, which fromInt clamps to 10.
                return CefSeverity.fromInt((int)value);
            } catch (Exception ex) {
                // parsing errors are treated as UNKNOWN
            }
        }

        // Null, or text that is neither a label nor a number, ends here.
        return UNKNOWN;
    }

    private final String label;

    private CefSeverity(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
