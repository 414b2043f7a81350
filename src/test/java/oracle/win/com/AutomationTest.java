/*
 * Tests Automation against a Stub.Bag object, checking that values written through it come back
 * unchanged and that failures surface as COMException with a specific hresult. Each test gets a
 * fresh bag from create, and destroy releases it afterwards, so no test sees another's entries.
 * Values travel two ways: as properties by name, and as queued argument lists passed to Invoke of
 * Add, Item and Count. The result arrays serve as out-parameters for GetProperty and Invoke. One
 * test reloads the classes under a security manager to check that the library loads for callers
 * without permissions.
 */
package oracle.win.com;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
* Drives Automation on Stub.Bag, the class that the stand-in for orawcom10 (stubs/orawcom10.c) serves.
*/
public class AutomationTest
{
   private Automation bag;
   /**
    * Set to fixed millis in create, so the date round trips can be compared exactly through
    * getTimeInMillis.
    */
   private final Calendar when = Calendar.getInstance();
   /**
    * Set in create to 123456, which by Currency's scaling is the amount 12.3456.
    */
   private final Currency price = new Currency();
   // One result array of each type, read back by GetProperty or Invoke.
   private final boolean[] z = new boolean[1];
   private final byte[] b = new byte[1];
   private final char[] c = new char[1];
   private final short[] s = new short[1];
   private final int[] i = new int[1];
   private final float[] f = new float[1];
   private final double[] d = new double[1];
   private final String[] str = new String[1];
   private final Currency[] cy = new Currency[1];
   private final Automation[] a = new Automation[1];
   private final long[] l = new long[1];
   private final Calendar[] date = new Calendar[1];

   @Before
   public void create() throws COMException
   {
      bag = new Automation("Stub.Bag");
      when.setTimeInMillis(1700000000123L);
      price.int64 = 123456;
   }

   @After
   public void destroy()
   {
      bag.Destroy();
   }

   @Test
   public void createAndRelease() throws COMException
   {
      Automation local = new Automation();
      local.Create("Stub.Bag", "");
      local.SetProperty("x", 1);
      // Destroying twice must not throw, since the test goes on to the next call.
      local.Destroy();
      local.Destroy();
      try
      {
         // Once released, a call fails with an hresult of 0x80004003 instead of reaching the bag.
         local.GetProperty("x", i);
         fail();
      }
      catch (COMException e)
      {
         assertEquals(0x80004003, e.hresult);
      }
      new Automation("Stub.Bag", "localhost").Destroy();
      try
      {
         // An unknown class name fails in the constructor itself, with an hresult of 0x800401F3.
         new Automation("No.Such");
         fail();
      }
      catch (COMException e)
      {
         assertEquals(0x800401F3, e.hresult);
      }
   }

