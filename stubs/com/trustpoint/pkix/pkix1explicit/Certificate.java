// Stand-in for the PKIX library's certificate, over the JDK's X509Certificate.
package com.trustpoint.pkix.pkix1explicit;

import java.security.cert.X509Certificate;

public class Certificate {
   private final X509Certificate x509;

   public Certificate(X509Certificate x509) {
      this.x509 = x509;
   }

   public Name getSubjectName() {
      return new Name(new RDNSequence(this.x509.getSubjectX500Principal().getEncoded()));
   }
}
