/*
 * Stand-in for the client platform's telephony utilities: the directory's telephone numbers (filled
 * by the caller, by contact id) and the conversion of a telephone number to a "tel:" address URI.
 */
package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.people.Person;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TelephonyUtil {

    private static final Map<String, String> DIRECTORY = new ConcurrentHashMap<String, String>();

    private TelephonyUtil() {
    }

    /** The person's telephone number in the directory, or null. */
    public static String getDirectoryTelephoneNumber(Person person) {
        return person == null || person.getContactId() == null ? null : DIRECTORY.get(person.getContactId());
    }

    /** Enters (or with null removes) a contact's telephone number in the directory. */
    public static void setDirectoryTelephoneNumber(String contactId, String number) {
        if (number == null) {
            DIRECTORY.remove(contactId);
        } else {
            DIRECTORY.put(contactId, number);
        }
    }

    /**
     * "tel:" and the number's digits, a leading '+' and any '*' or '#', with the visual separators
     * (space - . ( ) /) dropped; a number that is already a tel: or sip: URI is kept. Null for
     * anything else.
     */
    public static String convertPhoneNumberToAddressUri(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        String number = phoneNumber.trim();
        if (number.startsWith("tel:") || number.startsWith("sip:")) {
            return number;
        }
        StringBuilder uri = new StringBuilder("tel:");
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || c == '*' || c == '#' || (c == '+' && uri.length() == 4)) {
                uri.append(c);
            } else if (" -.()/".indexOf(c) < 0) {
                return null;
            }
        }
        return uri.length() > 4 ? uri.toString() : null;
    }
}
