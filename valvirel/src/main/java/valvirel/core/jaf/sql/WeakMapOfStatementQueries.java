/*
 * Remembers the SQL text per statement object in a WeakIdentityHashMap wrapped by
 * Collections.synchronizedMap; put stores it, get returns it or null, remove drops it.
 */
package valvirel.core.jaf.sql;

import java.util.Collections;
import java.util.Map;

import valvirel.core.cache.WeakIdentityHashMap;

public class WeakMapOfStatementQueries {

    private final Map<Object, String> map = Collections.synchronizedMap(
            new WeakIdentityHashMap<Object, String>()
    );

    public void put(Object statement, String sql) {
        // SQL already stored for this statement is kept until remove clears it, so later puts are
        // ignored.
        if ( map.get(statement) == null ) {
            map.put(statement, sql);
        }
    }

    public String get(Object statement) {
        return map.get(statement);
    }

    public void remove(Object statement) {
        map.remove(statement);
    }
}
