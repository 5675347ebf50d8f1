/*
 * Downloads an image from its URL into a cache file on the first load, then builds an SWT Image
 * from that file when asked and keeps it until the caches are cleared. load copies the response
 * into a sibling ".part" file and renames it into place only after a 200 status and a complete
 * copy, so isFetched does not see a half-written file. The id, URL and cache file must be set
 * before load. getImage, load and clearImageCaches lock on the object, so the image is not built
 * and disposed at once.
 */
package com.ibm.rtc.meetings.core.appkit.image;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.ResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A cache image whose image is an SWT Image made from the cache file. The file is fetched
 * through the session's HTTP client (so the sign-in goes with it).
 */
public abstract class AbstractSWTCacheImage implements CacheImage {

	private final Session session;
	private String imageId;
	private URL url;
	private File cacheFile;
	private Object data;
	private Image image;

	public AbstractSWTCacheImage(Session session) {
		this.session = session;
	}

	public void setImageId(String id) {
		this.imageId = id;
	}

	public String getImageId() {
		return imageId;
	}

	public void setUrl(URL aUrl) {
		this.url = aUrl;
	}

	public URL getUrl() {
		return url;
	}

	public void setCacheFile(File file) {
		this.cacheFile = file;
	}

	public File getCacheFile() {
		return cacheFile;
	}

	public boolean isFetched() {
		// A zero-length file counts as not fetched, so an empty leftover file leads to a new
		// download.
		return cacheFile != null && cacheFile.isFile() && cacheFile.length() > 0;
	}

	public synchronized void load() throws IOException {
		if (isFetched()) {
			return;
		}
		// The response handler cannot throw a checked exception, so a copy failure is kept in this
		// one-slot array and rethrown once execMethod returns.
		final IOException[] failure = new IOException[1];
		cacheFile.getParentFile().mkdirs();
		// For example, a cache file pages/3.png is first written as pages/3.png.part.
		final File part = new File(cacheFile.getPath() + ".part");
		int status = session.getHttpClientManager().execMethod(new GetMethod(url.toString()), new ResponseHandler() {
			public void processResponse(int aStatus, HttpMethod method) {
				if (aStatus != 200) {
					return;
				}
				try {
					InputStream in = method.getResponseBodyAsStream();
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
					}
				} catch (IOException e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		// A status other than 200 or a failed rename deletes the partial file. STATUS_FAILED is
		// reported as status "none".
		if (status != 200 || !part.renameTo(cacheFile)) {
			part.delete();
			throw new IOException("Image " + imageId + " not fetched: status " + (status == HttpClientManager.STATUS_FAILED ? "none" : String.valueOf(status)));
		}
	}

	public synchronized Object getImage() {
		// The image is rebuilt after clearImageCaches or a dispose elsewhere, but only once the
		// file is fetched; before that the result is null.
		if ((image == null || image.isDisposed()) && isFetched()) {
			image = new Image(Display.getDefault(), cacheFile.getPath());
		}
		return image;
	}

	public void setData(Object someData) {
		this.data = someData;
	}

	public Object getData() {
		return data;
	}

	public synchronized void clearImageCaches() {
		if (image != null) {
			image.dispose();
			image = null;
		}
	}

	public void clearThumbnailImage() {
	}

	public Object getImageThumbnail() {
		return null;
	}
}
