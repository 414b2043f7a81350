package oracle.win.com;

/**
 * Plain data holder for a COM currency value: the amount times 10,000, as COM keeps it.
 */
public class Currency
{
  public long int64;
}
