/*
 * Wraps one COM Automation object behind native calls. Create asks the native library for the
 * object by ProgID, optionally on a remote machine, and Destroy releases it through the handle
 * kept in object. To read or write a property, or to invoke a method, the value is packed into a
 * Variant tagged with a type code and passed to a native method along with the handle and a member
 * name. Method arguments are queued in args by SetArg and emptied by InitArg. The create, get, set
 * and invoke calls all declare COMException.
 */
package oracle.win.com;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Calendar;
import java.util.Vector;

/**
* This class can be used to communicate with COM Automation objects.
*/

/* Type codes passed to the native calls, by Java type:
      boolean     11
      byte        17
      char        16
      short       2
      int         22
      float       4
      double      5
      String      8
      Currency    6
      Automation  9
      long        3
      Calendar    7
      none        0
*/

public class Automation
{
   /**
    * The library is loaded once as the class initialises and again inside doPrivileged, so the
    * load can run with this class's own permissions when the calling code lacks them; the first
    * load's SecurityException is then passed over. A repeated load of an already loaded library in
    * the same class loader is ignored.
    */
   static
   {
      try
      {
         System.loadLibrary("orawcom10");
      }
      catch (SecurityException e)
      {
      }
      AccessController.doPrivileged(new PrivilegedAction(){
         public java.lang.Object run(){
            System.loadLibrary("orawcom10");
            return null;
         }
      });
   }

   /**
    * Makes no COM object, so object stays 0 until Create is called, and Destroy does nothing
    * before then.
    */
   public Automation() throws COMException
   {
   }

   public Automation(String ProgID) throws COMException
   {
     // Same as calling Create(ProgID), with no remote machine.
     this.Create(ProgID,null);
   }

   public Automation(String ProgID,String RemoteMachine) throws COMException
   {
     this.Create(ProgID,RemoteMachine);
   }

   public void Create(String ProgID) throws COMException
   {
     this.Create(ProgID,null);
   }

   public void Create(String ProgID,String RemoteMachine) throws COMException
   {
     // An empty machine name is turned into null, so "" and null reach native_create the same way.
     if (RemoteMachine!= null)
     {
       if (RemoteMachine.length() == 0)
          RemoteMachine = null;
     }
     // native_create gets no handle argument and returns nothing. The Java code here never stores
     // a nonzero handle in object; it only ever resets object to 0.
     native_create(ProgID,RemoteMachine);
   }

   public void Destroy()
   {
      // The 0 check, together with the reset after release, keeps native_destroy from running
      // twice on one handle, for example when an explicit Destroy is followed by finalize.
      if (object != 0)
      {
         native_destroy(object);
         object = 0;
      }
   }

