// Stand-in for the bar signing tool. One main serves four modes:
// - signing (the default): the last two arguments are the bar and the signer type. It signs
//   META-INF/MANIFEST.MF with the key store's key and writes the bar anew with
//   META-INF/<TYPE>.SIG and META-INF/<TYPE>.CRT. Type PBDT stands for the signing authority's
//   signature, which can't be had here: this stand-in makes it with the same key.
// - -verify: checks each META-INF/<TYPE>.SIG over the manifest with the key in <TYPE>.CRT.
// - -register and -linkcsk: the real tool talks to a signing authority and an account service,
//   which can't be had here. These send nothing: they check their files and print the outcome.
// Every other option takes a value, and only -keystore, -storepass and -bbidtoken are used.
// A failure prints why on standard error and calls System.exit(1).
package net.rim.device.codesigning.barsigner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BarSigner {
   private static final String MANIFEST = "META-INF/MANIFEST.MF";

   /**
    * The folder where the default key store, author.p12, is looked for.
    */
   public static String getLocalStorageDir() {
      return System.getProperty("user.home") + File.separator + ".barsigner";
   }

   public static void main(String[] args) {
      String mode = "sign";
      Map<String, String> options = new HashMap<>();
      List<String> files = new ArrayList<>();
      for(int i = 0; i < args.length; ++i) {
         if(args[i].equals("-register") || args[i].equals("-verify") || args[i].equals("-linkcsk")) {
            mode = args[i];
         } else if(args[i].startsWith("-") && !args[i].equals("-verbose") && i + 1 < args.length) {
            options.put(args[i], args[++i]);
         } else if(!args[i].startsWith("-")) {
            files.add(args[i]);
         }
      }

      try {
         if(mode.equals("-register")) {
            register(files);
         } else if(mode.equals("-linkcsk")) {
            linkCsk(options.get("-bbidtoken"));
         } else if(files.isEmpty()) {
            fail("no bar file given");
         } else if(mode.equals("-verify")) {
            verify(files.get(files.size() - 1));
         } else if(files.size() < 2) {
            fail("signing needs a bar file and a signer type");
         } else {
            String keystore = options.getOrDefault("-keystore", getLocalStorageDir() + File.separator + "author.p12");
            sign(files.get(files.size() - 2), files.get(files.size() - 1).toUpperCase(), keystore, options.getOrDefault("-storepass", "").toCharArray());
         }
      } catch (IOException | GeneralSecurityException e) {
         fail(e.getMessage());
      }
   }

   private static void sign(String bar, String type, String keystore, char[] storepass) throws IOException, GeneralSecurityException {
      Map<String, byte[]> entries = readBar(bar);
      KeyStore store = KeyStore.getInstance("PKCS12");
      try(InputStream in = new FileInputStream(keystore)) {
         store.load(in, storepass);
      }
      for(String alias : Collections.list(store.aliases())) {
         if(store.isKeyEntry(alias)) {
            PrivateKey key = (PrivateKey)store.getKey(alias, storepass);
            Signature signature = Signature.getInstance(algorithm(key));
            signature.initSign(key);
            signature.update(entries.get(MANIFEST));
            entries.put("META-INF/" + type + ".SIG", signature.sign());
            entries.put("META-INF/" + type + ".CRT", store.getCertificate(alias).getEncoded());
            writeBar(bar, entries);
            return;
         }
      }
      fail("no key in " + keystore);
   }

   private static void verify(String bar) throws IOException, GeneralSecurityException {
      Map<String, byte[]> entries = readBar(bar);
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      int checked = 0;
      for(String name : entries.keySet()) {
         if(name.startsWith("META-INF/") && name.endsWith(".SIG")) {
            String crt = name.substring(0, name.length() - 4) + ".CRT";
            PublicKey key = factory.generateCertificate(new ByteArrayInputStream(entries.getOrDefault(crt, new byte[0]))).getPublicKey();
            Signature signature = Signature.getInstance(algorithm(key));
            signature.initVerify(key);
            signature.update(entries.get(MANIFEST));
            if(!signature.verify(entries.get(name))) {
               fail("signature " + name + " does not match the manifest of " + bar);
            }
            ++checked;
         }
      }
      if(checked == 0) {
         fail("no signature in " + bar);
      }
   }

   private static void register(List<String> csjFiles) {
      if(csjFiles.isEmpty()) {
         fail("no CSJ file given");
      }
      for(String csj : csjFiles) {
         if(!readable(csj)) {
            fail("cannot read CSJ file " + csj);
         }
      }
      for(String csj : csjFiles) {
         System.out.println("Registered CSJ file " + csj);
      }
   }

   private static void linkCsk(String token) {
      if(token != null && !readable(token)) {
         fail("cannot read token file " + token);
      }
      System.out.println("Signing key linked" + (token == null ? "" : " with token " + token));
   }

   private static boolean readable(String path) {
      return new File(path).isFile() && new File(path).canRead();
   }

   private static String algorithm(Key key) {
      return key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
   }

   /**
    * Reads every entry of the bar, in order; the bar must hold META-INF/MANIFEST.MF.
    */
   private static Map<String, byte[]> readBar(String bar) throws IOException {
      Map<String, byte[]> entries = new LinkedHashMap<>();
      try(ZipInputStream zip = new ZipInputStream(new FileInputStream(bar))) {
         for(ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            entries.put(e.getName(), zip.readAllBytes());
         }
      }
      if(!entries.containsKey(MANIFEST)) {
         fail("no " + MANIFEST + " in " + bar);
      }
      return entries;
   }

   private static void writeBar(String bar, Map<String, byte[]> entries) throws IOException {
      try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar))) {
         for(Map.Entry<String, byte[]> e : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(e.getKey()));
            zip.write(e.getValue());
            zip.closeEntry();
         }
      }
   }

   private static void fail(String why) {
      System.err.println("BarSigner: " + why);
      System.exit(1);
   }
}
