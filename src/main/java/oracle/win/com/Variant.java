package oracle.win.com;

/**
 * Plain data holder for one value passed to and from the native calls. type holds the code from
 * Automation's table; only the field for that type is used.
 */
public class Variant
{
  public short type;
  public boolean boolVal;
  public byte bVal;
  public char cVal;
  public short iVal;
  public int intVal;
  public float fltVal;
  public double dblVal;
  public String bstrVal;
  public Currency cyVal;
  public Automation pdispVal;
  public long lVal;
  public java.util.Calendar date;
}
