/*
 * Answers membership tests on hash codes. Objects are first preloaded; optimise then sorts their
 * hashes into buckets spread linearly over the range seen, and contains binary-searches the one
 * bucket a hash maps to. Calls must follow that order, because preload is refused after optimise
 * and contains needs the buckets that optimise creates.
 */
package valvirel.core.cache;

import java.util.Arrays;

import valvirel.core.utils.ArraysUtils;

/**
 * Specialised integer hash cache
 */
public final class HashcodeCache
{

  private static final boolean LOG = Boolean.getBoolean("valvirel.core.cache.HashcodeCache.log");

  private static final int TARGET_HASH_CACHE_BUCKET_SIZE = 32;

  private int[][] buckets;
  private int lowestHash = Integer.MAX_VALUE;
  private double lowHighSpread;
  private int highestHash;

  private int preloadedCount = 0;

  private int[] preloadedHashes = new int[TARGET_HASH_CACHE_BUCKET_SIZE];

  /**
   * XORing h with h shifted right by one clears the sign bit, since both values share it, and max
   * turns 0 into 1, so every result is at least 1. For example, -1 gives 0 and then 1, and 6 gives
   * 6 ^ 3 = 5.
   */
  private static int positiveHash(Object value)
  {
    int h = value.hashCode();
    h = h ^ (h >> 1);
    return Math.max(h, 1);
  }

  /**
   * Linear position of h between the lowest and highest hash, scaled to the bucket count minus one
   * and truncated. With lowest 100, highest 1100 and 2 buckets, 600 maps to 0 and only 1100
   * reaches 1.
   */
  private int toIndex(int h)
  {
    double num = (h - lowestHash);
    double color = (num / lowHighSpread);

    int index = (int) (color * (buckets.length - 1));

    return index;
  }

  public boolean contains(Object obj)
  {
    int h = positiveHash(obj);
    int index = toIndex(h);
    // hashes outside the preloaded range or in an empty bucket are not cached
    if (index < 0 || index >= buckets.length || buckets[index] == null)
      return false;
    return Arrays.binarySearch(buckets[index], h) >= 0;
  }

  @SuppressWarnings("MagicNumber")
  public void preload(Object obj)
  {
    if (preloadedHashes == null)
    {
      throw new IllegalStateException("Cache is read-only");
    }

    int h = positiveHash(obj);

    // track our range
    if (h < lowestHash)
      lowestHash = h;
    if (h > highestHash)
      highestHash = h;

    // The buffer starts with 32 slots and doubles each time it fills.
    if (preloadedCount >= preloadedHashes.length)
    {
      preloadedHashes = ArraysUtils.copyOf(preloadedHashes, preloadedCount * 2);
    }

    preloadedHashes[preloadedCount++] = h;
  }

  @SuppressWarnings("MagicNumber")
  public void optimise()
  {
    if (preloadedHashes == null)
      return;

    lowHighSpread = highestHash - lowestHash;

    // About 32 hashes per bucket, with at least one bucket; for example, 100 hashes give 3
    // buckets.
    buckets = new int[Math.max(preloadedCount / TARGET_HASH_CACHE_BUCKET_SIZE, 1)][];

    // Sorting makes the hashes of each bucket contiguous, because toIndex never decreases as h
    // grows, and it leaves each copied bucket sorted for binarySearch.
    Arrays.sort(preloadedHashes, 0, preloadedCount);
    for (int i = 0; i < preloadedCount;)
    {
      int h = preloadedHashes[i];
      int index = toIndex(h);
      // count the number of hashes in this bucket
      int bucketSize = countHashesForIndex(i, index);
      // take the step
      buckets[index] = ArraysUtils.copyOfRange(preloadedHashes, i, i + bucketSize);

      i += (bucketSize);
    }

    // Dropping the buffer makes the cache read-only: preload then throws and a later optimise
    // returns at once.
    preloadedHashes = null;

    if (LOG)
      logSummary();
  }

  private int countHashesForIndex(int i, int index)
  {
    int count = 0;
    while (i < preloadedCount)
    {
      int h = preloadedHashes[i];
      int idx = toIndex(h);
      if (index != idx)
        break;

      i++;
      count++;
    }

    return count;
  }

  private void logSummary()
  {
    System.out.println("Optimising hashcode cache...");
    System.out.println("  lowest hash=" + lowestHash);
    System.out.println("  highest hash=" + highestHash);
    System.out.println("  lowHighSpread=" + (int) lowHighSpread);
    System.out.println("  total buckets=" + buckets.length);
    for (int i = 0; i < buckets.length; i++)
    {
      int[] bucket = buckets[i];
      System.out.println("    " + i + "=" + (bucket != null ? bucket.length : -1));
    }
  }
}
