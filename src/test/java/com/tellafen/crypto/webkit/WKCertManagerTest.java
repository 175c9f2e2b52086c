/*
 * Exercises WKCertManager against file-based certificate devices kept in Memory or on SDCard.
 * Before each test, the providers described by the crypto.xml asset are registered with the shared
 * ProviderManager, and a fresh manager is built on a WebView, initialized and reset. setUp also
 * builds a one-day self-signed RSA certificate and stores it with its key as a Base64 PKCS12 text
 * protected by pw, which the tests import with createFileDeviceWithPKCS12. Errors are read with
 * getError and hasError and cleared with cleanError between checks. In the chooser test, a second
 * thread blocks in the call under test while the test thread answers Robolectric's alert dialog.
 */
package com.tellafen.crypto.webkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfigFactory;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org2.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org2.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

@RunWith(RobolectricTestRunner.class)
public class WKCertManagerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Manager under test, built anew by setUp for every test.
	 */
	private WKCertManager wk;
	/**
	 * The self-signed test certificate, also stored inside p12.
	 */
	private X509Certificate x;
	/**
	 * Base64 PKCS12 store holding x and its private key under alias u1, password pw.
	 */
	private String p12;

	/** The host adds the providers of crypto.xml (as App.getProviderManager) and hands the WebView over */
	@Before
	public void setUp() throws Exception {
		// The shared manager gets every provider that the crypto.xml asset describes.
		ProviderManager pm = ProviderManager.Factory.getInstance(ctx);
		for (Provider p : CryptoConfigFactory.getInstance(ctx).create(ctx, ctx.getAssets().open("crypto.xml"))
				.createProviders()) {
			pm.addProvider(p);
		}
		wk = new WKCertManager(ctx, new WebView(ctx));
		wk.initialize();
		wk.reset();
		// A fresh 1024-bit RSA key and a self-signed certificate for CN=u1, serial 1. It is valid
		// from now for 86400000 ms (one day) and is signed with SHA1WithRSA through the org2
		// BouncyCastle builders.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		x = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=u1"),
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=u1"),
				kp.getPublic()).build(new JcaContentSignerBuilder("SHA1WithRSA").build(kp.getPrivate())));
		// The key and certificate go into an empty PKCS12 store. The serialized store is
		// Base64-encoded with Base64.DEFAULT, which inserts line breaks, and becomes the input of
		// createFileDeviceWithPKCS12.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("u1", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { x });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "pw".toCharArray());
		p12 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	@Test
	public void lifecycleAndVersions() {
		assertEquals(1000, wk.getVersion());
		// After getAssistorVersion answers 0, getError reports that no certificate assistant is
		// installed; the following reset clears that error.
		assertEquals(0, wk.getAssistorVersion());
		assertEquals("未安装数字证书助手", wk.getError());
		wk.reset();
		assertFalse(wk.hasError());
		// Imports with label a, file type BKS, the PKCS12 text, its password and storage Memory;
		// after reloadDevice the imported device is still counted.
		wk.createFileDeviceWithPKCS12("a", "BKS", p12, "pw", "Memory");
		wk.reloadDevice();
		assertEquals(1, wk.getDeviceCount());
		assertFalse(wk.hasError());
	}

	@Test
	public void certificates() throws Exception {
		assertEquals(0, wk.getCertCount());
		wk.createFileDeviceWithPKCS12("a", "BKS", p12, "pw", "Memory");
		// The one imported certificate is counted in the all, signing and encryption lists alike,
		// so index 0 is valid in all three getters.
		assertEquals(1, wk.getCertCount());
		assertEquals(1, wk.getSignCertCount());
		assertEquals(1, wk.getEncryptCertCount());
		assertNotNull(wk.getCert("0"));
		assertNotNull(wk.getSignCert("0"));
		assertNotNull(wk.getEncryptCert("0"));
		// Before anything is selected, getSelectCert answers null and sets the
		// no-matching-certificate error, which must be cleaned before the final hasError check.
		assertNull(wk.getSelectCert());
		assertEquals("没有对应的证书", wk.getError());
		wk.cleanError();
		// With the true argument and a single certificate, each select call returns a certificate
		// without any dialog being answered; afterwards getSelectCert is set.
		assertNotNull(wk.selectCert(true));
		assertNotNull(wk.selectSignCert(true));
		assertNotNull(wk.selectEncryptCert(true));
		assertNotNull(wk.getSelectCert());
		// The DER bytes of x, Base64-encoded, parse back into a certificate.
		assertNotNull(wk.createCertFromB64(Base64.encodeToString(x.getEncoded(), Base64.DEFAULT)));
		// The message argument shows any error text a step above left behind.
		assertFalse(wk.getError(), wk.hasError());
	}

	@Test
	public void devices() throws Exception {
		// createFileDevice gives an empty device, formatted here with 123456 and label a. After
		// reset the manager still finds it, so the device outlives the manager's in-memory list.
		WKDevice dev = wk.createFileDevice("a", "BKS", "Memory");
		dev.getDevice().format("123456", "a");
		wk.reset();
		assertEquals(1, wk.getDeviceCount());
		assertEquals("a", wk.selectDevice(true).getDevice().getDeviceInfo().getLabel());
		// getDevice of 0 and getSelectDevice wrap the same underlying device object.
		assertSame(wk.getDevice("0").getDevice(), wk.getSelectDevice().getDevice());
		// The second device, on SDCard, raises the device count to 2. The signing-certificate
		// count stays 1 because the formatted device holds no certificate.
		wk.createFileDeviceWithPKCS12("b", "BKS", p12, "pw", "SDCard");
		assertEquals(2, wk.getDeviceCount());
		assertEquals(1, wk.getSignCertCount());
		WKDevice b = wk.getDevice("0");
		// Login with the PKCS12 password succeeds on index 0, and closeAllDevice then leaves it
		// logged out.
		b.getDevice().login("pw");
		wk.closeAllDevice();
		assertFalse(b.getDevice().isLogined());
		// Deleting the formatted device leaves only the imported one.
		wk.deleteFileDevice(dev);
		assertEquals(1, wk.getDeviceCount());
		assertFalse(wk.getError(), wk.hasError());
	}

	/** A bridge that its page dropped is collected: the shared manager's devices stay logged in */
	@Test
	public void collectedBridgeLeavesDevicesOpen() throws Exception {
		wk.createFileDeviceWithPKCS12("b", "BKS", p12, "pw", "SDCard");
		WKDevice b = wk.getDevice("0");
		b.getDevice().login("pw");
		// The second manager is only weakly held. Twenty rounds of gc, finalization and 50 ms
		// sleeps let the collector reclaim it, and its collection must not log out the device the
		// first manager opened.
		WeakReference<WKCertManager> dropped = new WeakReference<WKCertManager>(new WKCertManager(ctx, new WebView(ctx)));
		for (int i = 0; i < 20; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(50);
		}
		assertNull(dropped.get());
		assertTrue(b.getDevice().isLogined());
	}

	/** Waits for the chooser on the main thread: its items; clicks one (-1: 取消). */
	private static List<String> choose(int item) throws Exception {
		AlertDialog d;
		// Polls for up to 10 s for a showing dialog, idling the main looper each round so the
		// chooser posted from the other thread gets shown; the assertion fails the test on
		// timeout.
		for (long end = System.currentTimeMillis() + 10000; (d = ShadowAlertDialog.getLatestAlertDialog()) == null || !d.isShowing(); Thread.sleep(10)) {
			assertTrue("no chooser", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> items = new ArrayList<String>();
		for (CharSequence s : shadowOf(d).getItems()) {
			items.add(s.toString());
		}
		if (item < 0) {
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		} else {
			shadowOf(d).clickOnItem(item);
		}
		// Idling runs the click's callbacks on the main looper before the caller reads the waiting
		// thread's result.
		shadowOf(Looper.getMainLooper()).idle();
		return items;
	}

	// 没有选择器：界面线程弹出设备（标签）或证书（CN）列表，页面的调用线程等待选择；取消、在界面线程调用为用户取消操作
	@Test
	public void chooserForDevicesAndCerts() throws Exception {
		wk.createFileDeviceWithPKCS12("a", "BKS", p12, "pw", "Memory");
		wk.createFileDeviceWithPKCS12("b", "BKS", p12, "pw", "SDCard");
		// selectDevice(false) waits for the user's choice, so it runs on its own thread while this
		// thread answers the dialog.
		FutureTask<WKDevice> device = new FutureTask<WKDevice>(() -> wk.selectDevice(false));
		new Thread(device).start();
		List<String> labels = choose(1);
		// The item order is not fixed, so the labels are compared as a sorted set, and the
		// returned device must carry the label shown at item 1.
		assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(new TreeSet<String>(labels)));
		assertEquals(labels.get(1), device.get().getDevice().getDeviceInfo().getLabel());
		FutureTask<WKCert> cert = new FutureTask<WKCert>(() -> wk.selectSignCert(false));
		new Thread(cert).start();
		// Both devices hold the same u1 certificate, so the signing chooser lists two items;
		// pressing cancel makes the call answer null with the user-cancelled error.
		assertEquals(Arrays.asList("u1", "u1"), choose(-1));
		assertNull(cert.get());
		assertEquals("用户取消操作", wk.getError());
		wk.cleanError();
		// Called on the test thread, which Robolectric treats as the main thread,
		// selectCert(false) fails at once with the same cancel error instead of waiting on a
		// chooser.
		assertNull(wk.selectCert(false));
		assertEquals("用户取消操作", wk.getError());
	}

	@Test
	public void errors() {
		// There is no device at index 3, so getDevice answers null with the missing-device error.
		assertNull(wk.getDevice("3"));
		assertEquals("数字证书设备不存在", wk.getError());
		wk.cleanError();
		// JKS is refused as an unsupported file type, unlike BKS.
		assertNull(wk.createFileDevice("a", "JKS", "Memory"));
		assertEquals("不支持的文件类型", wk.getError());
		wk.cleanError();
		// A wrong PKCS12 password gives null and some error, and leaves no device behind in the
		// count.
		assertNull(wk.createFileDeviceWithPKCS12("a", "BKS", p12, "bad", "Memory"));
		assertTrue(wk.hasError());
		assertEquals(0, wk.getDeviceCount());
		wk.cleanError();
		assertFalse(wk.hasError());
	}
}
