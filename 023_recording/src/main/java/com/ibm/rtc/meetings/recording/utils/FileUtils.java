package com.ibm.rtc.meetings.recording.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Random;

public class FileUtils{
	
	/**
	 * Copie un fichier dans un répertoire de destination, sous le même nom que le fichier source
	 * @param org nom du fichier source (répertoire et nom)
	 * @param dest répertoire de destination (créé s'il est inexistant), concaténé directement avec le nom du fichier
	 * @return
	 */
	public static boolean copyFile(String org,String dest) throws FileNotFoundException, IOException{
				
		int BUFFER_SIZE = 0;
		
		File fichierSource = new File(org);
		File fichierDest=new File(dest);
		
		// mkdirs creates the whole destination path; its result is ignored, so a failure only
		// shows when the output stream is opened.
		if (!fichierDest.exists()) 
			fichierDest.mkdirs();		
		
        FileChannel in = new FileInputStream(org).getChannel();
        // The target name is dest plus the source name with no separator added, so dest must end
        // with a separator or the copy lands beside the directory.
        FileChannel out = new FileOutputStream(new File(dest+fichierSource.getName())).getChannel();

        try {
            // A single transferTo call may move fewer than in.size() bytes, so it is repeated
            // until the whole file has been copied.
            long position = 0;
            long size = in.size();
            while (position < size) {
                position += in.transferTo(position, size - position, out);
            }
        } catch (IOException e) {
     		throw e;
        } finally {
            // Both channels are opened before the try, so if opening the output throws, the input
            // channel is never closed.
            if (in != null) 
            	in.close();
            if (out != null) 
            	out.close();
        }
        return true;
	}
	
	
	/**
	 * Delete file if path has mov extension, and its folder if it is left empty
	 * @param path path of the recording file
	 * @return
	 */
	public static boolean deleteRecording(String path){
		File file = new File(path);
		boolean success = false;
		// The test is contains, not endsWith, so any path with ".mov" anywhere in it qualifies.
		if (file.exists() && path.contains(".mov")) {
			success = file.delete();		
			// If the path has no File.separator, lastIndexOf returns -1 and substring throws.
			File recordingFolder = new File (path.substring(0,path.lastIndexOf(File.separator)));
			if(recordingFolder.isDirectory()){
				// The folder is removed only when empty; list() returns null if it cannot be read.
				if(recordingFolder.list().length == 0){
					recordingFolder.delete();
				}
			}
		}
		return success;	
	}
	
	
	/**
	 * Returns a random base-36 string
	 * @return
	 */
	public static String getRandomString(){
		Random generator = new Random(); 
		// Math.abs(Long.MIN_VALUE) is still negative, so on that one value the result begins with
		// "-".
		long fileName = Math.abs(generator.nextLong()); 
		return Long.toString(fileName, 36); 
		
	}

	
	
	
	/**
	 *
     * Retourne un tableau de byte depuis un fichier
     * @param file
     * @return
     * @throws IOException
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
      
        //taille de fichier
        long length = file.length();
      
        // Tableau de byte
        byte[] bytes = new byte[(int)length];
      
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
      
        // read returns -1 at end of stream, so a file that shrank after length() was taken ends up
        // here.
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }
      
        // The stream is closed only on success; the exception path leaves it open.
        is.close();
        return bytes;
    }

}
