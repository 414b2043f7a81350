import oracle.win.com.Automation;
import oracle.win.com.COMException;

/**
* Drives a Stub.Bag, the class that the stand-in for orawcom10 serves: a property, then Add, Item
* and Count with queued arguments.
*/
public class Example
{
   public static void main(String[] args) throws COMException
   {
      Automation bag = new Automation("Stub.Bag");
      bag.SetProperty("Title", "Shopping");
      System.out.println("Title: " + bag.GetProperty("Title", new String[1]));

      bag.InitArg();
      bag.SetArg("apples");
      bag.SetArg(12);
      bag.Invoke("Add");
      bag.InitArg();
      bag.SetArg("pears");
      bag.SetArg(2.5);
      bag.Invoke("Add");

      double[] pears = new double[1];
      bag.InitArg();
      bag.SetArg("pears");
      bag.Invoke("Item", pears);
      int[] count = new int[1];
      bag.InitArg();
      bag.Invoke("Count", count);
      System.out.println("pears: " + pears[0] + ", values held: " + count[0]);
      bag.Destroy();
   }
}
