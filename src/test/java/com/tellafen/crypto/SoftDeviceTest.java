/*
 * Exercises file-based certificate devices end to end under Robolectric. A ProviderManager is
 * built from the crypto.xml asset, BKS file devices are created and formatted, and containers
 * receive a signing key pair plus a PKCS#12 encryption key, with certificates issued by a test CA.
 * The tests cover device counts after rescans, password change and admin reset, pairing of signing
 * and encryption certificates across devices, signing and verification, persisted named symmetric
 * keys with streaming ciphers, PKCS#10 requests and CMS envelopes. State is built through
 * manager(), newDevice() and enrolled() in that order, and manager() is called again to see the
 * devices in a fresh listing.
 */
package com.tellafen.crypto;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import com.tellafen.crypto.ProviderManager.FileDevicePosition;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.SetPasswordException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org2.bouncycastle.cms.CMSEnvelopedData;
import org2.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org2.bouncycastle.cms.CMSProcessableByteArray;
import org2.bouncycastle.cms.RecipientInformation;
import org2.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org2.bouncycastle.cms.tellafen.TellafenCMSContentEncryptorBuilder;
import org2.bouncycastle.cms.tellafen.TellafenEnvelopedAlg;
import org2.bouncycastle.cms.tellafen.TellafenKeyTransEnvelopedRecipient;
import org2.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org2.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org2.bouncycastle.pkcs.PKCS10CertificationRequestHolder;

