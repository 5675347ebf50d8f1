/*
 * Holds one tile image and its metadata as string properties under the key constants. Fetched
 * images are built from the properties parsed out of a MIME filename and get their bytes through
 * setImageBytes. Images for upload are built from a byte array or a ByteBuffer, and
 * AppShare.prepareImagePost reads only the buffer. Before upload, postImages calls
 * setSequenceNumber, and getMimeString then writes the properties as the comma-separated key=value
 * filename that AppShare parses back. The numeric getters parse the stored strings on every call,
 * so a missing key throws NumberFormatException.
 */
package com.ibm.rtc.client.meeting.appshare;

import java.nio.ByteBuffer;
import java.util.Properties;

public class AppShareImageData {
	public static final String MESSAGE_TYPE_NAME = "imageData";
	public static final String USER_ID = "uid";
	public static final String MESSAGE_TYPE = "type";
	public static final String MEETING_ID = "mid";
	public static final String ROW = "row";
	public static final String COLUMN = "column";
	public static final String IMAGE_ID = "iid";
	public static final String REPLACED_IMAGE_ID = "old_iid";
	public static final String IMAGE_X_POSITION = "x";
	public static final String IMAGE_Y_POSITION = "y";
	public static final String SEQUENCE_NUMBER = "seq";
	public static final String TIME_STAMP = "time";

	/**
	 * The stored object is the one passed in or built by a constructor; setSequenceNumber changes
	 * it in place.
	 */
	private final Properties appshareImageProperties;
	private byte[] imageBytes;
    /**
     * Set only by the ByteBuffer constructor; in that case imageBytes stays null.
     */
    private ByteBuffer imageBuffer;

	protected AppShareImageData(Properties appshareImageProperties) {
		this.appshareImageProperties = appshareImageProperties;
	}

	/**
	 * Properties rejects null values, so userId, meetingId, imageId and replacedImageId must all
	 * be non-null.
	 */
	protected AppShareImageData(String userId, String meetingId, int imageX,
			int imageY, int row, int column, String imageId,
			String replacedImageId, long timeStamp, int sequenceNumber,
			byte[] imageBytes) {
		appshareImageProperties = new Properties();
		appshareImageProperties.put(AppShareImageData.ROW, "" + row);
		appshareImageProperties.put(AppShareImageData.COLUMN, "" + column);
		appshareImageProperties.put(AppShareImageData.USER_ID, userId);
		appshareImageProperties.put(AppShareImageData.MEETING_ID, meetingId);
		appshareImageProperties.put(AppShareImageData.IMAGE_ID, imageId);
		appshareImageProperties.put(AppShareImageData.REPLACED_IMAGE_ID,
				replacedImageId);
		appshareImageProperties.put(AppShareImageData.TIME_STAMP, ""
				+ timeStamp);
		appshareImageProperties.put(AppShareImageData.SEQUENCE_NUMBER, ""
				+ sequenceNumber);
		appshareImageProperties.put(AppShareImageData.IMAGE_X_POSITION, ""
				+ imageX);
		appshareImageProperties.put(AppShareImageData.IMAGE_Y_POSITION, ""
				+ imageY);
		this.imageBytes = imageBytes;
	}

	/**
	 * Starts the image id at row_column_0 and the sequence at -1 until postImages assigns one; row
	 * 2, column 5 gives "2_5_0".
	 */
	public AppShareImageData(String userId, String meetingId, int imageX,
			int imageY, int row, int column, String replacedImageId,
			long timeStamp, byte[] imageBytes) {
		this(userId, meetingId, imageX, imageY, row, column, row + "_" + column
				+ "_" + 0, replacedImageId, timeStamp, -1, imageBytes);
	}

    public AppShareImageData(String userId, String meetingId, int imageX,
            int imageY, int row, int column, String replacedImageId,
            long timeStamp, ByteBuffer imageBuffer) {
        this(userId, meetingId, imageX, imageY, row, column, row + "_" + column
                + "_" + 0, replacedImageId, timeStamp, -1, null);
        this.imageBuffer = imageBuffer;
    }

	/**
	 * Rewrites both seq and iid so that they stay consistent: row 2, column 5 and seqNum 9 give
	 * iid "2_5_9".
	 */
	protected void setSequenceNumber(long seqNum) {
		appshareImageProperties.setProperty(SEQUENCE_NUMBER, "" + seqNum);
		appshareImageProperties.setProperty(IMAGE_ID, this.getRow() + "_"
				+ this.getColumn() + "_" + seqNum);
	}

	public int getRow() {
		return Integer.parseInt(appshareImageProperties.getProperty(ROW));
	}

	public int getColumn() {
		return Integer
				.parseInt(appshareImageProperties.getProperty(COLUMN));
	}

	public String getImageId() {
		return appshareImageProperties.getProperty(IMAGE_ID);
	}

	public String getReplacedImageId() {
		return appshareImageProperties.getProperty(REPLACED_IMAGE_ID);
	}

	public long getTimeStamp() {
		return Long.parseLong(appshareImageProperties
				.getProperty(TIME_STAMP));
	}

	public int getSequenceNumber() {
		return Integer.parseInt(appshareImageProperties
				.getProperty(SEQUENCE_NUMBER));
	}

	public int getImageX() {
		return Integer.parseInt(appshareImageProperties
				.getProperty(IMAGE_X_POSITION));
	}

	public int getImageY() {
		return Integer.parseInt(appshareImageProperties
				.getProperty(IMAGE_Y_POSITION));
	}

	public String getMeetingId() {
		return appshareImageProperties.getProperty(MEETING_ID);
	}

	protected void setImageBytes(byte[] bytes) {
		this.imageBytes = bytes;
	}

	public byte[] getImageBytes() {
		return this.imageBytes;
	}

    public ByteBuffer getByteBuffer() {
        return this.imageBuffer;
    }

	/**
	 * Writes the keys in a fixed order, for example
	 * "time=100,column=5,uid=u,type=imageData,y=0,x=64,mid=m,seq=9,iid=2_5_9,row=2". No value may
	 * contain ',' or '=', or AppShare's parser splits it wrongly.
	 */
	protected String getMimeString(String user) {
		StringBuilder mimeStringBuilder = new StringBuilder();
		mimeStringBuilder.append(TIME_STAMP).append("=")
		.append(this.getTimeStamp()).append(",");
		mimeStringBuilder.append(COLUMN).append("=")
		.append(this.getColumn()).append(",");
		// The uid comes from the argument, not from the stored USER_ID property.
		mimeStringBuilder.append(USER_ID).append("=").append(user)
		.append(",");
		mimeStringBuilder.append(MESSAGE_TYPE).append("=").append(
				AppShareImageData.MESSAGE_TYPE_NAME).append(",");
		mimeStringBuilder.append(IMAGE_Y_POSITION).append("=")
		.append(this.getImageY()).append(",");
		mimeStringBuilder.append(IMAGE_X_POSITION).append("=")
		.append(this.getImageX()).append(",");
		mimeStringBuilder.append(MEETING_ID).append("=")
		.append(this.getMeetingId()).append(",");
		mimeStringBuilder.append(SEQUENCE_NUMBER).append("=").append(
				this.getSequenceNumber()).append(",");
		mimeStringBuilder.append(IMAGE_ID).append("=")
		.append(this.getImageId()).append(",");
		mimeStringBuilder.append(ROW).append("=").append(this.getRow());
		return mimeStringBuilder.toString();
	}
}
