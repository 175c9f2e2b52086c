// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SMS gateway: a text "sent" to a phone is printed and kept as the phone's last text.
 */
public final class Sms {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> LAST = new HashMap<>();

    private Sms() {
    }

    /** A new 6-digit code. */
    public static String code() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    public static synchronized void send(String phone, String text) {
        LAST.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
    }

    /** The last text sent to the phone, or null. */
    public static synchronized String last(String phone) {
        return LAST.get(phone);
    }
}
