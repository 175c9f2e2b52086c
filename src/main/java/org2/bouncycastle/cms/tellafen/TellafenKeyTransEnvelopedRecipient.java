/*
 * Acts as the key-transport recipient for CMS enveloped data. The encrypted content key is
 * decrypted by the container's asymmetric crypter, and the content-encryption identifier then
 * decides how the content is decrypted. For names that isDeviceAlg reports as device algorithms,
 * the key is imported into the container's device and read through a SymCrypter stream. Other
 * names get a JCA Cipher, built by EnvelopedDataHelper under the configured provider, inside a
 * CipherInputStream.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.SymCrypterInputStream;
import com.tellafen.ext.exception.NoSuchAlgException;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.KeyTransRecipient;
import org2.bouncycastle.cms.RecipientOperator;
import org2.bouncycastle.cms.jcajce.EnvelopedDataHelper;
import org2.bouncycastle.jcajce.NamedJcaJceHelper;
import org2.bouncycastle.operator.InputDecryptor;

public class TellafenKeyTransEnvelopedRecipient implements KeyTransRecipient {

    private static final String TEMP_PKCS7_SKEY_NAME = "pkcs7_enc_temp";


    private Container container;
    /**
     * Provider name used only in the JCA branch; the device branch never reads it.
     */
    private String providerName;

    /**
     * Only the certificate's container is kept, not the certificate itself.
     */
    public TellafenKeyTransEnvelopedRecipient(Cert cert, String providerName) {
        container = cert.getContainer();
        this.providerName = providerName;
    }

    public TellafenKeyTransEnvelopedRecipient(Container container, String providerName) {
        this.container = container;
        this.providerName = providerName;
    }

    /**
     * Both identifier arguments are unused, and any failure is reduced to a CMSException holding
     * just the message.
     */
    private byte[] extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm, AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey) throws CMSException {
        try {
            //使用容器中的私钥解密此KEY
            AsymCrypter ac = container.createAsymCrypter(false);
            return ac.crypt(encryptedContentEncryptionKey);
        } catch (Exception e) {
            throw new CMSException(e.getMessage());
        }
    }

    @Override
    public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncryptionAlgorithm, AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey) throws CMSException {
        byte[] skey;

        try {
            skey = extractSecretKey(keyEncryptionAlgorithm, contentEncryptionAlgorithm, encryptedContentEncryptionKey);

            IvParameterSpec iv = null;
            //初始化向量
            if (contentEncryptionAlgorithm.getParameters() != null) {
                ASN1Object sParams = (ASN1Object) contentEncryptionAlgorithm.getParameters().getDERObject();
                String encAlg = contentEncryptionAlgorithm.getAlgorithm().getId();
                // The IV is taken only when the OID is one of these five CBC algorithms and the
                // parameter is not DERNull. For example, DES_EDE3_CBC with an OCTET STRING
                // parameter takes that string's bytes as the IV, while DES_EDE3_CBC with DERNull
                // leaves iv null.
                if ((encAlg.equals(CMSEnvelopedDataGenerator.DES_EDE3_CBC) || encAlg.equals(CMSEnvelopedDataGenerator.IDEA_CBC) ||
                        encAlg.equals(CMSEnvelopedDataGenerator.AES128_CBC) ||
                        encAlg.equals(CMSEnvelopedDataGenerator.AES192_CBC) ||
                        encAlg.equals(CMSEnvelopedDataGenerator.AES256_CBC))
                        && !(sParams instanceof DERNull)) {
                    iv = new IvParameterSpec(ASN1OctetString.getInstance(sParams).getOctets());
                }
            }

            // An unrecognised OID stops here with NoSuchAlgException; otherwise the DES OID yields
            // DES_EDE3_CBC and any of the three SM4 OIDs yields SM4.
            String alg = TellafenEnvelopedAlg.getAlgByCMSAlgOID(contentEncryptionAlgorithm.getAlgorithm());

            RecipientOperator operator;

            // Example: the DES OID maps to DES_EDE3_CBC, for which isDeviceAlg is false, so it
            // takes the JCA branch.
            if (TellafenEnvelopedAlg.isDeviceAlg(alg)) {
                // The decrypted key bytes are imported under the fixed temporary name, with a
                // cipher name derived from the identifier's OID.
                final SKey secretKey = container.getDevice().importKey(
                        TEMP_PKCS7_SKEY_NAME, TellafenEnvelopedAlg.getSymCrypterAlg(contentEncryptionAlgorithm), skey);
                final SymCrypter crypter;
                // The crypter is created with the parsed IV when one exists and without it
                // otherwise; the false flag, where the encryptor passes true, pairs this crypter
                // with an input stream.
                if (iv != null) {
                    crypter = container.getDevice().createSymCrypter(
                            TellafenEnvelopedAlg.getSymCrypterAlg(contentEncryptionAlgorithm), false, secretKey, iv.getIV());

                } else {
                    crypter = container.getDevice().createSymCrypter(
                            TellafenEnvelopedAlg.getSymCrypterAlg(contentEncryptionAlgorithm), false, secretKey);

                }

                operator = new RecipientOperator(new InputDecryptor() {

                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        // Returns the identifier the caller passed in, so the decryptor reports
                        // exactly what the envelope declared.
                        return contentEncryptionAlgorithm;
                    }

                    @Override
                    public InputStream getInputStream(InputStream dataIn) {
                        return new SymCrypterInputStream(dataIn, crypter);
                    }
                });
            } else {
                EnvelopedDataHelper contentHelper = new EnvelopedDataHelper(new NamedJcaJceHelper(this.providerName));
                final SecretKeySpec key = new SecretKeySpec(skey, "");

                // The helper receives the whole identifier, parameters included, so the iv parsed
                // above is not passed on in this branch.
                final Cipher dataCipher = contentHelper.createContentCipher(key, contentEncryptionAlgorithm);

                operator = new RecipientOperator(new InputDecryptor() {

                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return contentEncryptionAlgorithm;
                    }

                    @Override
                    public InputStream getInputStream(InputStream dataIn) {
                        return new CipherInputStream(dataIn, dataCipher);
                    }
                });
            }
            return operator;
        } catch (NoSuchAlgException e) {
            throw e;
        } catch (Exception e) {
            throw new CMSException("create symCrypter error:" + e.getMessage());
        }
    }
}
