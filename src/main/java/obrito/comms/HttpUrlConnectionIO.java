package obrito.comms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

import shared.comms.SocketDataEvent;
import shared.comms.SocketDataEventListener;

import obrito.main.AppConfig;

import utils.BrowserProxyInfo;
import utils.ProxyUtils;

public class HttpUrlConnectionIO {
   private final static char TM = 251;             //end-of-message marker
   private URL url = null;
   private HttpURLConnection connection = null;
   private URLConnection urlConnection = null;
   private BufferedInputStream in = null;
   private BufferedOutputStream out = null;
   private String host;
   private String urlString;
   public String monitorPath = null;//the location where the monitor can be found
   private String localip;
   private boolean isConnected=false;
   private int bytesRead;
   private Object source = new Object();
   public boolean isCommunicating = false;
   private NumberFormat formatter = new DecimalFormat("0000000000");
   private SocketDataEvent dataEvent;
   public static final String SERVER_ENCODING = "ISO-8859-1";


//--------------------------------------------------------------------------
//Builds the server URL for the host name passed
//--------------------------------------------------------------------------
   public HttpUrlConnectionIO(String hostName){
      setHost(hostName);
      initialize();
   }

   public void setHost(String hostName){
      host = hostName;
      urlString = "http://" + host + "?ObriTo";
   }

   private void initialize() {
      dataEvent = new SocketDataEvent(source);
   }


//--------------------------------------------------------------------------
//Allows to get the local address of the connection
//--------------------------------------------------------------------------
   public String getLocalAddress(){
      return localip;
   }


//--------------------------------------------------------------------------
//Allows to get the host name to which the connection was created
//--------------------------------------------------------------------------
   public String getHost(){
      return host;
   }


//--------------------------------------------------------------------------
//Allows to check if the connection is open
//--------------------------------------------------------------------------
   public boolean IsConnected(){
      if (connection == null) return false;
      if (in == null) return false;
      return true;
   }


//--------------------------------------------------------------------------
//Returns the number of bytes available to be read
//--------------------------------------------------------------------------
   public int available() throws IOException{
      return in.available();
   }


//--------------------------------------------------------------------------
//Opens the connection to the server and reads the monitor path header
//--------------------------------------------------------------------------
   public void connect(SocketDataEventListener socketObject) throws Exception{
      if (socketObject != null) {
         fireConnectingEvent(socketObject);
      }
      InetAddress ownIP = InetAddress.getLocalHost();
      localip = ownIP.getHostAddress();
      OpenConnection(urlString);
      this.monitorPath = connection.getHeaderField("monitorPath");
      if (socketObject != null) fireConnectEvent(socketObject);
   }


//--------------------------------------------------------------------------
//Logs in with the code and password; the reply is the monitor path or the
//server's refusal
//--------------------------------------------------------------------------
   public void connect(SocketDataEventListener socketObject, String login, String password) throws Exception{
      if (socketObject != null) {
         fireConnectingEvent(socketObject);
      }
      this.monitorPath = writeLength("type=Login&code=" + login + "&pass=" + password, socketObject);
      if (socketObject != null) fireConnectEvent(socketObject);
   }


//--------------------------------------------------------------------------
//Opens a URL connection, retrying up to 10 times at 2 second intervals
//--------------------------------------------------------------------------
   private void OpenConnection(String data) throws Exception{
      url = new URL(data);
      urlConnection = url.openConnection();
      urlConnection.setDefaultUseCaches(false);
      urlConnection.setUseCaches(false);
      urlConnection.setRequestProperty("Cache-Control", "max-age=0,no-cache");
      urlConnection.setRequestProperty("Pragma", "no-cache");
      int connectAttempts = 0;
      checkProxy(AppConfig.GetProxyParms(), urlConnection);
      while (true) {
         if (connectAttempts > 10) {
            break;
         }
         connectAttempts++;
         System.out.println("Connecting to URL - " + data + " Attempt " + connectAttempts);
         if (connectAttempts > 1) {
            synchronized (this) {
               wait(2000);
            }
         }
         try {
            urlConnection.connect();
         }
         catch (Exception exc) {
            System.out.println("Unable to connect " + exc.getMessage());
            continue;
         }
         connection = (HttpURLConnection) urlConnection;
         if (connection.getResponseCode() == 400) {
            throw new Exception(connection.getResponseMessage());
         }
         if (connection.getResponseCode() == 200) {
            break;
         }
         System.out.println("Unable to Connect Response Code " + connection.getResponseCode());
      }
      if (connectAttempts > 10) {
         System.out.println("Unable to Establish Connection throwing Exception");
         throw new Exception("Unable to Connect to Server");
      }
      in = new BufferedInputStream(connection.getInputStream());
      isConnected = true;
   }


