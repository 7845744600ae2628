// Stand-in for the maker's network utilities (not served): this machine's address and name.
package utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetParms
{
   // [0] the first non-loopback IPv4 address (else loopback), [1] the host name
   public static String[] getNetworkInfo()
   {
      String address = InetAddress.getLoopbackAddress().getHostAddress();
      try
      {
         for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress inet : Collections.list(net.getInetAddresses()))
               if (inet instanceof Inet4Address && !inet.isLoopbackAddress())
                  return new String[] {inet.getHostAddress(), HostName()};
      }
      catch (Exception exc)
      {
      }
      return new String[] {address, HostName()};
   }

   private static String HostName()
   {
      try
      {
         return InetAddress.getLocalHost().getHostName();
      }
      catch (Exception exc)
      {
         return InetAddress.getLoopbackAddress().getHostName();
      }
   }
}
