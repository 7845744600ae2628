/*
 * Keeps one server connection alive over HTTP, polls a monitored path for files, downloads each
 * file, hands its contents to note display, URL opening or printing, and then deletes it on the
 * server. All configuration sits in one Properties map, which the constructors, printer setup,
 * note list and GetXML share. StartListener starts a reader thread running run(): a login loop,
 * checks on the monitor path, then a polling loop. Sleep waits on the reader thread's monitor, so
 * StartListener can wake it early. The stopServer flag, set by StopListener or Disconnect, ends
 * each retry loop, and print jobs are serialized through the synchronized PrintData.
 */
package obrito.main;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.awt.Color;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import shared.comms.SocketDataEvent;
import shared.comms.SocketDataEventListener;
import shared.utils.ConvertUtils;

import obrito.comms.HttpUrlConnectionIO;

/**
 * Runs as the reader thread's Runnable and, as a SocketDataEventListener, receives connect,
 * disconnect and progress callbacks from the HttpUrlConnectionIO it passes itself to.
 */
public class Listener implements Runnable, SocketDataEventListener {

   // local variables
   private Thread reader = null;
   /**
    * Created anew at the start of each run(), and null before the first run, so every status check
    * tests it for null first.
    */
   private HttpUrlConnectionIO comms;
   /**
    * Written by the connect and disconnect callbacks, UpdateConnectPanel and Disconnect, and read
    * from other threads, hence volatile.
    */
   private volatile boolean connected = false;
   private volatile boolean isConnecting = false;
   /**
    * True only while the reader thread is blocked inside Sleep.
    */
   public volatile boolean sleeping = false;
   /**
    * Accumulates newline-prefixed status lines and is emptied by ClearDisplay whenever the
    * connection state changes.
    */
   private StringBuffer statusDisplay = new StringBuffer();
   private Boolean printActive = Boolean.FALSE;
   /**
    * Holds only this object, added in Initialize, and getSocketListeners hands out its raw pair
    * array.
    */
   private EventListenerList listenerList = new EventListenerList();
   /**
    * Host read at the start of run(), passed to AppConfig.GetNextFallback as the base when
    * rotating hosts.
    */
   private String baseHost;
   /**
    * Counts GetNextHost calls since the last reset: the first call keeps the current host, and
    * later calls wait and rotate to a fallback.
    */
   private int connectAttempts = 0;
   
   /**
    * Mixes string settings with objects: "PrintService" holds a PrintService and "Notes" holds an
    * ArrayList, which getProperty treats as absent because they are not Strings.
    */
   private Properties properties = null;
   public volatile boolean stopServer = false;

   /**
    * Hashtable clone copies the map but not its values, so key changes here leave the caller's
    * props untouched.
    */
   public Listener(Properties props) throws Exception{
      properties = (Properties)props.clone();
      Initialize();
   }

   /**
    * Load server configuration from an XML element.
    *
    * @param element XML element to parse
    * @throws Exception Exception thrown if unable to read an element
    */
   public Listener(Element element) throws Exception{
      // Reads <server name port> and its first <login host user pass> child; without a <login>
      // element item(0) is null and the attribute read throws.
      properties = new Properties();
      properties.put("Name", element.getAttribute("name").trim());
      properties.put("Port", element.getAttribute("port").trim());
      NodeList nodes = element.getElementsByTagName("login");
      Element subElement = (Element)nodes.item(0);
      properties.put("Host", subElement.getAttribute("host").trim());
      properties.put("Login", subElement.getAttribute("user").trim());
      properties.put("Password", subElement.getAttribute("pass").trim());

      // The optional <printer> and <noteColor> elements keep the text of their first occurrence;
      // absent ones are filled in later by Initialize.
      String[] propArray = { "printer", "noteColor"};
      for(int i=0; i<propArray.length; i++){
      nodes=element.getElementsByTagName(propArray[i]);
         if(nodes.getLength()>0){
            subElement = (Element)nodes.item(0);
            properties.put(propArray[i],
            ((Text) subElement.getFirstChild()).getData().trim());
         }
      }
      // GetNotes creates and stores the list on first use, so notes added here end up inside
      // properties.
      ArrayList<Note> noteList = GetNotes();
      nodes=element.getElementsByTagName("notes");
      // Notes are read only when exactly one <notes> element exists; zero or several skip them
      // all.
      if(nodes.getLength()==1){
         subElement = (Element)nodes.item(0);
         nodes=subElement.getElementsByTagName("note");
         for(int i=0; i<nodes.getLength(); i++){
            Element noteElement = (Element)nodes.item(i);
            try{
               Note note = new Note(noteElement);

               noteList.add(note);
            }catch(Exception exc){
               // a note whose file is gone is left out, the listener loads
               ObriTo.LogErrData("Unable to read a note", exc);
            }
         }
      }
      // Runs after properties are filled, so printer and colour defaults only apply to keys the
      // XML did not supply.
      Initialize();
   }

