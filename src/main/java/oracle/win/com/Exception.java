/*
 * Checked exception whose message is the error code written in decimal.
 */
package oracle.win.com;

public class Exception extends java.lang.Exception
{
   public Exception(int error)
   {
     super(String.valueOf(error));
   }
}
