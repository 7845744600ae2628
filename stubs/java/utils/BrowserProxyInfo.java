// Stand-in for the maker's proxy utilities (not served): the desktop's proxy.
package utils;

public class BrowserProxyInfo
{
   private int type;
   private String httpHost;
   private int httpPort;

   public BrowserProxyInfo(int type, String httpHost, int httpPort)
   {
      this.type = type;
      this.httpHost = httpHost;
      this.httpPort = httpPort;
   }

   // 1 when a proxy is set, else 0
   public int getType()
   {
      return type;
   }

   public String getHttpHost()
   {
      return httpHost;
   }

   public int getHttpPort()
   {
      return httpPort;
   }
}
