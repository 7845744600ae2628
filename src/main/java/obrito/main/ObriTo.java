/*
 * Starts the application: it activates the licences for the UI and PDF libraries, sets the look
 * and feel, loads fallback and user configuration, and opens log files in the working directory.
 * It holds a file lock so that only one instance runs, optionally waits on an update splash, and
 * then builds the Workspace and its tray on the Swing event thread. The static loggers stay null
 * until main creates them, so each Log method does nothing before then. The lock is held until
 * ReleaseStartupLock.
 */
package obrito.main;

import UNIBASE_UPDATER.Forms.UniSplash;

import com.gnostice.pdfone.PDFOne;
import com.jidesoft.utils.Lm;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;

import shared.utils.LangUtils;

public class ObriTo
{
   public static String webPath = "http://updates.example/Software/ObriTo/update/";
   public static String version = "05.00.29";
   public static String webPort = "2399";
   public static String interval = "5";
   public static String productName = "ObriTo";
   private static FileLock lock;
   public static Workspace space;

   private static Logger logger;
   private static Logger commsLogger;
   private static Logger errLogger;

   private static FileHandler logfh;
   private static FileHandler logfc;
   private static FileHandler errlogfh;

	//=========================================================================
	public static void main(String[] args)
	{
		 try
		 {
			  // Activate JIDE and PDFOne licenses
			  Lm.verifyLicense("Example Company", "PROJECT", "LICENSE_KEY_PLACEHOLDER");
			  PDFOne.activate("ACTIVATION_KEY_PLACEHOLDER","PRODUCT_KEY_PLACEHOLDER");

			  Workspace.SetJIDELAF();

			  AppConfig.ReadFallbacks(AppConfig.class.getResourceAsStream("fallbacks.xml"));

			  SimpleFormatter formatter;

			  String homeDir = System.getProperty("user.dir") + System.getProperty("file.separator");

			  // The debug and comms logs are created only when the first argument is exactly
			  // logging; otherwise LogData and LogCommsData stay silent.
			  if (args.length > 0)
			     if (args[0].equals("logging"))
			     {
			        // This is to setup global debug logger for the application.
			        File h = new File(homeDir);

   			     if (!h.exists())
   			        h.mkdirs();

   		        logger = Logger.getLogger("ObriToLog");
   		        // Opened with append set to false, so each run overwrites the previous log.
   		        logfh = new FileHandler(homeDir + "ObriTo.log", false);

   	         logger.addHandler(logfh);
   	         logger.setLevel(Level.ALL);

   	         formatter = new SimpleFormatter();
   	         logfh.setFormatter(formatter);
   	         logger.log(Level.WARNING, "Starting");

   	         commsLogger = Logger.getLogger("ObriToCommsLog");
   	         logfc = new FileHandler(homeDir + "UniJackcomms.log", false);
   	         commsLogger.addHandler(logfc);
   	         commsLogger.setLevel(Level.ALL);
   	         logfc.setFormatter(formatter);
   	         commsLogger.log(Level.WARNING, "Starting");
			     }

			  // The error log is created on every start, so LogErrData works for the rest of the
			  // run.
			  errLogger = Logger.getLogger("ObriToErrLog");
           errlogfh=new FileHandler(homeDir + "UniJackerr.log", false);
           errLogger.addHandler(errlogfh);
           errLogger.setLevel(Level.ALL);
           formatter = new SimpleFormatter();
           errlogfh.setFormatter(formatter);
           errLogger.log(Level.SEVERE, "Starting");

   	      // Single instance check via file lock
   	      File lockFile = new File(homeDir + "session.unj");
   	      FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();

   	      try
   	      {
      	      // tryLock returns null when another process holds the lock and throws when this JVM
      	      // already holds it; both cases show the dialog and exit. The channel is left open
      	      // because closing it would release the lock.
      	      lock = channel.tryLock();

      	      if (lock == null)
      	         throw(new Exception("Lock cannot be made"));
   	      }
   	      catch (Exception exc)
   	      {
   	         Workspace.ShowErrorDialog(null, "An Instance of Obrito is already running.", null);
   	         System.exit(0);
   	      }

			  AppConfig.ReadConfig();

			  // Check for updates
           if (Boolean.valueOf(AppConfig.getProperty("autoUpdate", String.valueOf(true)))) {
             // Runs only when autoUpdate is absent or equals true ignoring case; the product name,
             // version and settings file name are passed joined by tildes.
             UniSplash splash = new UniSplash(null, productName + "~Version " + version + "~settings.xml", AppConfig.getProperty("WebPath", webPath),
                                                System.getProperty("user.dir") + System.getProperty("file.separator"), AppConfig.GetProxyParms(), version);
             splash.setVisible(true);

             // Blocks main, polling every 100 ms until the splash hides itself; interruptions are
             // ignored.
             while (splash.isVisible())
               try {
                 Thread.sleep(100L);
               } catch (Exception e) {
               }
             splash = null;
}
			  // The Workspace and tray are built on the event dispatch thread, only after the lock
			  // and configuration are in place.
			  SwingUtilities.invokeLater(new Runnable()
			  {
			     public void run()
			     {
		           space = new Workspace();
			        // Set up Tray
		           space.CreateTray();
			     }
			  });
		 }
		 catch(Exception exc)
		 {
		    // Any startup failure, including failing to create a log file, ends here in an error
		    // dialog.
		    Workspace.ShowErrorDialog(null, "Unable to Load " + productName, exc);
		 }
	}

	//=========================================================================
	public static void ReleaseStartupLock()
	{
      // Returns at once when main never obtained a lock; exceptions from release are swallowed.
      if (lock == null)
         return;

      try
      {
         lock.release();
      }
      catch (Exception exc) {}
	}
	//=========================================================================
   public static synchronized void LogData(String logData)
   {
      // Synchronized on the class, so log calls from several threads run one at a time.
      if (logger != null)
         logger.log(Level.WARNING, logData);
   }
	//=========================================================================
   public static synchronized void LogCommsData(String logData)
   {
      if (commsLogger != null)
         commsLogger.log(Level.INFO, logData);
   }
	//=========================================================================
   public static synchronized void LogErrData(String preString, Exception exc)
   {
      if (errLogger != null)
         errLogger.log(Level.SEVERE, LangUtils.StackTrace2String(preString, exc));
   }
//=========================================================================
}
