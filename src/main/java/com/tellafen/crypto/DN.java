/*
 * Parses a comma-separated DN string into a map from upper-cased item names to lists of values,
 * keeping repeated items in input order. Items can then be read by name or by numeric ID, where
 * idMap turns an ID into the name key. toStringSameWithSignCtrl walks the signature-control label
 * table by ID to rebuild a compact DN from the first value of each known item.
 */
package com.tellafen.crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数字证书DN类<br>
 */
public class DN {
    public static final String COMMON_NAME = "CN";
    public static final String COUNTRY = "C";
    public static final String ORG = "O";
    public static final String ORG_UNIT = "OU";
    public static final String STATE = "S";
    public static final String LOCALITY = "L";
    public static final String EMAIL = "EMAILADDRESS";
    public static final String GIVEN_NAME = "GIVENNAME";
    public static final String ALIAS = "2.5.4.1";
    public static final String TITLE = "T";
    public static final String SURNAME = "SURNAME";
    public static final String PHONE = "2.5.4.20";

    public static final String DS_GLJG = "1.2.156.112586.1.1";
    public static final String DS_JSJDM = "1.2.156.112586.1.2";

    public static final int ID_COMMON_NAME = 0;
    public static final int ID_COUNTRY = 1;
    public static final int ID_ORG = 2;
    public static final int ID_ORG_UNIT = 3;
    public static final int ID_STATE = 4;
    public static final int ID_LOCALITY = 5;
    public static final int ID_EMAIL = 6;
    public static final int ID_GIVEN_NAME = 7;
    public static final int ID_ALIAS = 8;
    public static final int ID_TITLE = 9;
    public static final int ID_SURNAME = 10;
    public static final int ID_PHONE = 15;
    public static final int ID_DS_GLJG = 16;
    public static final int ID_DS_JSJDM = 17;

    /**
     * Index i is the label for item ID i, so the order here must match the ID_ constants. The null
     * slots 11 to 14 have no idMap entry, so they are never printed. IDs 16 and 17 fall past the
     * end of the table and are never printed either.
     */
    private static final String[] dnNamesSignCtrl = new String[]{"CN=", "C=", "O=", "OU=", "S=",
            "L=", "E=", "G=", "ALIAS=", "T=", "SN=", null, null, null, null, "PHONE=",};

    /**
     * Holds 14 mappings; IDs 11 to 14 are absent.
     */
    private static final Map<Integer, String> idMap = new HashMap<Integer, String>();
    static {
        idMap.put(ID_COMMON_NAME, COMMON_NAME);
        idMap.put(ID_COUNTRY, COUNTRY);
        idMap.put(ID_ORG, ORG);
        idMap.put(ID_ORG_UNIT, ORG_UNIT);
        idMap.put(ID_STATE, STATE);
        idMap.put(ID_LOCALITY, LOCALITY);
        idMap.put(ID_EMAIL, EMAIL);
        idMap.put(ID_GIVEN_NAME, GIVEN_NAME);
        idMap.put(ID_ALIAS, ALIAS);
        idMap.put(ID_TITLE, TITLE);
        idMap.put(ID_SURNAME, SURNAME);
        idMap.put(ID_PHONE, PHONE);

        idMap.put(ID_DS_GLJG, DS_GLJG);
        idMap.put(ID_DS_JSJDM, DS_JSJDM);
    }

    /**
     * Keys are trimmed and upper-cased names; each list keeps its values in the order they
     * appeared in the input.
     */
    private Map<String, List<String>> dns = new HashMap<String, List<String>>();

    /**
     * 构造器
     *
     * @param dnStr DN字符串<br>
     *              例如：CN=张三,C=中国
     */
    public DN(String dnStr) {
        // 使用逗号分割
        String[] nodes = dnStr.split(",");
        // Example: "cn=Zhang, OU=A,OU=B" gives CN=[Zhang] and OU=[A, B].
        for (String node : nodes) {
            // 使用等号分割
            String[] tokens = node.trim().split("=");
            // A value that itself contains "=" splits into more than two tokens, so the whole node
            // is dropped. A value containing "," has already been cut apart by the first split.
            if (tokens.length != 2) {
                continue;
            }
            // Names are upper-cased here, so lookups by name must use upper case; "cn" returns
            // nothing.
            tokens[0] = tokens[0].trim().toUpperCase();
            tokens[1] = tokens[1].trim();
            if (tokens[0].isEmpty() || tokens[1].isEmpty()) {
                continue;
            }

            String name = tokens[0];
            String value = tokens[1];

            // 存放到Map列表中
            if (dns.containsKey(name)) {
                List<String> v = dns.get(name);
                if (v == null) {
                    v = new ArrayList<String>();
                    v.add(value);
                    dns.put(name, v);
                } else {
                    dns.get(name).add(value);
                }
            } else {
                List<String> v = new ArrayList<String>();
                v.add(value);
                dns.put(name, v);
            }

        }
    }

