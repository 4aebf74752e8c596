/*
 * Command-line front end that builds, signs, registers and inspects debug-token bar archives,
 * mostly by assembling argument arrays and handing them to BarSigner.main or BarPackager.main. run
 * turns dash lookalikes into hyphens and parses the options into instance fields. It then picks
 * one mode in a fixed priority: register, verify, link, or by default build a token for the
 * collected device IDs. The default path loads a PKCS #12 keystore, checks its key alias, writes a
 * manifest into a temporary folder, packages it and signs the result twice. Around each delegated
 * call a temporary security manager turns System.exit into an exception, so this process can
 * restore state, wipe the password arrays and pick its own exit status.
 */
package net.rim.device.codesigning.debugtoken;

import com.blackberry.tools.bar.BarLibrary;
import com.blackberry.tools.bar.IManifest;
import com.blackberry.tools.bar.ISection;
import com.blackberry.tools.bar.internal.manifest.Attribute;
import com.blackberry.tools.bar.internal.manifest.Manifest;
import com.blackberry.tools.bar.internal.manifest.Section;
import com.certicom.ecc.jcae.Certicom;
import com.trustpoint.asn.AsnObject;
import com.trustpoint.asn.AsnObjectId;
import com.trustpoint.asn.AsnSequence;
import com.trustpoint.asn.AsnSetOfAny;
import com.trustpoint.asn.AsnString;
import com.trustpoint.pkcs.pkcs12.PFX;
import com.trustpoint.pkcs.pkcs12.PKCS12;
import com.trustpoint.pkcs.pkcs12.PKCS12PasswordKey;
import com.trustpoint.pkcs.pkcs7.IgnorableAttributes;
import com.trustpoint.pkix.pkix1explicit.AttributeTypeAndValue;
import com.trustpoint.pkix.pkix1explicit.Certificate;
import com.trustpoint.pkix.pkix1explicit.RDNSequence;
import com.trustpoint.pkix.pkix1explicit.RelativeDistinguishedName;
import com.trustpoint.pkix.pkix1explicit.X520CommonName;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Permission;
import java.security.SecureRandom;
import java.security.Security;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import net.rim.device.codesigning.barsigner.BarSigner;
import net.rim.tools.bar.BarPackager;

/**
 * Fields are filled by parseArgs and read by the mode methods. run only renews deviceIds, so
 * reusing an instance keeps earlier flags and paths, while clearSecrets leaves the password arrays
 * null.
 */
public class DebugTokenRequest {
   private static final String TOOL_VERSION = "3.1.1";
   /**
    * register and verify come from separate flags; run rejects a command line that sets both.
    */
   boolean register = false;
   boolean verify = false;
   String proxyHost;
   String proxyPort;
   String proxyUsername;
   String proxyPassword;
   boolean verbose = false;
   /**
    * Starts as an empty array rather than null, so runRegisterCommand can size and copy it even
    * when no trailing arguments were given.
    */
   String[] extraArgs = new String[0];
   /**
    * Passwords are kept as char arrays so clearSecrets can overwrite their contents in place
    * before dropping them.
    */
   char[] csjPin;
   /**
    * Set by both -cskpass and -oldcskpass; whichever appears later on the command line wins.
    */
   char[] csKeyPass;
   String bbidToken = null;
   /**
    * Read only by runLinkCsk; when it is set, csKeyPass is forwarded as the old password instead
    * of the plain one.
    */
   char[] bbidCskPass = null;
   String url;
   boolean linkCsk = false;
   String keystorePath;
   char[] storePass;
   String barPath;
   /**
    * Created by run just before parseArgs, because addDeviceId adds to it; calling parseArgs on a
    * fresh instance without run fails on the null vector. Duplicates and input order are kept.
    */
   Vector<BigInteger> deviceIds;
   String[] spareArgs;
   /**
    * Static, so it is shared by every instance; forwarded as -dataDir to the register, verify and
    * sign runs, not to the link run.
    */
   static String dataDir;
   String pubKeysPath;
   /**
    * Both are filled by loadKeyStore and read by checkAuthor and requestDebugToken, so
    * loadKeyStore must run first.
    */
   PKCS12 pkcs12;
   Certificate[] certificates;
   /**
    * Name of the file written into the temporary folder that packageBar passes to the packager as
    * -metafolder.
    */
   public static final String MANIFEST_FILE = "MANIFEST.MF";
   /**
    * Last argument of the first signing pass; the second pass replaces that slot with AUTHOR_ATTR,
    * which is also the key alias checkAuthor demands.
    */
   public static final String PBDT_TYPE = "PBDT";
   public static final String AUTHOR_ATTR = "author";
   /**
    * The most digits addDeviceId accepts in a device ID, written in decimal and in hex.
    */
   public static final int MAX_DECIMAL_DIGITS = 50;
   public static final int MAX_HEX_DIGITS = 48;
   /**
    * Prefix printed before each device ID that printTokenInfo lists.
    */
   public static final String INDENT = "    ";

   /**
    * Registers the extra security provider before any keystore or signing work, then handles one
    * command line.
    */
   public static void main(String[] args) throws Exception {
      Security.addProvider(new Certicom());
      DebugTokenRequest request = new DebugTokenRequest();
      request.run(args);
   }

   /**
    * Mode priority is register, then verify, then link, then token request. Every failure ends in
    * exitWithError, which prints the message and exits with status 1; the finally wipes the
    * passwords when the chosen mode returns normally.
    */
   public void run(String[] args1) {
      try {
         // Normalizing before parsing lets options typed with an en dash match the hyphen forms
         // compared in parseArgs.
         String[] normalizedArgs = normalizeDashes(args1);
         // Must come before parseArgs, which adds parsed IDs to this vector.
         this.deviceIds = new Vector<>();
         this.parseArgs(normalizedArgs);
         if(this.register) {
            if(this.verify) {
               this.exitWithError(Messages.getString("DebugTokenRequest.5"));
            }

            try {
               this.doRegister();
            } catch (Exception e) {
               // A keystore decryption failure is recognised only by this text in the message and
               // shown with the same message loadKeyStore uses when its MAC check fails.
               if(e.getMessage().contains("failed to decrypt safe contents entry")) {
                  this.exitWithError(Messages.getString("DebugTokenRequest.2"));
               } else {
                  this.exitWithError(e.getMessage());
               }
            }
         } else if(this.verify) {
            if(this.register) {
               this.exitWithError(Messages.getString("DebugTokenRequest.5"));
            }

            try {
               this.printTokenInfo();
            } catch (Exception e) {
               // String.valueOf turns a null message into the text "null", so the contains check
               // cannot throw here.
               if(String.valueOf(e.getMessage()).contains("failed to decrypt safe contents entry")) {
                  this.exitWithError(Messages.getString("DebugTokenRequest.2"));
               } else {
                  this.exitWithError(e.getMessage());
               }
            }
         } else if(this.linkCsk) {
            try {
               this.runLinkCsk();
            } catch (Exception e) {
               this.exitWithError(e.getMessage());
            }
         } else {
            // The request path needs either the key password or the store password, and at least
            // one device ID.
            if(this.csKeyPass == null && this.storePass == null) {
               this.exitWithError(Messages.getString("DebugTokenRequest.7"));
            }

            if(this.deviceIds.isEmpty()) {
               this.exitWithError(Messages.getString("DebugTokenRequest.8"));
            }

            try {
               this.requestDebugToken();
            } catch (Exception e) {
               if(e.getMessage().contains("failed to decrypt safe contents entry")) {
                  this.exitWithError(Messages.getString("DebugTokenRequest.2"));
               } else {
                  this.exitWithError(e.getMessage());
               }
            }
         }
      } catch (Exception e) {
         if(e.getMessage().contains("failed to decrypt safe contents entry")) {
            this.exitWithError(Messages.getString("DebugTokenRequest.2"));
         } else {
            this.exitWithError(e.getMessage());
         }
      } finally {
         this.clearSecrets();
      }

   }

