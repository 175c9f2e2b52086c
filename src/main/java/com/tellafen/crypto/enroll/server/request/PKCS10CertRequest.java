/*
 * Builds a PKCS#10 certificate signing request for a key held in a Container. generate reads the
 * container's public key, sets the subject, and optionally adds an extension request. It then
 * signs through the container with the named algorithm and keeps the DER encoding. The getters
 * return data only after generate has succeeded.
 */
package com.tellafen.crypto.enroll.server.request;

import android.util.Base64;

import com.tellafen.crypto.Container;

import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org2.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder;
import org2.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org2.bouncycastle.pkcs.PKCS10CertificationRequestHolder;

public class PKCS10CertRequest implements CertRequest {
    private String signAlg;
    private X500Principal subject;
    private Vector attributeOids; 
    private byte[] pkcs10; 
    private Vector attributeValues;
    public PKCS10CertRequest(String signAlg, String subjectDN, Vector attributeOids, Vector attributeValues) {
		this.signAlg = signAlg;
		// X500Principal parses the DN string here, so a malformed DN throws
		// IllegalArgumentException at construction rather than in generate.
		this.subject = new X500Principal(subjectDN);
		this.attributeOids = attributeOids;
		this.attributeValues = attributeValues;
	}

    public PKCS10CertRequest(String signAlg, X500Principal subject, Vector attributeOids, Vector attributeValues) {
		this.signAlg = signAlg;
		this.subject = subject;
		this.attributeOids = attributeOids;
		this.attributeValues = attributeValues;
    }
    
    @Override
    public void generate(Container con)  throws CertRequestGenerateException {
    	try {    	
    		byte[] pubkey = con.getPubKey(true);
    		PKCS10CertificationRequestBuilder builder =new PKCS10CertificationRequestBuilder(X500Name.getInstance(subject.getEncoded()),SubjectPublicKeyInfo.getInstance(pubkey));

    		// Extensions are added only when both vectors are present; X509Extensions pairs each
    		// OID with the value at the same index.
    		if(attributeOids != null && attributeValues != null) {
    			X509Extensions extensions = new X509Extensions(this.attributeOids, this.attributeValues);
    			builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
    		}

    		// The content signer built from signAlg signs using the container, and pkcs10 is
    		// assigned only after building and encoding succeed.
    		PKCS10CertificationRequestHolder csr = builder.build(new TellafenContentSignerBuilder(signAlg).build(con));   
    		pkcs10=csr.getEncoded();   
    	} catch (Exception e) { 
    		throw new CertRequestGenerateException(e);
    	} 
    } 
    public byte[] getPKCS10() {
		return pkcs10;
	}
    
    public String getPKCS10B64() {
    	// Base64.DEFAULT wraps the output every 76 characters and ends it with a newline, so the
    	// string is multi-line for longer requests.
    	return Base64.encodeToString(pkcs10, Base64.DEFAULT);
    }
    
}