   /**
    * Unlike AddNote, this appends without a duplicate check and without writing the config.
    */
   public void AddOldNote(String[] notes, String alertType, String alertData) throws Exception{
      ArrayList<Note> list = GetNotes();
      list.add(new Note(notes, alertType, alertData));
   }

   /**
    * Order matters: the default printer lookup can take up to about ten seconds and, on failure,
    * stores "Unknown", which SetPrintService then treats as no printer. A failure here is shown in
    * a dialog, while a bad named printer only reaches the status display.
    */
   private void Initialize() throws Exception{
      if (!properties.containsKey("printer")) try{
         GetDefaultPrinter();
      }catch (Exception exc){
         Workspace.ShowErrorDialog(null, exc.getMessage(), exc);
      }
      if (!properties.containsKey("noteColor"))
         SetNoteColor(new Color(153, 204, 255));
      if (properties.containsKey("printer")) try{
      SetPrintService((String) properties.get("printer"));
      }catch (Exception exc){
         UpdateDisplay(exc.getMessage());
      }

      listenerList.add(SocketDataEventListener.class, this);
   }
   

   /****************************************/
   // Socket Listening Routines
   /****************************************/
   @Override
   public void receiveDataOccurred(SocketDataEvent e){}

   @Override
   public void sendDataOccurred(SocketDataEvent e){}

   @Override
   public void progressOccurred(String progDesc, int progValue){
      // For example, progress ("Getting\nfile", 42) shows as "Getting file42%".
      UpdateDisplay(progDesc.replaceAll("\n", " ") + String.valueOf(progValue)
      + "%");
   }

   @Override
   public void writeOccured(String data){}

   @Override
   public void connectOccured(){
      // Sets the flag before ClearDisplay, so the display reports the connection as established if
      // comms also reports connected.
      connected = true;
      ClearDisplay();
      ObriTo.space.UpdateConnectionStatus(false, true, this);
   }

   @Override
   public void connectingOccured(){}

   @Override
   public void disconnectOccured(){
      connected = false;
      ClearDisplay();
      // Passes true as the first flag, where connectOccured passes false.
      ObriTo.space.UpdateConnectionStatus(true, true, this);
   }
   
   @Override
   public void disconnectingOccured(){}

   @Override
   public Object[] getSocketListeners(){
      return listenerList.getListenerList();
   }
   /**
    * Retrieve the default print service
    */
private void GetDefaultPrinter() throws Exception{
   // Asks for the default service up to ten times, waiting one second on this object's monitor
   // between tries, and keeps the first non-null result's name.
   PrintService service = null;
   int attemptCount = 0;
   while (attemptCount < 10){
      attemptCount++;
      service = PrintServiceLookup.lookupDefaultPrintService();
      if (service == null) synchronized (this)  {
         this.wait(1000);
      }
      else{
         properties.put("printer", service.getName());
         break;
      }
   }
     // After ten empty lookups "Unknown" is stored before throwing, so later code finds a printer
     // key and skips it as no printer.
     if (service == null){
      properties.put("printer", "Unknown");
      throw new Exception(
            "There are no default printers set for your computer\n"
            + "until one is set, printing will be disabled.");
   }
}