   /**
    * Each password array is overwritten with random characters and then dropped. Fields already
    * null are skipped, so the many exit paths can call this repeatedly. Only these three arrays
    * are wiped.
    */
   private void clearSecrets() {
      SecureRandom random = new SecureRandom();
      int i;
      byte[] randomBytes;
      if(this.csKeyPass != null) {
         // One random byte per character; each byte is cast to a char and written over the
         // matching slot.
         randomBytes = new byte[this.csKeyPass.length];
         random.nextBytes(randomBytes);

         for(i = 0; i < this.csKeyPass.length; ++i) {
            this.csKeyPass[i] = (char)randomBytes[i];
         }

         this.csKeyPass = null;
      }

      if(this.csjPin != null) {
         randomBytes = new byte[this.csjPin.length];
         random.nextBytes(randomBytes);

         for(i = 0; i < this.csjPin.length; ++i) {
            this.csjPin[i] = (char)randomBytes[i];
         }

         this.csjPin = null;
      }

      if(this.storePass != null) {
         randomBytes = new byte[this.storePass.length];
         random.nextBytes(randomBytes);

         for(i = 0; i < this.storePass.length; ++i) {
            this.storePass[i] = (char)randomBytes[i];
         }

         this.storePass = null;
      }

   }

   /**
    * Decimal unless prefixed 0x or 0X, and BigInteger throws NumberFormatException on bad text,
    * which parseArgs turns into an error naming the value. Example: "0x50F2D211" parses in base 16
    * to 1358090769, whose 10 decimal digits are within both limits, so it is added.
    */
   void addDeviceId(String deviceId) throws NumberFormatException {
      // A value starting with "#" is dropped without an error, whether it comes from -deviceid or
      // from a list file.
      if(!deviceId.startsWith("#")) {
         BigInteger did = null;
         if(!deviceId.startsWith("0x") && !deviceId.startsWith("0X")) {
            did = new BigInteger(deviceId);
            // Allows at most MAX_DECIMAL_DIGITS decimal characters. Leading zeros
            // do not count because the value is reformatted: "007" has length 1.
            if(did.toString().length() > MAX_DECIMAL_DIGITS) {
               throw new NumberFormatException();
            }
         } else {
            // substring(2) removes the prefix; a bare "0x" leaves an empty string, which
            // BigInteger rejects with NumberFormatException.
            did = new BigInteger(deviceId.substring(2), 16);
            // Allows at most MAX_HEX_DIGITS significant hex digits. The decimal check below
            // is stricter: 16^42 already has 51 decimal digits, so any value with 43 or more hex
            // digits passes here and fails there.
            if(did.toString(16).length() > MAX_HEX_DIGITS) {
               throw new NumberFormatException();
            }

            // Hex input must also meet the decimal limit.
            if(did.toString().length() > MAX_DECIMAL_DIGITS) {
               throw new NumberFormatException();
            }
         }

         // Added in input order with duplicates kept; this order is the order of the IDs in the
         // token manifest.
         this.deviceIds.add(did);
      }
   }

   /**
    * Options are the leading arguments that start with "-", matched ignoring case; the first
    * argument without a leading dash ends them. An option that takes a value consumes the next
    * argument even if that one starts with a dash.
    */
   void parseArgs(String[] args1) {
      // With no arguments printUsage prints help and exits with status 0, so the loop below never
      // runs.
      if(args1.length < 1) {
         this.printUsage();
      }

      int argIndex;
      for(argIndex = 0; argIndex < args1.length && args1[argIndex].startsWith("-"); ++argIndex) {
         if(args1[argIndex].equalsIgnoreCase("-verify")) {
            this.verify = true;
         } else if(args1[argIndex].equalsIgnoreCase("-bbidtoken")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               // For these four options a missing value is reported on standard error with a
               // different message pair and ends the process directly, not through exitWithError.
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-bbidtoken"));
               System.exit(1);
            }

            this.bbidToken = args1[argIndex];
         } else if(args1[argIndex].equalsIgnoreCase("-linkcsk")) {
            this.linkCsk = true;
         } else if(args1[argIndex].equalsIgnoreCase("-bbidcskpass")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-bbidcskpass"));
               System.exit(1);
            }

            this.bbidCskPass = args1[argIndex].toCharArray();
         } else if(args1[argIndex].equalsIgnoreCase("-oldcskpass")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-oldcskpass"));
               System.exit(1);
            }

