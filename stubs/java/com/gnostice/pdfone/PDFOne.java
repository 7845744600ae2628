// Stand-in for Gnostice PDFOne's activation (commercial, not served): it accepts no key.
package com.gnostice.pdfone;

public class PDFOne
{
   public static void activate(String activationKey, String productKey)
   {
   }
}
