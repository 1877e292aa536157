/*
 * Maps domain strings to values using exact-key lookups.
 */
package valvirel.core.cache;

import java.util.HashMap;

import valvirel.core.utils.ObjectsUtils;

public class FqdnLookupTable<T>
{

  private final HashMap<String,T> values = new HashMap<String,T>();

  public T get(String domain)
  {
    return values.get(domain);
  }

  public void put(String domain, T t)
  {
    values.put(domain, t);
  }

  public boolean isEmpty()
  {
    return values.isEmpty();
  }

  public void clear()
  {
    values.clear();
  }

  /**
   * Two tables are equal when they hold the same values in any order; the domain keys are not
   * compared, and hashCode likewise uses only the values.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof FqdnLookupTable))
      return false;
    FqdnLookupTable<?> that = (FqdnLookupTable<?>)obj;
    return ObjectsUtils.equalInAnyOrder(this.values.values(), that.values.values());
  }

  @Override
  public int hashCode()
  {
    return ObjectsUtils.hashInAnyOrder(this.values.values());
  }
}