            this.csKeyPass = args1[argIndex].toCharArray();
         } else if(args1[argIndex].equalsIgnoreCase("-url")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               System.err.println(Messages.getString("CsjFile.62") + MessageFormat.format(Messages.getString("BarSigner.35"), "-url"));
               System.exit(1);
            }

            this.url = args1[argIndex];
         } else if(args1[argIndex].equalsIgnoreCase("-verbose")) {
            this.verbose = true;
         } else if(args1[argIndex].equalsIgnoreCase("-cskpass")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               // exitWithError exits the process, so the index past the end is never read.
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-cskpass"));
            }

            this.csKeyPass = args1[argIndex].toCharArray();
         } else if(args1[argIndex].equalsIgnoreCase("-register")) {
            this.register = true;
         } else if(args1[argIndex].equalsIgnoreCase("-csjpin")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-csjpin"));
            }

            this.csjPin = args1[argIndex].toCharArray();
         } else if(args1[argIndex].equalsIgnoreCase("-deviceid")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-deviceid"));
            }

            // A value rejected by addDeviceId is echoed back in the error message.
            try {
               this.addDeviceId(args1[argIndex]);
            } catch (NumberFormatException e) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.28"), new Object[]{args1[argIndex]}));
            }
         } else if(args1[argIndex].equalsIgnoreCase("-deviceidlist")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-deviceidlist"));
            }

            // Checked up front so a missing or unreadable list gets its own message before any
            // reading starts.
            File listFile = new File(args1[argIndex]);
            if(!listFile.exists() || !listFile.canRead()) {
               this.exitWithError(Messages.getString("DebugTokenRequest.33") + args1[argIndex]);
            }

            FileInputStream fileIn = null;
            BufferedInputStream in = null;
            DataInputStream din = null;
            String line = null;

            try {
               fileIn = new FileInputStream(listFile);
               in = new BufferedInputStream(fileIn);
               din = new DataInputStream(in);

               // Reads until available() reports nothing left. Each line is trimmed, blank lines
               // and lines starting with "#" are skipped, and the rest go through addDeviceId, so
               // decimal and 0x-prefixed hex lines may be mixed.
               while(din.available() != 0) {
                  try {
                     // DataInputStream.readLine takes each byte as one character and ends a line
                     // at \n, \r or \r\n.
                     line = din.readLine().trim();
                     if(line.length() != 0 && !line.startsWith("#")) {
                        this.addDeviceId(line);
                     }
                  } catch (NumberFormatException e) {
                     // The failing line is shown; the first bad line stops the run.
                     this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.28"), new Object[]{line}));
                  }
               }
            } catch (IOException e) {
               this.exitWithError(Messages.getString("DebugTokenRequest.36") + args1[argIndex]);
            } finally {
               // Each stream layer is closed on its own and close failures are ignored, so one
               // failing close does not skip the others.
               if(din != null) {
                  try {
                     din.close();
                  } catch (Exception e) {
                     ;
                  }
               }

               if(in != null) {
                  try {
                     in.close();
                  } catch (Exception e) {
                     ;
                  }
               }

               if(fileIn != null) {
                  try {
                     fileIn.close();
                  } catch (Exception e) {
                     ;
                  }
               }

            }
         } else if(args1[argIndex].equalsIgnoreCase("-devicepin")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-devicepin"));
            }

            try {
               // Device PINs are always hex: "50F2D211" becomes "0x50F2D211" and then 1358090769.
               // A PIN already written as "0x50F2" becomes "0x0x50F2", which fails to parse.
               this.addDeviceId("0x" + args1[argIndex]);
            } catch (NumberFormatException e) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.187"), new Object[]{args1[argIndex]}));
            }
         } else if(args1[argIndex].equalsIgnoreCase("-devicepinlist")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-devicepinlist"));
            }

            File listFile = new File(args1[argIndex]);
            if(!listFile.exists() || !listFile.canRead()) {
               this.exitWithError(Messages.getString("DebugTokenRequest.33") + args1[argIndex]);
            }

            FileInputStream fileIn = null;
            BufferedInputStream in = null;
            DataInputStream din = null;
            String line = null;

            try {
               fileIn = new FileInputStream(listFile);
               in = new BufferedInputStream(fileIn);
               din = new DataInputStream(in);

               while(din.available() != 0) {
                  try {
                     line = din.readLine().trim();
                     if(line.length() != 0 && !line.startsWith("#")) {
                        // Same reading as the -deviceidlist branch, except each line gets the hex
                        // prefix and errors use the PIN message.
                        this.addDeviceId("0x" + line);
                     }
                  } catch (NumberFormatException e) {
                     this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.187"), new Object[]{line}));
                  }
               }
            } catch (IOException e) {
               this.exitWithError(Messages.getString("DebugTokenRequest.36") + args1[argIndex]);
            } finally {
               if(din != null) {
                  try {
                     din.close();
                  } catch (Exception e) {
                     ;
                  }
               }

               if(in != null) {
                  try {
                     in.close();
                  } catch (Exception e) {
                     ;
                  }
               }

               if(fileIn != null) {
                  try {
                     fileIn.close();
                  } catch (Exception e) {
                     ;
                  }
               }

            }
         } else if(args1[argIndex].equalsIgnoreCase("-datadir")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-datadir"));
            }

            // Stored in the static field, so it applies to every instance.
            dataDir = args1[argIndex];
         } else if(args1[argIndex].equalsIgnoreCase("-keystore")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-keystore"));
            }

            this.keystorePath = args1[argIndex];
         } else if(args1[argIndex].equalsIgnoreCase("-storepass")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-storepass"));
            }

            this.storePass = args1[argIndex].toCharArray();
         } else if(args1[argIndex].equalsIgnoreCase("-proxyhost")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-proxyhost"));
            }

            this.proxyHost = args1[argIndex];
         } else if(args1[argIndex].equalsIgnoreCase("-proxyport")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-proxyport"));
            }

            this.proxyPort = args1[argIndex];
         } else if(args1[argIndex].equalsIgnoreCase("-proxyusername")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-proxyusername"));
            }

            this.proxyUsername = args1[argIndex];
         } else if(args1[argIndex].equalsIgnoreCase("-proxypassword")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-proxypassword"));
            }

            this.proxyPassword = args1[argIndex];
         } else if(args1[argIndex].equalsIgnoreCase("-pubkeys")) {
            ++argIndex;
            if(argIndex >= args1.length) {
               this.exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-pubkeys"));
            }

            this.pubKeysPath = args1[argIndex];
         } else if(!args1[argIndex].equalsIgnoreCase("-h") && !args1[argIndex].equalsIgnoreCase("-help")) {
            if(args1[argIndex].equalsIgnoreCase("-version")) {
               this.printVersion();
               this.clearSecrets();
               System.exit(0);
            } else {
               this.exitWithError(Messages.getString("DebugTokenRequest.64") + args1[argIndex]);
            }
         } else {
            this.printUsage();
         }
      }

      // Every mode except link needs at least one argument after the options.
      if(!this.linkCsk && argIndex == args1.length) {
         this.exitWithError(Messages.getString("DebugTokenRequest.65"));
      }

      if(this.register) {
         // In register mode all remaining arguments are kept in order as extraArgs, growing the
         // array by one slot per argument.
         while(argIndex < args1.length) {
            String[] extraArgsNew = new String[this.extraArgs.length + 1];
            System.arraycopy(this.extraArgs, 0, extraArgsNew, 0, this.extraArgs.length);
            this.extraArgs = extraArgsNew;
            this.extraArgs[this.extraArgs.length - 1] = args1[argIndex++];
         }
      } else if(!this.linkCsk) {
         // Other modes take exactly one path; anything after it is never read.
         this.barPath = args1[argIndex++];
      }

      // Registering needs the CSJ PIN plus either the key password or the store password.
      if(this.register && (this.csKeyPass == null && this.storePass == null || this.csjPin == null)) {
         this.exitWithError(Messages.getString("DebugTokenRequest.66"));
      }

      // Proxy options must come together: a host needs a port and a port needs a host. The next
      // two checks reject a username or a password given without a host.
      if(this.proxyHost != null && this.proxyPort == null) {
         this.exitWithError(Messages.getString("DebugTokenRequest.67"));
      }

      if(this.proxyHost == null && this.proxyPort != null) {
         this.exitWithError(Messages.getString("DebugTokenRequest.68"));
      }

      if(this.proxyHost == null && this.proxyUsername != null) {
         this.exitWithError(Messages.getString("DebugTokenRequest.69"));
      }

      if(this.proxyHost == null && this.proxyPassword != null) {
         this.exitWithError(Messages.getString("DebugTokenRequest.70"));
      }

   }

   void printVersion() {
      System.out.println(Messages.getString("DebugTokenRequest.71") + " " + TOOL_VERSION);
   }

   /**
    * Prints the help and exits with status 0 after wiping the passwords, so it never returns to
    * its caller.
    */
   void printUsage() {
      printVersion();
      System.out.println(Messages.getString("DebugTokenRequest.72"));
      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.73"));
      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.74"));
      System.out.println(Messages.getString("DebugTokenRequest.100"));
      System.out.println(Messages.getString("DebugTokenRequest.189"));
      System.out.println(Messages.getString("DebugTokenRequest.188"));
      System.out.println(Messages.getString("DebugTokenRequest.76"));
      System.out.println(Messages.getString("DebugTokenRequest.75"));
      System.out.println(Messages.getString("DebugTokenRequest.77"));
      System.out.println(Messages.getString("DebugTokenRequest.78"));
      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.79"));
      System.out.println(Messages.getString("DebugTokenRequest.80"));
      System.out.println(Messages.getString("DebugTokenRequest.85"));
      System.out.println(Messages.getString("DebugTokenRequest.190"));
      System.out.println(Messages.getString("DebugTokenRequest.191"));
      System.out.println(Messages.getString("DebugTokenRequest.86"));
      System.out.println(Messages.getString("DebugTokenRequest.87"));
      System.out.println(Messages.getString("DebugTokenRequest.81"));
      System.out.println(Messages.getString("DebugTokenRequest.82"));
      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.90"));
      System.out.println(Messages.getString("DebugTokenRequest.83"));
      System.out.println(Messages.getString("DebugTokenRequest.91"));
      System.out.println(Messages.getString("DebugTokenRequest.92"));
      System.out.println(Messages.getString("DebugTokenRequest.93"));
      System.out.println(Messages.getString("DebugTokenRequest.94"));
      System.out.println(Messages.getString("DebugTokenRequest.95"));
      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.96"));
      System.out.println(Messages.getString("DebugTokenRequest.101"));
      System.out.println("      blackberry-debugtokenrequest -bbidtoken bbidtoken.csk -storepass newrocket11 -devicepin 50F2D211 dt.bar");
      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.97"));
      System.out.println("      blackberry-debugtokenrequest -register -storepass rocket11 -csjpin 746398 client-PBDT-7364904417.csj");
      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.99"));
      System.out.println("      blackberry-debugtokenrequest -storepass rocket11 -devicepin 50F2D211 -devicepin 50E92DDA dt.bar");
      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.102"));
      System.out.println("      blackberry-debugtokenrequest -verify dt.bar");
      System.out.println();
      this.clearSecrets();
      System.exit(0);
   }

   /**
    * Counts the slots first and then fills them in the same order, so each optional pair must add
    * 2 in both passes. Example: -verbose, -storepass, -csjpin and one trailing file give 1 + 1 + 2
    * + 2 = 6, plus 1 extra argument, so 7 slots.
    */
   void runRegisterCommand() throws Exception {
      int nargs = 0;
      ++nargs;
      if(this.verbose) {
         ++nargs;
      }

      if(this.csKeyPass != null) {
         nargs += 2;
      }

      if(dataDir != null) {
         nargs += 2;
      }

      if(this.keystorePath != null) {
         nargs += 2;
      }

      if(this.storePass != null) {
         nargs += 2;
      }

      if(this.csjPin != null) {
         nargs += 2;
      }

      if(this.proxyHost != null) {
         nargs += 2;
      }

      if(this.proxyPort != null) {
         nargs += 2;
      }

      if(this.proxyUsername != null) {
         nargs += 2;
      }

      if(this.proxyPassword != null) {
         nargs += 2;
      }

      if(this.pubKeysPath != null) {
         nargs += 2;
      }

      String[] args1 = new String[nargs + this.extraArgs.length];
      int ai = 0;
      // The mode flag goes first; the keystore and proxy options follow, and the extra arguments
      // are appended last in their original order.
      args1[ai++] = "-register";
      if(this.verbose) {
         args1[ai++] = "-verbose";
      }

      if(this.csKeyPass != null) {
         args1[ai++] = "-cskpass";
         args1[ai++] = new String(this.csKeyPass);
      }

      if(dataDir != null) {
         // Forwarded with this spelling even though parseArgs matches any case.
         args1[ai++] = "-dataDir";
         args1[ai++] = new String(dataDir);
      }

      if(this.keystorePath != null) {
         args1[ai++] = "-keystore";
         args1[ai++] = this.keystorePath;
      }

      if(this.storePass != null) {
         args1[ai++] = "-storepass";
         args1[ai++] = new String(this.storePass);
      }

      if(this.csjPin != null) {
         args1[ai++] = "-csjpin";
         args1[ai++] = new String(this.csjPin);
      }

      if(this.proxyHost != null) {
         args1[ai++] = "-proxyhost";
         args1[ai++] = new String(this.proxyHost);
      }

      if(this.proxyPort != null) {
         args1[ai++] = "-proxyport";
         args1[ai++] = new String(this.proxyPort);
      }

      if(this.proxyUsername != null) {
         args1[ai++] = "-proxyusername";
         args1[ai++] = new String(this.proxyUsername);
      }

      if(this.proxyPassword != null) {
         args1[ai++] = "-proxypassword";
         args1[ai++] = new String(this.proxyPassword);
      }

      if(this.pubKeysPath != null) {
         args1[ai++] = "-pubkeys";
         args1[ai++] = new String(this.pubKeysPath);
      }

      for(int i = 0; i < this.extraArgs.length; ++i) {
         args1[ai++] = this.extraArgs[i];
      }

      // The previous manager is kept so every path below can put it back.
      SecurityManager previousManager = this.installExitTrap();

      try {
         BarSigner.main(args1);
      } catch (ExitException exitEx) {
         // The trapped status is read back from its text form; parsing in base 10 returns the same
         // int that was passed to exit.
         int status = Integer.parseInt(exitEx.getExitCodeText(), 10);
         // The trap is removed before the real exit; otherwise checkExit would turn this exit into
         // another ExitException.
         if(status != 0) {
            this.clearSecrets();
            restoreSecurityManager(previousManager);
            System.exit(status);
         }

         // Status 0 from the delegated tool counts as success and returns; the finally restores
         // the manager.
         return;
      } catch (Exception ex) {
         this.clearSecrets();
         restoreSecurityManager(previousManager);
         System.exit(1);
         return;
      } finally {
         // Also runs when the delegated main returns without calling exit, so the trap never
         // outlives the call.
         restoreSecurityManager(previousManager);
      }

   }

   /**
    * Exceptions from the register run reach run, which maps keystore decryption failures to the
    * password message.
    */
   void doRegister() throws Exception {
      this.runRegisterCommand();
   }

   /**
    * Mirrors runRegisterCommand without the CSJ PIN and extra arguments: one slot for -verify,
    * pairs for each set option, and three trailing slots for -suppress, its level and the bar
    * path.
    */
   void runVerifyCommand() throws Exception {
      int nargs = 0;
      ++nargs;
      if(this.verbose) {
         ++nargs;
      }

      if(this.csKeyPass != null) {
         nargs += 2;
      }

      if(dataDir != null) {
         nargs += 2;
      }

      if(this.keystorePath != null) {
         nargs += 2;
      }

      if(this.storePass != null) {
         nargs += 2;
      }

      if(this.proxyHost != null) {
         nargs += 2;
      }

      if(this.proxyPort != null) {
         nargs += 2;
      }

      if(this.proxyUsername != null) {
         nargs += 2;
      }

      if(this.proxyPassword != null) {
         nargs += 2;
      }

      if(this.pubKeysPath != null) {
         nargs += 2;
      }

      ++nargs;
      ++nargs;
      ++nargs;
      String[] args1 = new String[nargs];
      int ai = 0;
      args1[ai++] = "-verify";
      if(this.verbose) {
         args1[ai++] = "-verbose";
      }

      if(this.csKeyPass != null) {
         args1[ai++] = "-cskpass";
         args1[ai++] = new String(this.csKeyPass);
      }

      if(dataDir != null) {
         args1[ai++] = "-dataDir";
         args1[ai++] = new String(dataDir);
      }

      if(this.keystorePath != null) {
         args1[ai++] = "-keystore";
         args1[ai++] = this.keystorePath;
      }

      if(this.storePass != null) {
         args1[ai++] = "-storepass";
         args1[ai++] = new String(this.storePass);
      }

      if(this.proxyHost != null) {
         args1[ai++] = "-proxyhost";
         args1[ai++] = new String(this.proxyHost);
      }

      if(this.proxyPort != null) {
         args1[ai++] = "-proxyport";
         args1[ai++] = new String(this.proxyPort);
      }

      if(this.proxyUsername != null) {
         args1[ai++] = "-proxyusername";
         args1[ai++] = new String(this.proxyUsername);
      }

      if(this.proxyPassword != null) {
         args1[ai++] = "-proxypassword";
         args1[ai++] = new String(this.proxyPassword);
      }

      if(this.pubKeysPath != null) {
         args1[ai++] = "-pubkeys";
         args1[ai++] = new String(this.pubKeysPath);
      }

      // Level 1 and the bar path always occupy the last three slots counted above.
      args1[ai++] = "-suppress";
      args1[ai++] = "1";
      args1[ai++] = this.barPath;
      SecurityManager previousManager = this.installExitTrap();

      try {
         BarSigner.main(args1);
      } catch (ExitException exitEx) {
         int status = Integer.parseInt(exitEx.getExitCodeText(), 10);
         if(status != 0) {
            this.clearSecrets();
            restoreSecurityManager(previousManager);
            System.exit(status);
         }

         return;
      } catch (Exception ex) {
         this.clearSecrets();
         restoreSecurityManager(previousManager);
         System.exit(1);
         return;
      } finally {
         restoreSecurityManager(previousManager);
      }

   }

   /**
    * Reads the issue date, expiry date and device list from the bar manifest and prints them. It
    * then runs the signature check, and prints the success line only if that check returns; a
    * failing check ends the process inside runVerifyCommand.
    */
   void printTokenInfo() throws Exception {
      IManifest manifest = BarLibrary.createBarFromArchive(new File(this.barPath)).getManifest();
      String issueDate = manifest.getAttributeValue("Package-Issue-Date");
      String expireDate = manifest.getAttributeValue("Debug-Token-Expiry-Date");
      String deviceIdList = manifest.getAttributeValue("Debug-Token-Device-Id");
      // The pattern ends with a quoted Z and a zone field: the quoted Z matches the Z the stored
      // dates end with, and the appended "UTC" fills the zone field.
      SimpleDateFormat manifestDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
      boolean expired = false;
      String issuedDateFormatted = null;
      String expiresDateFormatted = null;

      try {
         // The token counts as expired once now is after the expiry date.
         Date now = new Date();
         Date tokenIssued = manifestDate.parse(issueDate + "UTC");
         // Dates are shown in the default locale's long date and time form.
         issuedDateFormatted = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(tokenIssued);
         Date tokenExpires = manifestDate.parse(expireDate + "UTC");
         expiresDateFormatted = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(tokenExpires);
         if(now.after(tokenExpires)) {
            expired = true;
         }
      } catch (Exception e) {
         ;
      }

      System.out.println();
      System.out.println(Messages.getString("DebugTokenRequest.129") + issuedDateFormatted);
      if(expired) {
         System.out.println(Messages.getString("DebugTokenRequest.130") + expiresDateFormatted + " " + Messages.getString("DebugTokenRequest.132"));
      } else {
         System.out.println(Messages.getString("DebugTokenRequest.130") + expiresDateFormatted);
      }

      System.out.println(Messages.getString("DebugTokenRequest.134"));
      // The stored list is comma-separated, so "1358090769,1357458906" prints as two indented
      // lines.
      StringTokenizer deviceIdTokens = new StringTokenizer(deviceIdList, ",");

      while(deviceIdTokens.hasMoreTokens()) {
         String deviceId = deviceIdTokens.nextToken();
         System.out.println(INDENT + deviceId);
      }

      System.out.println();
      this.runVerifyCommand();
      System.out.println(Messages.getString("DebugTokenRequest.1") + Messages.getString("DebugTokenRequest.136"));
   }

   /**
    * Runs the packager with the temporary manifest folder as -metafolder and barPath as its
    * output, using the same exit trap handling as the signer calls.
    */
   void packageBar(File metafolder) throws Exception {
      String[] args1 = new String[]{"-metafolder", metafolder.toString(), this.barPath};
      SecurityManager previousManager = this.installExitTrap();

      try {
         BarPackager.main(args1);
      } catch (ExitException exitEx) {
         int status = Integer.parseInt(exitEx.getExitCodeText(), 10);
         if(status != 0) {
            this.clearSecrets();
            restoreSecurityManager(previousManager);
            System.exit(status);
         }

         return;
      } catch (Exception ex) {
         this.clearSecrets();
         restoreSecurityManager(previousManager);
         System.exit(1);
         return;
      } finally {
         restoreSecurityManager(previousManager);
      }

   }

   /**
    * The base 3 slots hold -linkcsk and one password pair; a set bbidCskPass adds the second
    * password pair and a set bbidToken adds its own pair. Example with both set: 3 + 2 + 2 = 7
    * slots.
    */
   void runLinkCsk() {
      int nargs = 0;
      if(this.linkCsk) {
         nargs += 3;
         if(this.bbidCskPass != null) {
            nargs += 2;
         }

         if(this.bbidToken != null) {
            nargs += 2;
         }
      }

      String[] args1 = new String[nargs];
      int ai = 0;
      if(this.linkCsk) {
         args1[ai++] = "-linkcsk";
         if(this.bbidToken != null) {
            args1[ai++] = "-bbidtoken";
            args1[ai++] = this.bbidToken;
         }

         // With a second password, the key password goes out as -oldcskpass next to -bbidcskpass;
         // without one it goes out as -cskpass.
         if(this.bbidCskPass != null) {
            args1[ai++] = "-oldcskpass";
            args1[ai++] = new String(this.csKeyPass);
            args1[ai++] = "-bbidcskpass";
            args1[ai++] = new String(this.bbidCskPass);
         } else {
            args1[ai++] = "-cskpass";
            args1[ai++] = new String(this.csKeyPass);
         }
      }

      SecurityManager previousManager = this.installExitTrap();

      try {
         BarSigner.main(args1);
      } catch (ExitException exitEx) {
         int status = Integer.parseInt(exitEx.getExitCodeText(), 10);
         if(status != 0) {
            this.clearSecrets();
            restoreSecurityManager(previousManager);
            System.exit(status);
         }

         return;
      } catch (Exception ex) {
         this.clearSecrets();
         restoreSecurityManager(previousManager);
         System.exit(1);
         return;
      } finally {
         restoreSecurityManager(previousManager);
      }

   }

   /**
    * Runs the signer twice over the same argument array: first with suppress level 1 and PBDT_TYPE
    * in the last slot, then with level 2 and AUTHOR_ATTR. The four trailing slots counted below
    * are -suppress, its level, the bar path and that type.
    */
   void runSignCommand() throws Exception {
      int nargs = 0;
      if(this.verbose) {
         ++nargs;
      }

      if(this.csKeyPass != null) {
         nargs += 2;
      }

      if(dataDir != null) {
         nargs += 2;
      }

      if(this.keystorePath != null) {
         nargs += 2;
      }

      if(this.storePass != null) {
         nargs += 2;
      }

      if(this.proxyHost != null) {
         nargs += 2;
      }

      if(this.proxyPort != null) {
         nargs += 2;
      }

      if(this.proxyUsername != null) {
         nargs += 2;
      }

      if(this.proxyPassword != null) {
         nargs += 2;
      }

      if(this.pubKeysPath != null) {
         nargs += 2;
      }

      if(this.bbidToken != null) {
         nargs += 2;
      }

      if(this.url != null) {
         nargs += 2;
      }

      ++nargs;
      ++nargs;
      ++nargs;
      ++nargs;
      String[] args1 = new String[nargs];
      int ai = 0;
      if(this.verbose) {
         args1[ai++] = "-verbose";
      }

      if(this.csKeyPass != null) {
         args1[ai++] = "-cskpass";
         args1[ai++] = new String(this.csKeyPass);
      }

      if(dataDir != null) {
         args1[ai++] = "-dataDir";
         args1[ai++] = new String(dataDir);
      }

      if(this.keystorePath != null) {
         args1[ai++] = "-keystore";
         args1[ai++] = this.keystorePath;
      }

      if(this.storePass != null) {
         args1[ai++] = "-storepass";
         args1[ai++] = new String(this.storePass);
      }

      if(this.bbidToken != null) {
         args1[ai++] = "-bbidtoken";
         args1[ai++] = this.bbidToken;
      }

      if(this.url != null) {
         args1[ai++] = "-url";
         args1[ai++] = this.url;
      }

      if(this.proxyHost != null) {
         args1[ai++] = "-proxyhost";
         args1[ai++] = new String(this.proxyHost);
      }

      if(this.proxyPort != null) {
         args1[ai++] = "-proxyport";
         args1[ai++] = new String(this.proxyPort);
      }

      if(this.proxyUsername != null) {
         args1[ai++] = "-proxyusername";
         args1[ai++] = new String(this.proxyUsername);
      }

      if(this.proxyPassword != null) {
         args1[ai++] = "-proxypassword";
         args1[ai++] = new String(this.proxyPassword);
      }

      if(this.pubKeysPath != null) {
         args1[ai++] = "-pubkeys";
         args1[ai++] = new String(this.pubKeysPath);
      }

      args1[ai++] = "-suppress";
      args1[ai++] = "1";
      args1[ai++] = this.barPath;
      // ai is not advanced here, so it keeps pointing at the last slot, which the second pass
      // overwrites.
      args1[ai] = PBDT_TYPE;
      SecurityManager previousManager = this.installExitTrap();

      try {
         BarSigner.main(args1);
      } catch (ExitException exitEx) {
         int status = Integer.parseInt(exitEx.getExitCodeText(), 10);
         if(status != 0) {
            // A failed pass deletes the output archive so a partly signed bar is not left behind.
            this.deleteBarFile();
            this.clearSecrets();
            restoreSecurityManager(previousManager);
            System.exit(status);
         }
      } catch (Exception ex) {
         this.deleteBarFile();
         this.clearSecrets();
         restoreSecurityManager(previousManager);
         System.exit(1);
      } finally {
         restoreSecurityManager(previousManager);
      }

      // second pass signs as author with suppress level 2
      args1[ai] = AUTHOR_ATTR;
      // ai - 2 is the level that follows -suppress, because the bar path and the type come after
      // it.
      args1[ai - 2] = "2";
      // The return value is not kept because previousManager already holds the manager the first
      // pass restored, which is the same one.
      this.installExitTrap();

      try {
         BarSigner.main(args1);
      } catch (ExitException exitEx) {
         int status = Integer.parseInt(exitEx.getExitCodeText(), 10);
         if(status != 0) {
            this.deleteBarFile();
            this.clearSecrets();
            restoreSecurityManager(previousManager);
            System.exit(status);
         }

         return;
      } catch (Exception ex) {
         this.deleteBarFile();
         this.clearSecrets();
         restoreSecurityManager(previousManager);
         System.exit(1);
         return;
      } finally {
         restoreSecurityManager(previousManager);
      }

   }

   /**
    * Removal goes through deleteBarIfPresent, so only a regular file whose name ends in ".bar" is
    * deleted.
    */
   void deleteBarFile() {
      File barFile = new File(this.barPath);
      deleteBarIfPresent(barFile);
   }

   /**
    * Loads the keystore and checks the alias, takes the author name from the first certificate,
    * and writes a three-section manifest into a fresh temporary folder. It then packages that
    * folder into barPath, removes the folder and signs the archive twice.
    */
   void requestDebugToken() throws Exception {
      this.loadKeyStore();
      // The key must carry the alias held in AUTHOR_ATTR.
      this.checkAuthor(AUTHOR_ATTR);
      // The first certificate's common name becomes the Package-Author value.
      String commonName = getCommonName(this.certificates[0]);
      if(commonName == null) {
         this.exitWithError(Messages.getString("DebugTokenRequest.150"));
      }

      // IDs are joined with commas in input order, e.g. PINs 50F2D211 and 50E92DDA give
      // "1358090769,1357458906".
      StringBuffer deviceIdList = new StringBuffer();
      boolean first = true;
      Iterator<BigInteger> ids = this.deviceIds.iterator();

      while(ids.hasNext()) {
         if(first) {
            first = false;
         } else {
            deviceIdList.append(",");
         }

         // BigInteger.toString writes base 10, so every ID lands in decimal whichever form it was
         // given in.
         deviceIdList.append(ids.next().toString().toUpperCase());
      }

      // Sections are written in the order added; printTokenInfo later reads the issue date, expiry
      // date and device ID attributes back from this manifest.
      Manifest manifest = new Manifest();
      Section section = new Section();
      section.addAttribute(new Attribute("Archive-Manifest-Version", "1.2"));
      section.addAttribute(new Attribute("Archive-Created-By", "RIM DebugTokenRequest Tool 1.0"));
      manifest.addSection(section);
      section = new Section();
      section.addAttribute(new Attribute("Package-Author", commonName));
      section.addAttribute(new Attribute("Package-Author-Id", "000000000000000000000000000"));
      section.addAttribute(new Attribute("Package-Name", "debug.token"));
      section.addAttribute(new Attribute("Package-Id", "000000000000000000000000000"));
      section.addAttribute(new Attribute("Package-Version", "0.0.0.1"));
      section.addAttribute(new Attribute("Package-Version-Id", "000000000000000000000000000"));
      section.addAttribute(new Attribute("Package-Type", "debug-token"));
      section.addAttribute(new Attribute("Package-Issue-Date", "2011-01-01T00:00:00Z"));
      manifest.addSection(section);
      section = new Section();
      section.addAttribute(new Attribute("Debug-Token-System-Actions", "action"));
      section.addAttribute(new Attribute("Debug-Token-Expiry-Date", "2011-01-01T00:00:00Z"));
      section.addAttribute(new Attribute("Debug-Token-Device-Id", deviceIdList.toString()));
      manifest.addSection(section);
      // A null folder means mkdirs failed, and the run stops.
      File metafolder = createTempDir();
      if(metafolder == null) {
         this.exitWithError(Messages.getString("DebugTokenRequest.169"));
      }

      // The manifest is built in memory first so its line endings can be rewritten before it
      // reaches the disk; the writer uses the platform default charset.
      ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
      OutputStreamWriter writer = new OutputStreamWriter(manifestBytes);
      manifest.write(writer);
      writer.flush();
      byte[] rawLines = manifestBytes.toByteArray();
      // Every bare LF becomes CRLF before the file is written.
      rawLines = toCrlf(rawLines);
      File manifestFile = new File(metafolder.toString() + File.separator + MANIFEST_FILE);
      FileOutputStream manifestOut = null;

      try {
         manifestOut = new FileOutputStream(manifestFile);
         manifestOut.write(rawLines);
      } catch (IOException e) {
         this.exitWithError(Messages.getString("DebugTokenRequest.170") + manifestFile.toString());
      } finally {
         if(manifestOut != null) {
            try {
               manifestOut.close();
            } catch (Exception e) {
               ;
            }
         }

      }

      File barFile = new File(this.barPath);
      // Any old archive is removed first, so the existence check after packaging shows that this
      // packaging run produced the file.
      deleteBarIfPresent(barFile);
      this.packageBar(metafolder);
      if(!barFile.exists()) {
         this.exitWithError(Messages.getString("DebugTokenRequest.170") + this.barPath);
      }

      // The temporary folder is removed once the archive exists, before signing starts.
      deleteRecursively(metafolder);
      this.runSignCommand();
      System.out.println(Messages.getString("DebugTokenRequest.1") + Messages.getString("DebugTokenRequest.172"));
   }

   /**
    * Without -keystore it looks for author.p12 in the signer's storage folder. If that file is
    * missing but a .keystore exists in the user's home, it prints a notice and uses that instead.
    */
   private void loadKeyStore() {
      if(this.keystorePath == null) {
         this.keystorePath = BarSigner.getLocalStorageDir() + File.separator + "author.p12";
         if(!(new File(this.keystorePath)).isFile()) {
            String notice = null;
            String altKeystorePath = System.getProperty("user.home") + File.separator + ".keystore";
            if((new File(altKeystorePath)).isFile()) {
               notice = MessageFormat.format(Messages.getString("DebugTokenRequest.185") + Messages.getString("DebugTokenRequest.186"), new Object[]{altKeystorePath, this.keystorePath});
               System.out.println(notice);
               this.keystorePath = altKeystorePath;
            }
         }
      }

      // A missing store password is tried as an empty one.
      char[] password = this.storePass;
      if(password == null) {
         password = new char[0];
      }

      try {
         PFX pfx = new PFX();
         pfx.decode(this.keystorePath, 2);
         this.pkcs12 = new PKCS12(pfx);
         // The MAC is checked with the password before any decryption, so a wrong password gets
         // the same message run shows for decryption failures.
         if(!this.pkcs12.verifyMac(new PKCS12PasswordKey(password))) {
            throw new RuntimeException(Messages.getString("DebugTokenRequest.2"));
         }

         this.pkcs12.decryptKey(password);
         this.pkcs12.decryptCerts(password);
      } catch (IOException ioEx) {
         // Checked failures are wrapped so they reach run's handler, which prints the message and
         // exits.
         throw new RuntimeException(Messages.getString("DebugTokenRequest.178") + ioEx.getMessage());
      } catch (InvalidKeyException keyEx) {
         throw new RuntimeException(Messages.getString("DebugTokenRequest.178") + keyEx.getMessage());
      }

      this.certificates = this.pkcs12.getCertificates();
   }

   /**
    * The alias defaults to "1" when the key has no attribute with that object identifier. The
    * first matching attribute supplies the alias, which must equal authorName ignoring case.
    */
   private void checkAuthor(String authorName) {
      String alias = "1";
      IgnorableAttributes attrs = this.pkcs12.getKeyAttributes();

      for(int i = 0; i < attrs.size(); ++i) {
         AsnSequence attribute = (AsnSequence)attrs.getValue(i);
         if(((AsnObjectId)attribute.getValue(0)).getValue().equals("1.2.840.113549.1.9.20")) {
            AsnSetOfAny values = (AsnSetOfAny)attribute.getValue(1);
            alias = ((AsnString)values.getValue(0)).getValue();
            break;
         }
      }

      // Also requires at least one certificate, since requestDebugToken reads certificates[0]
      // next.
      if(this.certificates == null || this.certificates.length < 1 || !alias.equalsIgnoreCase(authorName)) {
         this.exitWithError((new MessageFormat(Messages.getString("DebugTokenRequest.177"))).format(new Object[]{authorName, authorName}));
      }

   }

   /**
    * Walks the subject's RDNs, then their attribute entries, in order and returns the first common
    * name found; null when there is none, which requestDebugToken treats as an error.
    */
   static String getCommonName(Certificate cert) {
      RDNSequence subject = cert.getSubjectName().getRDNSequence();

      for(int i = 0; i < subject.size(); ++i) {
         RelativeDistinguishedName rn = (RelativeDistinguishedName)subject.getValue(i);

         for(int j = 0; j < rn.size(); ++j) {
            AttributeTypeAndValue atav = (AttributeTypeAndValue)rn.getValue(j);

            for(int k = 0; k < atav.size(); ++k) {
               AsnObject attr = atav.getValue(k);
               if(attr instanceof X520CommonName) {
                  X520CommonName cn = (X520CommonName)attr;
                  return cn.getValue();
               }
            }
         }
      }

      return null;
   }

   /**
    * Picks random UUID names under java.io.tmpdir until one does not exist, then creates it;
    * returns null if mkdirs fails.
    */
   public static File createTempDir() {
      File baseDir = new File(System.getProperty("java.io.tmpdir"));

      String baseName;
      File tempDir;
      do {
         baseName = UUID.randomUUID().toString();
         tempDir = new File(baseDir, baseName);
      } while(tempDir.exists());

      return tempDir.mkdirs()?tempDir:null;
   }

   /**
    * Only an existing regular file whose name ends in ".bar" is deleted; directories and other
    * names are left alone.
    */
   static void deleteBarIfPresent(File barFile) {
      if(barFile.exists()) {
         if(barFile.isDirectory() || !barFile.getName().endsWith(".bar")) {
            return;
         }

         barFile.delete();
      }

   }

   /**
    * Children are deleted before their folder because File.delete does not remove a non-empty
    * folder.
    */
   static void deleteRecursively(File root) {
      if(root.isDirectory()) {
         File[] children = root.listFiles();

         for(File f : children) {
            deleteRecursively(f);
         }
      }

      root.delete();
   }

   /**
    * Prints the message with a prefix to standard output, wipes the passwords and exits with
    * status 1. Callers rely on it not returning.
    */
   private void exitWithError(String errorText) {
      System.out.println(Messages.getString("DebugTokenRequest.184") + errorText);
      this.clearSecrets();
      System.exit(1);
   }

   /**
    * Returns the manager that was active so the caller can put it back with
    * restoreSecurityManager.
    */
   public SecurityManager installExitTrap() {
      SecurityManager currentMgr = System.getSecurityManager();
      PrintStream originalErr = System.err;
      // Anything written to System.err while the manager is swapped in goes into a throwaway
      // buffer; the original stream is put back right after.
      System.setErr(new PrintStream(new ByteArrayOutputStream()));
      System.setSecurityManager(new ExitTrapSecurityManager());
      System.setErr(originalErr);
      return currentMgr;
   }

   /**
    * Works while the trap is installed because its checkPermission grants the setSecurityManager
    * permission.
    */
   public static void restoreSecurityManager(SecurityManager originalManager) {
      System.setSecurityManager(originalManager);
   }

   /**
    * Copies each argument character by character, replacing every 8211 (U+2013, en dash) with an
    * ASCII hyphen, so "–verify" becomes "-verify".
    */
   public static String[] normalizeDashes(String[] args1) {
      String[] out = new String[args1.length];

      for(int i = 0; i < args1.length; ++i) {
         StringBuffer tmp = new StringBuffer();

         for(int j = 0; j < args1[i].length(); ++j) {
            if(args1[i].charAt(j) == 8211) {
               tmp.append('-');
            } else {
               tmp.append(args1[i].charAt(j));
            }
         }

         out[i] = tmp.toString();
      }

      return out;
   }

   /**
    * Two passes: count the LF bytes not already preceded by CR, allocate exactly that many extra
    * bytes, then copy while inserting CR before each. Example: a, LF, b, CR, LF has one bare LF
    * and becomes a, CR, LF, b, CR, LF, six bytes.
    */
   private static byte[] toCrlf(byte[] bytes) {
      int lf = 0;

      for(int i = 0; i < bytes.length; ++i) {
         // The i == 0 test keeps the lookback from reading before the array; an LF at the start is
         // always treated as bare.
         if(bytes[i] == 10 && (i == 0 || bytes[i - 1] != 13)) {
            ++lf;
         }
      }

      byte[] result = new byte[bytes.length + lf];
      int ri = 0;

      for(int i = 0; i < bytes.length; ++i) {
         if(bytes[i] == 10 && (i == 0 || bytes[i - 1] != 13)) {
            result[ri++] = 13;
         }

         result[ri++] = bytes[i];
      }

      return result;
   }

   /**
    * Carries the status passed to System.exit. Being a SecurityException, and so unchecked, it can
    * be thrown from checkExit inside System.exit.
    */
   private static class ExitException extends SecurityException {
      public final int exitCode;

      public ExitException(int status) {
         this.exitCode = status;
      }

      /**
       * Callers parse this text back with Integer.parseInt, which returns the same value.
       */
      public String getExitCodeText() {
         return Integer.toString(this.exitCode);
      }
   }

   /**
    * Installed around each delegated main. Both checkPermission overrides are empty, so every
    * permission is granted, including setSecurityManager, which restoreSecurityManager and the
    * status-2 branch below need.
    */
   private static class ExitTrapSecurityManager extends SecurityManager {
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkPermission(Permission perm, Object context) {
      }

      @Override
      public void checkExit(int status) {
         // The parent check goes through the overridden checkPermission, so it always returns
         // here.
         super.checkExit(status);
         // Status 2 is the only status that really exits: the manager is removed first so the
         // nested System.exit is not trapped again.
         if(status == 2) {
            System.setSecurityManager(null);
            System.exit(status);
         } else {
            // Every other status, including 0, becomes an exception that the run methods catch and
            // judge.
            throw new ExitException(status);
         }
      }
   }
}
