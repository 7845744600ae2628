// Stand-in for Gnostice PDFOne's PdfException (commercial, not served).
package com.gnostice.pdfone;

public class PdfException extends Exception
{
   public PdfException(String message)
   {
      super(message);
   }
}
