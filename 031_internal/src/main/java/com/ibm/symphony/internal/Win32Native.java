/*
 * Implements Native for Windows. Most public methods forward to a private native method of the
 * same name, which is resolved from the library loaded by Native's static block.
 * getNativeWindowSystemType returns SYSTEM_WIN32, and getShortPathName goes through native code
 * instead of echoing its input.
 */
package com.ibm.symphony.internal;

public class Win32Native extends Native {
	
	private native long GetNativeWindow( int nativeCtrl );
	private native String GetShortPathName(String fileName);
	private native void SetEnv( String name, String value );
	private native String GetEnv( String name );
	private native String[] GetEnvs();
	private native void LoadFont( String strFontFile );
	private native void KillSvc( String AppPath, String pipeID );
	private native void CreateProcess( String commandLine, String currDir);
	
	public long getNativeWindow( int nativeCtrl ) {
		return GetNativeWindow( nativeCtrl );
	}
	public int getNativeWindowSystemType() {	
		return SYSTEM_WIN32;
	}
	public String getEnv( String strName) {
		return GetEnv( strName );
	}
	public String[] getEnvs() {
		return GetEnvs();
	}
	public String getShortPathName( String fileName ){
		return GetShortPathName(fileName);
	}
	public void loadFont( String strFontFile ) {
    	LoadFont( strFontFile );		
	}
	public void setEnv( String strName, String strVal ) {
			SetEnv( strName, strVal );
	}
	public void doMessageLoop(){
	}
	public void createProcess ( String commandLine, String currDir ){
		CreateProcess( commandLine, currDir );
	}
	public void killSvc ( String AppPath, String pipeid ){
		// Unlike LinuxNative, both the application path and the pipe id reach the native call.
		KillSvc ( AppPath, pipeid );
	}
}
