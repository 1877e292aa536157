/*
 * Maps text to a supported database vendor: fromParameter needs an exact, case-insensitive vendor
 * name, while fromProductName accepts a product name that begins with the vendor name or one of
 * its alternate prefixes. Both return null for null or unmatched input.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum DatabaseVendor
{
    ORACLE("oracle"),
    MYSQL("mysql"),
    MARIADB("mariadb"),
    MSSQL("mssql", new String[] {"microsoft sql server"}),
    DB2("db2"),
    SYBASE("sybase", new String[] {"adaptive server enterprise", "ase", "sql server"}),
    POSTGRES("postgres", new String[] {"postgresql"});

    /**
     * Both lookups walk this array in declaration order and return the first hit, so the order of
     * the constants above settles overlaps.
     */
    public static final DatabaseVendor[] CACHED_VALUES = values();
    public static final String ANY = "any";

    private String vendorName;
    private String[] productNamePrefixes;

    private DatabaseVendor(String vendorName, String[] productNamePrefixes)
    {
        this.vendorName = vendorName;
        this.productNamePrefixes = productNamePrefixes;
    }

    private DatabaseVendor(String vendorName)
    {
        this.vendorName = vendorName;
        this.productNamePrefixes = null;
    }

    public static DatabaseVendor fromParameter(String valueFromPropertiesFile)
    {
        if (valueFromPropertiesFile == null) return null;
        for (DatabaseVendor vendorType : CACHED_VALUES)
        {
            if (vendorType.vendorName.equalsIgnoreCase(valueFromPropertiesFile))
            {
                return vendorType;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return vendorName;
    }

    /**
     * @param desiredProductName
     *            a database product name, such as the one returned from
     *            {@link java.sql.DatabaseMetaData#getDatabaseProductName}. It is
     *            trimmed and lower-cased before matching.
     */
    public static DatabaseVendor fromProductName(String desiredProductName)
    {
        if (desiredProductName == null) return null;

        String productName = desiredProductName.trim().toLowerCase();
        for (DatabaseVendor vendorType : CACHED_VALUES)
        {
            // Example: " PostgreSQL " becomes "postgresql", which starts with "postgres" and gives
            // POSTGRES; "SQL Server" matches neither "mssql" nor "microsoft sql server", so it
            // falls through to SYBASE.
            if (productName.startsWith(vendorType.vendorName))
            {
                return vendorType;
            }
            // Vendors built with the one-argument constructor leave this null and match on
            // vendorName alone.
            if (vendorType.productNamePrefixes != null)
            {
                for (String prefix : vendorType.productNamePrefixes)
                {
                    if (productName.startsWith(prefix))
                    {
                        return vendorType;
                    }
                }
            }
        }
        
        return null;
    }
}
