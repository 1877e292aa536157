/*
 * Sorts flags into categories; toString gives the lowercase, hyphenated label that printFlagsFinal
 * in Flag prints as each flag's feature.
 */
package valvirel.core.config;

enum FlagFeature {
    LAUNCHER    ("launcher"),
    GUEST       ("guest"),
    JVM         ("jvm"),
    MC          ("management-console"),
    SECURITY    ("security"),
    SELF_TEST   ("self-test");

    private final String info;

    private FlagFeature(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return this.info;
    }
}
