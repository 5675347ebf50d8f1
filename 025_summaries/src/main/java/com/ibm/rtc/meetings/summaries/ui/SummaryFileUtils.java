package com.ibm.rtc.meetings.summaries.ui;

import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rtc.meetings.summaries.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

/**
 * Helper class to fetch the meeting summary stylesheet.
 */
public class SummaryFileUtils {

	private static String getDefaultCss() {
		if(SwtUtils.isRunningBidiUI())
			return "/css/bidisummarystyling.css";
		else
			return "/css/summarystyling.css";
	}

	/**
	 * Reads the stylesheet file from the plugin location and returns its contents.
	 * @return the stylesheet contents, or null if the file could not be read
	 */
	public static String getCssContents() {
		String path = getDefaultCss();
		// getDefaultCss never returns null, so this fallback is never used.
		if (path == null)
			path = "/css/summarystyling.css";

		String result = null;
		String cssContent = null;
		File cssFile;
		try {
			URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(path), null);
			result = FileLocator.toFileURL(url).getFile();
			if(OSUtils.isWin32()){
				// On Windows the file URL path starts with "/", as in "/C:/x/a.css". The leading
				// slash is removed so that File sees "C:/x/a.css".
				result=result.substring(1, result.length());
			}
			cssFile = new File(result);
			if (cssFile.exists()){
				FileInputStream fis = new FileInputStream(cssFile); 
				byte[] data = new byte[(int) cssFile.length()];
				// A single read call may return fewer bytes than the file length. Any bytes not
				// read remain zero in data.
				fis.read(data);
				// The bytes are decoded with the platform default charset.
				cssContent = new String(data);
				cssContent += "\n";
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cssContent;
	}
}
