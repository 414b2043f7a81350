/*
 * Mutable record of public fields, with no methods or constructors declared.
 */
package oracle.win.com;

public class FuncDesc
{
  public int memId;
  public String guid;
  public short invKind;
  public int retType;
  public Variant retVal;
}
