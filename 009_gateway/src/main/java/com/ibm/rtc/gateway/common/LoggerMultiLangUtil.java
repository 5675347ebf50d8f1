package com.ibm.rtc.gateway.common;

/**
 * Names the resource bundle of a class's logger: the bundle lives in the class's package and is
 * named after the package's last segment (package a.b.c gives bundle a.b.c.c).
 */
public class LoggerMultiLangUtil {

	private LoggerMultiLangUtil() {
	}

	public static String getRsrcBundleName(Class clazz) {
		String name = clazz.getName();
		int dot = name.lastIndexOf('.');
		// A class in no package gets its own name as the bundle.
		if (dot < 0)
			return name;
		String pkg = name.substring(0, dot);
		// A one-segment package a gives bundle a.a.
		return pkg + "." + pkg.substring(pkg.lastIndexOf('.') + 1);
	}
}
