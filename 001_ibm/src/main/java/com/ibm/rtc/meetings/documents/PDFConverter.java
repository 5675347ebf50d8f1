package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.core.util.OS;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Converts a pdf document to jpegs by running a native utility that is
 * bundled with the plugin (located only on the Mac).
 */
public class PDFConverter implements LocalConverter {

	// location of the conversion command
	private String commandPath = null;
	//log stuff
	private static Logger logger = Logger.getLogger(PDFConverter.class.getName());

	public File convert(SlidesContent slidesContent) throws IOException {
		
		File localFile = slidesContent.getLocalFile();
		File targetDir = new File(slidesContent.getAttachmentController().getSession().getBaseDirectory()+"/"+slidesContent.getId()+"/jpeg");
		targetDir.mkdirs();
		String commandPath = getCommandPath();
		if (commandPath != null) {
			// Argument order is command, output dir, input file, then four fixed numeric options
			// passed to the utility.
			String[] args = { commandPath, targetDir.getAbsolutePath(),
					localFile.getAbsolutePath(), "1024", "1024", "80", "80" };
			if (logger.isLoggable(Level.FINE)){
				String s = new String();
				for (int i = 0; i < args.length; i++){
					s = s + args[i] + " ";
				}
				logger.fine(s);
			}
			try {
				Process p = Runtime.getRuntime().exec(args);
				// The call blocks until the utility exits. Its exit code is not checked, and the
				// directory is returned either way.
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return targetDir;
	}

	/**
	 * @return the location of the utility to do the conversion
	 * @throws IOException
	 */
	protected String getCommandPath() throws IOException {
		// The resolved path is cached after the first successful lookup.
		if (commandPath == null) {
			Path file = null;
			// Only on OS X is a bundle entry named; on other systems no command is available.
			if (OS.isOSX()){
				file = new Path("PDFConverter");
			}
			if (file == null) {
				return null;
			}
			URL fileURL = FileLocator.find(Platform
					.getBundle("com.ibm.rtc.meetings.documents"), file, null);
			// toFileURL extracts the bundle entry to the file system if needed, so the command can
			// be executed.
			fileURL = FileLocator.toFileURL(fileURL);
			commandPath = fileURL.getPath();
		}
		return commandPath;
	}

	public void cancel(SlidesContent slidesContent) {
	}

}
