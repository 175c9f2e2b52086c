/*
 * Holds one phone contact as a name and a number, plus a mutable selection flag. Equality and
 * hashing use only the name and number, so the flag never affects set or map lookups.
 */
package com.tellafen.log;

/**
 * 手机通讯录中的一个联系人及其一个手机号码
 * 姓名和号码相同即视为同一联系人
 */
public class ContactInfo {

	public String contactName;

	public String userNumber;

	public boolean isChecked;

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContactInfo)) {
			return false;
		}
		ContactInfo other = (ContactInfo) o;
		return equal(contactName, other.contactName) && equal(userNumber, other.userNumber);
	}

	private static boolean equal(String a, String b) {
		// Null-safe comparison: two null values count as equal, and null never equals a non-null
		// value.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals, where a null field counts as 0; for example, two contacts
		// with both fields null are equal and both hash to 0.
		return (contactName == null ? 0 : contactName.hashCode()) * 31
				+ (userNumber == null ? 0 : userNumber.hashCode());
	}
}
