/*
 * Renders a PowerPoint-type file into JPEG pages. convert copies the local file to
 * <baseDir>/<id>/<id>.<ext> and asks PPTConverterWrapper to render that copy into
 * <baseDir>/<id>/jpeg. renameOutputFiles then renames the images in place to page names. The copy
 * is deleted in the finally block whether or not rendering succeeds. Exceptions from copying or
 * rendering propagate to the caller; otherwise targetDir is returned, and the rename result only
 * chooses which FINE message is logged.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.workplace.converter.PPTConverterWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PPTConverter implements LocalConverter {
	//log stuff
	Logger logger = Logger.getLogger(PPTConverter.class.getName());

	public File convert(SlidesContent slidesContent) throws IOException {
		boolean renamed = false;
		File localFile = slidesContent.getLocalFile();
		File targetDir = new File (slidesContent.getAttachmentController().getSession().getBaseDirectory()+"/"+slidesContent.getId()+"/jpeg");
		// The copy is named after the content id plus the extension taken from the content name,
		// e.g. id abc and name deck.pptx give abc/abc.pptx under the base directory.
		File outputFile = new File(slidesContent.getAttachmentController().getSession().getBaseDirectory()+"/"+slidesContent.getId()+"/"+slidesContent.getId()+"."+slidesContent.getFileExtension(slidesContent.getName()));
		targetDir.mkdirs();
		if (logger.isLoggable(Level.FINE)){
			logger.fine("Attempting to locally convert: "+localFile.getAbsolutePath()+" into directory: "+targetDir.getAbsolutePath());
		}
		PPTConverterWrapper  pptcw = new PPTConverterWrapper();
		try{
			copy(localFile, outputFile);
			pptcw.render(outputFile.getAbsolutePath(), targetDir.getAbsolutePath());
			renamed = renameOutputFiles(targetDir);
		} catch (IOException ie){
			throw ie;
		} finally  {
			// The copied input is deleted in every case, including when copy or render throws.
			outputFile.delete();
		}
		if (renamed){
			if (logger.isLoggable(Level.FINE)){
				logger.fine("Local PPT Conversion succeeded for: "+localFile.getAbsolutePath());
			}
		} else {
			if (logger.isLoggable(Level.FINE)){
				logger.fine("Local PPT Conversion failed for: "+localFile.getAbsolutePath() );
			}	
		}
		return targetDir;
	}
	
	public void cancel(SlidesContent slidesContent) {
	}
	
	
	/**
	 * Renames the rendered images in place. After sorting, the first becomes page.jpeg and the
	 * i-th becomes page plus i as four hex digits, e.g. i = 26 gives page001a.jpg. It returns true
	 * whenever the folder has at least one file, whatever renameTo reports.
	 */
	protected boolean renameOutputFiles(File source){
		boolean conversion_succeeded = false;
		FileComparator fc = new FileComparator();
		File inputDir = new File(source.getAbsolutePath());
		File[] outfiles = inputDir.listFiles();
		if (outfiles != null){
			Arrays.sort(outfiles, fc);
			//traverse the output files
			for (int i = 0; i < outfiles.length; i++){
				File source_dest_file = outfiles[i];
				File target_dest_file = null; 
				if (i == 0){
					String targetName = source+"/"+"page.jpeg";
					target_dest_file = new File(targetName);
				} else {
					String pageNumber = "0000"+Integer.toHexString(i);
					pageNumber = pageNumber.substring(pageNumber.length()-4);
					String targetName = source+"/"+"page"+pageNumber+".jpg";
					target_dest_file = new File(targetName);
				
				}
				source_dest_file.renameTo(target_dest_file);
				conversion_succeeded = true;
			}
		}
		return conversion_succeeded;
	}
	
	private class FileComparator implements Comparator<File>{
		
		public int compare(File f1, File f2) {
			int retVal = 0;
			// With limit 2 the leading run of non-digits is cut off, e.g. img12.jpg splits into an
			// empty string and 12.jpg, and the number before the last dot, 12, is compared. A name
			// with no dot, or with no digits after the leading letters, throws.
			Pattern p = Pattern.compile("\\D*");
			String[] s1split = p.split(f1.getName(),2);
			String[] s2split = p.split(f2.getName(),2);
			//actual value does not matter, simply the position in the array
			
			String s1 = s1split[1].substring(0,s1split[1].lastIndexOf('.'));
			String s2 = s2split[1].substring(0,s2split[1].lastIndexOf('.'));
			int i1 = Integer.parseInt(s1);
			int i2 = Integer.parseInt(s2);
			if (i1 < i2){
				retVal = -1;
			} else if (i2 < i1){
				retVal = 1;
			}
			return retVal;
		}
		
	}
	
	/**
	 * Copies in 1024-byte chunks; the loop stops at the first read that returns 0 or -1.
	 */
	void copy(File srcFile,  File destFile) throws IOException {
	    InputStream in = new FileInputStream(srcFile);
	    OutputStream out = new FileOutputStream(destFile);
	
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	      out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	  }
	

}
