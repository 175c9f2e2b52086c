/*
 * Adapts a container's Signer to BouncyCastle's ContentSigner so that BouncyCastle builders can
 * sign with a device key. build() resolves the algorithm identifier and creates one Signer. Bytes
 * written to the returned stream are fed to signUpdate, and getSignature() calls signFinal.
 * Checked failures are rewrapped in the exception types that each ContentSigner method is allowed
 * to throw.
 */
package org2.bouncycastle.operator.tellafen;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Signer;

import java.io.IOException;
import java.io.OutputStream;

import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.RuntimeOperatorException;

/**
 * 使用容器签名私钥的ContentSigner（容器还没有证书时也可用，例如生成PKCS#10申请）
 */
public class TellafenContentSignerBuilder {

    private String signAlg;

    public TellafenContentSignerBuilder(String signAlg) {
        this.signAlg = signAlg;
    }

    public ContentSigner build(Container container) throws OperatorCreationException {
        // The algorithm identifier is resolved before any signer is created, so an unknown signAlg
        // fails without touching the container.
        final AlgorithmIdentifier algId = new DefaultSignatureAlgorithmIdentifierFinder().find(signAlg);
        final Signer signer;
        try {
            // Errors from the container, whatever their type, become OperatorCreationException,
            // the only checked exception build may declare.
            signer = container.createSigner(signAlg);
        } catch (Exception e) {
            throw new OperatorCreationException("create signer failed:" + e.getMessage(), e);
        }
        // Every stream returned by getOutputStream feeds this one signer. All bytes written before
        // getSignature() go into a single signature.
        return new ContentSigner() {

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algId;
            }

            @Override
            public OutputStream getOutputStream() {
                return new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Single bytes are routed through the array write so that every path
                        // reaches signUpdate the same way.
                        write(new byte[] { (byte) b }, 0, 1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        try {
                            signer.signUpdate(b, off, len);
                        } catch (Exception e) {
                            // OutputStream.write can only throw IOException, so signer failures
                            // are wrapped in one.
                            throw new IOException(e);
                        }
                    }
                };
            }

            @Override
            public byte[] getSignature() {
                try {
                    return signer.signFinal();
                } catch (Exception e) {
                    // getSignature() cannot declare checked exceptions, so failures are rethrown
                    // as the unchecked RuntimeOperatorException.
                    throw new RuntimeOperatorException("sign failed:" + e.getMessage(), e);
                }
            }
        };
    }
}
