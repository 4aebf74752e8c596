// Stand-in for the PKCS #7 library's attribute set: each value a sequence of an attribute's
// object ID and the set of its values.
package com.trustpoint.pkcs.pkcs7;

import com.trustpoint.asn.AsnSetOfAny;

public class IgnorableAttributes extends AsnSetOfAny {
}
