/*
 * Remembers a DatabaseVendor per connection object in a WeakIdentityHashMap wrapped by
 * Collections.synchronizedMap; get returns what put stored, or null if nothing was stored.
 */
package valvirel.core.jaf.sql;

import java.util.Collections;
import java.util.Map;

import valvirel.core.cache.WeakIdentityHashMap;

public class WeakMapOfConnectionDatabaseVendors {

    private final Map<Object, DatabaseVendor> map = Collections.synchronizedMap(
            new WeakIdentityHashMap<Object, DatabaseVendor>()
    );

    public void put(Object connection, DatabaseVendor databaseVendor) {
        // A vendor already stored for this connection is kept, so later puts for it are ignored.
        if ( map.get(connection) == null ) {
            map.put(connection, databaseVendor);
        }
    }

    public DatabaseVendor get(Object connection) {
        return map.get(connection);
    }
}
