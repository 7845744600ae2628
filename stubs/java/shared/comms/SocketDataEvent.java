// Stand-in for the maker's shared comms library (not served): a data event carrying the transfer's percentage.
package shared.comms;

import java.util.EventObject;

public class SocketDataEvent extends EventObject
{
   private int percentage = 0;

   public SocketDataEvent(Object source)
   {
      super(source);
   }

   public void CalcPercentage(int done, int total)
   {
      percentage = total > 0 ? (int) (100L * done / total) : 0;
   }
}
