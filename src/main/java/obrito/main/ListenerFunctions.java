/*
 * Turns requests that arrive as strings into local actions. The data is written to files in a Temp
 * folder under the working directory and may be converted by external scripts run as processes.
 * The result is then sent to a printer, opened in the desktop's default application, or browsed.
 * Each print job runs on its own new thread, so callers return once setup is done. The Listener
 * passed in supplies the target PrintService and receives progress and error text through
 * UpdateDisplay. GetStartEnd must fill the shared script prefix and suffix before any command is
 * built, and PrintFile and PrintPDFFile lock on the class, so jobs from several threads print one
 * after another.
 */
package obrito.main;

import com.gnostice.pdfone.PdfException;
import com.gnostice.pdfone.PdfPrinter;
import com.jidesoft.combobox.ColorChooserPanel;
import com.jidesoft.dialog.JideOptionPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.swing.JDialog;

import org.apache.commons.io.FilenameUtils;

import shared.utils.FileUtils;
import shared.utils.ForcedAcceptPrintService;
import shared.utils.ZipUtils;

/**
 * Every member is static; the only shared mutable state is the script prefix and suffix held in
 * the two fields below.
 */
public class ListenerFunctions {
    /**
     * Null marks that GetStartEnd has not run yet; a command built before then would begin with
     * the text "null".
     */
    private static String start = null;
    /**
     * Stays empty except on Windows, where GetStartEnd sets it to ".bat".
     */
    private static String end = "";

