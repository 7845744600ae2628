// Stand-in for the maker's shared utils library (not served): it leaves the job as it is, and the
// caller's loop retries until the printer accepts jobs again.
package shared.utils;

import javax.print.DocPrintJob;

public class ForcedAcceptPrintService
{
   public static void setupPrintJob(DocPrintJob job)
   {
   }
}