   private void CloseConnection() {
      try {
         if (in != null) {
            in.close();
         }
         if (connection != null) {
            connection.disconnect();
         }
      }
      catch (Exception e) {
      }
      isConnected = false;
   }


//--------------------------------------------------------------------------
//Fires the disconnecting and disconnect events
//--------------------------------------------------------------------------
   public void disconnect(SocketDataEventListener socketObject) throws IOException{
      if (socketObject != null) {
         fireDisconnectingEvent(socketObject);
      }
      if (socketObject != null) {
         fireDisconnectEvent(socketObject);
      }
   }


   //--------------------------------------------------------------------------
   //Sends the length-prefixed request and returns the server's reply
   //--------------------------------------------------------------------------
   public String writeLength(String wrObjStr, SocketDataEventListener socketObject) throws Exception{
      String writeStr = null;
      try {
         //are we communicating with server
         isCommunicating = true;
         if (wrObjStr != null){
            int iLength = wrObjStr.length();
            String requestLength = formatter.format(iLength);
            writeStr = requestLength + wrObjStr;
            if (socketObject != null) {
               dataEvent.CalcPercentage(iLength, writeStr.length());
               fireSendDataEvent(socketObject);
            }
         }
         write(writeStr, socketObject);
         String returnString = readLength(socketObject);
         CloseConnection();
         return returnString;
      } catch (Exception exc) {
         System.out.println("write error" + exc.getMessage());
         throw exc;
      } finally {
         isCommunicating = false;
      }
   }


   //--------------------------------------------------------------------------
   //Sends the request through the length-prefixed exchange and returns the reply
   //--------------------------------------------------------------------------
   public String writeString(String wrObjStr, SocketDataEventListener socketObject) throws Exception{
      return writeLength(wrObjStr, socketObject);
   }


   //--------------------------------------------------------------------------
   //Fetches a file of the monitor folder into a temporary file. Returns null if nothing came back.
   //--------------------------------------------------------------------------
   public File GetFile(SocketDataEventListener socketObject, String fileName) throws Exception{
      String data = writeLength("type=GetFile&path=" + monitorPath + "&file=" + fileName, socketObject);
      if (data == null || data.equals("")) {
         return null;
      }
      File file = File.createTempFile("TMP", ".dat");
      file.deleteOnExit();
      FileUtils.writeStringToFile(file, data, SERVER_ENCODING);
      return file;
   }


