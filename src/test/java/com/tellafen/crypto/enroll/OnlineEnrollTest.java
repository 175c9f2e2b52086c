/*
 * Drives each OnlineEnroll job end to end against a local server that is started before every test
 * and stopped after it, with one account whose phone and identity card match the request form. A
 * job begins with requestX, which returns an accept number. code() then has the server send a
 * check code by SMS and reads it back through Sms. The matching doX call installs keys and
 * certificates on a BKS file device made through the ProviderManager, which is configured from the
 * crypto.xml asset before each test.
 */
package com.tellafen.crypto.enroll;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.enroll.OnlineEnroll.OnlineStatus;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.server.Main;
import com.tellafen.server.Sms;

import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of OnlineEnroll against the replacement enrolment CA started in-process. */
@RunWith(RobolectricTestRunner.class)
public class OnlineEnrollTest {
	private static final String PHONE = "13900000002";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private String url;
	private OnlineEnroll enroll;
	private ProviderManager pm;

	@Before
	public void start() throws Exception {
		// The URL uses the port that Main.start reports at index 1, which matches its second port
		// argument, so it always points at the server just started.
		url = "http://127.0.0.1:" + Main.start(0, 0, null)[1];
		// Api.handle runs actions while holding the store's lock, so the account is added under
		// that same lock.
		synchronized (Main.store()) {
			// Arguments are divid, deptid, username, password, real name, phone and identity card;
			// the phone and identity card are the same values form() sends.
			Main.store().addAccount("d1", "p1", "zhangsan", "pw", "张三", PHONE, "110101199001011234");
		}
		enroll = new OnlineEnroll(ctx, url);
		pm = ProviderManager.Factory.getInstance(ctx);
		// Every provider that crypto.xml describes is registered before initialize(); newDevice
		// needs them to create and find file devices.
		for (Provider p : CryptoConfigFactory.getInstance(ctx).create(ctx, ctx.getAssets().open("crypto.xml")).createProviders()) {
			pm.addProvider(p);
		}
		pm.initialize();
		pm.setContext(ctx);
	}

	@After
	public void stop() {
		Main.stop();
	}

	/**
	 * CertCN is set only for jobs on an existing certificate, where it is that certificate's
	 * GIVENNAME; a new application passes null.
	 */
	private RequestForm form(String certCn) {
		RequestForm f = new RequestForm();
		f.SetStringItem("ProjectID", "LOG01");
		f.SetStringItem("UserName", "张三");
		f.SetStringItem("OperatorPhone", PHONE);
		f.SetStringItem("IdentityCard", "110101199001011234");
		f.SetStringItem("SerialNumber", "dev-1");
		if (certCn != null) {
			f.SetStringItem("CertCN", certCn);
		}
		return f;
	}

	/**
	 * Takes the last six characters of the newest SMS to PHONE, so it relies on that text ending
	 * with the code, e.g. "...482913" gives "482913".
	 */
	private String code(String acceptNo) throws Exception {
		enroll.getCkeckCode(acceptNo);
		String text = Sms.last(PHONE);
		return text.substring(text.length() - 6);
	}

	/** As LoginActivity: a new BKS file device, found again by its label, logged in */
	private Device newDevice(final String name) throws Exception {
		// The device is formatted with PIN 123456 and labelled with name, and that label is how
		// the selector below finds it again.
		pm.createFileDevice(name, FileType.BKS, ProviderManager.FileDevicePosition.SDCard).format("123456", name);
		pm.reset();
		Device d = pm.selectDevice(true, new DeviceSelect() {
			public void setContext(Context c) {
			}

			// Returns the index of the first device whose label equals name; if no label matches
			// or reading one throws DeviceException, it cancels instead of choosing another
			// device.
			public int select(List<Device> devices) throws CancelException {
				try {
					for (int i = 0; i < devices.size(); i++) {
						if (name.equals(devices.get(i).getDeviceInfo().getLabel())) {
							return i;
						}
					}
				} catch (DeviceException e) {
				}
				throw new CancelException();
			}
		});
		d.login("123456");
		return d;
	}

	/**
	 * The first "certcn" apply-data entry of the application, which the tests compare with each
	 * certificate's GIVENNAME.
	 */
	private String certcn(String acceptNo) throws Exception {
		return ((ApplyData) enroll.getApplyData(acceptNo, "certcn").getApplyDatas().get(0)).getColumnData();
	}

	/**
	 * The full new-certificate path in the order the server needs: apply, prepare the device,
	 * fetch the check code, install.
	 */
	private Device enrolled(String name) throws Exception {
		String acceptNo = enroll.requestNew(form(null));
		Device d = newDevice(name);
		enroll.doNew(acceptNo, d, code(acceptNo), "张三");
		return d;
	}