   /**
    * Set the printer to use for printing
    * @param name Name of the print service
    * @throws Exception Exception setting print service
    */
private void SetPrintService(String name) throws Exception{
      
	// remove the current print service
	if (properties.containsKey("PrintService"))
		properties.remove("PrintService");
	
	// no name
   if(name.equals("Unknown")) return;
   
   // create attributes
   PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
   // A null flavor with an empty attribute set asks for every installed print service.
   DocFlavor flavor = null;
   final PrintService[] printService = PrintServiceLookup
            .lookupPrintServices(flavor, pras);
    
	// find printer
   for (int i = 0; i < printService.length; i++){
      // Exact, case-sensitive name match; the first matching service is stored.
      if (printService[i].getName().equals(name)){
         properties.put("PrintService", printService[i]);
         break;
      }
   }
   
   // printer not found
   if (!properties.containsKey("PrintService")){
		// When the name is not found, the default printer is resolved and bound instead, and the
		// exception still reaches the caller to report the fallback. If the default is "Unknown",
		// the recursive call returns early with no service bound.
		GetDefaultPrinter();
		SetPrintService((String)properties.get("printer"));
		throw new Exception("Could not find Printer " + name +
			" Reverting to Default");
   }
   }

   /**
    * Return the printer currently being used
    * @return Current printer
    */
   public PrintService GetPrintService(){
      // Null means printing has no service, either because the printer is "Unknown" or none was
      // bound.
      if(properties.containsKey("PrintService"))
         return (PrintService)properties.get("PrintService");
      else
         return null;
   }

   /**
    * Set the color notes should show up as
    * @param c Color to display notes
    */
   public void SetNoteColor(Color c){
      // Stored as a string so GetXML can write it out and the XML constructor can read it back.
      properties.put("noteColor", ConvertUtils.GetColorAsStr(c));
   }

   /**
    * Set the printer to use for printing
    * @param name Name of the print service
    * @throws Exception Exception setting print service
    */
   public void SetPrinter(String name) throws Exception{
      // The name is stored first, but on the fallback path GetDefaultPrinter overwrites it with
      // the default's name.
      properties.put("printer", name);
      SetPrintService((String)properties.get("printer"));
   }

   /**
    * Return primary listening thread status
    * @return true if the listening thread is running
    */
   public boolean IsBusy(){
      if(reader == null || !reader.isAlive())
         return false;
      else
         return true;
   }

   /**
    * Return connnection status
    * @return Connection status
    */
   public boolean IsConnected(){
      // Requires the callback flag, a comms object and comms' own state to agree.
      if(!connected || comms==null || !comms.IsConnected())
         return false;
      else
         return true;
   }

   /**
    * Return connection status
    * @return Connecting Status
    */
   public boolean IsConnecting(){
      if(comms!=null && isConnecting)
         return true;
      else
         return false;
   }
   

   /**
    * Clear the Display when the connection state changes
    */
   public void ClearDisplay(){
      
      // Rebuilds the buffer to a single line reflecting the state at this moment.
      statusDisplay.delete(0, statusDisplay.length());
      if(IsConnected())
         UpdateDisplay("Connection Established, Listening...");
      else
         UpdateDisplay("Connection Lost.");
   }

   /**
    * Each update goes to the log with the server name, to the in-memory buffer and to the
    * workspace console.
    */
   public void UpdateDisplay(String dispStr){
         LogData(dispStr);
         statusDisplay.append("\n"+dispStr);
         Workspace.UpdateConsole(dispStr);
   }

   /**
    * Get the current status display
    * @return Status display string
    */
   public String GetDisplay(){
      return statusDisplay.toString();
   }
   
