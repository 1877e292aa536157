/*
 * Abstract source of supported ARMR versions and models, whose static getArmrVersions forwards to
 * the last subclass instance constructed, and whose toString renders version pairs as text.
 */
package obnonex;

/**
 * Provides information about ARMR versions supported by this
 * Container.
 *
 */
public abstract class ArmrInfo {

    private static ArmrInfo impl;

    /**
     * Each new instance replaces the static impl, so getArmrVersions throws a NullPointerException
     * until a subclass has been built.
     */
    public ArmrInfo() {
        impl = this;
    }

    public static int[][] getArmrVersions() {
        return impl.getVersions();
    }

    public abstract String[] getModels();

    public abstract int[][] getVersions();

    /**
     * Example: {{1,2},{3,0}} becomes "1.2,3.0"; an empty array yields an empty string.
     */
    public static String toString(int[][] versions) {
        final StringBuilder sb = new StringBuilder();
        String sep = "";
        for (int[] version : versions) {
            sb.append(sep).append(version[0]).append('.').append(version[1]);
            sep = ",";
        }
        return sb.toString();
    }

}
