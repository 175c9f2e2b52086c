package com.tellafen.ext.asn1;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;

/** Object identifiers of the Chinese SM algorithms. */
public interface SMObjectIdentifiers {
	/** SM4 block cipher (GM/T 0006). */
	ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
	/** SM4-CBC of the CA's envelopes, software key (placeholder under the SM4 arc). */
	ASN1ObjectIdentifier HEBCASM4CBCSOFT = new ASN1ObjectIdentifier("1.2.156.10197.1.104.2.1");
	/** SM4-CBC of the CA's envelopes, device key (placeholder under the SM4 arc). */
	ASN1ObjectIdentifier HEBCASM4CBCDEVICE = new ASN1ObjectIdentifier("1.2.156.10197.1.104.2.2");
}