   /**
    * @return the notes
    */
@SuppressWarnings("unchecked")
public ArrayList<Note> GetNotes() {
   // The same list object is returned on every call, so callers change the stored notes by
   // changing it.
   ArrayList<Note> noteList = null;
   if(!properties.containsKey("Notes")){
      noteList = new ArrayList<Note>();
      properties.put("Notes", noteList);
   }else{
      noteList = (ArrayList<Note>)properties.get("Notes");
   }
   
   return noteList;
}	

/**
 * Delete a note from a server
 * @param note Note to delete
 */
public void DeleteNote(Note note){
	// contains and remove rely on Note.equals; the note's own Delete runs before it leaves the
	// list, and the config is then saved.
	ArrayList<Note>noteList=GetNotes();
	if(noteList.contains(note))  {
		note.Delete();
		noteList.remove(note);
		AppConfig.writeConfig();
	}
}

public void AddNote(Note note){
	ArrayList<Note>noteList=GetNotes();
	// A note already in the list is ignored and nothing is saved.
	if(!noteList.contains(note)){
		noteList.add(note);
		AppConfig.writeConfig();
	}
}

/**
 * A note that fails to display is logged and the loop goes on to the rest.
 */
private void ShowNotes(Note.Status status){
	ArrayList<Note> noteList = GetNotes();
	Note note = null;
	for(int i=0; i<noteList.size(); i++){
		note = noteList.get(i);
		if(note.GetStatus() == status){
			try{
				ObriTo.space.ShowNote(this, note);
			}catch(Exception exc){
				ObriTo.LogErrData("Unable to show note", exc);
			}
		}
	}
}

