/*
 * Declares an empty class with no fields or methods.
 */
package com.ibm.rtc.meetings.recording;

public class RecordingMessages
{
}
