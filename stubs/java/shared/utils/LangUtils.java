// Stand-in for the maker's shared utils library (not served): stack traces as text.
package shared.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LangUtils
{
   public static String StackTrace2String(String preString, Exception exc)
   {
      if (exc == null)
         return preString;
      StringWriter writer = new StringWriter();
      exc.printStackTrace(new PrintWriter(writer));
      return preString + "\n" + writer;
   }
}
