/*
 * Connects a real-time session to the app-share service, both to host a share and to view one. The
 * constructor builds a base URL from the session's server and sid and registers the instance as a
 * session listener. On the hosting side, startHosting announces the grid, postImages uploads
 * numbered tiles in one multipart request, and stopHosting ends the share. On the viewing side,
 * handleEvent tracks the app-share map, keeps the current HostInfo and forwards each change to the
 * registered listeners. The URL builders and fetch methods read that HostInfo, which exists only
 * after a hostInfo item has arrived from the map.
 */
package com.ibm.rtc.client.meeting.appshare;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.james.mime4j.MimeIOException;
import org.apache.james.mime4j.message.BinaryBody;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.TextBody;

public class AppShare implements RealTimeSessionListener {
	private final RealTimeSession rtSession;
	/**
	 * Base of every request URL: the session's server, then "/AppShare/", then the session sid,
	 * fixed at construction.
	 */
	private final String context;
	/**
	 * Set by handleEvent when a hostInfo item is added or changed, and cleared when the share
	 * ends; getHostInfo() is dereferenced without a check by the URL builders.
	 */
	private HostInfo hostInfo = null;
	/**
	 * Running sequence given to each non-null image that this instance posts; it rises once per
	 * image, not once per request.
	 */
	private long imagePostCount = 0;
	private static final String MIME_BOUNDARY = "--b226324b74913704b313db8ca3cc7cf4";
	private static final String MULTIPART_MIME_FORMAT_REQUEST = "?format=multipart-mime";
	/**
	 * Name of the map container whose events handleEvent accepts and into which moveCursor writes
	 * the cursorInfo item.
	 */
	private static final String APPSHARE_MAP = "meetings.map.appshare.viewerpull";
	private static final byte[] crlf = new byte[]{'\r','\n'};
	private static final String CRLF = new String(crlf);
	/**
	 * The fire methods iterate a snapshot of this set, so adding or removing a listener during a
	 * callback does not change the loop in progress; adding the same listener twice has no effect.
	 */
	private final CopyOnWriteArraySet<AppShareListener> listeners = new CopyOnWriteArraySet<AppShareListener>();
	/**
	 * A single static buffer shared by every instance, of 1 MB more than the images of the largest
	 * post so far. postImages holds the class lock while it fills and sends it.
	 */
	private static ByteBuffer byteBuff = ByteBuffer.allocate(1024*1024);
	private final static Logger logger = Logger.getLogger(AppShare.class.getName());

	/**
	 * Registering here means session events reach handleEvent as soon as the object exists.
	 */
	public AppShare(RealTimeSession rtSession) {
		this.rtSession = rtSession;
		this.context = rtSession.getServer()+"/AppShare/"+ rtSession.getSid();
		this.rtSession.addListener(this);
	}

	public HostInfo getHostInfo() {
		return hostInfo;
	}

	/**
	 * Only the user id is URL-encoded; the sid is inserted as is. For row 2, column 3, sequence 7
	 * the result is context/<user>/<sid>/2_3_7?format=multipart-mime.
	 */
	public String getImageUrlMimeFormat(int row, int column, int sequence)
			throws UnsupportedEncodingException {
		String userID = URLEncoder.encode(getHostInfo().getUserId(), "UTF-8");
		String sessionID = getHostInfo().getSid();
		String imageId = row+"_"+column+"_"+sequence;
		return String.format(context + "/%s/%s/%s", userID, sessionID, imageId) + MULTIPART_MIME_FORMAT_REQUEST;
	}

	public String getImageUrl(int row, int column, int sequence) {
		String imageId = row+"_"+column+"_"+sequence;
		return getHostInfo().getImageUrlPrefix(context) + imageId;
	}

	/**
	 * The list must hold at least one id, because the trailing separator is deleted without a
	 * check; ids are joined by commas, so [1_0_4, 2_0_5] becomes
	 * .../1_0_4,2_0_5?format=multipart-mime.
	 */
	public String getMultipleImagesUrl(List<String> imageIds)
			throws UnsupportedEncodingException {
		String userID = URLEncoder.encode(getHostInfo().getUserId(), "UTF-8");
		String sessionID = getHostInfo().getSid();
		StringBuffer imageIdList = new StringBuffer();
		for (String imageId : imageIds) {
			imageIdList.append(imageId);
			imageIdList.append(',');
		}
		imageIdList.deleteCharAt(imageIdList.length() - 1);
		// Use MIME format
		imageIdList.append(MULTIPART_MIME_FORMAT_REQUEST);
		return String.format(context + "/%s/%s/%s", userID, sessionID,
				imageIdList.toString());
	}

