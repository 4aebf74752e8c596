// Stand-in for the bar packaging tool: with "-metafolder DIR BAR" it writes BAR as a zip that
// holds each file of DIR under META-INF/.
package net.rim.tools.bar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BarPackager {
   public static void main(String[] args) {
      File metaFolder = null;
      for(int i = 0; i < args.length - 1; ++i) {
         if(args[i].equals("-metafolder")) {
            metaFolder = new File(args[++i]);
         }
      }
      File bar = new File(args[args.length - 1]);
      File[] files = metaFolder == null ? null : metaFolder.listFiles(File::isFile);
      if(files == null) {
         System.err.println("BarPackager: no metafolder " + metaFolder);
         System.exit(1);
      }
      try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar))) {
         for(File f : files) {
            zip.putNextEntry(new ZipEntry("META-INF/" + f.getName()));
            zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
         }
      } catch (IOException e) {
         System.err.println("BarPackager: cannot write " + bar + ": " + e.getMessage());
         System.exit(1);
      }
   }
}
