// Stand-in for the maker's shared utils library (not served): colour conversions.
package shared.utils;

import java.awt.Color;

public class ConvertUtils
{
   // Excel's standard colour index, entries 1 to 9
   private static final Color[] EXCEL_COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
      Color.YELLOW, Color.MAGENTA, Color.CYAN, new Color(128, 0, 0)};

   // "r,g,b"; "null" for no colour
   public static String GetColorAsStr(Color c)
   {
      if (c == null)
         return "null";
      return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
   }

   // reads "r,g,b" back; null when the text is no colour
   public static Color GetColor(String value)
   {
      String[] parts = value.split(",");
      try
      {
         return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
      }
      catch (Exception exc)
      {
         return null;
      }
   }

   // the one-character colour code that ends a "ScreenMessage" header
   public static Color GetGenExcelColor(String code)
   {
      if (code == null || code.length() != 1 || code.charAt(0) < '1' || code.charAt(0) > '9')
         return null;
      return EXCEL_COLORS[code.charAt(0) - '1'];
   }
}
