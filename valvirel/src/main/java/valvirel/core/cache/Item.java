package valvirel.core.cache;

/**
 * Reference object to a cached value.
 */
public final class Item
{
  public final Object value;

  public Item(Object value)
  {
    this.value = value;
  }

  public Object getValue()
  {
    return value;
  }
}
