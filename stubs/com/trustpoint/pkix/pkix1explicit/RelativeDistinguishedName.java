// Stand-in for the PKIX library's RelativeDistinguishedName: its AttributeTypeAndValues in order.
package com.trustpoint.pkix.pkix1explicit;

import com.trustpoint.asn.AsnSequence;

public class RelativeDistinguishedName extends AsnSequence {
}
