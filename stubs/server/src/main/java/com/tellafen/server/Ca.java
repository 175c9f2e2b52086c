// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

/**
 * The enrolment CA's own key and certificate (fixed, in this module's resources; the app's assets/hebrsa.cer
 * is the same certificate) and the certificate work: issuing from a PKCS#10, PKCS#12, PKCS#7, checking.
 */
public final class Ca {
    private static final SecureRandom RANDOM = new SecureRandom();
    static final PrivateKey KEY;
    static final X509Certificate CERT;

    static {
        try {
            String k = new String(read("ca-key.pem"), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            KEY = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(k)));
            CERT = cert(read("ca.pem"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Ca() {
    }

    private static byte[] read(String name) throws Exception {
        try (InputStream in = Ca.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** An X.509 certificate from DER or PEM bytes. */
    static X509Certificate cert(byte[] b) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b));
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** Base64 with any whitespace (line breaks of the client's encoder) ignored. */
    static byte[] unb64(String s) {
        return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
    }

    /** Parses and checks a PKCS#10 (its own signature). */
    static JcaPKCS10CertificationRequest csr(String b64) throws Exception {
        JcaPKCS10CertificationRequest r;
        try {
            r = new JcaPKCS10CertificationRequest(unb64(b64));
        } catch (Exception e) {
            throw new Api.Fail("证书请求格式错误");
        }
        if (!r.isSignatureValid(new JcaContentVerifierProviderBuilder().build(r.getSubjectPublicKeyInfo())))
            throw new Api.Fail("证书请求签名无效");
        return r;
    }

    /** The subject's names plus GIVENNAME=certcn (the user's key in the app). */
    static X500Name subject(X500Name requested, String certcn) {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        for (RDN rdn : requested.getRDNs())
            if (!rdn.getFirst().getType().equals(BCStyle.GIVENNAME)) b.addRDN(rdn.getFirst());
        return b.addRDN(BCStyle.GIVENNAME, certcn).build();
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024, RANDOM);
        return g.generateKeyPair();
    }

    /** Issues a certificate for the key: a signing one or an encryption one, valid until notAfter. */
    static X509Certificate issue(PublicKey pub, X500Name subject, boolean sign, Date notAfter) throws Exception {
        Date from = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(CERT, new BigInteger(63, RANDOM), from, notAfter, subject, pub);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(sign ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        ContentSigner s = new JcaContentSignerBuilder("SHA256withRSA").build(KEY);
        return cert(b.build(s).getEncoded());
    }

    /** notAfter for a validity of n units ("year", "month" or "day") from now. */
    static Date until(int n, String unit) {
        Calendar c = Calendar.getInstance();
        c.add("month".equals(unit) ? Calendar.MONTH : "day".equals(unit) ? Calendar.DATE : Calendar.YEAR, n);
        return c.getTime();
    }

    /** PKCS#7 certs-only (degenerate SignedData) with the certificates in this order. */
    static byte[] certsOnly(X509Certificate... certs) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificates(new JcaCertStore(java.util.Arrays.asList(certs)));
        return g.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded();
    }

    /** PKCS#12 of the key and its certificate (+ the CA's), 3DES and SHA-1 MAC so that old readers open it. */
    static byte[] pkcs12(PrivateKey key, X509Certificate cert, String password) throws Exception {
        char[] pw = password.toCharArray();
        ASN1ObjectIdentifier alg = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
        PKCS12SafeBagBuilder cb = new JcaPKCS12SafeBagBuilder(cert);
        cb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString("encrypt"));
        cb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(new byte[]{1}));
        PKCS12SafeBagBuilder kb = new JcaPKCS12SafeBagBuilder(key,
                new BcPKCS12PBEOutputEncryptorBuilder(alg, new CBCBlockCipher(new DESedeEngine())).build(pw));
        kb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString("encrypt"));
        kb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(new byte[]{1}));
        PKCS12PfxPduBuilder pb = new PKCS12PfxPduBuilder();
        pb.addEncryptedData(new BcPKCS12PBEOutputEncryptorBuilder(alg, new CBCBlockCipher(new DESedeEngine())).build(pw),
                new PKCS12SafeBag[]{cb.build(), new JcaPKCS12SafeBagBuilder(CERT).build()});
        pb.addData(kb.build());
        PKCS12PfxPdu pfx = pb.build(new BcPKCS12MacCalculatorBuilder(), pw);
        return pfx.getEncoded("DER");
    }

    /** GIVENNAME of a certificate's subject, "" if none. */
    static String givenName(X509Certificate c) throws Exception {
        RDN[] r = new X509CertificateHolder(c.getEncoded()).getSubject().getRDNs(BCStyle.GIVENNAME);
        return r.length == 0 ? "" : IETFUtils.valueToString(r[0].getFirst().getValue());
    }

    /** Whether this CA signed the certificate and it is within its validity. */
    static boolean issuedHere(X509Certificate c) {
        try {
            c.verify(CERT.getPublicKey());
            c.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** SHA1withRSA check of data against a certificate's key. */
    static boolean verify(X509Certificate c, byte[] data, String signatureB64) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(c.getPublicKey());
            s.update(data);
            return s.verify(unb64(signatureB64));
        } catch (Exception e) {
            return false;
        }
    }
}
