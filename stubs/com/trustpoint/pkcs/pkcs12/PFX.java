// Stand-in for the PKCS #12 library's PFX: the encoded bytes of a key store file.
package com.trustpoint.pkcs.pkcs12;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PFX {
   byte[] encoded;

   /**
    * Reads the key store file. The format argument is not used: the JDK reads the binary form.
    */
   public void decode(String path, int format) throws IOException {
      this.encoded = Files.readAllBytes(Paths.get(path));
   }
}
