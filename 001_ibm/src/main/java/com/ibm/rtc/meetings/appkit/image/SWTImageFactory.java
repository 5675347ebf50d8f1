/*
 * Declares an empty public class in the image package, with no members.
 */
package com.ibm.rtc.meetings.appkit.image;

public class SWTImageFactory {
}
