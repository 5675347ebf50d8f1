/*
 * Abstract base for platform-specific native access to window handles, environment variables,
 * fonts and processes. Loading the class first loads the officebean native library. getInstance
 * then picks one subclass by the os.name property and caches it. Callers go through getInstance
 * and the abstract methods. Subclasses are created by reflection, so each needs an accessible
 * no-arg constructor.
 */
package com.ibm.symphony.internal;

public abstract class Native {
	/**
	 * Window system codes returned by getNativeWindowSystemType; the shown subclasses return
	 * SYSTEM_WIN32 and SYSTEM_XWINDOW.
	 */
	protected static final int SYSTEM_WIN32 = 1;
	protected static final int SYSTEM_WIN16 = 2;
	protected static final int SYSTEM_JAVA  = 3;
	protected static final int SYSTEM_OS2   = 4;
	protected static final int SYSTEM_MAC   = 5;
	protected static final int SYSTEM_XWINDOW   = 6;
	private static     Native instance = null;
	private static final java.lang.String CLAZZ;

	static Class nativeClass; // cached class reference
	
	static {
		// Runs once during class initialization, before getInstance can run, so a missing library
		// fails class loading with an UnsatisfiedLinkError.
		System.loadLibrary( "officebean" );
		try {
			CLAZZ = (nativeClass != null ? nativeClass : (nativeClass = Class.forName( "com.ibm.symphony.internal.Native" ))).getName();
		} catch ( java.lang.ClassNotFoundException e ) {
			throw new java.lang.NoClassDefFoundError( e.getMessage() );
		}
	}
	
	/**
	 * Lazily creates the singleton without synchronization: Win32Native on Windows, LinuxNative
	 * elsewhere. Returns null if that class cannot be found, loaded or instantiated, and a
	 * later call then tries again.
	 */
	public static Native getInstance() {
		final java.lang.String METHOD = "getInstance";
		
		if ( instance == null ) {
			java.lang.String strSysNative = null;
			// Any os.name starting with "Windows", such as "Windows 10", selects Win32Native;
			// every other system, macOS included, gets LinuxNative.
			strSysNative = System.getProperty("os.name").startsWith("Windows") ? "com.ibm.symphony.internal.Win32Native"
					: "com.ibm.symphony.internal.LinuxNative";
			if ( strSysNative != null ) {
				try {
					java.lang.Class   cz    = java.lang.Class.forName( strSysNative );
					// The cast holds because both named classes extend Native.
					instance = (Native) cz.newInstance();
				} catch ( java.lang.ClassNotFoundException e ) {
					// no native implementation available; instance stays null
				} catch ( java.lang.IllegalAccessException e ) {
					e.printStackTrace();
				} catch ( java.lang.InstantiationException e ) {
					e.printStackTrace();
				}
			}
		}
		
		return instance;
	}

	protected Native() {
		super();
	}
	
	public abstract long    getNativeWindow( int nativeCtrl );
	public abstract int     getNativeWindowSystemType();
	public abstract String  getShortPathName(String fileName);
	public abstract void    setEnv( String strName, String strVal );
	public abstract String  getEnv( String strName);
	public abstract String[] getEnvs();
	public abstract void    loadFont( final String strFontFile );
	public abstract void    doMessageLoop();
	/**
	 * AppPath is passed on only by Win32Native; LinuxNative forwards just pipeid.
	 */
	public abstract void    killSvc( final String AppPath, final String pipeid);
	public abstract void    createProcess ( final String commandLine, final String currDir );
}