	public String getCursorImageUrl(long cursorId)
			throws UnsupportedEncodingException {
		String userID = URLEncoder.encode(getHostInfo().getUserId(), "UTF-8");
		String sessionID = getHostInfo().getSid();
		return String.format(context + "/%s/%s/cursor/%d", userID, sessionID,
				cursorId);
	}

	/**
	 * Chooses enough tiles of at most 98000 pixels each: the column count is the tile count
	 * divided by 10 and rounded up, capped at 10, and the row count is the tile count divided by
	 * columns and rounded up. For 1920x1080 = 2073600 pixels there are 22 tiles, giving 3 columns
	 * and 8 rows; a zero or negative size gives 1x1.
	 */
	public int[] getIdealGrid(int width, int height) {
		int rows = 1;
		int columns = 1;
		int maxPixelsPerImage = 98000;
		int grid[] = new int[2];
		int imageCount = 1;

		int size = width * height;
		if (size > 0) {
			imageCount = (((size - 1) / maxPixelsPerImage) + 1);
		}

		columns = ((imageCount - 1) / 10) + 1;
		if(columns > 10) {
			columns = 10;
		}
		rows = ((imageCount - 1) / columns) + 1;
		grid[0] = rows;
		grid[1] = columns;
		return grid;
	}

	/**
	 * Sends a single form-data part that describes the share grid, as a POST that carries
	 * method=PUT in its query.
	 */
	public HttpResponseWrapper startHosting(HostInfo hostInfo)throws IOException {
		// multi-part required - first part - list of placeholders used
		// for real time events.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);

		String contentType = "multipart/form-data; boundary=" + MIME_BOUNDARY;
		dos.writeBytes("--" + MIME_BOUNDARY + CRLF);
		dos.writeBytes("Content-Disposition: form-data; name=\"messagePart\""
				+ CRLF + CRLF);
		// rows*columns - 1 colons separate rows*columns empty placeholders, so a 2x3 grid gives
		// five colons; rows*columns must be at least 1, or the array size is negative.
		char[] cs = new char[(hostInfo.rows * hostInfo.columns) - 1];
		Arrays.fill(cs, ':');
		String imageList = new String(cs);
		dos.writeBytes("images=" + imageList + ",sid=" + hostInfo.sid + ",mid="
				+ rtSession.getSid() + ",uid=" + rtSession.getUser()
				+ ",type=hostInfo,width=" + hostInfo.width + ",height="
				+ hostInfo.height + ",rows=" + hostInfo.rows + ",columns="
				+ hostInfo.columns +"" + CRLF);
		dos.writeBytes("--" + MIME_BOUNDARY + "--" + CRLF);
		final byte[] bytes = byteStream.toByteArray();
		String user = URLEncoder.encode(rtSession.getUser(), "UTF-8");
		String sid = URLEncoder.encode(hostInfo.sid, "UTF-8");
		String url = context + "/" + user + "/" + sid + "?method=PUT";
		return rtSession.httpRequest(HttpServiceWrapper.Method.POST, contentType, url, new ByteArrayInputStream(bytes),bytes.length);
	}

	/**
	 * The delete is requested as a GET with method=DELETE in the query string.
	 */
	public HttpResponseWrapper stopHosting(HostInfo hostInfo)
			throws IOException {
		String user = URLEncoder.encode(rtSession.getUser(), "UTF-8");
		String sid = URLEncoder.encode(hostInfo.sid, "UTF-8");
		String url = context + "/" + user + "/" + sid + "?method=DELETE";
		return rtSession.httpRequest(HttpServiceWrapper.Method.GET, url);
	}

