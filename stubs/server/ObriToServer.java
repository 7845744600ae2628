// Stand-in for the ObriTo server (the maker's own server program, not rebuilt here).
// A single-file program:  java stubs/server/ObriToServer.java PORT FOLDER
// It answers HTTP on 127.0.0.1:PORT in the listeners' protocol: a GET whose query is "ObriTo?" and the
// URL-encoded request (10-digit length, then "type=T&k=v..."); the reply is the 10-digit length, the
// text and the end marker (char)251, the marker counted in the length, in ISO-8859-1.
// Accounts are FOLDER/users.properties (code=password); the codes listed in FOLDER/revoked.txt are
// revoked. A file put in FOLDER/CODE is what the listener of that code receives.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ObriToServer implements HttpHandler
{
   private final File folder;

   public ObriToServer(File folder)
   {
      this.folder = folder;
   }

   public static void main(String[] args) throws Exception
   {
      int port = Integer.parseInt(args[0]);
      File folder = new File(args[1]).getAbsoluteFile();
      folder.mkdirs();
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", new ObriToServer(folder));
      server.start();
      System.out.println("ObriTo stand-in server on 127.0.0.1:" + port + ", folder " + folder);
   }

   public void handle(HttpExchange exchange)
   {
      String reply;
      try
      {
         reply = Answer(ReadRequest(exchange.getRequestURI().getRawQuery()));
      }
      catch (Exception exc)
      {
         reply = "ERROR - " + exc;
      }
      String text = reply + (char) 251;
      byte[] body = (String.format("%010d", text.length()) + text).getBytes(StandardCharsets.ISO_8859_1);
      try (OutputStream out = exchange.getResponseBody())
      {
         exchange.sendResponseHeaders(200, body.length);
         out.write(body);
      }
      catch (Exception exc)
      {
         System.out.println("Unable to reply: " + exc);
      }
   }

   // "ObriTo?" + URL-encoded (10-digit length + "type=T&k=v...") into its fields
   private static Map<String, String> ReadRequest(String query) throws Exception
   {
      String data = URLDecoder.decode(query.substring(query.indexOf('?') + 1), "UTF-8");
      data = data.substring(10, 10 + Integer.parseInt(data.substring(0, 10)));
      Map<String, String> request = new HashMap<String, String>();
      for (String field : data.split("&"))
      {
         int equals = field.indexOf('=');
         request.put(field.substring(0, equals), field.substring(equals + 1));
      }
      return request;
   }

   private String Answer(Map<String, String> request) throws Exception
   {
      String type = request.get("type");
      String code = request.get("code");
      System.out.println("Request " + request);

      if (type.equals("Login") || type.equals("CheckIP"))
      {
         if (IsRevoked(code))
            return "Code " + code + " has been revoked";
         if (type.equals("CheckIP"))
            return "OK";

         Properties users = new Properties();
         File usersFile = new File(folder, "users.properties");
         if (usersFile.exists())
            try (FileInputStream in = new FileInputStream(usersFile))
            {
               users.load(in);
            }
         if (!request.get("pass").equals(users.getProperty(code)))
            return "Invalid Login Code or Password";

         File monitor = new File(folder, code);
         monitor.mkdirs();
         return monitor.getPath();
      }

      File path = new File(request.get("path"));
      if (type.equals("GetFiles"))
      {
         File[] files = path.listFiles(File::isFile);
         if (files == null || files.length == 0)
            return "NoFiles";
         Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
         StringBuilder list = new StringBuilder("<files>");
         for (File file : files)
            list.append("<file>").append(file.getName()).append("</file>");
         return list.append("</files>").toString();
      }

      File file = new File(path, request.get("file"));
      if (type.equals("GetFile"))
         return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
      if (type.equals("Delete"))
      {
         Files.deleteIfExists(file.toPath());
         return "OK";
      }
      return "ERROR - Unknown request " + type;
   }

   private boolean IsRevoked(String code) throws Exception
   {
      File revoked = new File(folder, "revoked.txt");
      return revoked.exists() && Files.readAllLines(revoked.toPath()).stream().anyMatch(line -> line.trim().equals(code));
   }
}
