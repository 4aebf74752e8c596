// Stand-in for the ASN.1 library's SEQUENCE: values kept in order.
package com.trustpoint.asn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AsnSequence extends AsnObject {
   private final List<AsnObject> values = new ArrayList<>();

   public AsnSequence(AsnObject... values) {
      this.values.addAll(Arrays.asList(values));
   }

   public void addValue(AsnObject value) {
      this.values.add(value);
   }

   public int size() {
      return this.values.size();
   }

   public AsnObject getValue(int i) {
      return this.values.get(i);
   }
}