	/**
	 * Must run while holding the AppShare class lock, as postImages does, because it overwrites
	 * the shared static buffer.
	 */
	protected ByteBuffer prepareImagePost(List<AppShareImageData> appShareImagesData,HostInfo hostInfo) throws UnsupportedEncodingException{
		// The total also adds the position of each non-null image buffer, which is the number of
		// image bytes copied below.
		int size = 1024*1024; // room for the parts' headers
		for (AppShareImageData imageData : appShareImagesData) {
			if (imageData != null) {
				size += imageData.getByteBuffer().position();
			}
		}
		// The buffer only ever grows, so a smaller post reuses a larger buffer left by an earlier
		// one.
		if (byteBuff.capacity() < size) {
			byteBuff = ByteBuffer.allocate(size);
		}
		// The position returns to 0 so that old content is overwritten. The limit stays at
		// capacity because the buffer is never flipped.
		byteBuff.rewind(); // get ready to fill again
		// encode the image data in a multi-part
		byteBuff.put((CRLF + "--" + MIME_BOUNDARY + CRLF).getBytes("UTF-8"));
		byteBuff.put(("Content-Disposition: form-data; name=\"messagePart\"" + CRLF + CRLF).getBytes("UTF-8"));
		byteBuff.put(("sid=" + hostInfo.sid + ",mid=" + rtSession.getSid()
				+ ",uid=" + rtSession.getUser() + ",type=serverImageUpdate" + CRLF).getBytes());
		for (AppShareImageData imageData : appShareImagesData) {
			if (imageData != null) {
				byteBuff.put(("--" + MIME_BOUNDARY + CRLF).getBytes("UTF-8"));
				byteBuff.put("Content-Disposition: form-data; name=\"messagePart\";".getBytes("UTF-8"));
				// The filename carries the image's metadata as comma-separated key=value pairs,
				// the same form that getAppShareMessageInfo parses on the fetch side.
				byteBuff.put(("filename=\"" + imageData.getMimeString(rtSession.getUser()) + "\"" + CRLF).getBytes("UTF-8"));
				byteBuff.put(("Content-Type: application/octet-stream" + CRLF).getBytes("UTF-8"));
				// Content-Length is the number of bytes up to the image buffer's position, which
				// are the bytes written below.
				byteBuff.put(("Content-Length: "+ imageData.getByteBuffer().position() + CRLF + CRLF).getBytes("UTF-8"));
				// Each non-null image must hold an array-backed ByteBuffer, as the ByteBuffer
				// constructor of AppShareImageData gives it. Images built from a byte[] have no
				// buffer.
				byteBuff.put(imageData.getByteBuffer().array(), imageData.getByteBuffer().arrayOffset(), imageData.getByteBuffer().position());
				byteBuff.put((CRLF).getBytes("UTF-8"));
			}
		}
		byteBuff.put(("--" + MIME_BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
		// The returned buffer's position marks the end of the written body, and postImages uses it
		// as the length.
		return byteBuff;

	}

	/**
	 * Sequence numbers must be assigned before prepareImagePost, because the MIME filename
	 * includes seq and iid. With imagePostCount 5 and tiles at (0,1) and (2,3), the ids are 0_1_5
	 * and 2_3_6, the count becomes 7, and the URL ends in /0_1_5,2_3_6?method=PUT. At least one
	 * non-null image is needed, because the trailing comma is cut without a check.
	 */
	public HttpResponseWrapper postImages(
			List<AppShareImageData> appShareImagesData, HostInfo hostInfo)
			throws IOException {
		HttpResponseWrapper hp = null;
		String contentType = "multipart/form-data; boundary=" + MIME_BOUNDARY;
		String user = URLEncoder.encode(rtSession.getUser(), "UTF-8");
		String sid = URLEncoder.encode(hostInfo.sid, "UTF-8");
		String uids = "";
		for (AppShareImageData imageData : appShareImagesData) {
			if (imageData != null) {
				imageData.setSequenceNumber(imagePostCount);
				uids += imageData.getImageId() + ",";
				imagePostCount++;
			}
		}
		uids = uids.substring(0,uids.length()-1);
		String url = context +"/"+ user + "/" + sid + "/" + uids + "?method=PUT";

		// The lock is held through the request as well, because the stream reads directly from the
		// static array that another instance's post would overwrite.
		synchronized (AppShare.class) {
			ByteBuffer tempByteBuff = prepareImagePost(appShareImagesData,hostInfo);
			// ByteBuffer.allocate gives an array offset of 0, so the length passed equals the
			// position.
			hp = rtSession.httpRequest(HttpServiceWrapper.Method.POST, contentType, url,
					new ByteArrayInputStream(tempByteBuff.array(), tempByteBuff.arrayOffset(), tempByteBuff.position()),tempByteBuff.position()-tempByteBuff.arrayOffset());
		}
		return hp;
	}


	@SuppressWarnings("unchecked")
	public void moveCursor(int row, int col, int index)
			throws AppShareException, IOException {
		if ((row >= 0) && (col >= 0) && (index >= 0)) {
			JSONObject json = new OrderedJSONObject();
			json.put("x", row);
			json.put("y", col);
			json.put("image", index);
			HttpResponseWrapper resp = rtSession.putInMap(
					AppShare.APPSHARE_MAP, "cursorInfo", json.serialize());
			if (resp.getStatus() == 200) {
			} else {
				throw new AppShareException(resp);
			}
		} else
			throw new IOException("Invalid Parameters");
	}

	/**
	 * Returns the first image of the multipart reply; a reply with no binary part makes get(0)
	 * throw IndexOutOfBoundsException.
	 */
	public AppShareImageData fetchImage(int row, int column, int serialNumber)
			throws IOException, AppShareException {
		if (logger.isLoggable(Level.FINER))
			logger.finer("Fetching appshare image row[" + row + "], column["
					+ column + "],sequence[" + serialNumber + "]");
		String url = getImageUrlMimeFormat(row, column, serialNumber);
		if (logger.isLoggable(Level.FINER))
			logger.finer(url);
		return processAppShareImages(
				rtSession.httpRequest(HttpServiceWrapper.Method.GET, url)).get(0);
	}

	public ArrayList<AppShareImageData> fetchMultipleImages(
			List<String> imageIds) throws IOException, AppShareException {
		if (logger.isLoggable(Level.FINER))
			logger.finer("Fetching imageIds["
					+ Arrays.toString(imageIds.toArray()) + "]");
		String url = getMultipleImagesUrl(imageIds);
		if (logger.isLoggable(Level.FINER))
			logger.finer(url);
		return processAppShareImages(
				rtSession.httpRequest(HttpServiceWrapper.Method.GET, url));
	}

	/**
	 * Unlike the image fetches, a non-200 reply gives null here rather than an exception.
	 */
	public byte[] fetchCursor(long cursorId) throws IOException,
			AppShareException {
		byte[] cursorImage = null;
		if (logger.isLoggable(Level.FINER))
			logger.finer("Fetching appshare cursor with id [" + cursorId + "]");
		String url = getCursorImageUrl(cursorId);
		if (logger.isLoggable(Level.FINER))
			logger.finer(url);
		HttpResponseWrapper resp = rtSession.httpRequest(HttpServiceWrapper.Method.GET, url);
		if (resp.getStatus() == 200) {
			cursorImage = resp.getBodyBytes();
		}
		return cursorImage;
	}

	/**
	 * Accepts only a 200 reply that has exactly one Content-Length header, or exactly one
	 * Transfer-Encoding header with the value chunked; otherwise it throws AppShareException. It
	 * rebuilds a MIME message from the Content-Type header and the body, skips text parts, and
	 * turns each binary part into an AppShareImageData.
	 */
	private ArrayList<AppShareImageData> processAppShareImages(
			HttpResponseWrapper hrw) throws MimeIOException, IOException,
			AppShareException {
		if (logger.isLoggable(Level.FINEST))
			logger.entering(AppShare.class.getName(), "processAppShareImages");
		// Make sure hrw is valid
		ArrayList<AppShareImageData> appshareImagesList = new ArrayList<AppShareImageData>();
		if (hrw.getStatus() == 200) {
			// Make sure the headers necessary to decode are present
			Header[] contentLengthHeader = hrw.getHeaders("Content-Length");
			Header contentLengthHdr = null;
			if (contentLengthHeader.length == 1) {
				contentLengthHdr = contentLengthHeader[0];
			}
			Header[] transferEncodingHeader = hrw.getHeaders("Transfer-Encoding");
			Header transferEncodingHdr = null;
			if (transferEncodingHeader.length == 1) {
				transferEncodingHdr = transferEncodingHeader[0];
			}
			if (((transferEncodingHdr != null) && ("chunked".equals(transferEncodingHdr.getValue())))
					|| ((contentLengthHdr != null))) {
				// We have the right headers
				// Construct MIME Message
				Header[] contentTypeHeader = hrw.getHeaders("Content-Type");
				// A header line followed by an empty line ends the header section, so mime4j reads
				// the body bytes after it as the multipart content, using the boundary named in
				// Content-Type.
				String headers = contentTypeHeader[0].toString()+CRLF+CRLF;
				ByteArrayInputStream bais_1 = new ByteArrayInputStream(headers.getBytes());
				ByteArrayInputStream bais_2 = new ByteArrayInputStream(hrw.getBodyBytes());
				SequenceInputStream sis = new SequenceInputStream(bais_1,bais_2);
				Message msg = new Message(sis);
				// The cast holds only when that Content-Type is multipart; any other body throws
				// ClassCastException.
				Multipart multipart = (Multipart) msg.getBody();
				List<BodyPart> bodyParts = multipart.getBodyParts();
				// Process Response
				for (BodyPart bp : bodyParts) {
					Object body = bp.getBody();
					if (body instanceof TextBody) {
						bp.getBody();
						continue;
					} else if (body instanceof BinaryBody) {
						Properties imageInfo = getAppShareMessageInfo(bp.getFilename());
						AppShareImageData img = new AppShareImageData(imageInfo);
						BinaryBody image = (BinaryBody) bp.getBody();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						image.writeTo(baos);
						img.setImageBytes(baos.toByteArray());
						appshareImagesList.add(img);
					}
				}
			} else {
				logger.warning("Expected headers not present in AppShare response. Response: " + hrw.toString());
				throw new AppShareException(hrw);
			}
		} else {
			logger.warning("Appshare response is non-200 OK. Response: " + hrw.toString());
			throw new AppShareException(hrw);
		}
		return appshareImagesList;
	}

	/**
	 * Turns "row=1,column=2" into properties row=1 and column=2. Each pair must contain '=', and a
	 * value stops at the next '=' in its pair.
	 */
	private Properties getAppShareMessageInfo(String fileName) {
		String[] params1 = fileName.split(",");
		Properties apprShareImageProperties = new Properties();
		for (String param : params1) {
			String[] param2 = param.split("=");
			apprShareImageProperties.setProperty(param2[0], param2[1]);
		}
		return apprShareImageProperties;
	}

	public void handleEvents(ArrayList<RealTimeSessionEvent> events) {
		for (RealTimeSessionEvent event : events)
			handleEvent(event);
	}

	/**
	 * Events from other containers are ignored. The keys hostInfo, frame and cursorInfo have their
	 * own handling, and any other added or changed key is taken as an image id of the form
	 * row_column_sequence. Removing any item of the map, or the map itself, ends the share.
	 */
	public void handleEvent(RealTimeSessionEvent event) {
		if (event.getCn().equals(AppShare.APPSHARE_MAP)) {
			switch (event.getOp()) {
			case ITEM_ADDED:
			case ITEM_CHANGED:
				if (event.getKey().equals("hostInfo")) {
					hostInfo = new HostInfo(event.getJsonValue());
					fireShareStarted(event.getSid(), hostInfo);
				} else if (event.getKey().equals("frame")) {
					fireFrameComplete(event.getLongValue());
				} else if (event.getKey().equals("cursorInfo")) {
					fireCursorChanged(event.getJsonValue());
				} else {
					fireImageUpdate(event.getStringValue());
				}
				break;
			case ITEM_REMOVED:
			case CONTAINER_REMOVED:
				// Listeners are notified before hostInfo is cleared, so they still receive the
				// last HostInfo.
				fireShareEnded(event.getSid(), hostInfo);
				hostInfo = null;
				break;
			default:
				System.err.println("UNKNOWN: " + event);
				break;
			}
		}
	}

	/**
	 * "3_4_12" yields row 3, column 4, sequence 12; an id with fewer than three numeric parts
	 * throws before any listener is called.
	 */
	private void fireImageUpdate(String imageId) {
		String[] ids = imageId.split("_");
		int row = Integer.parseInt(ids[0]);
		int column = Integer.parseInt(ids[1]);
		int sequence = Integer.parseInt(ids[2]);
		for (AppShareListener l : listeners) {
			l.onOnUpdate(row, column, sequence);
		}
	}

	private void fireCursorChanged(JSONObject cursorInfo) {
		// The casts expect the JSON numbers to be parsed as Long; x and y are then narrowed to int
		// for the callback.
		long x = (Long) cursorInfo.get("x");
		long y = (Long) cursorInfo.get("y");
		long image = (Long) cursorInfo.get("image");
		for (AppShareListener l : listeners) {
			l.onCursorChange((int) x, (int) y, image);
		}
	}

	private void fireFrameComplete(long frame) {
		for (AppShareListener l : listeners) {
			l.onFrameComplete(frame);
		}
	}

	private void fireShareStarted(String sid, HostInfo hostInfo) {
		for (AppShareListener l : listeners) {
			l.shareStarted(sid, hostInfo);
		}
	}

	private void fireShareEnded(String sid, HostInfo hostInfo) {
		for (AppShareListener l : listeners) {
			l.shareEnded(sid, hostInfo);
		}
	}

	/**
	 * Passes session errors on to every registered listener without handling them here.
	 */
	public void handleError(RealTimeSession rtSession,
			HttpResponseWrapper hrw, Exception ex) {
		for (AppShareListener l : listeners) {
			l.handleError(rtSession, hrw, ex);
		}
	}

	public void addListener(AppShareListener l) {
		listeners.add(l);
	}

	public void removeListener(AppShareListener l) {
		listeners.remove(l);
	}
}
