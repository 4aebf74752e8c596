// Stand-in for the PKIX library's Name: a certificate's subject or issuer.
package com.trustpoint.pkix.pkix1explicit;

public class Name {
   private final RDNSequence rdnSequence;

   public Name(RDNSequence rdnSequence) {
      this.rdnSequence = rdnSequence;
   }

   public RDNSequence getRDNSequence() {
      return this.rdnSequence;
   }
}