   /***********************************/
   // Run the Listening Function
   /***********************************/
   @Override
   public void run(){
	   
	   
      // disconnect and reconnect
      Disconnect("Initial Connection");
	  // Disconnect sets stopServer to true, so it must be cleared afterwards or no loop below
	  // would run.
	  stopServer = false;
      
      // open a connection to the server
      String processString;
      String lastMessage;
      int ipCheckCount;
      try{
		 // A new comms object for each run, pointed at the configured Host.
		 comms = new HttpUrlConnectionIO(GetProperty("Host"));
	     baseHost = comms.getHost();
	     connectAttempts = 0;

         // login connection
	     while(!stopServer){
	        // The first pass keeps the configured host; each retry waits a second and moves to a
	        // fallback host.
	        comms.setHost(GetNextHost());
	        try{
		        // A "File Lock" error in the returned monitor path is turned into an exception so
		        // it takes the retry path.
		        comms.connect(this, (String)properties.get("Login"),
		           	 (String)properties.get("Password"));
	        
		        // log error
		        if(comms.monitorPath != null && 
		        		comms.monitorPath.startsWith("ERROR - File Lock"))
		        	throw new Exception(comms.monitorPath);
		        
		        // if no error
	        	if(!connected){
	                // Only a change from disconnected updates the panel, so a connect callback
	                // that already set the flag is not repeated.
	                UpdateConnectPanel(true);
	            	ClearDisplay();
	        	}
	        	break;
	        }catch(Exception exc){
		           // Logs the failure, marks the panel disconnected and sleeps ConnectInterval
		           // seconds (or until woken) before retrying.
		           LogData("Unable to Login\r\n" + exc.getMessage());
	                UpdateConnectPanel(false);
	                UpdateDisplay("Unable to Login\r\n" + exc.getMessage());
	           Sleep(Integer.parseInt(
	    			  AppConfig.getProperty("ConnectInterval", ObriTo.interval)));
	        }
	     }
	     
	     // verify monitor path
	   if(comms.monitorPath==null || comms.monitorPath.equals(""))
		   throw new Exception("Unable to Get Monitor Path");
	   else if(comms.monitorPath.startsWith("Invalid"))
		   throw new Exception(comms.monitorPath);
	   else if(comms.monitorPath.contains("has been revoked"))
		   throw new Exception(comms.monitorPath);
	   else if(comms.monitorPath.startsWith("ERROR"))
		   throw new Exception(comms.monitorPath);
	   // Printed only after the path passed the null, "Invalid", revoked and "ERROR" checks, any
	   // of which ends the run through the catch below.
	   System.out.println(comms.monitorPath);
      }catch(Exception exc){
          // Any failure before polling ends the thread here, and Disconnect also sets stopServer.
          UpdateConnectPanel(false);
          UpdateDisplay("Unable to establish connection\r\n" +exc.getMessage());
          LogData("Unable to establish connection\r\n" + exc.getMessage());
		  Disconnect("Unable to establish connection\r\n" 
		    		+exc.getMessage());
		  return;
      }
      UpdateDisplay("Monitoring Directory "+comms.monitorPath);
      
      
    processString=null;
    // Pass counter: passes 1 to 4 send GetFiles, pass 5 sends CheckIP and resets the counter to 0.
    ipCheckCount = 0;
    lastMessage = null;
      while(!stopServer){
         ipCheckCount++;
         // Reset on each pass so its first request goes to the current host without a delay.
         connectAttempts=0;
         while(!stopServer){
            comms.setHost(GetNextHost());
            try{
               if(ipCheckCount % 5 == 0){
                  processString = comms.writeString(
                     "type=CheckIP&code="+properties.get("Login"), 
                     this);
                  ipCheckCount = 0;
               }else{
                  processString = comms.writeString(
                     "type=GetFiles&path="+comms.monitorPath, this);
               }
               // After a failed pass, the first success restores the connected state and display.
               if(!connected){
            	   ClearDisplay();
            	   UpdateConnectPanel(true);
               }
               break;
            }catch(Exception exc){
               LogData("Unable to Check for Files\r\n" + exc.getMessage());
               // Only the first failure after being connected is shown and changes the panel;
               // later failures are only logged.
               if(connected){
                  UpdateDisplay("Unable to Check for Files\r\n" + 
                                 exc.getMessage());
                  UpdateConnectPanel(false);
               }
               Sleep(Integer.parseInt(AppConfig.getProperty(
            		   "ConnectInterval", ObriTo.interval)));
            }
         }
         // A revoked response ends polling and becomes the disconnect reason; "OK" means there is
         // nothing to fetch.
         if(processString!= null && !processString.equals("")){
            if(processString.contains("has been revoked")){
               lastMessage = processString;
               break;
            }
            if(!processString.equals("OK"))
               ParseReturnData(processString);
         }
         Sleep(Integer.parseInt(
        		 AppConfig.getProperty("ConnectInterval", ObriTo.interval)));
      }
      // Reports the disconnect itself, then wakes any thread waiting on the reader monitor.
      this.disconnectOccured();
      synchronized(reader){reader.notifyAll();}
      if(lastMessage==null)
         lastMessage = "Stop Server";
      Disconnect(lastMessage);
   }
   
   /**
    * Sets the flag and refreshes the display, always with false as the first status flag.
    */
   private void UpdateConnectPanel(boolean value){
	      connected = value;
	      ClearDisplay();
	      ObriTo.space.UpdateConnectionStatus(false, false, this);
   }
   
   /**
    * Waits on the reader thread's monitor, so a notifyAll on that thread cuts the wait short. For
    * example, a ConnectInterval of 5 waits 5000 ms, and any exception, including an interrupt, is
    * ignored.
    */
   private void Sleep(int seconds){
      try{
	      synchronized(reader){
	    	 sleeping = true;
	         reader.wait(seconds*1000);
	         sleeping = false;
	      }
      }catch(Exception exc){}
   }
   
