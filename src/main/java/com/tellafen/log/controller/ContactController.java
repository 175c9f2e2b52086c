/*
 * Holds the organisation's contact tree as nested Dept and Contact objects, loaded from an
 * encrypted on-disk cache and refreshed from the server. loadContactsJson reads the cache into
 * contactsJson while that is null, then asks the server using the cached updatedTime. When the
 * server reports a change, it replaces the JSON and rewrites the file, and the modified flag it
 * leaves tells getAllContacts to rebuild its Dept list. The other methods prune, search or flatten
 * that tree by server-supplied id lists or by user id.
 */
package com.tellafen.log.controller;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.enroll.alipay.Base64;
import com.tellafen.log.App;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.entity.Contact;
import com.tellafen.log.server.entity.Dept;
import com.tellafen.log.server.request.GetAuthContactsRequest;
import com.tellafen.log.server.request.GetContactsRequest;
import com.tellafen.log.server.response.GetContactsResponse;
import com.tellafen.log.util.FileManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactController {
	/**
	 * Process-wide instance created by the first getInstance call; that call's context supplies
	 * the file manager, server manager and App for all later callers.
	 */
	private static ContactController controller;

	private static String FILE_NAME = "contacts.json";

	private App mApplication;

	private ServerManager serverManager;

	private JSONObject contactsJson;

	private List<Dept> allContacts;

	/**
	 * True when the cache was missing or unreadable, or when the last server response reported
	 * changed data; it forces allContacts to be rebuilt.
	 */
	private boolean modified;

	private FileManager fileManager;

	private Device device;

	private SymCrypter crypter;

	private SKey key;

	private ContactController() {
	}

	public static ContactController getInstance(Context context) throws Exception {
		if (controller == null) {
			controller = new ContactController();
			controller.fileManager = new FileManager(context);
			controller.serverManager = ServerManager.getManager(context);
			controller.mApplication = (App) context.getApplicationContext();
		}
		return controller;
	}

	/**
	 * Every call runs loadContactsJson and its server request; the parsed list is reused only when
	 * the response reported no change.
	 */
	public List<Dept> getAllContacts() throws Exception {
		JSONObject json = loadContactsJson();

		if (allContacts == null || modified) {
			allContacts = new ArrayList<Dept>();

			// A missing or empty depts array yields an empty list, not null.
			JSONArray deptArray = json.optJSONArray("depts");
			if (deptArray != null && deptArray.length() > 0) {
				for (int i = 0; i < deptArray.length(); i++) {
					allContacts.add(Dept.parse(deptArray.getJSONObject(i)));
				}
			}
		}

		return allContacts;
	}

	/**
	 * The server returns the user ids authorised for the given type, and the full tree is then
	 * pruned to those ids.
	 */
	public List<Dept> getContactsByType(int type) throws Exception {
		GetAuthContactsRequest form = new GetAuthContactsRequest();
		form.setUserID(mApplication.getUserID());
		form.setType(type);
		List<String> authContacts = serverManager.getAuthContacts(form);

		return getContactsById(authContacts);
	}

	/**
	 * Searches only a tree that is already loaded and never fetches one; returns null when nothing
	 * is loaded or no contact has the id.
	 */
	public Contact getContactById(String id) {
		if (allContacts != null) {
			List<Contact> infos = getAllContacts(allContacts);
			for (Contact info : infos) {
				if (info.getUserID().equals(id)) {
					return info;
				}
			}
		}
		return null;
	}

	public List<Dept> getContactsById(List<String> idList) throws Exception {
		if (allContacts == null) {
			allContacts = getAllContacts();
		}

		List<Dept> authContacts = new ArrayList<Dept>();

		// An empty tree or an empty id list gives an empty result.
		if (allContacts.size() > 0 && idList.size() > 0) {
			for (Dept dept : allContacts) {
				Dept authDept = getDeptContacts(dept, idList);
				if (authDept != null) {
					authContacts.add(authDept);
				}
			}
			return authContacts;
		}

		return authContacts;
	}

	/**
	 * Returns a pruned copy of dept that keeps only branches containing a listed id, or null if
	 * none do. For example, with A holding u1 and sub-dept B holding u3, ids [u3] yield a copy of
	 * A whose depts hold a copy of B with [u3] and whose contacts are null. Empty parts are stored
	 * as null rather than as empty lists.
	 */
	public Dept getDeptContacts(Dept dept, List<String> idList) {
		List<Dept> depts = dept.getDepts();
		List<Contact> contacts = dept.getContacts();

		List<Dept> authDepts = null;
		if (depts != null && depts.size() > 0) {
			for (Dept dep : depts) {
				Dept authDep = getDeptContacts(dep, idList);
				if (authDep != null) {
					if (authDepts == null) {
						authDepts = new ArrayList<Dept>();
					}
					authDepts.add(authDep);
				}
			}
		}

		List<Contact> authContacts = null;
		if (contacts != null && contacts.size() > 0) {
			for (Contact contact : contacts) {
				if (idList.contains(contact.getUserID())) {
					if (authContacts == null) {
						authContacts = new ArrayList<Contact>();
					}
					authContacts.add(contact);
				}
			}
		}

		Dept authDept = null;
		if (authDepts == null && authContacts == null) {
			return null;
		} else {
			authDept = new Dept();
			authDept.setDepID(dept.getDepID());
			authDept.setDepName(dept.getDepName());
			authDept.setDepts(authDepts);
			authDept.setContacts(authContacts);
		}

		return authDept;
	}

	/**
	 * Deletes only the cache file; contactsJson and allContacts in memory are left as they are.
	 */
	public void clearContactsJson() {
		boolean cacheExists = fileManager.existFile("contacts", FILE_NAME);
		if (cacheExists) {
			fileManager.deleteFile("contacts", FILE_NAME);
		}
	}

	private JSONObject loadContactsJson() throws Exception {
		try {
			// The file is read only while contactsJson is null.
			if (contactsJson == null) {
				boolean cacheExists = fileManager.existFile("contacts", FILE_NAME);
				if (cacheExists) {
					String contactsJsonStr = fileManager.getFileString("contacts", FILE_NAME);
					if (contactsJsonStr != null && !"".equals(contactsJsonStr)) {
						byte[] contactsByte = Base64.decode(contactsJsonStr);

						if(device == null){
							device = mApplication.getSignCert().getContainer().getDevice();
						}
						// The cache holds Base64 of DES ciphertext. The key is derived on the
						// device from the same fixed label each time, with false passed here and
						// true when writing, so reads and writes use matching keys.
						key = device.generateKey("horse_little", "DES");
						crypter = device.createSymCrypter("DES", false, key);
						contactsByte = crypter.symCrypt(contactsByte);

						contactsJson = new JSONObject(new String(contactsByte));
					}
				} else {
					modified = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			modified = true;
		}

		try {
			GetContactsRequest form = new GetContactsRequest();
			form.setUserID(mApplication.getUserID());
			// Without a cached copy no lastUpdated is sent; with one, the cached updatedTime goes
			// into the request.
			if(contactsJson != null){
				form.setLastUpdated(contactsJson.getString("updatedTime"));
			}

			Cert userCert = mApplication.getSignCert();

			mApplication.getEncryptCert();
			// The request carries the user id signed with the sign certificate using SHA1 with
			// RSA, together with that certificate in Base64.
			String signature = userCert.createSigner("SHA1WithRSA").signB64(mApplication.getUserID().getBytes());

			form.setSignCert(userCert.getCertB64());
			form.setSignData(signature);

			GetContactsResponse response = serverManager.getContacts(form);

			// The response flag overwrites modified, including any true set earlier by a cache
			// failure.
			modified = response.isModified();
			if (modified) {
				String contactJsonStr = response.getJson();
				contactsJson = new JSONObject(contactJsonStr);
				if(device == null){
					device = mApplication.getSignCert().getContainer().getDevice();
				}
				key = device.generateKey("horse_little", "DES");
				crypter = device.createSymCrypter("DES", true, key);
				byte[] contactsByte = contactJsonStr.getBytes();
				contactsByte = crypter.symCrypt(contactsByte);
				contactJsonStr = Base64.encode(contactsByte);
				fileManager.writeFileString(contactJsonStr, "contacts", FILE_NAME);
			}
		} catch (Exception e) {
			// Server errors are tolerated when a cached copy exists; without one the exception is
			// rethrown.
			e.printStackTrace();
			if (contactsJson == null) {
				throw e;
			}
		}

		return contactsJson;
	}

	/**
	 * Ids come from getAllContacts, so they keep its depth-first order; duplicates are not
	 * removed.
	 */
	public static List<String> getAllContactIds(List<Dept> depts) {
		List<String> userIds = new ArrayList<String>();

		List<Contact> contacts = getAllContacts(depts);
		if (contacts != null && contacts.size() > 0) {
			for (Contact contact : contacts) {
				userIds.add(contact.getUserID());
			}
			return userIds;
		}
		return userIds;
	}

	/**
	 * Flattens the tree depth-first: within each dept, contacts of its sub-depts come before its
	 * own.
	 */
	public static List<Contact> getAllContacts(List<Dept> depts) {
		List<Contact> contacts = new ArrayList<Contact>();
		for (Dept dept : depts) {
			List<Dept> subDepts = dept.getDepts();
			if (subDepts != null && subDepts.size() > 0) {
				contacts.addAll(getAllContacts(subDepts));
			}
			List<Contact> subContacts = dept.getContacts();
			if (subContacts != null) {
				contacts.addAll(subContacts);
			}
		}
		return contacts;
	}

	/**
	 * Returns the first dept whose own contacts include userId, checking a dept's direct contacts
	 * before its sub-depts; returns null if the id is absent.
	 */
	public Dept getDeptByContactId(List<Dept> depts, String userId) {
		for (Dept dept : depts) {
			List<Contact> subContacts = dept.getContacts();
			if (subContacts != null && subContacts.size() > 0) {
				for (Contact contact : subContacts) {
					if (contact.getUserID().equals(userId)) {
						return dept;
					}
				}
			}
			List<Dept> subDepts = dept.getDepts();
			if (subDepts != null && subDepts.size() > 0) {
				Dept subDept = getDeptByContactId(subDepts, userId);
				if (subDept != null) {
					return subDept;
				}
			}
		}
		return null;
	}
}
