/*
 * Builds CMS content encryptors on top of a device object. The builder only records the device and
 * algorithm name. Each build() call creates an encryptor that generates a fresh symmetric key on
 * the device, makes a crypter from it and fixes the AlgorithmIdentifier. A caller then wraps its
 * output stream with that crypter and reads the key back through getKey.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.SymCrypterOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;

import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.DEREncodable;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.operator.GenericKey;
import org2.bouncycastle.operator.OutputEncryptor;

public class TellafenCMSContentEncryptorBuilder {

    private Device device;
    private String alg;

    public TellafenCMSContentEncryptorBuilder(Device device, String alg) {
        this.device = device;
        this.alg = alg;
    }

    /**
     * Every call goes back to the device for a new key, so two encryptors built from one builder
     * never share a key.
     */
    public OutputEncryptor build() throws CMSException {
        return new TellafenCMSOutputEncryptor(device, alg);
    }


    private class TellafenCMSOutputEncryptor implements OutputEncryptor {
        private static final String TEMP_PKCS7_SKEY_NAME = "pkcs7_enc_temp";
        private Device device;
        private String alg;
        private SKey key;
        private SymCrypter crypter;
        private AlgorithmIdentifier algorithmIdentifier;

        /**
         * A failure in key generation or crypter creation becomes a CMSException carrying only the
         * original message, as does any name other than DES_EDE3_CBC or SM4.
         */
        TellafenCMSOutputEncryptor(Device device, String alg) throws CMSException {
            this.device = device;
            this.alg = alg;
            try {
                key = device.generateKey(TEMP_PKCS7_SKEY_NAME, alg);
                // The true flag here contrasts with the false that the key-transport recipient
                // passes when it builds its decrypting crypter.
                crypter = device.createSymCrypter(alg, true, key);

                // Only null is passed for the parameters, so the identifier's parameter field is
                // always DERNull and carries no IV.
                algorithmIdentifier = getAlgorithmIdentifier(TellafenEnvelopedAlg.getCMSAlgOID(alg), null);
            } catch (Exception e) {
                throw new CMSException("create TellafenCMSOutputEncryptor failed:" + e.getMessage());
            }
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return algorithmIdentifier;
        }

        @Override
        public OutputStream getOutputStream(OutputStream dOut) {
            return new SymCrypterOutputStream(dOut, crypter);
        }

        @Override
        public GenericKey getKey() {
            // Wraps the value from key.getKey; the recipient side recovers these key bytes by
            // decrypting them with a container's private key.
            return new GenericKey(key.getKey());
        }

        private AlgorithmIdentifier getAlgorithmIdentifier(ASN1ObjectIdentifier encryptionOID, AlgorithmParameters params)
                throws CMSException {
            DEREncodable asn1Params;
            // Non-null parameters are encoded in ASN.1 form and parsed back into an ASN.1 object,
            // while null yields DERNull.
            if (params != null) {
                try {
                    asn1Params = ASN1Object.fromByteArray(params.getEncoded("ASN.1"));
                } catch (IOException e) {
                    throw new CMSException("cannot encode parameters: " + e.getMessage(), e);
                }
            } else {
                asn1Params = DERNull.INSTANCE;
            }

            return new AlgorithmIdentifier(encryptionOID, asn1Params);
        }
    }

}
