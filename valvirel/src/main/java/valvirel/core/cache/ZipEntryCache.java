package valvirel.core.cache;

import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;

/**
 * Cache implementation for zip files. Primarily this is used to improve the performance of loading
 * of classes from jar files.
 * <p>
 * Once activated, the cache answers lookups of missing entries without searching the zip file. If
 * the cache has not yet been built / activated the zip file is searched directly.
 */
public final class ZipEntryCache
  {
    // Number of cache misses to occur before fully activating the cache
    private static final int ZIP_ENTRY_CACHE_THRESHOLD = Flag.getInteger("oceanic.ZipEntryCacheThreshold");

    /**
     * The zip file is owned by the caller; the cache only reads entries from it and never closes
     * it.
     */
    private final ZipFile zipFile;
    private volatile HashcodeCache entryCache;
    private boolean isProfiling;
    private int missCount;


    public ZipEntryCache(ZipFile zipFile)
      {
        this.zipFile = zipFile;
        // With a threshold of zero or less, profiling never starts and the cache is never
        // activated.
        if(ZIP_ENTRY_CACHE_THRESHOLD > 0)
          isProfiling = true;
      }

    public ZipFile getZipFile()
      {
        return zipFile;
      }

    public JarFile getJarFile()
      {
        return (JarFile) zipFile;
      }

    /** Returns a zip file entry by using the cache if it has been activated.
     *
     * @param name the name of the zip entry
     *
     * @return the zip entry for specified name
     */
    public ZipEntry getEntry(String name)
      {
        // Read the volatile field once so the null check and the lookup see the same cache.
        HashcodeCache cache = entryCache;
        // The cache can only rule a name out; a name it contains is still fetched from the zip
        // file to obtain the real entry.
        if(cache == null || cache.contains(name))
        	return getEntrySlow(name);
        return null;
      }

    public JarEntry getJarEntry(String name)
      {
        return (JarEntry) getEntry(name);
      }

    private ZipEntry getEntrySlow(String name)
      {
        ZipEntry ze = zipFile.getEntry(name);
        if(isProfiling) updateStats(ze);
        return ze;
      }

    private void updateStats(ZipEntry ze)
      {
        // Only misses count toward activation; hits leave the counter unchanged.
        if(ze == null)
          missCount++;

        // With a threshold of 3, the third lookup that finds no entry builds and publishes the
        // cache.
        if(missCount >= ZIP_ENTRY_CACHE_THRESHOLD)
          {
            activateCache();
            // save some overhead - ensure profiling is not performed for future misses
            isProfiling = false;
          }
      }

    private void activateCache()
      {
        // The cache is filled and optimised completely before it is published, so lookups never
        // see a partial cache.
        HashcodeCache c = new HashcodeCache();

        Enumeration entries = zipFile.entries();
        while(entries.hasMoreElements())
          {
            Object ze = entries.nextElement();
            c.preload(ze);

            // A directory entry such as java/lang/ is also preloaded without its trailing slash
            String e = ((ZipEntry)ze).getName();
            int i = e.lastIndexOf("/");
            // For "java/lang/", i is 9 and the length is 10, so "java/lang" is also preloaded;
            // names without a trailing slash are skipped.
            if(i == e.length() - 1)
              c.preload(new ZipEntry(e.substring(0, i)));
          }

        c.optimise();
        // Publishing the cache lets lookups of missing entries skip the zip file
        entryCache = c;

        // Check that the hash cache knows about everything within the ZipFile
        if(BuiltInSelfTest.IO.isEnabled()) testAllCacheHits();
      }

    private void testAllCacheHits()
      {
        Enumeration entries = zipFile.entries();

        while(entries.hasMoreElements())
          {
            Object ze = entries.nextElement();
            // Every entry the zip file lists must be known to the cache, otherwise activation
            // would hide a real entry.
            if(!entryCache.contains(ze))
              BuiltInSelfTest.IO.fail("ZipEntry cache failure for entry '" + ze + "'");
          }
      }
  }
