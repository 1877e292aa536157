/*
 * Enumerates the product modes, each carrying the ARMR rule types it supports, and reports its
 * name and version for Semver. getCurrentlyRunning picks the mode: ENTERPRISE when a container
 * home is configured, SECURE when no value is given, and otherwise a case-insensitive name match.
 * getArmrInfo returns null until initializeArmrInfo has run.
 */
package obnonex;

import java.util.Locale;

import obnonex.safezone.Configuration;

public enum Product implements Semver {

    /**
     * ENTERPRISE and SECURE share the full rule-type list, PATCH has only "patch", and NGWAF has
     * "patch" and "http".
     */
    ENTERPRISE(ArmrInfoImpl.ALL_ARMR_RULE_TYPES),
    PATCH("patch"),
    SECURE(ArmrInfoImpl.ALL_ARMR_RULE_TYPES),
    NGWAF("patch", "http");


    public static final String PRODUCT_JSON_KEY = "product";
    public static final String VERSION_JSON_KEY = "version";
    public static final String RUNTIME_LANGUAGE = "JAVA";
    private final String[] supportedArmrModels;
    private ArmrInfo armrInfo;

    /**
     * The array is stored as passed and later handed to ArmrInfoImpl as its models.
     */
    Product(String... supportedArmrRuleTypes) {
        this.supportedArmrModels = supportedArmrRuleTypes;
    }

    @Override
    public String productName() {
        // Locale.ROOT keeps the result independent of the default locale, so NGWAF becomes
        // "ngwaf".
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String version() {
        return valvirelVersion();
    }


    public ArmrInfo getArmrInfo() {
        return armrInfo;
    }

    public void initializeArmrInfo() {
        this.armrInfo = new ArmrInfoImpl(supportedArmrModels);
    }

    private static String valvirelVersion() {
        try {
            // Any exception while reading Implementation-Version gives a null version instead of
            // failing.
            return (String) Configuration.getValvirelJarManifestValues().get("Implementation-Version");
        } catch (Exception e) {
            return null;
        }
    }

    public static Product getCurrentlyRunning(String value) {
        if (Configuration.hasContainerHome()) {
            return ENTERPRISE;
        } else if (value == null) {
            return SECURE;
        } else {
            return chooseProduct(value);
        }
    }

    private static Product chooseProduct(String value) {
        for (Product p : values()) {
            if (p.name().equalsIgnoreCase(value)) {
                return p;
            }
        }
        // A name matching no constant returns null; for example, "upgrade" matches none.
        return null;
    }


}
