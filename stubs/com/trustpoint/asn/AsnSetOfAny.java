// Stand-in for the ASN.1 library's SET OF ANY: values kept in the order they were added.
package com.trustpoint.asn;

public class AsnSetOfAny extends AsnSequence {
   public AsnSetOfAny(AsnObject... values) {
      super(values);
   }
}