    /**
     * 获取DN中指定项目的值
     *
     * @param itemName 项目名称
     * @param index    相同项目名称时，需要此索引来说明唯一性
     * @return 指定项目的值
     */
    public String getItem(String itemName, int index) {
        // Name matching is exact and case-sensitive. A missing name or an index outside 0..size-1
        // yields "" and never null.
        if (dns.containsKey(itemName)) {
            List<String> v = dns.get(itemName);
            if (v == null) {
                return "";
            } else if (index < 0 || index >= v.size()) {
                return "";
            } else {
                return v.get(index);
            }
        }
        return "";
    }

    /**
     * 获取DN中指定项目的值
     *
     * @param itemID 项目ID编号
     * @param index  相同项目名称时，需要此索引来说明唯一性
     * @return 指定项目的值
     */
    public String getItem(int itemID, int index) {
        // Unmapped IDs, including 11 to 14, give "".
        return (idMap.containsKey(itemID)) ? getItem(idMap.get(itemID), index) : "";
    }

    /**
     * 获取DN中指定项目List对象
     *
     * @param itemName 项目名称
     * @return 指定项目的List对象
     */
    public List<String> getItem(String itemName) {
        // Returns the list stored in the map, not a copy, so changes to it alter this DN; returns
        // null when the name is absent.
        return (dns.containsKey(itemName)) ? dns.get(itemName) : null;
    }

    /**
     * 获取DN中指定项目List对象
     *
     * @param itemID 项目ID编号
     * @return 指定项目的List对象
     */
    public List<String> getItem(int itemID) {
        return (idMap.containsKey(itemID)) ? getItem(idMap.get(itemID)) : null;
    }

    /**
     * 获取DN中某一项目相同项目的个数
     *
     * @param itemName 项目名称
     * @return 项目个数
     */
    public int getItemCount(String itemName) {
        if (dns.containsKey(itemName)) {
            List<String> v = dns.get(itemName);
            if (v == null) {
                return 0;
            } else {
                return v.size();
            }
        }
        return 0;
    }

    /**
     * 获取DN中某一项目相同项目的个数
     *
     * @param itemID 项目ID编号
     * @return 项目个数
     */
    public int getItemCount(int itemID) {
        return (idMap.containsKey(itemID)) ? getItemCount(idMap.get(itemID)) : 0;
    }

    /**
     * 获取DN中的的所有项
     *
     * @return 所有DN的项
     */
    public Set<String> itemSet() {
        // HashMap key set, so the order is unspecified and removing keys from it removes items
        // from this DN.
        return dns.keySet();
    }

    /**
     * 获取签名控件可以识别的DN格式，即CN=XXXX,C=XX,OU=XXX<br>
     * 签名控件只认识CN、C、O、OU、S、L、E、G、ALIAS、T、SN、PHONE<br>
     * 且要从左往右顺序输出，有就输出，没有就不输出<br>
     * 且每项之间的","没有空格<br>
     * 例如：CN=张三,C=中国
     *
     * @return DN的字符串形式
     */
    public String toStringSameWithSignCtrl() {
        String dn = "";
        // Output order follows IDs 0 to 15, not the input order. Only index 0 of each item is
        // used. Example: "OU=A,OU=B,CN=Zhang" yields "CN=Zhang,OU=A".
        for (int i = 0; i < dnNamesSignCtrl.length; ++i) {
            String item = getItem(i, 0);
            if (!item.equals("")) {
                if (dn.length() != 0) {
                    dn += ",";
                }
                dn += dnNamesSignCtrl[i] + item;
            }
        }
        return dn;
    }
}
