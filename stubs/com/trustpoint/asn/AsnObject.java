// Stand-in for the ASN.1 library's base value type.
package com.trustpoint.asn;

public class AsnObject {
}