   /**
    * Each GetProperty asks the native side to fill a fresh Variant with the type code for val's
    * element type, then copies the matching Variant field into val[0] and also returns it. val
    * must be non-null and have at least one element; otherwise the native read still happens and
    * only the copy fails.
    */
   public boolean GetProperty(String property, boolean[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)11);
     val[0] = v.boolVal;
     return val[0];
   }

   public byte GetProperty(String property, byte[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)17);
     val[0] = v.bVal;
     return val[0];
   }

   public char GetProperty(String property, char[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)16);
     val[0] = v.cVal;
     return val[0];
   }

   public short GetProperty(String property, short[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)2);
     val[0] = v.iVal;
     return val[0];
   }

   public int GetProperty(String property, int[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)22);
     val[0] = v.intVal;
     return val[0];
   }

   public float GetProperty(String property, float[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)4);
     val[0] = v.fltVal;
     return val[0];
   }

   public double GetProperty(String property, double[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)5);
     val[0] = v.dblVal;
     return val[0];
   }

   public String GetProperty(String property, String[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)8);
     val[0] = v.bstrVal;
     return val[0];
   }

   public Currency GetProperty(String property, Currency[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)6);
     val[0] = v.cyVal;
     return val[0];
   }

   /**
    * Under code 9 the result arrives as an Automation in pdispVal, so it can be driven with the
    * same Get, Set and Invoke calls.
    */
   public Automation GetProperty(String property, Automation[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)9);
     val[0] = v.pdispVal;
     return val[0];
   }

   /**
    * A Java long uses code 3 and lVal, while int uses 22 and intVal. Swapping the codes would read
    * the value through the wrong Variant field.
    */
   public long GetProperty(String property, long[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)3);
     val[0] = v.lVal;
     return val[0];
   }

   /**
    * Dates come back as a Calendar in v.date under code 7.
    */
   public Calendar GetProperty(String property, Calendar[] val) throws COMException
   {
     Variant v = new Variant();
     native_GetProperty(object,property,v,(short)7);
     val[0] = v.date;
     return val[0];
   }

   /**
    * Each SetProperty fills one Variant field and writes the same type code both into v.type and
    * into the type argument, then hands the Variant to native_SetProperty with the handle.
    */
   public void SetProperty(String property, boolean boolVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 11;
     v.boolVal = boolVal;
     native_SetProperty(object,property,v,(short)11);
   }

   public void SetProperty(String property, byte byteVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 17;
     v.bVal = byteVal;
     native_SetProperty(object,property,v,(short)17);
   }

   public void SetProperty(String property, char charVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 16;
     v.cVal = charVal;
     native_SetProperty(object,property,v,(short)16);
   }

   public void SetProperty(String property, short shortVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 2;
     v.iVal = shortVal;
     native_SetProperty(object,property,v,(short)2);
   }

   public void SetProperty(String property, int intVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 22;
     v.intVal = intVal;
     native_SetProperty(object,property,v,(short)22);
   }

   public void SetProperty(String property, float floatVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 4;
     v.fltVal = floatVal;
     native_SetProperty(object,property,v,(short)4);
   }

   public void SetProperty(String property, double doubleVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 5;
     v.dblVal = doubleVal;
     native_SetProperty(object,property,v,(short)5);
   }

   public void SetProperty(String property, String stringVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 8;
     v.bstrVal = stringVal;
     native_SetProperty(object,property,v,(short)8);
   }

   public void SetProperty(String property, Currency currencyVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 6;
     v.cyVal = currencyVal;
     native_SetProperty(object,property,v,(short)6);
   }

   /**
    * A nested object is passed as the Java wrapper in pdispVal, tagged with code 9.
    */
   public void SetProperty(String property, Automation dispatchVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 9;
     v.pdispVal = dispatchVal;
     native_SetProperty(object,property,v,(short)9);
   }

   public void SetProperty(String property, long longVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 3;
     v.lVal = longVal;
     native_SetProperty(object,property,v,(short)3);
   }

   public void SetProperty(String property, Calendar calendarVal) throws COMException
   {
     Variant v = new Variant();
     v.type = 7;
     v.date = calendarVal;
     native_SetProperty(object,property,v,(short)7);
   }

   /**
    * Empties the argument queue. Invoke never clears args itself, so skipping this leaves earlier
    * arguments in front of the new ones.
    */
   public void InitArg()
   {
     args.removeAllElements();
   }

   /**
    * Each SetArg wraps its value in a Variant tagged with its type code and appends it through
    * SetArg(Variant). Arguments therefore keep the order in which SetArg is called.
    */
   public void SetArg(boolean boolVal)
   {
     Variant v = new Variant();
     v.type = 11;
     v.boolVal = boolVal;
     SetArg(v);
   }

   public void SetArg(byte byteVal)
   {
     Variant v = new Variant();
     v.type = 17;
     v.bVal = byteVal;
     SetArg(v);
   }

   public void SetArg(char charVal)
   {
     Variant v = new Variant();
     v.type = 16;
     v.cVal = charVal;
     SetArg(v);
   }

   public void SetArg(short shortVal)
   {
     Variant v = new Variant();
     v.type = 2;
     v.iVal = shortVal;
     SetArg(v);
   }

   public void SetArg(int intVal)
   {
     Variant v = new Variant();
     v.type = 22;
     v.intVal = intVal;
     SetArg(v);
   }

   public void SetArg(float floatVal)
   {
     Variant v = new Variant();
     v.type = 4;
     v.fltVal = floatVal;
     SetArg(v);
   }

   public void SetArg(double doubleVal)
   {
     Variant v = new Variant();
     v.type = 5;
     v.dblVal = doubleVal;
     SetArg(v);
   }

   public void SetArg(String stringVal)
   {
     Variant v = new Variant();
     v.type = 8;
     v.bstrVal = stringVal;
     SetArg(v);
   }

   public void SetArg(Currency currencyVal)
   {
     Variant v = new Variant();
     v.type = 6;
     v.cyVal = currencyVal;
     SetArg(v);
   }

   public void SetArg(Automation dispatchVal)
   {
     Variant v = new Variant();
     v.type = 9;
     v.pdispVal = dispatchVal;
     SetArg(v);
   }

   public void SetArg(long longVal)
   {
     Variant v = new Variant();
     v.type = 3;
     v.lVal = longVal;
     SetArg(v);
   }

   public void SetArg(Calendar calendarVal)
   {
     Variant v = new Variant();
     v.type = 7;
     v.date = calendarVal;
     SetArg(v);
   }

   /**
    * Each Invoke that takes an array calls the named method with a fresh Variant and the code for
    * the expected return type, then stores the matching field in retVal[0]. Unlike GetProperty it
    * returns nothing, and args is not passed to it as a parameter.
    */
   public void Invoke(String method, boolean[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)11);
     retVal[0] = v.boolVal;
   }

   public void Invoke(String method, byte[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)17);
     retVal[0] = v.bVal;
   }

   public void Invoke(String method, char[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)16);
     retVal[0] = v.cVal;
   }

   public void Invoke(String method, short[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)2);
     retVal[0] = v.iVal;
   }

   public void Invoke(String method, int[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)22);
     retVal[0] = v.intVal;
   }

   public void Invoke(String method, float[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)4);
     retVal[0] = v.fltVal;
   }

   public void Invoke(String method, double[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)5);
     retVal[0] = v.dblVal;
   }

   public void Invoke(String method, String[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)8);
     retVal[0] = v.bstrVal;
   }

   public void Invoke(String method, Currency[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)6);
     retVal[0] = v.cyVal;
   }

   /**
    * A returned object lands in retVal[0] as an Automation taken from pdispVal.
    */
   public void Invoke(String method, Automation[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)9);
     retVal[0] = v.pdispVal;
   }

   public void Invoke(String method, long[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)3);
     retVal[0] = v.lVal;
   }

   public void Invoke(String method, Calendar[] retVal) throws COMException
   {
     Variant v = new Variant();
     native_Invoke(object,method,v,(short)7);
     retVal[0] = v.date;
   }

   /**
    * Passes a null Variant and code 0, the "none" entry, for calls whose result is not read.
    */
   public void Invoke(String method) throws COMException
   {
     native_Invoke(object,method,null,(short)0);
   }

   /**
    * Calls Destroy when the object is collected. Because Destroy zeroes object, this does nothing
    * after an explicit Destroy.
    */
   public void finalize()
   {
     Destroy();
   }

   /**
    * Protected, so subclasses can queue a Variant they built themselves with any type code.
    */
   protected void SetArg(Variant v)
   {
     args.addElement(v);
   }

   /**
    * All COM work happens in these native methods; the Java side keeps only object and args.
    */
   protected native void native_create(String ProgID,String RemoteMachine) throws COMException;
   protected native void native_destroy(long object);
   protected native void native_GetProperty(long object, String property, Variant val, short type) throws COMException;
   protected native void native_SetProperty(long object, String property, Variant val, short type) throws COMException;
   protected native void native_Invoke(long object, String method, Variant val, short type) throws COMException;

   /**
    * Native handle of the COM object. A value of 0 means there is no object, and Destroy tests for
    * it.
    */
   protected long object = 0;
   /**
    * Holds the Variants appended by SetArg(Variant), in call order, until InitArg empties it.
    */
   protected Vector args = new Vector();
}