    /**
     * Fills the prefix and suffix only on the first call, while start is still null. For example,
     * "pcl2pswr" becomes "./pcl2pswr.bat" on Windows and "./pcl2pswr" elsewhere. Commands for
     * gsprint.exe use only the prefix.
     */
    private static void GetStartEnd() {
        if (start == null) {
            start = "./";
            // The OS name is lower-cased first, so any name beginning "Windows" matches regardless
            // of case.
            if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                end = ".bat";
            }
        }
    }

    /**
     * Returns as soon as the thread starts. PrintFile reports its own failures through the
     * listener display, so the caller never sees them as exceptions.
     */
    private static synchronized void StartPrintThread(final File psFile, final Listener server) throws Exception {
        Thread printThread = new Thread(new Runnable() {
            public void run() {
                PrintFile(psFile, server);
            }
        });
        printThread.start();
    }

    /**
     * On any OS whose name is not exactly "Linux" (case ignored), the PostScript file goes through
     * PerformGSPrint. On Linux it falls back to PrintFile. run() cannot throw checked exceptions,
     * so failures on the first path are logged and displayed here.
     */
    private static synchronized void StartGDIPrintThread(final File psFile, final Listener server) throws Exception {
        Thread printThread = new Thread(new Runnable() {
            public void run() {

                if (!System.getProperty("os.name").equalsIgnoreCase("Linux")) {
                    try {
                        PerformGSPrint(psFile, server);
                    } catch (Exception e) {
                        ObriTo.LogErrData("Could not print Document", e);
                        e.printStackTrace();
                        server.UpdateDisplay("Could not print Document - " + e.getMessage());
                    }

                } else {
                    PrintFile(psFile, server);
                }
            }
        });
        printThread.start();
    }

    /**
     * Same split as StartGDIPrintThread, but the non-Linux path prints in landscape through
     * PerformGSLandPrint.
     */
    private static synchronized void StartGDILandPrintThread(final File psFile, final Listener server) throws Exception {
        Thread printThread = new Thread(new Runnable() {
            public void run() {

                if (!System.getProperty("os.name").equalsIgnoreCase("Linux")) {
                    try {
                        PerformGSLandPrint(psFile, server);
                    } catch (Exception e) {
                        ObriTo.LogErrData("Could not print Document", e);
                        e.printStackTrace();
                        server.UpdateDisplay("Could not print Document - " + e.getMessage());
                    }

                } else {
                    PrintFile(psFile, server);
                }
            }
        });
        printThread.start();
    }

    /**
     * Public entry that runs PrintPDFFile on a new thread and returns immediately.
     */
    public static synchronized void StartPDFPrintThread(final File pdfFile, final Listener server) throws Exception {
        Thread printThread = new Thread(new Runnable() {
            public void run() {
                PrintPDFFile(pdfFile, server);
            }
        });
        printThread.start();
    }

    /**
     * Loads the PDF, selects the printer whose name matches the listener's print service, and
     * prints. PdfException and PrinterException get their own messages. Any other exception, such
     * as a NullPointerException when there is no print service, still passes through the finally
     * block and is reported by the outer catch.
     */
    public static synchronized void PrintPDFFile(File printFile, Listener server) {
        try {
            server.UpdateDisplay("Printing Data...");
            PdfPrinter printer = new PdfPrinter();
            try {
                printer.loadDocument(printFile);
                printer.setSelectedPrinterName(server.GetPrintService().getName());
                printer.setPageSize(2);

                server.UpdateDisplay("Sending to Printer...");

                printer.setPageScale(2);
                printer.setPageMargins(new double[]{20.0, 20.0, 20.0, 20.0}, 4);
                printer.print("-", 1);
            } catch (PdfException e) {
                ObriTo.LogErrData("Could not print Document - PDF Exception", e);
                e.printStackTrace();

                server.UpdateDisplay("Could not print Document - PDF Exception " + e.getMessage());
            } catch (PrinterException e) {
                ObriTo.LogErrData("Could not print Document - Print Exception", e);
                e.printStackTrace();
                server.UpdateDisplay("Could not print Document - Print Exception " + e.getMessage());
            } finally {
                // Runs whether or not printing succeeded, so the loaded document is always
                // released.
                printer.closeDocument();
            }
        } catch (Exception e) {
            ObriTo.LogErrData("Could not print Document - Exception", e);
            e.printStackTrace();
            server.UpdateDisplay("Could not print Document - Exception " + e.getMessage());
        }
    }

    /**
     * Streams the file to the listener's print service and reports job events on the display.
     * Because the method is static synchronized, a thread waiting in the retry loop below holds
     * the class lock, and other print threads wait for it.
     */
    public static synchronized void PrintFile(File printFile, Listener server) {
        FileInputStream fis = null;
        try {

            server.UpdateDisplay("Print Data Received from Server, Processing...");

            PrintService service = server.GetPrintService();
            if (service != null) {

                DocPrintJob job = service.createPrintJob();

                // These callbacks come from the print service as the job progresses, possibly
                // after print() has returned.
                PrintJobListener pjListener = new PrintJobAdapter() {
                    public void printDataTransferCompleted(PrintJobEvent e) {
                        server.UpdateDisplay("Job Transferred to Printer...");
                    }

                    public void printJobCompleted(PrintJobEvent e) {
                        server.UpdateDisplay("Print Job Complete.");
                    }

                    public void printJobRequiresAttention(PrintJobEvent e) {
                        server.UpdateDisplay("Error Printing - The Printer Requires Attention - " + e.toString());
                    }

                    public void printJobFailed(PrintJobEvent e) {
                        server.UpdateDisplay("Error Printing - Print Job Failed - " + e.toString());
                    }

                };
                job.addPrintJobListener(pjListener);
                fis = new FileInputStream(printFile);
                // AUTOSENSE leaves format detection to the service, and the empty attribute sets
                // keep the service's defaults.
                DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
                PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
                DocAttributeSet das = new HashDocAttributeSet();
                Doc doc = new SimpleDoc(fis, flavor, das);
                try {
                    job.print(doc, pras);
                } catch (PrintException pe) {
                    String printMessage = pe.getMessage();
                    // Only a failure whose message contains "accepting job" is retried; any other
                    // PrintException is rethrown to the outer catch, which logs and displays it.
                    if (printMessage.indexOf("accepting job") != -1) {

                        // Each attempt creates a fresh job, passes it to
                        // ForcedAcceptPrintService.setupPrintJob and prints the same doc. A
                        // success breaks out of the loop. A failure with the same text sleeps one
                        // second and tries again, with no attempt limit, and any other failure is
                        // rethrown.
                        while (printMessage.indexOf("accepting job") != -1) {
                            //wait until available
                            try {
                                //need to make a new job as the old JOB is now dead!!!!!!
                                job = service.createPrintJob();
                                ForcedAcceptPrintService.setupPrintJob(job);
                                job.print(doc, pras);
                                break;
                            } catch (PrintException e) {
                                if (e.getMessage().indexOf("accepting job") != -1) {
                                    Thread.sleep(1000);
                                    printMessage = e.getMessage();
                                } else {
                                    throw e;
                                }
                            }
                        }

                    } else {
                        throw pe;
                    }
                }
            } else {
                server.UpdateDisplay("Unable to Print Document - No Print Service");
            }
        } catch (Exception e) {
            ObriTo.LogErrData("Could not print Document", e);
            e.printStackTrace();
            server.UpdateDisplay("Could not print Document - " + e.getMessage());
        } finally {
            // fis stays null when there is no print service or the stream never opened; close
            // errors are ignored so they cannot hide the earlier outcome.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Throws before writing anything when there is no print service. Otherwise the data is saved
     * with line endings converted and handed to a print thread, so the caller sees only setup
     * failures.
     */
    public static void RawPrint(String data, Listener server) throws Exception {

        server.UpdateDisplay("Print Data Received from Server, Processing...");

        if (server.GetPrintService() == null) {
            throw new Exception("Unable to Print Document - No Print Service");
        }

        server.UpdateDisplay("Saving Print Data to File...");

        File printFile = SaveDataToFile(data, ".prt", true);

        StartPrintThread(printFile, server);
    }

    /**
     * Saves the PCL, converts it to PostScript with an external script, then prints on a thread.
     * GDI chooses the gsprint path over plain PrintFile.
     */
    public static void PCLPrint(String data, Listener server, boolean GDI) throws Exception {
        server.UpdateDisplay("Print Data Received from Server, Processing...");

        if (server.GetPrintService() == null) {
            throw new Exception("Unable to Print Document - No Print Service");
        }

        server.UpdateDisplay("Saving PCL Data to File...");
        File pclFile = SaveDataToFile(data, ".pcl", true);

        server.UpdateDisplay("Converting PCL to Postscript...");
        GetStartEnd();

        // The output sits beside the input with the same base name; for example, TMP123.pcl gives
        // TMP123.ps.
        String psFilePath = pclFile.getParent() + System.getProperty("file.separator") + FileUtils.GetFileNameNoExt(pclFile.getName()) + ".ps";
        // On Windows this yields "./pcl2pswr.bat ./Temp/TMP123.pcl ./Temp/TMP123.ps".
        String cmdString = start + "pcl2pswr" + end + " " + GetTempFilePath(pclFile.getPath()) + " " + GetTempFilePath(psFilePath);
        RunProcess(cmdString);

        File psFile = new File(psFilePath);
        // Success is judged only by whether the output file exists after RunProcess returns.
        if (!psFile.exists()) {
            throw new Exception("The file pcl2ps conversion has failed. Converted File not found");
        }

        if (GDI) {
            StartGDIPrintThread(psFile, server);
        } else {
            StartPrintThread(psFile, server);
        }
    }

    /**
     * Needs no print service: converts the PCL to PDF and opens it in the desktop's default
     * application. Desktop.getDesktop throws where desktop actions are unsupported.
     */
    public static void PCLPDF(String data, Listener server) throws Exception {
        server.UpdateDisplay("PCL Data to PDF Data Received from Server, Processing...");

        server.UpdateDisplay("Saving PCL Data to File...");
        File pclFile = SaveDataToFile(data, ".pcl", true);
        File pdfFile = SavePCLDataToPDF(pclFile, server);

        server.UpdateDisplay("Opening PDF File...");
        Desktop.getDesktop().open(pdfFile);
    }

    /**
     * The PDF is saved without line-ending conversion, so binary content is written unchanged. It
     * is written before the print-service check, unlike in RawPrint.
     */
    public static void PrintPDF(String data, Listener server) throws Exception {
        server.UpdateDisplay("Saving PDF Data to File...");
        File pdfFile = SaveDataToFile(data, ".pdf", false);

        server.UpdateDisplay("Print Data Received from Server, Processing...");

        if (server.GetPrintService() == null) {
            throw new Exception("Unable to Print Document - No Print Service");
        }

        server.UpdateDisplay("Converting PDF to Postscript...");
        GetStartEnd();

        String psFilePath = pdfFile.getParent() + System.getProperty("file.separator") + FileUtils.GetFileNameNoExt(pdfFile.getName()) + ".ps";
        String cmdString = start + "pdf2pswr" + end + " " + GetTempFilePath(pdfFile.getPath()) + " " + GetTempFilePath(psFilePath);
        RunProcess(cmdString);

        File psFile = new File(psFilePath);
        if (!psFile.exists()) {
            throw new Exception("The file pdf2ps conversion has failed. Converted File not found");
        }

        // PDFs always take the GDI thread, which on Linux falls back to PrintFile.
        StartGDIPrintThread(psFile, server);
    }

    /**
     * Saves the zip and extracts it into the same Temp folder. It then reads back the file whose
     * name is the zip's base name, so TMP9.zip is read from Temp/TMP9, and returns its content as
     * text.
     */
    public static String UnzipFile(String data, Listener server) throws Exception {
        server.UpdateDisplay("Zip Data Received, Unzipping...");
        File zipFile = SaveDataToFile(data, ".zip", false);

        String fileNameNoExt = FileUtils.GetFileNameNoExt(zipFile.getName());
        String zipPath = zipFile.getParent() + System.getProperty("file.separator");
        ZipUtils.UnzipFile(zipFile.getAbsolutePath(), zipPath, fileNameNoExt);

        File file = new File(zipPath + fileNameNoExt);

        // The extracted file is removed when the JVM exits, like the saved zip.
        file.deleteOnExit();

        // ISO-8859-1 maps each byte to one char, so binary content survives as a string.
        return FileUtils.ReadFileData(file, 50, "ISO-8859-1");
    }

    /**
     * Saves the PDF bytes unchanged and opens them in the desktop's default application.
     */
    public static void OpenPDF(String data, Listener server) throws Exception {
        server.UpdateDisplay("PDF Data Received from Server, Processing...");
        File pdfFile = SaveDataToFile(data, ".pdf", false);

        server.UpdateDisplay("Opening PDF File...");
        Desktop.getDesktop().open(pdfFile);
    }

    public static void OpenURL(String data, Listener server) throws Exception {
        server.UpdateDisplay("URL Recieved from server, processing...");
        if (!data.startsWith("http://") && !data.startsWith("https://")) {
            data = "http://" + data;
        }
        URI url = new URI(data);
        Desktop.getDesktop().browse(url);
    }

    /**
     * Writes the string to Temp under the working directory and returns that file. When
     * removeHeader is true, each LF is replaced with CR LF first.
     */
    public static File SaveDataToFile(String data, String ext, boolean removeHeader) throws Exception {

        // createTempFile is used only to obtain a name such as TMP123.pcl in the system temp
        // directory. That file is deleted at once, and the data is written under the same name in
        // user.dir/Temp instead.
        File dataFile = File.createTempFile("TMP", ext);
        String fileName = dataFile.getName();
        dataFile.delete();

        dataFile = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "Temp" + System.getProperty("file.separator") + fileName);

        if (removeHeader) {
            //convert LF line endings to CR LF
            data = data.replaceAll(String.valueOf('\n'), "\r\n");
        }
        // ISO-8859-1 writes each char from U+0000 to U+00FF as a single byte, so strings that
        // carry raw bytes round-trip to disk.
        org.apache.commons.io.FileUtils.writeStringToFile(dataFile, data, "ISO-8859-1");

        // The saved file is removed when the JVM exits.
        dataFile.deleteOnExit();

        return dataFile;
    }

    /**
     * Converts a saved PCL file to a PDF beside it. For example, TMP5.pcl gives TMP5.pdf via
     * "./pcl2pdfwr.bat ./Temp/TMP5.pcl ./Temp/TMP5.pdf" on Windows. It throws if no PDF appears.
     */
    private static File SavePCLDataToPDF(File pclFile, Listener server) throws Exception {
        String pdfFilePath = pclFile.getParent() + System.getProperty("file.separator") + FileUtils.GetFileNameNoExt(pclFile.getName()) + ".pdf";

        server.UpdateDisplay("Converting PCL to PDF...");
        GetStartEnd();

        String cmdString = start + "pcl2pdfwr" + end + " " + GetTempFilePath(pclFile.getPath()) + " " + GetTempFilePath(pdfFilePath);
        RunProcess(cmdString);

        File pdfFile = new File(pdfFilePath);

        if (!pdfFile.exists()) {
            throw new Exception("The file pcl2pdf conversion has failed. Converted File not found");
        }

        return pdfFile;
    }

    /**
     * Starts the process and returns at once; its output is not read and its end is not awaited.
     */
    private static void RunProcessNoWaiting(String cmdString) throws Exception {
        Runtime rt = Runtime.getRuntime();

        rt.exec(cmdString);

    }

    /**
     * Runs a command to completion and logs the command, the error output and the standard output.
     * The process exit status is not returned, and exec or read failures propagate to the caller.
     */
    private static void RunProcess(String cmdString) throws Exception {
        // have to get the std error and output, so that the cmd doesnt hang

        Runtime rt = Runtime.getRuntime();

        ObriTo.LogData("command=" + cmdString);
        Process proc = rt.exec(cmdString);
        Thread.sleep(200);
        InputStream stderr = proc.getErrorStream();
        InputStreamReader isr = new InputStreamReader(stderr);
        BufferedReader brerr = new BufferedReader(isr);

        InputStream stdin = proc.getInputStream();
        InputStreamReader isin = new InputStreamReader(stdin);
        BufferedReader brin = new BufferedReader(isin);

        // the output is read beside the error output, so that neither pipe fills
        final StringBuilder inputString = new StringBuilder();
        // Each line is appended after a newline, so the logged text starts with one.
        Thread outputReader = new Thread(new Runnable() {
            public void run() {
                brin.lines().forEach(line -> inputString.append("\n").append(line));
            }
        });
        outputReader.start();

        String line = null;

        String errString = "";
        while ((line = brerr.readLine()) != null) {
            errString = errString + "\n" + line;
        }

        brerr.close();

        ObriTo.LogData("Error output\n" + errString);

        // Joining before the stream is closed and logged ensures the captured output is complete.
        outputReader.join();
        brin.close();

        ObriTo.LogData("output\n" + inputString);

        // Waiting comes last, after both pipes have reached end of stream.
        proc.waitFor();
    }

    /**
     * Reads the current default printer's name before switching the default to the given name, and
     * returns that old name so callers can restore it.
     */
    private static String SetDefaultPrinter(String name) throws Exception {
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        String defaultPrinter = defaultService.getName();

        String cmdString = "RUNDLL32.EXE PRINTUI.DLL, PrintUIEntry /y /n \"" + name + "\"";

        RunProcess(cmdString);

        return defaultPrinter;
    }

    /**
     * Prints a PostScript file with gsprint on the listener's printer. For long enough names, the
     * system default printer is temporarily switched to that printer and restored afterwards.
     */
    private static void PerformGSPrint(File psFile, Listener server) throws Exception {
        String defaultPrinter = null;
        String cmdString = null;
        server.UpdateDisplay("GDI Print Request...");
        try {
            //Get the Name of the actual Printer
            String printerName = server.GetPrintService().getName();

            // Only names longer than 8 characters cause the default printer to change; shorter
            // names print without touching it.
            if (printerName.length() > 8) {
                //set the DEFAULT printer to this printer
                defaultPrinter = SetDefaultPrinter(printerName);
            }

            server.UpdateDisplay("Converting to GDI, and printing...");
            GetStartEnd();

            // The suffix is not used here, so on Windows this yields ./gsprint.exe -color -printer
            // "Name" ./Temp/TMP1.ps.
            cmdString = start + "gsprint.exe -color -printer \"" + printerName + "\" " + GetTempFilePath(psFile.getPath());

            RunProcessNoWaiting(cmdString);
        } finally {
            //restore the original default printer
            if (defaultPrinter != null) {
                cmdString = "RUNDLL32.EXE PRINTUI.DLL, PrintUIEntry /y /n \"" + defaultPrinter + "\"";

                RunProcess(cmdString);
            }
        }
    }

    /**
     * Keeps only the file name and puts it under ./Temp/, so C:\app\Temp\TMP1.pcl becomes
     * ./Temp/TMP1.pcl. This path matches SaveDataToFile's location when resolved from the working
     * directory.
     */
    private static String GetTempFilePath(String filePath) {
        return "./Temp/" + FilenameUtils.getName(filePath);
    }

    /**
     * Same steps as PerformGSPrint, with -landscape added to the gsprint command.
     */
    private static void PerformGSLandPrint(File psFile, Listener server) throws Exception {
        String defaultPrinter = null;
        String cmdString = null;
        server.UpdateDisplay("GDI Print Request...");
        try {
            //Get the Name of the actual Printer
            String printerName = server.GetPrintService().getName();

            if (printerName.length() > 8) {
                //set the DEFAULT printer to this printer
                defaultPrinter = SetDefaultPrinter(printerName);
            }

            server.UpdateDisplay("Converting to GDI, and printing...");
            GetStartEnd();

            cmdString = start + "gsprint.exe -color -landscape -printer \"" + printerName + "\" " + GetTempFilePath(psFile.getPath());

            RunProcessNoWaiting(cmdString);
        } finally {
            //restore the original default printer
            if (defaultPrinter != null) {
                cmdString = "RUNDLL32.EXE PRINTUI.DLL, PrintUIEntry /y /n \"" + defaultPrinter + "\"";

                RunProcess(cmdString);
            }
        }
    }

    /**
     * Builds "Client.Info" followed by groups that start with U+00FD; within a group, U+00FC
     * separates the two values. A 1920x1080 screen gives the group "1920" U+00FC "1080". The
     * groups are screen size, then Java vendor and version, then OS name and version, and last the
     * UUID alone.
     */
    public static String GetClientInfo(String UUID) {
        Dimension dmScr = Toolkit.getDefaultToolkit().getScreenSize();
        String strVendor = System.getProperty("java.vendor");
        String strVMver = System.getProperty("java.version");
        String strOSName = System.getProperty("os.name");
        String strOSVer = System.getProperty("os.version");
        //Create format string
        return "Client.Info" + String.valueOf('\u00fd') + dmScr.width + String.valueOf('\u00fc') + dmScr.height + String.valueOf('\u00fd') + strVendor + String.valueOf('\u00fc') + strVMver + String.valueOf('\u00fd') + strOSName + String.valueOf('\u00fc') + strOSVer + String.valueOf('\u00fd') + UUID;
    }


    /**
     * Shows a colour chooser in a modal dialog and returns the picked colour, or null when the
     * dialog closes any other way. parent must be a Component, or the cast throws.
     */
    public static Color ShowColorPanel(Object parent, Color showColor) throws Exception {
        final ColorChooserPanel panel = new ColorChooserPanel(1, true, false);
        panel.setSelectedColor(showColor);

        final JideOptionPane optionPane = new JideOptionPane(panel, JideOptionPane.INFORMATION_MESSAGE);

        optionPane.setTitle("Please choose the desired colour...");

        // Setting the pane's value when the selection changes makes the dialog from createDialog
        // close, so one pick ends the dialog.
        panel.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                optionPane.setValue(panel.getSelectedColor());
            }
        });

        final JDialog dialog = optionPane.createDialog((Component) parent, ObriTo.productName);

        dialog.pack();

        // This call blocks until the modal dialog closes.
        dialog.setVisible(true);

        Color chooseColor = null;
        // A value that is not a Color means the dialog closed without a pick, so null is returned.
        if (optionPane.getValue() instanceof Color) {
            chooseColor = (Color) optionPane.getValue();
        }

        dialog.dispose();

        return chooseColor;
    }
}
