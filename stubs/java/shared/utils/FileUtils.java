// Stand-in for the maker's shared utils library (not served): file reading and names.
package shared.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils
{
   // the whole file as text, retried with a short pause while it can't be read
   public static String ReadFileData(File file, int attempts, String encoding) throws IOException
   {
      for (int i = 0; i < attempts; i++)
      {
         try
         {
            return new String(Files.readAllBytes(file.toPath()), encoding);
         }
         catch (IOException exc)
         {
            try
            {
               Thread.sleep(100);
            }
            catch (InterruptedException ie)
            {
               break;
            }
         }
      }
      throw new IOException("Unable to read file " + file.getPath());
   }

   public static String GetFileNameNoExt(String name)
   {
      int dot = name.lastIndexOf('.');
      return dot < 0 ? name : name.substring(0, dot);
   }
}