   /**
    * Prefixes every log line with the server's Name property.
    */
   private void LogData(String value){
	   String name = properties.get("Name").toString();
       ObriTo.LogData(name + " - " + value);
   }
   private void LogCommsData(String value){
	   String name = properties.get("Name").toString();
       ObriTo.LogCommsData(name + " - " + value);
   }
   /**
    * Closes comms only if it reports connected, clears the monitor path and raises stopServer so
    * every reader loop exits.
    */
   public void Disconnect(String value){
      LogData("disconnecting - " +value);
      if(comms!=null && comms.IsConnected())
        try{
        	comms.disconnect(this);
        }catch(Exception exc){
           UpdateDisplay("Unable to disconnect " + exc.getMessage());
        }
      UpdateDisplay("Disconnecting -" + value);
      if(comms!=null) comms.monitorPath = null;
      connected = false;
      stopServer = true;
   }
   
   /**
    * Start the listener thread
    * @param force Start a new listener thread even if one
    * is already running, which is stopped first
    */
   public void StartListener(boolean force){
	   try{
		   // Without force, a running reader thread is left as it is.
		   if(!force && (reader!=null && reader.isAlive()))
		      return;
		   if(reader!=null && reader.isAlive()){
		      // stop the running thread, wake it and wait for it to end
		      StopListener();
		      // Wakes a reader blocked in Sleep so it sees stopServer at once, then waits up to
		      // ten seconds for it to end; errors here are ignored.
		      synchronized(reader){reader.notifyAll();}
		      reader.join(10000L);
		   }
	   }catch(Exception exc){} // ignore
	   
	   // Unread notes are shown again on every start, before the new reader thread begins.
	   ShowNotes(Note.Status.UnRead);
	   // not running or force start
       reader = new Thread(this); 
       reader.start();
   }
   
   /**
    * Stop the listener thread
    */
   public void StopListener(){
      // Skipped when already stopped and no reader thread was ever made.
      if(stopServer && reader==null)
         return;
      
      UpdateDisplay("Sending a Stop Request...");
      LogData("Stop Request");
      stopServer = true;
   }
   /****************************/
   // Connection Functions
   /****************************/
   public String GetXML(){
      // Writes the same layout the XML constructor reads, escaping each value; missing properties
      // are written as empty strings.
      String returnString = "\r\n<server name=\"" + AppConfig.Escape(GetProperty("Name"));
      returnString+="\" port=\"" + AppConfig.Escape(GetProperty("Port")) + "\">";
      returnString+="\r\n<login host=\"" + AppConfig.Escape(GetProperty("Host"));
      returnString+="\" user=\"" + AppConfig.Escape(GetProperty("Login"));
      returnString+="\" pass=\"" + AppConfig.Escape(GetProperty("Password")) + "\"/>";
      String[] propArray = { "printer", "noteColor"};

      for(int i=0; i<propArray.length; i++)
      returnString+="\r\n<"+propArray[i]+">"+AppConfig.Escape(GetProperty(propArray[i]))+
         "</"+propArray[i]+">";
         // The <notes> block is written only when at least one note exists.
         ArrayList<Note> noteList = GetNotes();
         if(noteList.size()>0){
            returnString += "\r\n<notes>";
            Note note = null;
            for(int i=0; i<noteList.size(); i++){
               note = noteList.get(i);
               returnString += "\r\n" + note.GetXML();
            }
            returnString += "\r\n</notes>";
   }
   returnString += "\r\n</server>";
   return returnString;
}

/**
 * Retrieve a property value
 * @param propertyName Property to return
 * @return Property value, empty string if not found
 */
public String GetProperty(String propertyName){
   //need to use getProperty to catch defaults
   return properties.getProperty(propertyName, "");
}

/**
 * Set a property value for the Listener
 * @param propertyName Property to set
 * @param value Value to store
 */

public void SetProperty(String propertyName, String value){
   // Goes through put, so any String value, including an empty one, replaces the current one.
   properties.put(propertyName, value);
}

private void ParseReturnData(String data){
	   // A single trailing 'û' is removed before the empty and "NoFiles" checks.
	   if(data.endsWith("û"))
		   data = data.substring(0, data.length()-1);
	   if(data.equals("")){
		   LogCommsData("Empty String");
		   return;
	   }else if(data.equals("NoFiles")){
		   LogCommsData("No Files");
		   return;
	   }
       try{
           LogData("Data Received, Processing");
           DOMParser parser = new DOMParser();
           // do not resolve external entities or DTDs
           parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
           parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
           parser.parse(new InputSource(new StringReader(data)));
           Document configDoc = parser.getDocument();
           NodeList list = configDoc.getElementsByTagName("file");
           int count = list.getLength();
           Element element;
           for(int i = 0; i<count; i++){
              try{
                 element = (Element)list.item(i);
                 String fileName = ((Text)element.getFirstChild()).getData().trim();
        		 // Reset for each file so its first download request uses the current host.
        		 connectAttempts = 0;
                 File f = null;
                 
                 // get file
                 while(!stopServer){
                    // Retries until a download returns or stopServer is set; a null result is
                    // reported but still ends the loop.
                    comms.setHost(GetNextHost());
                    try{
                    	f = comms.GetFile(this, fileName);
                        if(f == null)
                           UpdateDisplay("Unable to get file from file - "+fileName);
                         break;
                    }catch(Exception exc){
	                   UpdateDisplay("Error Receiving File - "+exc.getMessage());
                    }
                 }
                 
   				// process file
	            if(f!=null){
                	// ISO-8859-1 maps each byte to one char, so binary payloads survive the trip
                	// through a String.
                	String fileData = FileUtils.readFileToString(f, "ISO-8859-1");
                	// Each file is processed on its own thread so the polling loop carries on at
                	// once.
                	StartProcessThread(fileData);
	            }

	           
   				// delete file
                 while(!stopServer){
                    // The delete request is sent whether or not the download produced a file, and
                    // it is retried until it succeeds or stopServer is set.
                    comms.setHost(GetNextHost());
                    try{
                       comms.writeString("type=Delete&path="+comms.monitorPath+
                          "&file="+fileName, this);
                       break;
                    }catch(Exception exc){
	                   UpdateDisplay("Error Deleting File - "+exc.getMessage());
                    }
                 }	        
              }catch(Exception exc){
                 ObriTo.LogErrData("Unable to Get Servers",exc);
                 exc.printStackTrace();
              }
           }
       }catch(Exception exc){
         ObriTo.LogErrData("Unable to parse XML Document\r\n"+data, exc);
       }
    }
   