	@Test
	public void newCertificateIsAppliedForAndInstalled() throws Exception {
		String acceptNo = enroll.requestNew(form(null));
		assertTrue(acceptNo.startsWith(BusinessType.doNew));
		assertEquals(OnlineStatus.UnInstall, enroll.getStatus(acceptNo));
		String code = code(acceptNo);
		Device d = newDevice("zs");
		try {
			// Sends a code that surely differs from the real one (111111 if the real code is
			// 000000, otherwise 000000); the same application and device must still accept the
			// right code afterwards.
			enroll.doNew(acceptNo, d, code.equals("000000") ? "111111" : "000000", "张三");
			fail();
		} catch (OnlineException e) {
			assertEquals("校验码错误", e.getDetailMessage());
		}
		enroll.doNew(acceptNo, d, code, "张三");
		assertEquals(OnlineStatus.Completed, enroll.getStatus(acceptNo));
		Cert sign = d.getSignCert(0);
		assertEquals(2048, ((RSAPublicKey) sign.getX509Certificate().getPublicKey()).getModulus().bitLength());
		assertEquals("张三", sign.getSubjectDN().getItem("CN", 0));
		// CN carries the real name, while GIVENNAME carries the application's certcn on both
		// certificates; the differing public keys show that the sign and encrypt certificates use
		// separate key pairs.
		assertEquals(certcn(acceptNo), sign.getSubjectDN().getItem("GIVENNAME", 0));
		assertEquals(certcn(acceptNo), d.getEncryptCert(0).getSubjectDN().getItem("GIVENNAME", 0));
		assertNotEquals(sign.getPubKeyB64(), d.getEncryptCert(0).getPubKeyB64());
		try {
			// An accept number the server never issued makes getStatus throw OnlineException
			// rather than return a status.
			enroll.getStatus("04999999");
			fail();
		} catch (OnlineException e) {
			assertEquals("受理号不存在", e.getDetailMessage());
		}
	}

	@Test
	public void postponeRenewRegainAndUnlock() throws Exception {
		Device d = enrolled("zs");
		Cert old = d.getSignCert(0);
		// This GIVENNAME is sent as CertCN in every later form, and it ties postpone, renew,
		// regain and unlock to this identity.
		String cn = old.getSubjectDN().getItem("GIVENNAME", 0);

		String no = enroll.requestPostpone(form(cn));
		// Postpone reissues in the old container: the serial changes but the key pair stays.
		enroll.doPostpone(no, code(no), old.getContainer(), "张三");
		Cert postponed = old.getContainer().getCert(true);
		assertNotEquals(old.getSerialNumber(), postponed.getSerialNumber());
		assertEquals(old.getPubKeyB64(), postponed.getPubKeyB64());

		no = enroll.requestRenew(form(cn));
		// Renew and regain each install onto a fresh device; renew keeps the GIVENNAME but
		// generates a new key.
		Device renewed = newDevice("zs-renew");
		enroll.doRenew(no, renewed, code(no), "张三");
		assertEquals(cn, renewed.getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0));
		assertNotEquals(old.getPubKeyB64(), renewed.getSignCert(0).getPubKeyB64());

		no = enroll.requestRegain(form(cn));
		Device regained = newDevice("zs-regain");
		enroll.doRegain(no, regained, code(no), "张三");
		assertEquals(cn, regained.getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0));

		// The PIN is first changed away from the format PIN, so the later login with 654321 can
		// succeed only if unlock really reset it without the current PIN.
		regained.setPassword("123456", "731100");
		no = enroll.requestUnlock(form(cn));
		assertTrue(no.startsWith(BusinessType.doUnlock));
		enroll.doUnlock(no, code(no), regained, "654321");
		regained.logout();
		regained.login("654321");
		assertNotNull(regained.getSignCert(0).createSigner("SHA1WithRSA").sign(new byte[] { 1 }));
		assertEquals(OnlineStatus.Completed, enroll.getStatus(no));
	}

	@Test
	public void formsDataQueriesAndChargePlans() throws Exception {
		assertTrue(enroll.getApplyForm("LOG01", BusinessType.doNew).getItems().containsKey("UserName"));
		String acceptNo = enroll.requestNew(form(null));
		// A new application's certcn is 32 characters long.
		assertEquals(32, certcn(acceptNo).length());
		boolean phone = false;
		for (ApplyData a : enroll.getApplyDataAll(acceptNo).getApplyDatas()) {
			// The results are ORed together, so the check passes if any entry is OperatorPhone
			// with PHONE.
			phone |= a.getColumnName().equals("OperatorPhone") && a.getColumnData().equals(PHONE);
		}
		assertTrue(phone);
		AcceptNoQueryRequest q = new AcceptNoQueryRequest();
		q.setIdentityCard("110101199001011234");
		// The same accept number is found both by identity card and by the form's SerialNumber.
		assertEquals(acceptNo, enroll.acceptNoQuery(q).getAcceptNo());
		AcceptNoQueryBySerialRequest s = new AcceptNoQueryBySerialRequest();
		s.setSerialNumber("dev-1");
		assertEquals(acceptNo, enroll.acceptNoQueryBySerial(s).getAcceptNo());
		ChargePlanResponse plans = enroll.getChargePlan(acceptNo);
		assertEquals("0", plans.getType());
		// Applies the first offered plan; an unknown plan ID is then rejected.
		enroll.applyChargePlan(acceptNo, plans.getPlanInfo().get(0).getPlanID());
		try {
			enroll.applyChargePlan(acceptNo, "no-such-plan");
			fail();
		} catch (OnlineException e) {
			assertEquals("计费方案不存在", e.getDetailMessage());
		}
	}

	@Test
	public void alipayAnswersNotPaid() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		String acceptNo = enroll.requestNew(form(null));
		// This OnlineEnroll is built on a Robolectric Activity instead of the application context,
		// and the payment is expected to report not successful.
		OnlineEnroll e = new OnlineEnroll(activity, url);
		assertFalse(e.alipay(new Handler(Looper.getMainLooper()), acceptNo, 10f, 5f).isSuccess());
	}
}
