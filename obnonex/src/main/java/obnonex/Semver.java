/*
 * Name and version that a product reports; Product implements it.
 */
package obnonex;

public interface Semver {
    String productName();

    String version();
}
