/*
 * Renders an ODP presentation into JPEG images under the session's base directory, in
 * <baseDir>/<id>/jpeg. convert first tries the wrapper's UNO rendering directly into that
 * directory. If that throws on Windows, it copies the file into a staging folder under
 * tempFileBase and renders it there with COM. renameOutputFiles then moves the numbered images
 * into the final directory under page names, and the staged files are deleted. The original
 * exception is rethrown unless the COM path renamed at least one file. FileComparator orders files
 * by the integer before their last dot.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.workplace.converter.ODPConverterWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

public class ODPConverter implements LocalConverter {
	
	Logger logger = Logger.getLogger(ODPConverter.class.getName());
	private static String tempFileBase = "C:/temp/";

	public File convert(SlidesContent slidesContent) throws Exception {
		boolean conversion_succeded = false;
		File localFile = slidesContent.getLocalFile();
		File targetDir = new File (slidesContent.getAttachmentController().getSession().getBaseDirectory()+"/"+slidesContent.getId()+"/jpeg");
		targetDir.mkdirs();
		logger.info("Attempting to locally convert: "+localFile.getAbsolutePath()+" into directory: "+targetDir.getAbsolutePath());
		ODPConverterWrapper  odcw = new ODPConverterWrapper();
		try{
			odcw.renderWithUNO(localFile.getAbsolutePath(), targetDir.getAbsolutePath());
		} catch (Exception e){
			// The COM fallback runs only when os.name starts with Windows; elsewhere
			// conversion_succeded stays false and the UNO exception is rethrown.
			if (System.getProperty("os.name").startsWith("Windows")){
				logger.warning("Error producing jpegs with UNO...attempting COM");
				File tmpTargetDir = new File(tempFileBase+slidesContent.getId()+"/jpeg");
				tmpTargetDir.mkdirs();
				// The source is staged as <tempFileBase><id>/<id>.odp so that COM renders a copy
				// whose output lands in the temporary jpeg folder.
				File tempFile = new File(tempFileBase+ slidesContent.getId() +"/"+ slidesContent.getId()+".odp");
				copy(localFile, tempFile);
				logger.info("Attempting to locally convert: "+localFile.getAbsolutePath()+" into directory: "+tmpTargetDir.getAbsolutePath());
				odcw.renderWithCOM(tempFile.getAbsolutePath(), tmpTargetDir.getAbsolutePath());
				File finalTargetDir = new File(slidesContent.getAttachmentController().getSession().getBaseDirectory()+ "/" +slidesContent.getId()+"/jpeg");
				finalTargetDir.mkdirs();
				conversion_succeded = renameOutputFiles(tmpTargetDir, finalTargetDir);
				//try to cleanup the file system
				File tmpTarget = new File(tempFileBase+slidesContent.getId());
				tempFile.delete();
				tmpTargetDir.delete();
				tmpTarget.delete();
			}
			if (!conversion_succeded){
			   throw e;
			}
		}
		// targetDir is returned whether or not it holds images; an empty directory is not reported
		// as a failure here.
		if (targetDir.exists() && targetDir.list().length > 0){
			conversion_succeded =true;
		}
		return targetDir;
	}
	
	public void cancel(SlidesContent slidesContent) {
	}
	
	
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
	
	protected boolean renameOutputFiles(File source, File target){
		boolean conversion_succeeded = false;
		FileComparator fc = new FileComparator();
		File inputDir = new File(source.getAbsolutePath());
		File[] outfiles = inputDir.listFiles();
		if (outfiles != null){
			Arrays.sort(outfiles, fc);
			//traverse the output files
			for (int i = 0; i < outfiles.length; i++){
				// Files are addressed by index as <i>.jpg in the source folder rather than by the
				// sorted entry. Index 0 becomes page.jpeg, and index i becomes page plus i in four
				// hex digits, e.g. 10 gives page000a.jpg. The result is true if at least one
				// rename succeeds.
				File source_dest_file = new File(source.getAbsolutePath()+"/"+i +".jpg");
				String source_name = source_dest_file.getName();
				File target_dest_file = null;
				if (source_name.equalsIgnoreCase("0.jpg")){
					String targetName = target+"/"+"page.jpeg";
					target_dest_file = new File(targetName);
				} else {
					String pageNumber = "0000"+Integer.toHexString(i);
					pageNumber = pageNumber.substring(pageNumber.length()-4);
					String targetName = target+"/"+"page"+pageNumber+".jpg";
					target_dest_file = new File(targetName);
				
				}
				if (source_dest_file.renameTo(target_dest_file)){
					conversion_succeeded = true;
				}
			}
		}
		return conversion_succeeded;
	}
	
	private class FileComparator implements Comparator<File>{
		
		public int compare(File f1, File f2) {
			int retVal = 0;
			// Compares by the integer before the last dot, so 2.jpg sorts before 10.jpg; a name
			// without a dot or with a non-numeric stem throws and aborts the sort.
			String s1 = f1.getName().substring(0,f1.getName().lastIndexOf('.'));
			String s2 = f2.getName().substring(0,f2.getName().lastIndexOf('.'));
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
	

}
