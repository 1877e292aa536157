/*
 * Holds an event's extensions in a mutable HashMap and builds a filtered array of key-value pairs
 * from it; getExtensions hands out the map itself rather than a copy.
 */
package valvirel.core.logging;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.Map;

@Inaccessible
class CefExtensions {
    
    private final HashMap<String, String> extensions = new HashMap<String, String>();
    
    void put(String key, String value) {
        extensions.put(key, value);
    }

    Map<String, String> getExtensions() {
        return extensions;
    }

    String[][] getMcExtensions() {
        String[][] allExtensions = new String[extensions.size()][]; // NOTE: we might allocate more arrays than actually is filtered out.
        int j = 0;
        for (Map.Entry<String, String> entry : extensions.entrySet()) {
            if (Extensions.isNotRequiredByMcSaas(entry.getKey())) {
                continue;
            }
            
            allExtensions[j++] = new String[] { entry.getKey(), entry.getValue() };
        }
        
        // If no entry was skipped, the array is already full and is returned as it is; otherwise,
        // e.g. with 5 entries and 2 skipped, j is 3 and the first three pairs are copied into a
        // new array of length 3.
        if (j == extensions.size()) {
            return allExtensions;
        }
        
        String[][] mcExtensions = new String[j][2];
        System.arraycopy(allExtensions, 0, mcExtensions, 0, j);
        return mcExtensions;
    }
    
}
