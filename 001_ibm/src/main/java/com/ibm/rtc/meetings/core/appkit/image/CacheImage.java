package com.ibm.rtc.meetings.core.appkit.image;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * An image kept on the server (a document page): fetched once from its URL into its cache file,
 * then served from there.
 */
public interface CacheImage {

	void setImageId(String id);

	String getImageId();

	void setUrl(URL url);

	void setCacheFile(File file);

	File getCacheFile();

	/** Fetches the image into the cache file unless it is there already. */
	void load() throws IOException;

	/**
	 * True once the cache file holds the fetched image.
	 */
	boolean isFetched();

	/** The image (an SWT Image), or null before it is fetched. */
	Object getImage();

	void setData(Object data);

	Object getData();

	/**
	 * Frees decoded images; the fetched file is kept.
	 */
	void clearImageCaches();

	void clearThumbnailImage();

	Object getImageThumbnail();
}
