// Stand-in for Gnostice PDFOne's PdfPrinter (commercial, not served): hands on to PDFBox, printing the
// PDF on the named print service through java.awt.print.PrinterJob, every page scaled to fit.
package com.gnostice.pdfone;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

public class PdfPrinter
{
   private PDDocument document;
   private String printerName;

   public void loadDocument(File file) throws PdfException
   {
      try
      {
         document = Loader.loadPDF(file);
      }
      catch (IOException exc)
      {
         throw new PdfException("Unable to load " + file.getName() + " - " + exc.getMessage());
      }
   }

   public void setSelectedPrinterName(String name)
   {
      printerName = name;
   }

   // page size, scale and margins: the stand-in always scales each page to fit the printer's page
   public void setPageSize(int pageSize)
   {
   }

   public void setPageScale(int pageScale)
   {
   }

   public void setPageMargins(double[] margins, int unit)
   {
   }

   // pageRange "-" is every page, the only range asked for
   public void print(String pageRange, int copies) throws PrinterException
   {
      PrinterJob job = PrinterJob.getPrinterJob();
      for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null))
         if (service.getName().equals(printerName))
            job.setPrintService(service);
      if (job.getPrintService() == null || !job.getPrintService().getName().equals(printerName))
         throw new PrinterException("Printer " + printerName + " not found");
      job.setPrintable(new PDFPrintable(document, Scaling.SCALE_TO_FIT));
      job.setCopies(copies);
      job.print();
   }

   // nothing to close when no document was loaded
   public void closeDocument() throws IOException
   {
      if (document != null)
         document.close();
   }
}
