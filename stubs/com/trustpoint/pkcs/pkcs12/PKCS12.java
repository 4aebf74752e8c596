// Stand-in for the PKCS #12 library: hands the work on to the JDK's PKCS12 KeyStore.
package com.trustpoint.pkcs.pkcs12;

import com.trustpoint.asn.AsnObjectId;
import com.trustpoint.asn.AsnSequence;
import com.trustpoint.asn.AsnSetOfAny;
import com.trustpoint.asn.AsnString;
import com.trustpoint.pkcs.pkcs7.IgnorableAttributes;
import com.trustpoint.pkix.pkix1explicit.Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Collections;

public class PKCS12 {
   private final PFX pfx;
   private KeyStore store;
   private String alias;
   private IgnorableAttributes keyAttributes;
   private Certificate[] certificates;

   public PKCS12(PFX pfx) {
      this.pfx = pfx;
   }

   /**
    * Loads the store with the password: true when it loads, false when the password is wrong.
    */
   public boolean verifyMac(PKCS12PasswordKey key) throws IOException {
      try {
         this.store = KeyStore.getInstance("PKCS12");
         this.store.load(new ByteArrayInputStream(this.pfx.encoded), key.password);
         return true;
      } catch (IOException e) {
         if(e.getCause() instanceof UnrecoverableKeyException) {
            return false;
         }
         throw e;
      } catch (GeneralSecurityException e) {
         throw new IOException(e.getMessage(), e);
      }
   }

   /**
    * Recovers the store's key entry and keeps its attributes, each a sequence of its object ID and
    * a set holding its value.
    */
   public void decryptKey(char[] password) throws InvalidKeyException {
      try {
         for(String name : Collections.list(this.store.aliases())) {
            if(this.store.isKeyEntry(name)) {
               KeyStore.Entry entry = this.store.getEntry(name, new KeyStore.PasswordProtection(password));
               this.alias = name;
               this.keyAttributes = new IgnorableAttributes();
               for(KeyStore.Entry.Attribute a : entry.getAttributes()) {
                  this.keyAttributes.addValue(new AsnSequence(new AsnObjectId(a.getName()), new AsnSetOfAny(new AsnString(a.getValue()))));
               }
               return;
            }
         }
      } catch (GeneralSecurityException e) {
         throw new InvalidKeyException(e.getMessage(), e);
      }
      throw new InvalidKeyException("the key store holds no key");
   }

   /**
    * Reads the key entry's certificate chain, its own certificate first. The JDK already
    * decrypted it with the store password, so the argument is not used again.
    */
   public void decryptCerts(char[] password) throws IOException {
      try {
         java.security.cert.Certificate[] chain = this.store.getCertificateChain(this.alias);
         this.certificates = new Certificate[chain.length];
         for(int i = 0; i < chain.length; ++i) {
            this.certificates[i] = new Certificate((X509Certificate)chain[i]);
         }
      } catch (GeneralSecurityException e) {
         throw new IOException(e.getMessage(), e);
      }
   }

   public IgnorableAttributes getKeyAttributes() {
      return this.keyAttributes;
   }

   public Certificate[] getCertificates() {
      return this.certificates;
   }
}
