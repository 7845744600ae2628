// Stand-in for the maker's shared utils library (not served): unzipping.
package shared.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
   // writes the zip's first entry to destDir + name
   public static void UnzipFile(String zipPath, String destDir, String name) throws IOException
   {
      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath)))
      {
         if (zip.getNextEntry() == null)
            throw new IOException("No entry in zip file " + zipPath);
         Files.copy(zip, Paths.get(destDir + name), StandardCopyOption.REPLACE_EXISTING);
      }
   }
}
