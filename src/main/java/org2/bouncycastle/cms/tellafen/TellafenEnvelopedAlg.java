/*
 * Translates between the two content-encryption names DES_EDE3_CBC and SM4, their CMS object
 * identifiers, and the cipher names used for symmetric crypters. The encryptor builder uses it to
 * choose the OID it writes. The key-transport recipient uses it to read that OID back and to pick
 * between device and JCA decryption.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.exception.NoSuchAlgException;

import java.security.NoSuchAlgorithmException;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSAlgorithm;
import org2.bouncycastle.cms.CMSException;

public class TellafenEnvelopedAlg {
    public static final String DES_EDE3_CBC = "DES_EDE3_CBC";
    public static final String SM4 = "SM4";

    /**
     * Returns false only for the two named constants and true for any other string; a null
     * argument throws NullPointerException.
     */
    public static final boolean isDeviceAlg(String keyEncryptionAlg) {
        if (keyEncryptionAlg.equals(DES_EDE3_CBC) || keyEncryptionAlg.equals(SM4)) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isSM4Alg(String alg) {
        return alg.equals(SM4);
    }

    public static ASN1ObjectIdentifier getCMSAlgOID(String alg) throws NoSuchAlgorithmException {
        ASN1ObjectIdentifier eid;

        if (alg.equals(DES_EDE3_CBC)) {
            eid = CMSAlgorithm.DES_EDE3_CBC;
        }
        else if (alg.equals(SM4)) {
            // SM4 is written out under the HEBCASM4CBCSOFT identifier, not under
            // SMObjectIdentifiers.SM4.
            eid = SMObjectIdentifiers.HEBCASM4CBCSOFT;
        } else {
            throw new NoSuchAlgorithmException("no such Encryption alg:" + alg);
        }
        return eid;
    }

    public static String getAlgByCMSAlgOID(ASN1ObjectIdentifier eid) throws NoSuchAlgorithmException {
        String alg;

        if (eid.getId().equals(CMSAlgorithm.DES_EDE3_CBC.getId())) {
            alg = DES_EDE3_CBC;
        }
        else if (eid.getId().equals(SMObjectIdentifiers.SM4.toString())
                || eid.getId().equals(SMObjectIdentifiers.HEBCASM4CBCSOFT.toString())
                || eid.getId().equals(SMObjectIdentifiers.HEBCASM4CBCDEVICE.toString())) {
            // Three SM4 identifiers all map back to the same name, so the result does not tell the
            // soft and device variants apart.
            alg = SM4;
        } else {
            // An unknown identifier raises NoSuchAlgException with the OID string as extra detail,
            // and the recipient rethrows it unchanged.
            throw new NoSuchAlgException("no such Encryption alg:" + eid.getId(), eid.getId());
        }

        return alg;
    }

    /**
     * Only DES_EDE3_CBC has a transformation in this overload; SM4 falls into the exception
     * branch.
     */
    public static String getSymCrypterAlg(String alg) throws NoSuchAlgorithmException {
        String symCrypterAlg;
        if (alg.equals(DES_EDE3_CBC)) {
            symCrypterAlg = "DESede/CBC/PKCS5Padding";
        } else {
            throw new NoSuchAlgorithmException("no such Encryption alg:" + alg);
        }
        return symCrypterAlg;
    }

    /**
     * Compares the identifier's OID: the DES OID maps to DESede/CBC/PKCS5Padding and
     * SMObjectIdentifiers.SM4 maps to SM4, while any other OID throws CMSException.
     */
    public static String getSymCrypterAlg(AlgorithmIdentifier contentEncryptionAlgorithm) throws CMSException {
        String symCrypterAlg;
        if (contentEncryptionAlgorithm.getAlgorithm().equals(CMSAlgorithm.DES_EDE3_CBC)) {
            symCrypterAlg = "DESede/CBC/PKCS5Padding";
        }
        else if (contentEncryptionAlgorithm.getAlgorithm().equals(SMObjectIdentifiers.SM4)) {
            symCrypterAlg = "SM4";
        } else {
            throw new CMSException("not support content encrypt alg");
        }
        return symCrypterAlg;
    }
}
