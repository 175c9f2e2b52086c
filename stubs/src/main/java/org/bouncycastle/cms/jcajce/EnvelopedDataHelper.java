/*
 * Stand-in for the public EnvelopedDataHelper of the BouncyCastle fork the project was written for.
 * BouncyCastle 1.46 keeps its own one package-private; this one replaces it in the shaded jar and is
 * relocated with the rest to org2.bouncycastle.cms.jcajce. Only what TellafenKeyTransEnvelopedRecipient calls.
 */
package org.bouncycastle.cms.jcajce;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jcajce.JcaJceHelper;

public class EnvelopedDataHelper
{
    private static final Map<String, String> CIPHER_NAMES = new HashMap<String, String>();

    static
    {
        CIPHER_NAMES.put(PKCSObjectIdentifiers.des_EDE3_CBC.getId(), "DESede/CBC/PKCS5Padding");
        CIPHER_NAMES.put(NISTObjectIdentifiers.id_aes128_CBC.getId(), "AES/CBC/PKCS5Padding");
        CIPHER_NAMES.put(NISTObjectIdentifiers.id_aes192_CBC.getId(), "AES/CBC/PKCS5Padding");
        CIPHER_NAMES.put(NISTObjectIdentifiers.id_aes256_CBC.getId(), "AES/CBC/PKCS5Padding");
    }

    private final JcaJceHelper helper;

    public EnvelopedDataHelper(JcaJceHelper helper)
    {
        this.helper = helper;
    }

    /** A cipher that decrypts content encrypted under the given algorithm and key. */
    public Cipher createContentCipher(Key key, AlgorithmIdentifier encryptionAlgID)
        throws CMSException
    {
        String oid = encryptionAlgID.getAlgorithm().getId();
        try
        {
            String name = CIPHER_NAMES.containsKey(oid) ? CIPHER_NAMES.get(oid) : oid;
            Cipher cipher = helper.createCipher(name);
            // the caller's key has no algorithm name (""); providers other than BC want the cipher's
            key = new SecretKeySpec(key.getEncoded(), name.split("/")[0]);
            DEREncodable params = encryptionAlgID.getParameters();
            if (params != null && !(params instanceof ASN1Null) && name.contains("/CBC/"))
            {
                // the CBC algorithms' parameter is the IV as an OCTET STRING
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ASN1OctetString.getInstance(params).getOctets()));
            }
            else if (params != null && !(params instanceof ASN1Null))
            {
                AlgorithmParameters algParams = helper.createAlgorithmParameters(oid);
                algParams.init(params.getDERObject().getEncoded(), "ASN.1");
                cipher.init(Cipher.DECRYPT_MODE, key, algParams);
            }
            else if (name.contains("/CBC/"))
            {
                // no IV sent (TellafenCMSContentEncryptorBuilder): the sender's cipher used a zero IV
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            }
            else
            {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
            return cipher;
        }
        catch (Exception e)
        {
            throw new CMSException("can't create content cipher for " + oid + ": " + e.getMessage(), e);
        }
    }
}
