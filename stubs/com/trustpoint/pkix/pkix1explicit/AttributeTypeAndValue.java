// Stand-in for the PKIX library's AttributeTypeAndValue: the type's object ID, then the value.
package com.trustpoint.pkix.pkix1explicit;

import com.trustpoint.asn.AsnObject;
import com.trustpoint.asn.AsnObjectId;
import com.trustpoint.asn.AsnSequence;

public class AttributeTypeAndValue extends AsnSequence {
   public AttributeTypeAndValue(AsnObjectId type, AsnObject value) {
      super(type, value);
   }
}
