package com.ibm.rtc.client.meeting.annotations;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unused")
public class AnnotationInfo {
	/**
	 * Ids split on dots into docId, page and timestamp, e.g. "17861.3.118853949". Pointer ids
	 * start with the userId instead.
	 */
	private static final String ANNOTATION_SEPARATOR_REGEX = "\\.";    	// separates the parts of an annotation id such as "17861.118853949"
		public enum AnnotationType {hl, pointer, circle, rect, line, text} ;
		
		private static final byte DOC_INFO_ID=0;       // the docId is the first part of the annotation id
		private static final byte DOC_PAGE_NO=1;     // the page number is the second part of the annotation id
		private static final byte ANNOT_TIME=2;     // the timestamp of the annotation is the third part of the annotation id
		
		private static final byte USER_ID=0;    // the userId is the first part of a pointer annotation id
		
				
		private String docId=null;
		private String userId=null;
		private int pageNumber=-1;
		private long timeStamp=-1;
		private AnnotationType type;
		private int thickness = 10;
		private float opacity = 0.5F;
		private int color[]=null;
		
		private int x = -1;						// x coordinate of the top left corner
		private int y = -1;						// y coordinate of the top left corner
		private int width = -1;					// width of shape or length of line and/or text
		private int height = -1;                // height of shape
		
		private int points[]=null;              // array of x,y pairs for freehand draw type (rtc type name is hl) e.g. [469,220,469,220,...]
		
		private String text = "";					// text to display
		private int fontSize = 10;				//  fontSize e.g. 10
		private String font = "Arial";      	// font name  e.g. "Arial"

		public AnnotationInfo() {		
		}
		
		public AnnotationInfo(AnnotationInfo in) {
			this(in, false);		// by default, dont copy the timestamp
		}

		/**
		 * Text, font, width and height are not copied. Without copyTimestamp, the timestamp stays
		 * -1, so the copy draws a fresh sequence value and gets a new id.
		 */
		public AnnotationInfo(AnnotationInfo in, boolean copyTimestamp) {
			this.setColor(in.getColor());
			this.setDocId(in.getDocId());
			this.setPageNumber(in.getPageNumber());
			this.setPoints(in.getPoints());
			this.setType(in.getType());
			this.setUserId(in.getUserId());
			this.setX(in.getX());
			this.setY(in.getY());
			this.setThickness(in.getThickness());
			this.setOpacity(in.getOpacity());
			if (copyTimestamp) {
				this.timeStamp=in.timeStamp;
			}
		}
		
		/** create an annotation from the passed json object sent to us from rtc
		 * @param id - the annotation id, either known by us (i.e. delete) or in a previous annotation update event
		 * @param ann - JSON representation of the annotation such as
		 * [4618.111147433, {"color": [255, 255, 0], "thickness": 10, "points": [469, 220], "opacity": 0.5, "type": "hl"}]
		 */
		@SuppressWarnings("unchecked")
		public AnnotationInfo(String id, Object ann) {
			JSONObject json = (JSONObject)ann;
			// Only pointer and hl annotations are parsed. Any other type leaves the object mostly
			// at its defaults.
			if (json.get("type").equals(AnnotationType.pointer.toString())) {   // example 17221.248695463, {"y": 1047, "x": 1454, "type":"pointer", "color": [0,0,255]}
				this.type = AnnotationType.pointer;
				// Only the first id part is read, so a pointer id such as "17221.lp" yields userId
				// "17221".
				this.userId = id.split(ANNOTATION_SEPARATOR_REGEX)[USER_ID];
				this.x = ((Long)json.get("x")).intValue();
				this.y = ((Long)json.get("y")).intValue();
				getColorArray(json);				
			}
			else if (json.get("type").equals(AnnotationType.hl.toString())) {    // example 4618.111147433, {"color": [255, 255, 0], "thickness": 10, "points": [469, 220], "opacity": 0.5, "type": "hl"}
				this.type = AnnotationType.hl;
				String [] parts = id.split(ANNOTATION_SEPARATOR_REGEX);
				this.docId = parts[DOC_INFO_ID];
				// Expects three dot-separated parts. Fewer parts throw
				// ArrayIndexOutOfBoundsException, and non-numeric parts throw
				// NumberFormatException.
				this.pageNumber = Integer.parseInt(parts[DOC_PAGE_NO]);
				this.timeStamp = Long.parseLong(parts[ANNOT_TIME]);
				getColorArray(json);		
				ArrayList<Long> list = (ArrayList<Long>)json.get("points");
				this.points = new int[list.size()];
				for (int i=0; i<list.size(); i++) {
					points[i]=list.get(i).intValue();
				}
				// Derives x, y, width and height from the points. The array is reassigned to the
				// same reference.
				setPoints(points);
			}
			else {
				System.err.println("unknown annontation type["+ann.toString()+"]");
			}
		}

