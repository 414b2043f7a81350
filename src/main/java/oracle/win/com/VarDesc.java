/*
 * Mutable record of public fields with no methods. Besides the identifier and type fields it has
 * one field per value kind, several named like Variant's fields.
 */
package oracle.win.com;

public class VarDesc
{
  public int memId;
  public short varType;
  public byte paramFlag;
  public long lVal;
  public byte bVal;
  public short iVal;
  public float fltVal;
  public double dblVal;
  public boolean boolVal;
  public int scode;
  public String bstrVal;
  public int punkVal;
  public int pdispVal;
  public int byref;
  public char cVal;
  public short uiVal;
  public long ulVal;
  public int intVal;
  public int uintVal;
  public Variant varVal;
}
