/*
 * Fixed-size cache that overwrites its slots in round-robin order, driven by a 16-bit char counter
 * that wraps at 65536.
 */
package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public final class LRUCache extends PairCache
{
  /**
   * Advanced by indexInc on each insert, and its top bits select the slot. With 4 slots,
   * indexShift is 14 and indexInc is 16384, so inserts fill slots 0, 1, 2 and 3 and the counter
   * then wraps back to 0.
   */
  char lastInsertIndex;

  public LRUCache(int sizeOfCache)
  {
    super(checkSize(sizeOfCache));
  }

  public LRUCache(int sizeOfCache, boolean useEqualsMethod)
  {
    super(checkSize(sizeOfCache), useEqualsMethod);
  }

  private static int checkSize(int sizeOfCache)
  {
    if (sizeOfCache < 0 || sizeOfCache > 65535)
      throw new IllegalArgumentException("sizeOfCache must be between 0-65535");
    return sizeOfCache;
  }
  
  @Override
  Pair[] initPairs(int size)
  {
    return new Pair[size];
  }
  
  @Override
  public final Pair insert(Object keyRef, Object valueRef)
  {
    // the slot is taken from the index before it is advanced
    final int index = lastInsertIndex >>> indexShift;
    lastInsertIndex += indexInc;
    Pair pair = new Pair(keyRef, valueRef, index);
    pairs[index] = pair;
    return pair;
  }

  @Override
  public final Pair insertPair(Pair pair)
  {
    final int index = lastInsertIndex >>> indexShift;
    lastInsertIndex += indexInc;
    pair.index = index;
    pairs[index] = pair;
    return pair;
  }

  public Object lookup(Object key)
  {
    Pair pair = lookupPair(key);
    if (pair != null)
      return pair.valueRef;
    return null;
  }

  public Pair lookupPair(Object key)
  {
    // Scans every slot backwards, starting from the slot the next insert will overwrite, and
    // matches keys by reference only.
    char startIndex = lastInsertIndex;
    char index = startIndex;
    do
    {
      Pair pair = pairs[index >>> indexShift];
      if (pair != null)
      {
        if (pair.keyRef == key)
          return pair;
      }
      index -= indexInc;
    }
    while (index != startIndex);
    return null;
  }


}
