/*
 * Base for fixed-size, power-of-two caches of key/value pairs. Subclasses supply the slot array
 * and the insertion policy; the base derives the shift and increment that map a 16-bit counter
 * onto the slots. Lookups work either by a caller-supplied hash masked into a slot or by a direct
 * slot index.
 */
package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public abstract class PairCache
{

  final int boundsMask;
  final Pair[] pairs;
  final boolean useEqualsMethod;
  final int pairsLength;

  int indexShift;
  int indexInc;

  PairCache(int sizeOfCache)
  {
    this(sizeOfCache, false);
  }

  PairCache(int sizeOfCache, boolean useEqualsMethod)
  {
    // The size must be a power of two from 1 to 65535, so boundsMask keeps only the low bits; for
    // example, 8 gives mask 7.
    if (sizeOfCache < 1 || sizeOfCache > 65535 || (sizeOfCache & (sizeOfCache - 1)) != 0)
      throw new IllegalArgumentException();

    this.boundsMask = sizeOfCache - 1;
    this.useEqualsMethod = useEqualsMethod;
    this.pairsLength = sizeOfCache;

    // initPairs runs inside this constructor, before any subclass fields are set, so an
    // implementation must not depend on them.
    this.pairs = initPairs(pairsLength);

    if (pairs == null || pairs.length < this.pairsLength)
    {
      throw new UnsupportedOperationException("Invalid Pair[] array");
    }

    // x = log2(pairsLength)
    int x = 0;
    // Counts the halvings of pairsLength; 8 gives x = 3.
    for (int i = pairsLength; i > 1; i = i >> 1, ++x)
    {
    }

    // For 8 slots, indexShift is 13 and indexInc is 8192, so a char counter stepped by indexInc
    // visits each slot once per wrap at 65536.
    this.indexShift = 16 - x;
    this.indexInc = 65536 / pairsLength;
  }
  
  abstract Pair[] initPairs(int size);

  public abstract Pair insert(Object keyRef, Object valueRef);

  public abstract Pair insertPair(Pair pair);

  public Object lookup(int lookupKey, Object key)
  {
    Object res = null;
    // Only the one slot the key masks to is checked; for example, 13 with mask 7 selects slot 5. A
    // mismatch falls back to equals only when useEqualsMethod is set.
    int index = lookupKey & boundsMask;
    Pair pair = pairs[index];
    if (pair != null)
    {
      if (key == pair.keyRef)
      {
        res = pair.valueRef;
      }
      else if (useEqualsMethod && key.equals(pair.keyRef))
      {
        res = pair.valueRef;
      }
    }
    return res;
  }

  public Pair lookupPair(int lookupKey, Object key)
  {
    Pair res = null;
    int index = lookupKey & boundsMask;
    Pair pair = pairs[index];
    if (pair != null)
    {
      if (key == pair.keyRef)
      {
        res = pair;
      }
      else if (useEqualsMethod && key.equals(pair.keyRef))
      {
        res = pair;
      }
    }
    return res;
  }

  public Object lookup(int keyIndex)
  {
    Object res = null;
    // An index outside the array returns null instead of throwing.
    if (keyIndex >= 0 && keyIndex < pairsLength)
    {
      Pair pair = pairs[keyIndex];
      if (pair != null)
        res = pair.valueRef;
    }
    return res;
  }

  public Pair lookupPair(int keyIndex)
  {
    Pair res = null;
    if (keyIndex >= 0 && keyIndex < pairsLength)
    {
      res = pairs[keyIndex];
    }
    return res;
  }

  public void clear(int keyIndex)
  {
    if (keyIndex >= 0 && keyIndex < pairsLength)
    {
      pairs[keyIndex] = null;
    }
  }

  public void clearAll()
  {
    int size = pairsLength;
    for (int i = 0; i < size; ++i)
    {
      clear(i);
    }
  }

  public int getSize()
  {
    return pairsLength;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("LRUCache/").append(pairs.length);
    sb.append("{");
    for (int i = 0; i < pairs.length; ++i)
    {
      if (i > 0)
        sb.append(",");
      Pair pair = pairs[i];
      if (pair != null)
      {
        Class<?> clz = pair.keyRef instanceof Class ? (Class<?>) pair.keyRef : pair.keyRef.getClass();
        sb.append(clz.getName()).append("@");
        sb.append(Integer.toHexString(System.identityHashCode(pair.keyRef)));
        sb.append("=");
        if (pair.valueRef == null)
        {
          sb.append("null");
        }
        else
        {
          sb.append(pair.valueRef.getClass().getName()).append("@");
          sb.append(Integer.toHexString(System.identityHashCode(pair.valueRef)));
        }
      }
    }
    return sb.append("}").toString();
  }

}
