// Stand-in for the PKIX library's RDNSequence, read from the DER encoding of an X.500 name:
// a SEQUENCE of SETs of SEQUENCEs {type OID, string value}, kept in the certificate's order.
package com.trustpoint.pkix.pkix1explicit;

import com.trustpoint.asn.AsnObjectId;
import com.trustpoint.asn.AsnSequence;
import com.trustpoint.asn.AsnString;

import java.nio.charset.StandardCharsets;

public class RDNSequence extends AsnSequence {
   private static final int BMP_STRING = 0x1E;

   public RDNSequence(byte[] der) {
      int[] name = readHeader(der, 0);
      for(int p = name[1]; p < name[2]; ) {
         int[] set = readHeader(der, p);
         RelativeDistinguishedName rdn = new RelativeDistinguishedName();
         for(int q = set[1]; q < set[2]; ) {
            int[] atav = readHeader(der, q);
            int[] type = readHeader(der, atav[1]);
            int[] value = readHeader(der, type[2]);
            String oid = readOid(der, type[1], type[2]);
            String text = new String(der, value[1], value[2] - value[1], value[0] == BMP_STRING ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
            rdn.addValue(new AttributeTypeAndValue(new AsnObjectId(oid), oid.equals("2.5.4.3") ? new X520CommonName(text) : new AsnString(text)));
            q = atav[2];
         }
         this.addValue(rdn);
         p = set[2];
      }
   }

   /**
    * Reads the tag and length at p: returns the tag, the start and the end of the contents.
    */
   private static int[] readHeader(byte[] der, int p) {
      int tag = der[p++] & 0xFF;
      int len = der[p++] & 0xFF;
      if(len > 0x7F) {
         int n = len & 0x7F;
         for(len = 0; n > 0; --n) {
            len = len << 8 | der[p++] & 0xFF;
         }
      }
      return new int[]{tag, p, p + len};
   }

   /**
    * Decodes an OBJECT IDENTIFIER's contents to dotted form.
    */
   private static String readOid(byte[] der, int start, int end) {
      StringBuilder oid = new StringBuilder();
      long arc = 0;
      for(int p = start; p < end; ++p) {
         arc = arc << 7 | der[p] & 0x7F;
         if((der[p] & 0x80) == 0) {
            if(oid.length() == 0) {
               int first = (int)Math.min(arc / 40, 2);
               oid.append(first).append('.').append(arc - 40 * first);
            } else {
               oid.append('.').append(arc);
            }
            arc = 0;
         }
      }
      return oid.toString();
   }
}
