// Stand-in for the bar library: opens a bar (a zip) and reads its META-INF/MANIFEST.MF.
package com.blackberry.tools.bar;

import com.blackberry.tools.bar.internal.manifest.Manifest;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BarLibrary {
   private final Manifest manifest;

   private BarLibrary(Manifest manifest) {
      this.manifest = manifest;
   }

   public static BarLibrary createBarFromArchive(File bar) throws IOException {
      if(!bar.isFile()) {
         throw new IOException("No such bar file: " + bar);
      }
      try(ZipFile zip = new ZipFile(bar)) {
         ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF");
         if(entry == null) {
            throw new IOException("No META-INF/MANIFEST.MF in " + bar);
         }
         Manifest manifest = new Manifest();
         manifest.read(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
         return new BarLibrary(manifest);
      }
   }

   public IManifest getManifest() {
      return this.manifest;
   }
}
