/*
 * Checks that DN reads repeated and missing attributes of a subject string by name and index.
 */
package com.tellafen.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DNTest {
	@Test
	public void readsItemsOfSubjectDn() {
		DN dn = new DN("CN=张三, GIVENNAME=zhangsan001, OU=dev, OU=ops, C=CN");
		assertEquals("zhangsan001", dn.getItem("GIVENNAME", 0));
		assertEquals("张三", dn.getItem(DN.ID_COMMON_NAME, 0));
		assertEquals(2, dn.getItemCount("OU"));
		assertEquals("ops", dn.getItem("OU", 1));
		// A missing attribute asked for with an index gives "", while the one-argument getItem on
		// the next line gives null.
		assertEquals("", dn.getItem("O", 0));
		assertNull(dn.getItem("L"));
	}
}
