/*
 * Tests the debug-token request tool end to end: most tests start it as a separate java process in
 * a shared temporary folder and check its exit code, standard output and standard error. A few
 * tests call its argument-parsing helpers directly instead. makeKeyStores runs once before any
 * test and creates the two PKCS12 key stores that later runs name by relative path. readBar and
 * writeBar let tests open a produced bar and tamper with its manifest before verifying it again.
 * Every run overwrites the same stderr.txt, so that file only holds the latest run's errors.
 */
package net.rim.device.codesigning.debugtoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugTokenRequestTest {
   /**
    * As a class rule, the folder exists before makeKeyStores runs and is shared by every test.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();
   /**
    * The working directory of every process started here, so relative names such as "ks.p12" or
    * "req.bar" resolve inside it.
    */
   static File dir;

   @BeforeClass
   public static void makeKeyStores() throws Exception {
      // The root is only available once the class rule has been applied, which is why it is read
      // here and not in a field initializer.
      dir = tmp.getRoot();
      // ks.p12 holds alias "author"; other.p12 holds alias "other", which
      // requestRefusesWrongPasswordAndAlias uses. Both use store password rocket11.
      keytool("author", "ks.p12");
      keytool("other", "other.p12");
   }

   /**
    * Creates an EC key pair with a 30-day self-signed certificate. Its CN "Test Dev" is what
    * requestToken expects in Package-Author.
    */
   static void keytool(String alias, String file) throws Exception {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", alias,
            "-dname", "CN=Test Dev, O=Example", "-keystore", file, "-storetype", "PKCS12", "-storepass", "rocket11", "-validity", "30")
            .directory(dir).redirectErrorStream(true).start();
      // Standard error is merged into standard output, and that output is read to the end so that
      // keytool cannot block on a full pipe before waitFor.
      p.getInputStream().readAllBytes();
      assertEquals(0, p.waitFor());
   }

   /**
    * Starts the program as the jar does, in its own java process on the build's class path. The
    * JVM leaves its own exceptions without a message, as runtimes before Java 15 do.
    */
   static String[] run(int expectedExit, String... args) throws Exception {
      // Five fixed slots (java, the flag, -cp, the class path, the main class) come before the
      // arguments. For example, 2 arguments give an array of 7.
      String[] cmd = new String[args.length + 5];
      cmd[0] = System.getProperty("java.home") + "/bin/java";
      cmd[1] = "-XX:-ShowCodeDetailsInExceptionMessages";
      cmd[2] = "-cp";
      // Resolved against the test JVM's own working directory, not against dir, which only the
      // child process uses.
      cmd[3] = new File("target/classes").getAbsolutePath();
      cmd[4] = DebugTokenRequest.class.getName();
      System.arraycopy(args, 0, cmd, 5, args.length);
      File err = new File(dir, "stderr.txt");
      // Standard error goes to a file, so only standard output needs to be drained while the
      // process runs.
      Process p = new ProcessBuilder(cmd).directory(dir).redirectError(err).start();
      String out = new String(p.getInputStream().readAllBytes());
      // The failure message includes the arguments and the output, which shows which call gave the
      // wrong exit code.
      assertEquals(Arrays.toString(args) + ": " + out, expectedExit, p.waitFor());
      return new String[]{out, new String(Files.readAllBytes(err.toPath()))};
   }

   /**
    * A LinkedHashMap keeps the zip's entry order, so writeBar writes the entries back in the same
    * order.
    */
   static Map<String, byte[]> readBar(String bar) throws IOException {
      Map<String, byte[]> entries = new LinkedHashMap<>();
      try(ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, bar)))) {
         for(ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            entries.put(e.getName(), zip.readAllBytes());
         }
      }
      return entries;
   }

   /**
    * Replaces the bar. Each putNextEntry closes the previous entry, and closing the stream
    * finishes the archive.
    */
   static void writeBar(String bar, Map<String, byte[]> entries) throws IOException {
      try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, bar)))) {
         for(Map.Entry<String, byte[]> e : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(e.getKey()));
            zip.write(e.getValue());
         }
      }
   }

   @Test
   public void usageAndVersion() throws Exception {
      String help = run(0, "-help")[0];
      // The help must begin with message DebugTokenRequest.71 followed by the version 3.1.1.
      assertTrue(help.startsWith(Messages.getString("DebugTokenRequest.71") + " 3.1.1"));
      // The trailing spaces on "-deviceid " and "-devicepin " keep them from being matched inside
      // -deviceidlist and -devicepinlist.
      for(String option : new String[]{"-verify", "-bbidtoken", "-linkcsk", "-bbidcskpass", "-oldcskpass", "-url", "-verbose", "-cskpass", "-register", "-csjpin", "-deviceid ",
            "-deviceidlist", "-devicepin ", "-devicepinlist", "-datadir", "-keystore", "-storepass", "-proxyhost", "-proxyport", "-proxyusername", "-proxypassword", "-pubkeys", "-version", "-help"}) {
         assertTrue(option, help.contains("   " + option));
      }
      // Messages returns "!key!" for a missing key, so this checks that every text in the help was
      // found in the bundle.
      assertTrue(!help.contains("!DebugTokenRequest."));
      // Running with no arguments must print the same help as -help.
      assertEquals(help, run(0)[0]);
      assertEquals("Debug token request tool, version 3.1.1", run(0, "-version")[0].trim());
   }

   @Test
   public void argumentErrors() throws Exception {
      // In each case, the first element is the expected text and the rest are the arguments. An
      // element starting with "." is a message key suffix, so ".67" means DebugTokenRequest.67;
      // any other element is literal text.
      String[][] cases = {
         {"12x", "-deviceid", "12x", "dt.bar"},
         {"5G", "-devicepin", "5G", "dt.bar"},
         {".67", "-storepass", "p", "-proxyhost", "h", "-deviceid", "1", "dt.bar"},
         {".68", "-storepass", "p", "-proxyport", "8", "-deviceid", "1", "dt.bar"},
         {".5", "-register", "-verify", "-storepass", "p", "-csjpin", "1", "x.csj"},
         {"-bogus", "-bogus"},
         {".8", "-storepass", "p", "dt.bar"},
         {".7", "-deviceid", "1", "dt.bar"},
         {".65", "-storepass", "p"},
      };
      for(String[] c : cases) {
         String out = run(1, Arrays.copyOfRange(c, 1, c.length))[0];
         String expected = c[0].startsWith(".") ? Messages.getString("DebugTokenRequest" + c[0]) : c[0];
         // The tool reports argument errors on standard output, prefixed with "Error: ", and exits
         // with 1.
         assertTrue(out, out.startsWith("Error: ") && out.contains(expected));
      }
   }

   @Test
   public void addDeviceIdRules() throws Exception {
      DebugTokenRequest r = new DebugTokenRequest();
      // The fresh request gets an empty list before addDeviceId is called directly, without
      // parseArgs.
      r.deviceIds = new Vector<>();
      // "007" gives 7; "0X1f" shows that the hex prefix ignores case, giving 31; the comment line
      // adds nothing; 50 decimal nines are accepted.
      r.addDeviceId("007");
      r.addDeviceId("0X1f");
      r.addDeviceId("# comment");
      r.addDeviceId("9".repeat(50));
      // Leading zeros don't count toward the limit: 41 hex F's give 2^164 - 1.
      r.addDeviceId("0x" + "0".repeat(60) + "F".repeat(41));
      assertEquals(Arrays.asList(BigInteger.valueOf(7), BigInteger.valueOf(31), new BigInteger("9".repeat(50)), BigInteger.ONE.shiftLeft(164).subtract(BigInteger.ONE)), r.deviceIds);
      // Each of these is rejected: 51 decimal digits, 42 or 49 hex digits, an empty string,
      // non-digits, and a bare "0x".
      for(String bad : new String[]{"9".repeat(51), "0x" + "F".repeat(42), "0x" + "F".repeat(49), "", "12x", "0x"}) {
         try {
            r.addDeviceId(bad);
            fail(bad);
         } catch (NumberFormatException expected) {
         }
      }

      // The blank line and the indented comment are skipped; 0x20 gives 32.
      Files.write(new File(dir, "ids.txt").toPath(), "16\n\n  # skipped\n0x20\n".getBytes());
      // The commented-out PIN is skipped; 50E92DDA is read as hex, giving 1357458906.
      Files.write(new File(dir, "pins.txt").toPath(), "#50F2D211\n50E92DDA\n".getBytes());
      r = new DebugTokenRequest();
      r.deviceIds = new Vector<>();
      r.parseArgs(new String[]{"-devicepin", "50F2D211", "-deviceidlist", new File(dir, "ids.txt").getPath(), "-devicepinlist", new File(dir, "pins.txt").getPath(), "dt.bar"});
      // IDs are appended in argument order. The -devicepin 50F2D211 is read as hex without a
      // prefix, giving 1358090769, so it comes first.
      assertEquals(Arrays.asList(new BigInteger("1358090769"), BigInteger.valueOf(16), BigInteger.valueOf(32), new BigInteger("1357458906")), r.deviceIds);
   }

   @Test
   public void normalizeDashes() {
      // An en dash (U+2013) becomes a hyphen anywhere in an argument; the em dash (U+2014) and the
      // empty string pass through unchanged.
      assertArrayEquals(new String[]{"-verify", "a-b\u2014", ""}, DebugTokenRequest.normalizeDashes(new String[]{"\u2013verify", "a\u2013b\u2014", ""}));
   }

   @Test
   public void requestToken() throws Exception {
      String out = run(0, "-keystore", "ks.p12", "-storepass", "rocket11", "-devicepin", "50F2D211", "-deviceid", "16", "req.bar")[0];
      assertTrue(out, out.contains(Messages.getString("DebugTokenRequest.172")));
      Map<String, byte[]> bar = readBar("req.bar");
      String manifest = new String(bar.get("META-INF/MANIFEST.MF"), StandardCharsets.UTF_8);
      // String.split drops trailing empty pieces, so three pieces means three blocks separated by
      // blank CRLF lines.
      assertEquals(3, manifest.split("\r\n\r\n").length);
      // Once every CRLF is removed, no lone LF may remain, so every line ends in CRLF.
      assertTrue(manifest, !manifest.replace("\r\n", "").contains("\n"));
      // Device IDs are listed in decimal, comma-separated, in request order.
      assertTrue(manifest, manifest.contains("\r\nPackage-Author: Test Dev\r\n") && manifest.contains("\r\nDebug-Token-Device-Id: 1358090769,16\r\n"));
      // Both signatures must verify over the exact manifest bytes, each with the key in its own
      // certificate. SHA256withECDSA matches the EC keys keytool made.
      for(String type : new String[]{"PBDT", "AUTHOR"}) {
         PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bar.get("META-INF/" + type + ".CRT"))).getPublicKey();
         Signature s = Signature.getInstance("SHA256withECDSA");
         s.initVerify(key);
         s.update(bar.get("META-INF/MANIFEST.MF"));
         assertTrue(type, s.verify(bar.get("META-INF/" + type + ".SIG")));
      }
   }

   @Test
   public void requestRefusesWrongPasswordAndAlias() throws Exception {
      // A wrong store password must print exactly message DebugTokenRequest.2 after "Error: ".
      assertEquals("Error: " + Messages.getString("DebugTokenRequest.2"), run(1, "-keystore", "ks.p12", "-storepass", "wrong", "-deviceid", "1", "bad.bar")[0].trim());
      String out = run(1, "-keystore", "other.p12", "-storepass", "rocket11", "-deviceid", "1", "bad.bar")[0];
      // other.p12 has no "author" alias, and the error must name the alias that was expected.
      assertTrue(out, out.contains("'author'"));
      // Neither failed request may leave an output bar behind.
      assertTrue(!new File(dir, "bad.bar").exists());
   }

   @Test
   public void verifyToken() throws Exception {
      run(0, "-keystore", "ks.p12", "-storepass", "rocket11", "-devicepin", "50F2D211", "-deviceid", "16", "ver.bar");
      String out = run(0, "-verify", "ver.bar")[0];
      // Verification lists each device ID on its own line, indented four spaces, and ends with
      // message DebugTokenRequest.136.
      assertTrue(out, out.contains("\n    1358090769\n    16\n") && out.endsWith(Messages.getString("DebugTokenRequest.136") + "\n"));

      Map<String, byte[]> bar = readBar("ver.bar");
      String manifest = new String(bar.get("META-INF/MANIFEST.MF"), StandardCharsets.UTF_8);
      // Changing the ID 16 to 17 alters the signed manifest, so the stored signatures no longer
      // match it.
      bar.put("META-INF/MANIFEST.MF", manifest.replace("1358090769,16", "1358090769,17").getBytes(StandardCharsets.UTF_8));
      writeBar("ver.bar", bar);
      String[] failed = run(1, "-verify", "ver.bar");
      // The signature mismatch is reported on standard error, and the success message must not
      // appear.
      assertTrue(failed[1], failed[1].contains("does not match"));
      assertTrue(!failed[0].contains(Messages.getString("DebugTokenRequest.136")));

      // A manifest without the device-ID attribute ends in an error line, not a stack trace.
      bar.put("META-INF/MANIFEST.MF", manifest.replace("Debug-Token-Device-Id", "Debug-Token-Device").getBytes(StandardCharsets.UTF_8));
      writeBar("ver.bar", bar);
      failed = run(1, "-verify", "ver.bar");
      // Standard error is passed as the assertion message so it is shown if the check fails.
      assertTrue(failed[1], failed[0].contains(Messages.getString("DebugTokenRequest.184")) && !failed[1].contains("Exception"));
   }

   @Test
   public void register() throws Exception {
      // The content is arbitrary; registering only needs the files to be readable.
      Files.write(new File(dir, "a.csj").toPath(), "csj".getBytes());
      Files.write(new File(dir, "b.csj").toPath(), "csj".getBytes());
      String[] lines = run(0, "-register", "-storepass", "p", "-csjpin", "1234", "a.csj", "b.csj")[0].split("\n");
      // One output line per CSJ file, in argument order.
      assertTrue(lines.length == 2 && lines[0].contains("a.csj") && lines[1].contains("b.csj"));
      // A missing file gives exit 1, and standard error names that file.
      assertTrue(run(1, "-register", "-storepass", "p", "-csjpin", "1234", "a.csj", "missing.csj")[1].contains("missing.csj"));
   }

   @Test
   public void linkCsk() throws Exception {
      Files.write(new File(dir, "t.csk").toPath(), "token".getBytes());
      assertTrue(run(0, "-linkcsk", "-bbidtoken", "t.csk", "-oldcskpass", "old", "-bbidcskpass", "new")[0].contains("t.csk"));
      // A token file that doesn't exist gives exit 1, and standard error names it.
      assertTrue(run(1, "-linkcsk", "-bbidtoken", "none.csk", "-oldcskpass", "old", "-bbidcskpass", "new")[1].contains("none.csk"));
   }
}