@RunWith(RobolectricTestRunner.class)
public class SoftDeviceTest {
	/**
	 * Generated once when the class loads. Its private key signs every certificate that issue()
	 * creates.
	 */
	private static final KeyPair CA = rsa();
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static KeyPair rsa() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rebuilds an RSA PublicKey from X.509 SubjectPublicKeyInfo bytes and issues a v3 certificate
	 * from "CN=Test CA", valid for one day (86,400,000 ms) and signed SHA1WithRSA. The nanoTime
	 * serial keeps repeated issues distinct.
	 */
	private Cert issue(byte[] pub, String dn) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub));
		return Cert.Creator.create(ctx, new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"),
				BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name(dn), key).build(new JcaContentSignerBuilder("SHA1WithRSA").build(CA.getPrivate()))
				.getEncoded());
	}

	/** As BaseActivity.getProviderManager() */
	private ProviderManager manager() throws Exception {
		// The first test calls manager() twice and expects a single provider afterwards, so
		// repeated calls must not pile up providers in this instance.
		ProviderManager pm = ProviderManager.Factory.getInstance(ctx);
		for (Provider p : CryptoConfigFactory.getInstance(ctx).create(ctx, ctx.getAssets().open("crypto.xml"))
				.createProviders()) {
			pm.addProvider(p);
		}
		pm.initialize();
		// reset() comes after initialize() so the device list is built afresh. The tests depend on
		// this to see files created since the last listing.
		pm.reset();
		pm.setContext(ctx);
		return pm;
	}

	/** As LoginActivity's register task: new file device, found again by its label */
	private Device newDevice(ProviderManager pm, final String name) throws Exception {
		// The format password 123456 also serves as this file device's admin password, and the
		// label is set to name so the device can be found again below.
		pm.createFileDevice(name, FileType.BKS, FileDevicePosition.SDCard).format("123456", name);
		pm.reset();
		// Picks the listed device whose label matches name, or cancels if there is none. The cast
		// assumes every listed device is a FileDevice.
		return pm.selectDevice(true, new DeviceSelect() {
			public void setContext(Context c) {
			}

			public int select(List<Device> devices) throws CancelException {
				for (int i = 0; i < devices.size(); i++) {
					if (name.equals(((FileDevice) devices.get(i)).getDeviceInfo().getLabel())) {
						return i;
					}
				}
				throw new CancelException();
			}
		});
	}

	/** A device with one container, installed as OnlineEnroll does: sign cert + encryption key pair and cert in a PKCS#12 */
	private Device enrolled(ProviderManager pm, String name, String user) throws Exception {
		Device d = newDevice(pm, name);
		d.login("123456");
		// A single RSA container holds the signing key pair generated on the device. The
		// encryption key pair is generated outside the device and arrives through the PKCS#12.
		Container c = d.createContainer("RSA");
		c.generateKeyPair(1024);
		String dn = "CN=" + name + ",GIVENNAME=" + user + ",C=CN";
		KeyPair enc = rsa();
		// The encryption key and its certificate are stored under alias "enc", protected by the
		// same password that install() receives below.
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(null, null);
		pfx.setKeyEntry("enc", enc.getPrivate(), "123456".toCharArray(),
				new Certificate[] { issue(enc.getPublic().getEncoded(), dn).getX509Certificate() });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		pfx.store(p12, "123456".toCharArray());
		// The signing certificate is issued for the container's own public key. install() puts it,
		// together with the PKCS#12 content, into container c.
		new PKCS7AndPFXCertResponse(ctx, issue(c.getPubKey(true), dn).getCertB64(),
				Base64.encodeToString(p12.toByteArray(), Base64.NO_WRAP), "123456").install(c);
		return d;
	}

	@Test
	public void providersFromConfigAreAddedOnceAndResetFindsNewFiles() throws Exception {
		// The first result is discarded. Only the second call is checked, to confirm that
		// providers were not added twice.
		manager();
		ProviderManager pm = manager();
		assertEquals(1, pm.getProviders().size());
		// No device files exist yet, so the listing is empty.
		assertEquals(0, pm.getDeviceCount());
		enrolled(pm, "a", "u1");
		// A fresh manager rescans storage and finds one device with one signing certificate. The
		// total count is 2 because the encryption certificate is counted as well.
		pm = manager();
		assertEquals(1, pm.getDeviceCount());
		assertEquals(1, pm.getSignCertCount());
		assertEquals(2, pm.getCertCount());
	}

	@Test
	public void deviceLoginAndPasswords() throws Exception {
		ProviderManager pm = manager();
		try {
			// The device was formatted with 123456, so "" as the old password fails, and the
			// reason is in the detail message.
			newDevice(pm, "other").setPassword("", "555666");
			fail();
		} catch (SetPasswordException e) {
			assertEquals("原密码错误", e.getDetailMessage());
		}
		Device d = enrolled(pm, "dev", "u1");
		assertEquals("dev", d.getDeviceInfo().getLabel());
		d.logout();
		assertFalse(d.isLogined());
		// A wrong, an empty and a null password each raise PasswordException, and its getMessage
		// gives the default text for that class.
		for (String wrong : new String[] { "654321", "", null }) {
			try {
				d.login(wrong);
				fail();
			} catch (PasswordException e) {
				assertEquals("数字证书密码错误", e.getMessage());
			}
		}
		try {
			d.setPassword("000000", "654321");
			fail();
		} catch (SetPasswordException e) {
			assertEquals("原密码错误", e.getDetailMessage());
		}
		d.setPassword("123456", "654321");
		try {
			// After the change, the old password is rejected.
			d.login("123456");
			fail();
		} catch (PasswordException e) {
		}
		d.login("654321");
		assertTrue(d.isLogined());
		assertNotNull(d.getSignCert(0).createSigner("SHA1WithRSA").sign(new byte[] { 1 }));
		try {
			// initPassword checks the admin password, which stays the format password 123456, not
			// the current user password 654321.
			d.initPassword("654321", "123456");
			fail();
		} catch (SetPasswordException e) {
			assertEquals("管理员密码错误", e.getDetailMessage());
		}
		// Resetting the user password leaves the keys in place. The round trip below encrypts one
		// byte with the encryption certificate and passes the result back through crypt(false, …)
		// on the same certificate, which must return non-null.
		d.initPassword("123456", "731100");
		d.logout();
		d.login("731100");
		assertNotNull(d.getEncryptCert(0).crypt(false, d.getEncryptCert(0).extAsymEnCrypt(new byte[] { 2 })));
	}

	@Test
	public void signAndEncryptCertsArePairedAcrossDevicesBeforeLogin() throws Exception {
		ProviderManager pm = manager();
		enrolled(pm, "a", "u1");
		enrolled(pm, "b", "u2");
		// A new manager lists both devices without logging in, and pairing is checked on that
		// listing.
		pm = manager();
		assertEquals(2, pm.getSignCertCount());
		for (int i = 0; i < 2; i++) {
			Cert s = pm.getSignCert(i);
			Cert e = pm.getEncryptCert(i);
			// Index 0 is expected to be device "a" (user u1) and index 1 device "b" (user u2).
			assertEquals("u" + (i + 1), s.getSubjectDN().getItem("GIVENNAME", 0));
			// The signing and encryption certificates at the same index come from one device but
			// carry different public keys, and listing them leaves the device logged out.
			assertEquals(s.getContainer().getDevice(), e.getContainer().getDevice());
			assertNotEquals(s.getPubKeyB64(), e.getPubKeyB64());
			assertFalse(s.getContainer().getDevice().isLogined());
		}
		// Two devices, each with a signing and an encryption certificate, give 4.
		assertEquals(4, pm.getCertCount());
	}

	@Test
	public void certParsesAndSignsChallenge() throws Exception {
		ProviderManager pm = manager();
		enrolled(pm, "a", "zs001");
		// This certificate comes from a fresh listing whose device is logged out, so creating a
		// signer raises LoginException until login.
		Cert cert = manager().getSignCert(0);
		try {
			cert.createSigner("SHA1WithRSA");
			fail();
		} catch (LoginException e) {
		}
		cert.getContainer().getDevice().login("123456");
		String sig = cert.createSigner("SHA1WithRSA").signB64("abc123".getBytes());

		// Parsing from Base64 gives a certificate with no container. It can verify, but sign
		// throws CertDetachedContainerException.
		Cert parsed = Cert.Creator.create(ctx, cert.getCertB64());
		assertEquals("zs001", parsed.getSubjectDN().getItem("GIVENNAME", 0));
		assertEquals("a", parsed.getSubjectItem(DN.ID_COMMON_NAME, 0));
		assertEquals("CN=Test CA", parsed.getIssuerSameWithSignCtrl());
		assertEquals("RSA", parsed.getPubKeyType());
		assertTrue(parsed.getNotAfter().after(parsed.getNotBefore()));
		assertEquals(19, parsed.getNotAfterDateString().length());
		byte[] raw = Base64.decode(sig, Base64.DEFAULT);
		assertTrue(parsed.verifySignature("SHA1WithRSA", "abc123".getBytes(), raw));
		// The data differs from what was signed in its last byte, so the same signature must not
		// verify.
		assertFalse(parsed.createExtVerifier("SHA1WithRSA").verify("abc124".getBytes(), raw));
		try {
			parsed.sign("SHA1WithRSA", new byte[1]);
			fail();
		} catch (CertDetachedContainerException e) {
		}
	}

	@Test
	public void namedKeyPersistsAndSymCryptersRoundTrip() throws Exception {
		ProviderManager pm = manager();
		Device d = newDevice(pm, "a");
		d.login("123456");
		// The first call creates and stores key "horse_little". After a fresh manager and a new
		// login, the same name returns the stored bytes instead of a new key.
		byte[] key = d.generateKey("horse_little", "DES").getKey();
		d = manager().getDevice(0);
		d.login("123456");
		SKey again = d.generateKey("horse_little", "DES");
		assertArrayEquals(key, again.getKey());
		byte[] enc = d.createSymCrypter("DES", true, again).symCrypt("contacts".getBytes());
		assertEquals("contacts", new String(d.createSymCrypter("DES", false, again).symCrypt(enc)));

		// The encrypting side passes this IV explicitly. The decrypting side passes none and uses
		// the DES_EDE3_CBC alias, so this also checks that the alias and the JCE name agree.
		byte[] iv = new byte[8];
		SKey k3 = d.importKey("k3", "DESede/CBC/PKCS5Padding", new byte[24]);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = new SymCrypterOutputStream(bout, d.createSymCrypter("DESede/CBC/PKCS5Padding", true, k3, iv));
		// 5000 bytes is 625 whole 8-byte blocks, so PKCS5 padding adds a full block and the
		// ciphertext is 5008 bytes.
		byte[] data = new byte[5000];
		Arrays.fill(data, (byte) 7);
		out.write(data);
		// Decryption below uses only the bytes collected after close().
		out.close();
		InputStream in = new SymCrypterInputStream(new ByteArrayInputStream(bout.toByteArray()),
				d.createSymCrypter("DES_EDE3_CBC", false, k3));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// Reads one byte at a time until -1, so the stream must hand out its final decrypted bytes
		// at end of input.
		for (int b; (b = in.read()) >= 0;) {
			plain.write(b);
		}
		assertArrayEquals(data, plain.toByteArray());
	}

	@Test
	public void csrIsSignedWithContainerKey() throws Exception {
		Device d = newDevice(manager(), "a");
		d.login("123456");
		// The container has a key pair but no certificate yet. The request is signed with its
		// private key and checked against its public key.
		Container c = d.createContainer("RSA");
		c.generateKeyPair(1024);
		PKCS10CertRequest req = new PKCS10CertRequest("SHA1WithRSA", "CN=张三,C=CN", null, null);
		req.generate(c);
		PKCS10CertificationRequestHolder csr = new PKCS10CertificationRequestHolder(req.getPKCS10());
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(c.getPubKey(true)));
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pub)));
	}

	@Test
	public void envelopeOpensWithContainerKey() throws Exception {
		Device d = enrolled(manager(), "a", "u1");
		Cert enc = d.getEncryptCert(0);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(enc.getX509Certificate()));
		// The content key is produced by this SDK's encryptor for device d. The recipient info
		// wraps that key for the encryption certificate.
		CMSEnvelopedData data = gen.generate(new CMSProcessableByteArray("secret".getBytes()),
				new TellafenCMSContentEncryptorBuilder(d, TellafenEnvelopedAlg.DES_EDE3_CBC).build());
		// The envelope is re-parsed from its encoding so the recipient is read back as a receiver
		// would see it.
		RecipientInformation ri = (RecipientInformation) new CMSEnvelopedData(data.getEncoded()).getRecipientInfos()
				.getRecipients().iterator().next();
		// Converting the algorithm name to its CMS OID and back must give the same enum value.
		assertEquals(TellafenEnvelopedAlg.DES_EDE3_CBC,
				TellafenEnvelopedAlg.getAlgByCMSAlgOID(TellafenEnvelopedAlg.getCMSAlgOID("DES_EDE3_CBC")));
		assertEquals("secret", new String(ri.getContent(new TellafenKeyTransEnvelopedRecipient(enc, "SunJCE"))));

		// a standard envelope (with its IV) from an outside sender's BouncyCastle
		org.bouncycastle.cms.CMSEnvelopedDataGenerator sender = new org.bouncycastle.cms.CMSEnvelopedDataGenerator();
		// These classes come from the separate org.bouncycastle package. Their output is parsed
		// with the org2 classes and opened with the container's key.
		sender.addRecipientInfoGenerator(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator(enc.getX509Certificate()));
		byte[] sent = sender.generate(new org.bouncycastle.cms.CMSProcessableByteArray("from outside".getBytes()),
				new org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder(org.bouncycastle.cms.CMSAlgorithm.DES_EDE3_CBC).build())
				.getEncoded();
		ri = (RecipientInformation) new CMSEnvelopedData(sent).getRecipientInfos().getRecipients().iterator().next();
		assertEquals("from outside", new String(ri.getContent(new TellafenKeyTransEnvelopedRecipient(enc, "SunJCE"))));
	}
}
