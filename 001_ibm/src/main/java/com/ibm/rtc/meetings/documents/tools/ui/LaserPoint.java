/*
 * Draws one pointer marker at a location on a graphics context, picking one of two images by its
 * colour and stretching the image when the scale is not 1.0. setColor picks the image,
 * getLaserPointImage loads it lazily while createImage records its size, and paint draws it at the
 * stored location. Images come from DocumentActivator's image lookup, with the missing-image
 * placeholder as the fallback when that lookup throws.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.rtc.meetings.core.util.Point;
import com.ibm.rtc.meetings.documents.DocumentActivator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class LaserPoint {
	private static final Logger logger = Logger.getLogger(LaserPoint.class.getName());

	private Image whitePointerImage = null;
	private Image greenPointerImage = null;
	private Point location = null;
	private boolean isWhitePointer = true;
	/**
	 * Pixel size of the image created most recently; set in createImage.
	 */
	private int width = 0;
	private int height = 0;

	// scaled width and height
	private int normalizedWidth = 0;
	private int normalizedHeight = 0;
	/**
	 * Scale used on the previous paint; the normalized sizes are recomputed only when the scale
	 * differs from it.
	 */
	private double previousScaleFactor = 1.0;
	
	/**
	 * The style argument is not used. setColor runs before getLaserPointImage so that the matching
	 * image is loaded and width and height are set.
	 */
	public LaserPoint(Point point, JSONArray color, String style){
		this.location = new Point(point);
		setColor(color);
		getLaserPointImage();
	}
	
	/**
	 * Returns a copy, so callers cannot move the point except through setLocation.
	 */
	public Point getLocation() {
		return new Point(location);
	}
	
	public void setLocation(Point newPosition){
		location.setLocation(newPosition);
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	public void setStyle(String style){
	}
	
	/**
	 * Any colour other than exactly [0,255,0] gives the white image, including null or an array
	 * whose length is not three. Each element must be a Long, or the cast throws.
	 */
	public void setColor(JSONArray argbColor){
		isWhitePointer = true;
		
		if(argbColor != null){
			if(argbColor.size() == 3){
				int red = ((Long)argbColor.get(0)).intValue();
				int green = ((Long)argbColor.get(1)).intValue();
				int blue = ((Long)argbColor.get(2)).intValue();
				
				// The presence of green determines the type of laser point to use.
				if(red == 0 && green == 255 && blue == 0){
					isWhitePointer = false;
				}
			}
		}
	}
	
	/**
	 * At scale 1.0 the image is drawn at natural size; otherwise it is stretched to width and
	 * height divided by the scale, e.g. a 32x32 image at scale 2.0 draws as 16x16.
	 */
	public void paint(GC gc, double scaleFactor){
		if(scaleFactor == 1.0){
			gc.drawImage(getLaserPointImage(), location.getX(), location.getY());
		} else {
			if(scaleFactor != this.previousScaleFactor){
				normalizedWidth = (int) Math.round(width / scaleFactor);
				normalizedHeight = (int) Math.round(height / scaleFactor);	
			}
			gc.drawImage(getLaserPointImage(), 0, 0, width, height, location.getX(), location.getY(), 
					normalizedWidth, normalizedHeight);
		}
		// Recorded after every paint, including at scale 1.0, so returning to a zoomed scale after
		// 1.0 recomputes the sizes.
		this.previousScaleFactor = scaleFactor;
	}
		
	/**
	 * Each image is created at most once and cached; switching colour only selects the other
	 * cached image.
	 */
	private Image getLaserPointImage(){
		Image retVal = null;
		
		if(isWhitePointer){
			if(whitePointerImage == null){
				whitePointerImage = createImage("ST9_mtg_pointer_presenter.png");
			}
			retVal = whitePointerImage;
		} else {
			if(greenPointerImage == null){
				greenPointerImage = createImage("ST9_mtg_pointer_non-presenter.png");
			}
			retVal = greenPointerImage;
		}
		
		return retVal;
	}
	
	/**
	 * An exception from the image lookup is logged at SEVERE and replaced by the placeholder
	 * image.
	 */
	private Image createImage(String filename){
		Image retVal = null;
		
		try {
			retVal =  DocumentActivator.getDefault().getImage(filename);
	    } catch (Throwable te) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Unable to get default laser point", te);
			}
			ImageDescriptor id = ImageDescriptor.getMissingImageDescriptor();
			retVal =  id.createImage(true);
	    }
		
		// Width and height are overwritten by whichever image was created last.
		width = retVal.getBounds().width;
		height = retVal.getBounds().height;
		
		return retVal;
	}
}