   /** First use by code that may not load libraries: the class loads orawcom10 with its own permissions. */
   @Test
   public void loadsForUnprivilegedCallers() throws java.lang.Exception
   {
      // A fresh copy of the classes and of the library, so that the class initialises once more.
      File lib = File.createTempFile("orawcom10", ".so");
      lib.deleteOnExit();
      // A JVM lets only one class loader hold a given native library, so the fresh loader needs
      // its own copy; findLibrary points the library lookup at that copy.
      Files.copy(Paths.get("target/liborawcom10.so"), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
      // The parent is null, so Automation is defined anew rather than taken from the test's own
      // loader, and its static initialiser runs again.
      ClassLoader loader = new URLClassLoader(new URL[] {Paths.get("target/classes").toUri().toURL()}, null)
      {
         protected String findLibrary(String name)
         {
            return lib.getPath();
         }
      };
      // A context whose single domain has no permissions; any check not covered by a privileged
      // block inside Automation fails.
      AccessControlContext unprivileged =
         new AccessControlContext(new ProtectionDomain[] {new ProtectionDomain(null, new Permissions())});
      Policy policy = Policy.getPolicy();
      // Grants everything to the other domains, so only the empty context above can cause a
      // denial.
      Policy.setPolicy(new Policy()
      {
         public boolean implies(ProtectionDomain domain, Permission permission)
         {
            return true;
         }
      });
      System.setSecurityManager(new SecurityManager());
      try
      {
         // Passing true runs the static initialiser; the test passes if that throws nothing.
         AccessController.doPrivileged((PrivilegedExceptionAction<Class<?>>)
            () -> Class.forName("oracle.win.com.Automation", true, loader), unprivileged);
      }
      finally
      {
         // Restored in finally so that later tests run without a security manager.
         System.setSecurityManager(null);
         Policy.setPolicy(policy);
      }
   }

   @Test
   public void propertiesOfEveryType() throws COMException
   {
      bag.SetProperty("z", true);
      bag.SetProperty("b", (byte)-7);
      bag.SetProperty("c", 'q');
      bag.SetProperty("s", (short)-300);
      bag.SetProperty("i", 70000);
      bag.SetProperty("f", 1.5f);
      bag.SetProperty("d", -2.25);
      bag.SetProperty("str", "text");
      bag.SetProperty("cy", price);
      bag.SetProperty("l", 1L << 40);
      bag.SetProperty("date", when);
      // Currency is compared through int64 and Calendar through millis, because the returned
      // objects are new instances.
      Object[] expected = {true, (byte)-7, 'q', (short)-300, 70000, 1.5f, -2.25, "text", 123456L, 1L << 40, 1700000000123L};
      assertArrayEquals(expected,
         new Object[] {bag.GetProperty("z", z), bag.GetProperty("b", b), bag.GetProperty("c", c), bag.GetProperty("s", s),
            bag.GetProperty("i", i), bag.GetProperty("f", f), bag.GetProperty("d", d), bag.GetProperty("str", str),
            bag.GetProperty("cy", cy).int64, bag.GetProperty("l", l), bag.GetProperty("date", date).getTimeInMillis()});
      // GetProperty both returns the value and stores it in the array, so the second assertion
      // checks the stored copies.
      assertArrayEquals(expected,
         new Object[] {z[0], b[0], c[0], s[0], i[0], f[0], d[0], str[0], cy[0].int64, l[0], date[0].getTimeInMillis()});
   }

   /** Queues key as the first argument of a new list. */
   private void key(String key)
   {
      bag.InitArg();
      bag.SetArg(key);
   }

   @Test
   public void argumentsAndInvoke() throws COMException
   {
      Automation item = new Automation("Stub.Bag");
      item.SetProperty("name", "inner");
      // Because key calls InitArg first, each Add sees exactly two arguments, the key and its
      // value.
      key("z"); bag.SetArg(true); bag.Invoke("Add");
      key("b"); bag.SetArg((byte)-7); bag.Invoke("Add");
      key("c"); bag.SetArg('q'); bag.Invoke("Add");
      key("s"); bag.SetArg((short)-300); bag.Invoke("Add");
      key("i"); bag.SetArg(70000); bag.Invoke("Add");
      key("f"); bag.SetArg(1.5f); bag.Invoke("Add");
      key("d"); bag.SetArg(-2.25); bag.Invoke("Add");
      key("str"); bag.SetArg("text"); bag.Invoke("Add");
      key("cy"); bag.SetArg(price); bag.Invoke("Add");
      key("a"); bag.SetArg(item); bag.Invoke("Add");
      key("l"); bag.SetArg(1L << 40); bag.Invoke("Add");
      key("date"); bag.SetArg(when); bag.Invoke("Add");
      // The bag's stored value stays usable after this Destroy, as the later read of name through
      // a[0] shows.
      item.Destroy();
      key("z"); bag.Invoke("Item", z);
      key("b"); bag.Invoke("Item", b);
      key("c"); bag.Invoke("Item", c);
      key("s"); bag.Invoke("Item", s);
      key("i"); bag.Invoke("Item", i);
      key("f"); bag.Invoke("Item", f);
      key("d"); bag.Invoke("Item", d);
      key("str"); bag.Invoke("Item", str);
      key("cy"); bag.Invoke("Item", cy);
      key("a"); bag.Invoke("Item", a);
      key("l"); bag.Invoke("Item", l);
      key("date"); bag.Invoke("Item", date);
      assertArrayEquals(new Object[] {true, (byte)-7, 'q', (short)-300, 70000, 1.5f, -2.25, "text", 123456L, "inner", 1L << 40, 1700000000123L},
         new Object[] {z[0], b[0], c[0], s[0], i[0], f[0], d[0], str[0], cy[0].int64, a[0].GetProperty("name", str), l[0],
            date[0].getTimeInMillis()});
      a[0].Destroy();
      bag.InitArg();
      // With an empty list, Count gives 12, one per Add above.
      bag.Invoke("Count", i);
      assertEquals(12, i[0]);
      // Arguments pile up until InitArg: a second Add without it has four.
      key("again");
      bag.SetArg(1);
      // This Add succeeds with two arguments, but Invoke leaves the list in place, so the next
      // SetArg calls append to it.
      bag.Invoke("Add");
      try
      {
         bag.SetArg("more");
         bag.SetArg(2);
         bag.Invoke("Add");
         fail();
      }
      catch (COMException e)
      {
         assertEquals(0x8002000E, e.hresult);
      }
   }

   @Test
   public void automationPropertyWorksOnTheSameBag() throws COMException
   {
      Automation inner = new Automation("Stub.Bag");
      bag.SetProperty("inner", inner);
      // The returned object reaches the same bag as inner, so a name set through it is visible
      // through inner.
      bag.GetProperty("inner", a).SetProperty("name", "deep");
      assertEquals("deep", inner.GetProperty("name", str));
      inner.Destroy();
      a[0].Destroy();
      // After both handles are destroyed, the property still yields the bag, so the outer bag
      // holds its own reference.
      assertEquals("deep", bag.GetProperty("inner", a).GetProperty("name", str));
      a[0].Destroy();
   }

   @Test
   public void failuresArriveAsCOMException() throws COMException
   {
      try
      {
         bag.GetProperty("missing", i);
         fail();
      }
      catch (COMException e)
      {
         assertEquals(0x80020006, e.hresult);
         // An unknown name carries no exception info, so source and description are not checked
         // here.
         assertFalse(e.excepInfo);
      }
      key("key");
      bag.SetArg(1);
      bag.Invoke("Add");
      try
      {
         // Without InitArg this repeats the list "key", 1; adding the same key again fails with
         // exception info naming the source and the key.
         bag.Invoke("Add");
         fail();
      }
      catch (COMException e)
      {
         assertEquals(0x80020009, e.hresult);
         assertTrue(e.excepInfo);
         assertEquals("Stub.Bag", e.source);
         assertTrue(e.description.contains("key"));
      }
   }
}