   //--------------------------------------------------------------------------
   //Returns the string read from the connection. Returns null if nothing could be read.
   //--------------------------------------------------------------------------
   public String readLength(SocketDataEventListener socketObject) throws Exception{
      String returnStr = "";
      isCommunicating = true;
      try {
         String slenToRead = read(10);
         if (slenToRead == null) {
            return slenToRead;
         } //done first 10 chars
         int lenToRead = Integer.parseInt(slenToRead);
         int lenReadSoFar = 0;
         while (lenReadSoFar < lenToRead) {
            String retString = "";
            int readCount = lenToRead - lenReadSoFar;
            if (readCount >= 10000) {
               readCount = 10000;
            }
            retString = read(readCount);
            lenReadSoFar += bytesRead;
            if (socketObject != null) {
               dataEvent.CalcPercentage(lenReadSoFar, lenToRead);
               fireReceiveDataEvent(socketObject);
            }
            if (retString == null) {
               setTimeOut(0);
               return retString;
            }
            returnStr += retString;
         }
         setTimeOut(0);
         if (returnStr.endsWith("" + TM)) {
            returnStr = returnStr.substring(0, returnStr.length() - 1);
         }
      } catch (Exception exc) {
         System.out.print("read error" + exc.getMessage());
         throw exc;
      } finally {
         isCommunicating = false;
         if (in != null) {
            in.close();
         }
      }
      return returnStr;
   }


//--------------------------------------------------------------------------
//----------------Private or Public Functions-------------------------------
//--------------------------------------------------------------------------


//--------------------------------------------------------------------------
//Sends the data URL-encoded in the query string of a new connection
//--------------------------------------------------------------------------
   public void write(String data, SocketDataEventListener socketObject) throws Exception{
      if (socketObject != null) {
         fireWriteDataEvent(socketObject, data);
      }
      String sendUrlString = urlString + "?";
      sendUrlString += URLEncoder.encode(data);
      OpenConnection(sendUrlString);
   }


//--------------------------------------------------------------------------
//Does nothing; no timeout is applied to the connection
//--------------------------------------------------------------------------
   public void setTimeOut(int timeout) throws Exception{
   }


//--------------------------------------------------------------------------
//Reads a number of bytes
//--------------------------------------------------------------------------
   public String read(int bytelen){
      String bufferstr = null;
      try{
         System.out.println("Reading...");
         byte[] buffer = new byte[bytelen];
         int count = readBytes(buffer);
         bufferstr = new String(buffer, 0, count, SERVER_ENCODING);

         System.out.println("Read " + bufferstr);
      } catch(Exception exc) {
         return null;
      }
      return bufferstr;
   }


//--------------------------------------------------------------------------
//Returns the number of bytes read from the connection, or -1 if the stream
//has ended or an error occurred.
//--------------------------------------------------------------------------
   public int readBytes(byte[] returnBuffer){

      try {
         int readStatus = in.read();
         if (readStatus < 0) {
            return -1;
         }
         byte first = (byte) readStatus;
         int count = in.available();
         if (count > returnBuffer.length - 1) {
            count = returnBuffer.length - 1;//take 1 off for the first byte already read
         }
         byte[] readbuffer = new byte[count];
         count = in.read(readbuffer, 0, count);
         returnBuffer[0] = first;//add the char already read in to start
         if (readbuffer != null) {
            System.arraycopy(readbuffer, 0, returnBuffer, 1, count);
         }
         count++;//add 1 for the char already read
         bytesRead = count;
         return count;
      }catch(Exception exc){
         return -1;
      }
   }


//--------------------------------------------------------------------------

//This is for firing events
   private void fireConnectEvent(SocketDataEventListener socketObject) {
      Object[] listeners = socketObject.getSocketListeners();
      for (int i = 0; i < listeners.length; i++) {
         if (listeners[i] == SocketDataEventListener.class) {
            ( (SocketDataEventListener) listeners[i + 1]).connectOccured();
            break;
         }
      }
   }

   private void fireConnectingEvent(SocketDataEventListener socketObject) {
      Object[] listeners = socketObject.getSocketListeners();
      for (int i = 0; i < listeners.length; i++) {
         if (listeners[i] == SocketDataEventListener.class) {
            ( (SocketDataEventListener) listeners[i + 1]).connectingOccured();
            break;
         }
      }
   }

