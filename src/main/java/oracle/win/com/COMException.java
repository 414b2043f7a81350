/*
 * Checked exception for COM failures that keeps the numeric error in hresult and the message in
 * errmsg as public fields. Only the six-argument constructor fills source, description, helpfile
 * and helpid and sets excepInfo.
 */
package oracle.win.com;

public class COMException extends java.lang.Exception
{
   public COMException(int error)
   {
      super(String.valueOf(error));
      hresult = error;
      errmsg = String.valueOf(error);
   }

   public COMException(String msg)
   {
      super(msg);
      // hresult stays 0 when only a message is given.
      hresult = 0;
      errmsg = msg;
   }

   public COMException(int error,String msg)
   {
      super(msg);
      hresult = error;
      errmsg = msg;
   }

   public COMException(int error,String msg,String src,String descr,String hfile,int hid)
   {
      super(msg);
      hresult = error;
      errmsg = msg;
      source = src;
      description = descr;
      helpfile = hfile;
      helpid = hid;
      excepInfo = true;
   }

   public int hresult = 0;
   public String errmsg = "";

   public String source = "";
   public String description = "";
   public String helpfile = "";
   public int helpid = 0;
   public boolean excepInfo = false;
}
