// Stand-in for the maker's proxy utilities (not served): the desktop's proxy, read from http_proxy.
package utils;

import java.net.URI;

public class ProxyUtils
{
   public static BrowserProxyInfo getBrowserProxyInfo()
   {
      String proxy = System.getenv("http_proxy");
      if (proxy != null) try
      {
         URI uri = new URI(proxy.contains("://") ? proxy : "http://" + proxy);
         if (uri.getHost() != null)
            return new BrowserProxyInfo(1, uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
      }
      catch (Exception exc)
      {
      }
      return new BrowserProxyInfo(0, null, -1);
   }
}