		@Override
		public String toString() {
			String retval = String.format("AnnotationInfo: " +
					"docId[" + "%s" + "] " +
					"userId[" + "%s" + "] " +
					"pageNumber[" + "%d" + "] " +
					"type[" + "%s" + "] " +
					"color[" + "%s" + "] " +
					"x[" + "%d" + "] " +
					"y[" + "%d" + "] " +
					"points[" + "%s" + "] " +
					"timeStamp[" + "%d" + "]",
					this.docId,this.userId,this.pageNumber,this.type,Arrays.toString(this.color),this.x,this.y,
					Arrays.toString(this.points),this.timeStamp);
			return retval;
		}

		/** get the colour from the json
		 * @param json         JSON object representing the annotation
		 */
		private void getColorArray(JSONObject json) {
			// Assumes exactly three RGB entries, read as Longs. Any extra entries are ignored.
			JSONArray array = (JSONArray)json.get("color");
			this.color = new int[3];
			this.color[0]=((Long)array.get(0)).intValue();
			this.color[1]=((Long)array.get(1)).intValue();
			this.color[2]=((Long)array.get(2)).intValue();
		}

		/**
		 * get the documentId (resource id)
		 * @return
		 */
		public String getDocId() {
			return docId;
		}

		/**
		 * set documentId (resource id)
		 * @param docId
		 */
		public AnnotationInfo setDocId(String docId) {
			this.docId = docId;
			return this;
		}

		/**
		 *  get the userId
		 * @return
		 */
		public String getUserId() {
			return userId;
		}

		/**
		 *  set the userId
		 * @param userId
		 */
		public AnnotationInfo setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		/**
		 * get the page number
		 * @return
		 */
		public int getPageNumber() {
			return pageNumber;
		}

