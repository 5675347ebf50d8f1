/*
 * Loads the native library renderjni and exposes its render entry point.
 */
package com.ibm.workplace.converter;

public class RenderJNI
{
	static
	{
		System.loadLibrary("renderjni");
	}

	static native void render(String fileName, String outFileName);
	
}
