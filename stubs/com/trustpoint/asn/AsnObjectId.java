// Stand-in for the ASN.1 library's object identifier, held in dotted form.
package com.trustpoint.asn;

public class AsnObjectId extends AsnObject {
   private final String oid;

   public AsnObjectId(String oid) {
      this.oid = oid;
   }

   public String getValue() {
      return this.oid;
   }
}