   /**
    * For example, the first call after a reset returns the current host at once, and the second
    * waits one second on this object and returns AppConfig.GetNextFallback(baseHost, current
    * host).
    */
   public String GetNextHost(){
	   connectAttempts++;
	   if(connectAttempts == 1)
		   return comms.getHost();
	   else{
		   try{
			   synchronized(this){
				   this.wait(1000);
			   }
		   }catch(Exception exc){}
		   return AppConfig.GetNextFallback(baseHost, comms.getHost());
	   }
   }
private void StartProcessThread(String data){
    // Any exception from processing, including one from an empty file at charAt(0), is shown on
    // the status display instead of ending the caller.
    Thread t = new Thread(new Runnable(){
       @Override
public void run(){
          try{
             ProcessData(data);
          }catch(Exception exc){
			UpdateDisplay("Error Processing - "+exc.getMessage());
          }
       }
    });
    LogData("Starting Thread");
    t.start();
}
/**
 * A leading char 128 marks a command framed by a second char 128. For example, with char 128 shown
 * as #, "#PRINT#payload" gives messageStr "PRINT" and data "payload". Data without that leading
 * char is printed raw.
 */
private void ProcessData(String data)throws Exception{
   int nextpos;
   String messageStr;
   // check if message, else print it
   if(data.charAt(0) == ((char)128)){
      // With no closing char 128 the message matches no branch and is dropped at the final return.
      nextpos = data.indexOf(String.valueOf((char)128), 1);
      if(nextpos > -1){
         messageStr = data.substring(1, nextpos);
         data = data.substring(nextpos+1);
         
         // Text up to and including "UNZIP" is removed from the command, and the payload is
         // unzipped first; for example "UNZIPPRINT" becomes "PRINT".
         if(messageStr.contains("UNZIP")){
            messageStr = messageStr.substring(
               messageStr.indexOf("UNZIP")+5);
            data = ListenerFunctions.UnzipFile(data, this);
         }
         
         // screen messages
         if(messageStr.startsWith("ScreenMessage")){
        	 LogData("Screen Message Received");
        	 this.UpdateDisplay("Note Received from Server, Processing...");
        	 String color = null;
            if(!messageStr.equals("ScreenMessage") &&
               !messageStr.equals("ScreenMessageNoClose"))
            color = messageStr.substring(messageStr.length()-1);
            Note note = new Note(this, data, 
               messageStr.contains("NoClose"), color);
            // Refreshes the workspace's note view before the new note is shown.
            ObriTo.space.PerformServerOperation("NoteRefresh");
            ObriTo.space.ShowNote(this,note);
            return;
         }else if(messageStr.equalsIgnoreCase("URL")){
        	 LogData("URL Receieved");
        	 ListenerFunctions.OpenURL(data, this);
        	 return;
         }else if(messageStr.equalsIgnoreCase("PCLPRINT") ||
            messageStr.equalsIgnoreCase("PCLPRINTGDI")){
        	 LogData("PCL Print Receieved");
        	 PrintData(messageStr, data);
        	 return;
         }else if(messageStr.equalsIgnoreCase("PCLPDF")){
        	 LogData("PCL2PDF Receieved");
        	 PrintData(messageStr, data);
        	 return;
         }else if(messageStr.equalsIgnoreCase("OPENPDF")){
        	 LogData("Open PDF Received");
        	 ListenerFunctions.OpenPDF(data, this);
        	 return;
         }else if(messageStr.equalsIgnoreCase("PRINTPDF") ||
            messageStr.equalsIgnoreCase("PRINTPDFL")){
        	 LogData("Print PDF Received");
        	 PrintData(messageStr, data);
        	 return;
         }else if(messageStr.equalsIgnoreCase("PRINT")){
        	LogData("Print Received");
        	PrintData(messageStr, data);
        	 return;
         }
      }
      // unknown or invalid message
      return;
   }
   LogData("Raw Print Received");
   PrintData("PRINT", data);
}
/**
 * Being synchronized on this, print jobs from concurrent processing threads run one at a time. The
 * command name picks the ListenerFunctions routine, compared case-insensitively.
 */
private synchronized void PrintData(String messageStr, String data)
throws Exception{
	synchronized(printActive){
		try{
			printActive=true;
	         if(messageStr.equalsIgnoreCase("PCLPRINT"))
	              ListenerFunctions.PCLPrint(data, this,false);
	           else if(messageStr.equalsIgnoreCase("PCLPRINTGDI"))
	              ListenerFunctions.PCLPrint(data, this,true);
	           else if(messageStr.equalsIgnoreCase("PCLPDF"))
	              ListenerFunctions.PCLPDF(data, this);
	           else if(messageStr.equalsIgnoreCase("PRINTPDF"))
	               ListenerFunctions.PrintPDF(data, this);
	           else if(messageStr.equalsIgnoreCase("PRINTPDFL")){
	        	  // For PRINTPDFL the payload is saved to a temporary .pdf file, and that file is
	        	  // handed to ListenerFunctions.StartPDFPrintThread.
	        	  UpdateDisplay("Saving PDF Data to File...");
	              File pdfFile = ListenerFunctions.SaveDataToFile(
	                 data, ".pdf", false);
	              ListenerFunctions.StartPDFPrintThread(pdfFile, this);
	           }else if(messageStr.equalsIgnoreCase("PRINT"))
	              ListenerFunctions.RawPrint(data, this);
		}finally{
			printActive=false;
			printActive.notifyAll();
		}
	}
}
}
