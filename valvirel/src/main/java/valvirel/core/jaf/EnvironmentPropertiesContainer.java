/*
 * Wraps a process environment given in one of three shapes behind one read interface: an array of
 * "NAME=value" strings, a map, or an array of two-element rows. Lookup by name can optionally
 * ignore case, and each shape can copy itself into a map or turn itself into "NAME=value" strings.
 * The static from overloads pick the shape and return the shared NULL_VALUE for null input, while
 * system() wraps the JVM's own environment. Changes go through makeEditable. The array forms
 * convert into a new LinkedHashMap-backed map and system() copies its map first. A plain map
 * wrapper returns itself, so put and remove write into the map the caller passed to from.
 */
package valvirel.core.jaf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class EnvironmentPropertiesContainer{

    /**
     * Editable form whose put and remove return the same object, so calls can be chained. Here
     * only EnvironmentPropertiesMap implements it.
     */
    public static abstract class EnvironmentPropertiesEditable extends EnvironmentPropertiesContainer{

        public abstract EnvironmentPropertiesEditable remove( String key );

        public abstract EnvironmentPropertiesEditable put( String key, String value );
    }

    private static final String[] EMPTY_ARRAY = new String[ 0 ];
    private static final char EQUALS = '=';
    /**
     * Read once when the class loads. System.getenv returns an unmodifiable map, which is why
     * system() overrides makeEditable to copy it.
     */
    private static final Map<String, String> SYSTEM_ENV = System.getenv();

    /**
     * Each call builds a new wrapper over the same shared map. makeEditable copies the entries
     * into a LinkedHashMap, so edits never reach the system map.
     */
    public static EnvironmentPropertiesContainer system(){
        return new EnvironmentPropertiesMap( SYSTEM_ENV ){
            @Override
            public EnvironmentPropertiesEditable makeEditable(){
                return new EnvironmentPropertiesMap( new LinkedHashMap<String, String>( this.values ) );
            }
        };
    }

    public static EnvironmentPropertiesContainer from( String[] environment ){
        if( environment == null ) return NULL_VALUE;
        return new EnvironmentPropertiesArray( environment );
    }

    public static EnvironmentPropertiesContainer from( Map<String, String> environment ){
        if( environment == null ) return NULL_VALUE;
        return new EnvironmentPropertiesMap( environment );
    }

    public static EnvironmentPropertiesContainer from( String[][] environment ){
        if( environment == null ) return NULL_VALUE;
        return new EnvironmentProperties2DArray( environment );
    }

    /**
     * Null object returned by every from overload for null input. Callers can test for it by
     * identity, as FileRuleExecUtils.getEnvpPathArray does. Each makeEditable call returns a
     * fresh, empty, map-backed container.
     */
    public static final EnvironmentPropertiesContainer NULL_VALUE = new EnvironmentPropertiesContainer(){
        @Override
        public String valueOf( String key, boolean caseSensitive ){
            return null;
        }

        @Override
        public boolean isEmpty(){
            return true;
        }

        @Override
        public void putAllInto( Map<String, String> def ){
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable(){
            return new EnvironmentPropertiesMap( new LinkedHashMap<String, String>() );
        }

        @Override
        public String[] toStringArray(){
            return EMPTY_ARRAY;
        }
    };

    /**
     * Returns the value of the first entry whose name matches, or null when none does.
     */
    public abstract String valueOf( String key, boolean caseSensitive );

    public abstract boolean isEmpty();

    public abstract void putAllInto( Map<String, String> def );

    public abstract EnvironmentPropertiesEditable makeEditable();

    public abstract String[] toStringArray();

    /**
     * Keeps the caller's array without copying it, and toStringArray hands that same array back.
     */
    private static class EnvironmentPropertiesArray extends EnvironmentPropertiesContainer{
        private final String[] values;

        private EnvironmentPropertiesArray( String[] values ){
            this.values = values;
        }

        @Override
        public String valueOf( String key, boolean caseSensitive ){
            // Scans linearly on every call and splits each entry at its first '=' only, so "A=b=c"
            // has name "A" and value "b=c". Entries with no '=' are never matched.
            for( String pair : values ){
                int i = pair.indexOf( EnvironmentPropertiesContainer.EQUALS );
                if( i > -1 ){
                    if( i + 1 <= pair.length() ){
                        // Compares the pair's name part, the first i characters, against the
                        // whole key. For example, key "PATHX" does not match the pair "PATH=/bin".
                        if( key.length() == i && key.regionMatches( !caseSensitive, 0, pair, 0, i ) ){
                            return pair.substring( i + 1 );
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public boolean isEmpty(){
            return values.length == 0;
        }

        @Override
        public void putAllInto( Map<String, String> def ){
            // Goes through a temporary map built by environmentArrayToMap, so a later duplicate
            // wins in def while valueOf returns the first. For example, with {"A=1","A=2"},
            // valueOf("A") gives "1" but def receives A=2. An entry with no '=' lands in def with
            // value "".
            new EnvironmentPropertiesMap( this ).putAllInto( def );
        }

        @Override
        public String[] toStringArray(){
            return values;
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable(){
            // Returns a new map-backed copy, so edits do not change the wrapped array.
            return new EnvironmentPropertiesMap( this );
        }
    }

    /**
     * Holds the given map by reference, so put and remove show up in the caller's map, and the
     * caller's later changes show up here.
     */
    private static class EnvironmentPropertiesMap extends EnvironmentPropertiesEditable{
        protected final Map<String, String> values;

        public EnvironmentPropertiesMap( Map<String, String> values ){
            this.values = values;
        }

        public EnvironmentPropertiesMap( EnvironmentPropertiesArray from ){
            this.values = environmentArrayToMap( from.values );
        }

        public EnvironmentPropertiesMap( EnvironmentProperties2DArray from ){
            this.values = environment2DArrayToMap( from.values );
        }

        @Override
        public String valueOf( String key, boolean caseSensitive ){
            // Walks the entries rather than calling get, so case-insensitive lookup works. Either
            // way, the first match in the map's iteration order is returned.
            for( Map.Entry<String, String> entry : values.entrySet() ){
                if( caseSensitive ? key.equals( entry.getKey() ) : key.equalsIgnoreCase( entry.getKey() ) ){
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public boolean isEmpty(){
            return values.isEmpty();
        }

        @Override
        public void putAllInto( Map<String, String> def ){
            for( Map.Entry<String, String> entry : values.entrySet() ){
                def.put( entry.getKey(), entry.getValue() );
            }
        }

        @Override
        public String[] toStringArray(){
            return environmentMapToArray( values );
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable(){
            // Returns this same object, unlike the other shapes, which make a new map.
            return this;
        }

        @Override
        public EnvironmentPropertiesEditable remove( String key ){
            this.values.remove( key );
            return this;
        }

        @Override
        public EnvironmentPropertiesEditable put( String key, String value ){
            this.values.put( key, value );
            return this;
        }
    }

    /**
     * Each row is read as name at index 0 and value at index 1.
     */
    private static class EnvironmentProperties2DArray extends EnvironmentPropertiesContainer{
        private String[][] values;

        private EnvironmentProperties2DArray( String[][] values ){
            this.values = values;
        }

        @Override
        public String valueOf( String key, boolean caseSensitive ){
            for( String[] pair : values ){
                if( caseSensitive ? key.equals( pair[ 0 ] ) : key.equalsIgnoreCase( pair[ 0 ] ) ){
                    return pair[ 1 ];
                }
            }
            return null;
        }

        @Override
        public boolean isEmpty(){
            return values.length == 0;
        }

        @Override
        public void putAllInto( Map<String, String> def ){
            for( String[] pair : values ){
                def.put( pair[ 0 ], pair[ 1 ] );
            }
        }

        @Override
        public String[] toStringArray(){
            return environment2DtoArray( values );
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable(){
            return new EnvironmentPropertiesMap( this );
        }
    }


    /**
     * Joins each row with '='. For example, {"A","1"} becomes "A=1", and a null value becomes the
     * text "null" through string concatenation.
     */
    static String[] environment2DtoArray( String[][] value ){
        String[] result = new String[ value.length ];
        int idx = 0;
        for( final String[] strings : value ){
            result[ idx ] = strings[ 0 ] + EnvironmentPropertiesContainer.EQUALS + strings[ 1 ];
            idx++;
        }
        return result;
    }

    /**
     * The result length is fixed from the entry count, and the order follows the map's iteration
     * order.
     */
    static String[] environmentMapToArray( Map<String, String> value ){
        Set<Map.Entry<String, String>> entries = value.entrySet();
        String[] result = new String[ entries.size() ];
        int idx = 0;
        for( final Map.Entry<String, String> entry : entries ){
            result[ idx ] = entry.getKey() + EnvironmentPropertiesContainer.EQUALS + entry.getValue();
            idx++;
        }
        return result;
    }

    /**
     * A later row with the same name overwrites the earlier value but keeps the position where
     * that name was first inserted.
     */
    static Map<String, String> environment2DArrayToMap( String[][] value ){
        final LinkedHashMap<String, String> h = new LinkedHashMap<String, String>( value.length );
        for( String[] pair : value ){
            h.put( pair[ 0 ], pair[ 1 ] );
        }
        return h;
    }

    /**
     * Splits each entry at its first '='. For example, "A=1" gives A to "1", "A=" gives A to "",
     * and "FLAG" with no '=' gives FLAG to "".
     */
    static Map<String, String> environmentArrayToMap( String[] value ){
        final LinkedHashMap<String, String> h = new LinkedHashMap<String, String>( value.length );
        for( String pair : value ){
            int i = pair.indexOf( EnvironmentPropertiesContainer.EQUALS );
            if( i > -1 ){
                if( i + 1 <= pair.length() ){
                    h.put( pair.substring( 0, i ), pair.substring( i + 1, pair.length() ) );
                    pair.substring( i + 1 );
                }else{
                    h.put( pair.substring( 0, i ), "" );
                }
            }else{
                h.put( pair, "" );
            }
        }
        return h;
    }
}