		/**
		 *  set the page number
		 * @param pageNumber
		 */
		public AnnotationInfo setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
			return this;
		}

		/**
		 * get the timestamp
		 * @return
		 */
		public long getTimeStamp() {
			// Lazily assigned, so the first read fixes the timestamp. Later reads, and therefore
			// getId, return the same value.
			if (this.timeStamp == -1) this.setTimeStamp();
			return this.timeStamp;
		}

		/**
		 * Starts at the current time in milliseconds and increments atomically. This gives
		 * distinct timestamps across instances within one JVM, even when several are created in
		 * the same millisecond.
		 */
		private static final AtomicLong sequenceNumber = new AtomicLong(System.currentTimeMillis());
		
		public AnnotationInfo setTimeStamp() {
			this.timeStamp = sequenceNumber.getAndIncrement();
			return this;
		}

		/**
		 * get annotation type
		 * @return the type of the annotation
		 */
		public AnnotationType getType() {
			return this.type;
		}
		
		/**
		 * This is the type of annotation we are working with
		 * @param atype
		 * @return 
		 */
		public AnnotationInfo setType(AnnotationType atype) {
			this.type = atype;
			return this;
		}

		/**
		 * get the color we will use for the annotation
		 * @return
		 */
		public int[] getColor() {
			return color;
		}

		/** Set the color to be an array of rgb integers defining the color we are interested in
		 * @param ancolor
		 * @return 
		 */
		public AnnotationInfo setColor(int[] ancolor) {
			this.color = ancolor;
			return this;
		}
		
		/**
		 * Get x coordinate of top left corner of annotation box
		 * @return
		 */
		public int getX() {
			return this.x;
		}

		/**
		 * Set x coordinate of top left corner of annotation bounding box. Should only be used for text and pointer.
		 * @param anx coordinate of top left corner of annotation bounding box
		 * @return
		 */
		public AnnotationInfo setX(int anx) {
			this.x = anx;
			return this;
		}
		
		/**
		 * get y coordinate of top left corner of annotation bounding box
		 * @return
		 */
		public int getY() {
			return this.y;
		}
		
		/**
		 * set y coordinate of top left corner of annotation bounding box. Should only be used for text and pointer.
		 * @param any coordinate of top left corner of annotation bounding box
		 * @return
		 */
		public AnnotationInfo setY(int any) {
			this.y = any;
			return this;
		}
						
		/**
		 * get the freehand points
		 * @return
		 */
		public int[] getPoints() {
			return points;
		}

		/** set the freehand points and derive the bounding box from them
		 * @param pts
		 * @return 
		 */
		public AnnotationInfo setPoints(int[] pts) {
			this.points = pts;
			if (pts != null && pts.length > 0) {
				// Even indexes are x values and odd indexes are y values. For example,
				// [469,220,480,200] gives x=469, y=200, width=11 and height=20. With an odd
				// length, the last x has no y.
				int x = Integer.MAX_VALUE,y = Integer.MAX_VALUE,maxX = Integer.MIN_VALUE,maxY = Integer.MIN_VALUE;
				boolean xVal = true;
				for (int i=0; i< pts.length; i++) {
					if (xVal) {
						if (pts[i] < x) x=pts[i];
						if (pts[i] > maxX) maxX=pts[i];
						xVal = false;
					}
					else {
						if (pts[i] < y) y=pts[i];
						if (pts[i] > maxY) maxY=pts[i];
						xVal = true;
					}
				}
				this.setX(x);
				this.setY(y);
				this.setWidth(maxX - x);
				this.setHeight(maxY - y);
			}
			return this;
		}
		
		/**
		 * generate the annotation id from the setting attributes such as docId, userID, pageNumber.
		 * @return the generated annotationId
		 */
		@SuppressWarnings("unused")
		public String getId() {
			String id=null;
			// A pointer id uses a fixed ".lp" suffix, so each user has a single pointer id. Other
			// types need docId, page and timestamp.
			if (this.getType().equals(AnnotationType.pointer)) {
				id = this.getUserId()+".lp";
			}
			else {
				id = this.getDocId()+"."+this.getPageNumber()+"."+this.getTimeStamp();				
			}
			return id;
		}
		
		/**
		 * generate the json used with the REST api to add annotations for this object
		 * @return
		 * @throws IOException 
		 */
		public String getJson() throws IOException {
			OrderedJSONObject json = new OrderedJSONObject();
			// Throws NullPointerException when no color was set.
			JSONArray color = new JSONArray(this.color.length);
			for (int icolor : this.color) {
				color.add((long)icolor);
			}
			
			json.put("type", this.getType().toString());
			json.put("color",color);
			json.put("thickness", this.getThickness());
			json.put("opacity", this.getOpacity());
		    switch (this.getType()) {
		    	case pointer:       // json is	{"y":595,"x":1134,"type":"pointer","color":[255,0,0]}
		    		json.put("x", this.getX());
		    		json.put("y", this.getY());
		    		break;
		    	case hl:            //   {"type":"hl","color":[255,0,0],"thickness":10,"points":[924,546,924,543,924,546,924,549,926,554,934,560,946,569,954,577,960,584,968,592,976,599,982,606,990,616,1000,632,1008,644,1020,661,1026,672...],
		    		// "opacity":0.5}
		    		JSONArray pointsArr = new JSONArray(this.getPoints().length);
		    		for (int pt : this.getPoints()) {
		    			pointsArr.add((long)pt);
		    		}
		    		json.put("points",pointsArr);
		    		break;
		    	case line:  // {"y1":506,"type":"line","color":[255,0,0],"y2":611,"x2":560,"thickness":10,"x1":299,"opacity":0.5}
		    		json.put("x1", this.getX());
		    		json.put("y1", this.getY());
		    		// A line is stored as its origin plus a delta, so the end point is x+width and
		    		// y+height.
		    		json.put("x2", this.getWidth()+this.getX());
		    		json.put("y2", this.getHeight()+this.getY());
		    		break;
		    	case rect:  // {"y":380,"x":167,"type":"rect","color":[255,0,0],"height":63,"width":120,"thickness":10,"opacity":0.5}
		    		json.put("x", this.getX());
		    		json.put("y", this.getY());
		    		json.put("width", this.getWidth());
		    		json.put("height", this.getHeight());
		    		break;
		    	case circle:// {"ry":89.0,"y":1004,"rx":71.0,"x":1714,"cy":1093,"type":"circle","cx":1785,"color":[255,0,0],"thickness":10,"opacity":0.5}
		    		// For a circle, the centre is x and y plus the radii. The radii are half the width
		    		// and height, using integer division, e.g. a width of 143 gives rx=71.
		    		json.put("cx", this.getX()+this.getWidth()/2);
		    		json.put("cy", this.getY()+this.getHeight()/2);
		    		json.put("rx", this.getWidth()/2);
		    		json.put("ry", this.getHeight()/2);
		    		break;
		    	case text:
		    		json.put("x", this.getX());
		    		json.put("y", this.getY());
		    		json.put("text", this.getText());
		    		json.put("family", this.getFont());          //  e.g. Arial
		    		// The size is sent as a string with a "pt" suffix, e.g. 10 becomes "10pt".
		    		json.put("size", ""+this.getFontSize()+"pt");  //  e.g. 12pt
		    		break;
		    	default:
		    		System.err.println("unknown annotation type");
		    };
			return json.serialize();
		}
		
		/**
		 * The width, usually because it is part of a shape OR may be the length of a line.
		 * @return
		 */
		public int getWidth() {
			return width;
		}

		public AnnotationInfo setWidth(int wid) {
			this.width = wid;
			return this;
		}

		/**
		 * Get the height, maybe part of a shape or in the case of a line - the delta in terms of y coordinates of the line.
		 * @return
		 */
		public int getHeight() {
			return height;
		}

		public AnnotationInfo setHeight(int hgt) {
			this.height = hgt;
			return this;
		}

		public int getThickness() {
			return thickness;
		}

		public AnnotationInfo setThickness(int tshick) {
			this.thickness = tshick;
			return this;
		}

		public float getOpacity() {
			return opacity;
		}

		public AnnotationInfo setOpacity(float opacity) {
			this.opacity = opacity;
			return this;
		}
		
		/**
		 * get contents (text) 
		 * @return
		 */
		public String getText() {
			return this.text;
		}
		
		/**
		 * Set the text in the annotation.
		 * @param t - text to display
		 */
		public AnnotationInfo setText(String t) {
			this.text = t;
			return this;
		}
		
		/**
		 * get the font size
		 * @return
		 */
		public int getFontSize() {
			return this.fontSize;
		}
		
		/**
		 * The fontSize of text to display (e.g. 10)
		 * @param i
		 */
		public AnnotationInfo setFontSize(int i) {
			this.fontSize = i;
			return this;
		}
		
		/**
		 * get the font of the text
		 * @return
		 */
		public String getFont() {
			return this.font;
		}

		/**
		 * font type of text , e.g. Arial
		 * @return
		 */
		public AnnotationInfo setFont(String f) {
			this.font = f;
			return this;
		}

}
