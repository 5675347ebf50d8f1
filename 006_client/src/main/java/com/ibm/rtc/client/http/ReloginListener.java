/*
 * Callback with one method, relogin, for code that has to log in again.
 */
package com.ibm.rtc.client.http;

public interface ReloginListener 
{
	public void relogin() ;

}
