package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.documents.slides.SlidesContent;

import java.io.File;

/**
 * A conversion process is /likely going to be platform specific/.  To offer a standard interface for calling the conversion /operation/, a converter is implemented as a class which implements
 * this interface.
 *
 */
public interface LocalConverter {
	
	/**
	 * 
	 * @param slidesContent the document to be converted
	 * @return the converted document
	 * @throws Exception if a <b>fatal</b> error occurs (never return null)
	 */
	public File convert(SlidesContent slidesContent) throws Exception;

	/**
	 * Cancel an ongoing "convert"
	 * 
	 * @param slidesContent
	 */
	public void cancel(SlidesContent slidesContent);
}
