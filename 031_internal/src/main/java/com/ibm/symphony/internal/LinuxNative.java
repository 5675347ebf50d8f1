/*
 * Implements Native for X Window systems. getEnv, getEnvs, setEnv and getNativeWindow forward to
 * private native methods. getNativeWindowSystemType reports SYSTEM_XWINDOW, and getShortPathName
 * returns its argument unchanged.
 */
package com.ibm.symphony.internal;

public final class LinuxNative extends Native {
	private native long GetNativeWindow( int nativeCtrl );
	private native void SetEnv( String name, String value );
	private native String GetEnv( String name );
	private native String[] GetEnvs();
	private native void KillSvc( String pipeID );
	private native void CreateProcess( String commandLine, String currDir );
	
	public long getNativeWindow( int nativeCtrl ) {
		return GetNativeWindow( nativeCtrl );
	}
	public int getNativeWindowSystemType() {
		return SYSTEM_XWINDOW;
	}
	public String getEnv( String strName) {
		return GetEnv( strName );
	}
	public String[] getEnvs() {
		return GetEnvs();
	}
	public String getShortPathName(String fileName) {
		return fileName;	
	}
	public void loadFont( String strFontFile ) {		
	}
	public void setEnv( String strName, String strVal ) {
		SetEnv( strName, strVal );
	}
	public void doMessageLoop(){
	}
	public void createProcess ( String commandLine, String currDir ){
	}
	/**
	 * The application path is accepted only to match Native's signature; just the pipe id reaches
	 * the native call.
	 */
	public void killSvc ( String AppPath, String pipeid ){
		KillSvc( pipeid );
	}
	
}
