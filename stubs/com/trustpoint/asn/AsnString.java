// Stand-in for the ASN.1 library's string value.
package com.trustpoint.asn;

public class AsnString extends AsnObject {
   private final String value;

   public AsnString(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }
}
