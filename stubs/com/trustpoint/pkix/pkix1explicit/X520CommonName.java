// Stand-in for the PKIX library's common name (CN, 2.5.4.3) value.
package com.trustpoint.pkix.pkix1explicit;

import com.trustpoint.asn.AsnString;

public class X520CommonName extends AsnString {
   public X520CommonName(String value) {
      super(value);
   }
}