   private void fireDisconnectEvent(SocketDataEventListener socketObject) {
      Object[] listeners = socketObject.getSocketListeners();
      for (int i = 0; i < listeners.length; i++) {
         if (listeners[i] == SocketDataEventListener.class) {
            ( (SocketDataEventListener) listeners[i + 1]).disconnectOccured();
            break;
         }
      }
   }

   private void fireDisconnectingEvent(SocketDataEventListener socketObject) {
      Object[] listeners = socketObject.getSocketListeners();
      for (int i = 0; i < listeners.length; i++) {
         if (listeners[i] == SocketDataEventListener.class) {
            ( (SocketDataEventListener) listeners[i + 1]).disconnectingOccured();
            break;
         }
      }
   }

   private void fireWriteDataEvent(SocketDataEventListener socketObject,
                                   String data) {
      Object[] listeners = socketObject.getSocketListeners();
      for (int i = 0; i < listeners.length; i++) {
         if (listeners[i] == SocketDataEventListener.class) {
            ( (SocketDataEventListener) listeners[i + 1]).writeOccured(data);
            break;
         }
      }
   }

   private void fireReceiveDataEvent(SocketDataEventListener socketObject) {
      Object[] listeners = socketObject.getSocketListeners();
      for (int i = 0; i < listeners.length; i++) {
         if (listeners[i] == SocketDataEventListener.class) {
            ( (SocketDataEventListener) listeners[i + 1]).receiveDataOccurred(dataEvent);
            break;
         }
      }
   }

   private void fireSendDataEvent(SocketDataEventListener socketObject) {
      Object[] listeners = socketObject.getSocketListeners();
      for (int i = 0; i < listeners.length; i++) {
         if (listeners[i] == SocketDataEventListener.class) {
            ( (SocketDataEventListener) listeners[i + 1]).sendDataOccurred(dataEvent);
            break;
         }
      }
   }

   private void fireProgressEvent(SocketDataEventListener socketObject,
                                  int value, String data) {
      Object[] listeners = socketObject.getSocketListeners();
      for (int i = 0; i < listeners.length; i++) {
         if (listeners[i] == SocketDataEventListener.class) {
            ( (SocketDataEventListener) listeners[i + 1]).progressOccurred(data,
               value);
            break;
         }
      }
   }

   private void UpdateProgress(int value, String data,
                               SocketDataEventListener socketObject) {
      if (socketObject != null) {
         fireProgressEvent(socketObject, value, data);
      }
   }

//--------------------------------------------------------------------------
// check for proxy settings
// if proxy requires authentication add property to connection
//--------------------------------------------------------------------------
   public static void checkProxy(String[] proxyParms, URLConnection conn) {

      String proxyServer;
      String proxyPort;

      if (proxyParms == null) return;
      if (proxyParms[0] == null) return;
      if (proxyParms[1] == null) return;
      if (proxyParms[2] == null) proxyParms[2] = "";
      if (proxyParms[3] == null) proxyParms[3] = "";
      proxyServer = proxyParms[0];
      proxyPort = proxyParms[1];
      if (proxyServer.equals("") || proxyPort.equals("")) {
         BrowserProxyInfo browserInfo = ProxyUtils.getBrowserProxyInfo();
         if (browserInfo.getType() == 1) {
            if (browserInfo.getHttpHost() != null &&
                browserInfo.getHttpPort() != -1) {
               proxyServer = browserInfo.getHttpHost();
               proxyPort = String.valueOf(browserInfo.getHttpPort());
            }
            else {
               return;
            }
         }
         else {
            return;
         }
      }
      System.getProperties().put("http.proxyHost", proxyServer);
      System.getProperties().put("http.proxyPort", proxyPort);
      if (!proxyParms[2].equals("")) {
         String password = proxyParms[2] + ":" + proxyParms[3];
         Base64.Encoder encoder = Base64.getEncoder();
         String encodedPassword = encoder.encodeToString(password.getBytes());
         conn.setRequestProperty("Proxy-Authorization",
         "Basic " + encodedPassword);
      }
   }

}
