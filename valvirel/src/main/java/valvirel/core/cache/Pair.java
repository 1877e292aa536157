/*
 * Holds a fixed key and value plus the index of the cache slot it occupies, which the cache sets
 * on insertion.
 */
package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

/**
 * Basic Pair class definition that contains key and value.
 */
@Inaccessible
public class Pair
{

  public final Object keyRef;
  public final Object valueRef;
  int index;

  public Pair()
  {
    // -1 marks a pair that has not been placed in any slot.
    this.index = -1;
    this.keyRef = null;
    this.valueRef = null;
  }

  public Pair(Object keyRef, Object valueRef)
  {
    this.keyRef = keyRef;
    this.valueRef = valueRef;
  }

  public Pair(Object keyRef, Object valueRef, int index)
  {
    this.keyRef = keyRef;
    this.valueRef = valueRef;
    this.index = index;
  }

  public Object getValueRef()
  {
    return valueRef;
  }

  public int getIndex()
  {
    return index;
  }

}
