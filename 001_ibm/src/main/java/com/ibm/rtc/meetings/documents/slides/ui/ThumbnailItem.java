/*
 * Draws one page tile onto a GC supplied by the caller and holds that tile's title, page and
 * selection flags. render paints a rounded frame whose line width and colour follow the selected
 * and pending-selection flags, and centres the title near the bottom. It then passes the area
 * above the title to centerThumbnail, which fits the page's thumbnail image using getScaleBounds
 * and getScaleFactor. An item can exist before its page is set, so centerThumbnail and dispose
 * skip the image while the page is null.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.documents.slides.Page;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * ThumbnailItem represents the per-item information that needs to be available
 * for rendering (images, page number) and interactivity (clicks/selection)
 * within a ThumbnailView
 */
public class ThumbnailItem
{

    /**
     * Gap in pixels between the tile edge and the frame; render also uses multiples of it to inset
     * the title and the image.
     */
    private int padding = 2;

    /**
     * Drawn as the tile's label; ThumbnailView passes the 1-based page number as text.
     */
    private String title = null;

    /**
     * Chooses the coloured thick frame and the white label in render; it takes precedence over the
     * pending flag.
     */
    private boolean selected = false;

    private Page page = null;

    /**
     * Set while a click waits to be confirmed; render then draws a thick grey frame with a grey
     * label.
     */
    private boolean pendingSelection = false;

    private static Logger logger = Logger.getLogger(ThumbnailItem.class.getName());

    public ThumbnailItem(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Only the cached thumbnail of the page's image is cleared here, through clearThumbnailImage.
     */
    public void dispose()
    {
        // placeholder items created for skipped page numbers have no page yet
        if (getPage() == null)
        {
            return;
        }

        CacheImage pageImage = getPage().getPageImage();

        if (pageImage != null)
        {
            pageImage.clearThumbnailImage();
        }
    }

    /**
     * Paints inside the box (x, y, width, height) in three steps: a filled and outlined frame
     * inset by padding on every side, the title, then the thumbnail. The thumbnail area starts
     * padding*2 in and padding*3 down and is padding*4 narrower than the box.
     */
    public void render(GC gc, int x, int y, int width, int height, Color selectedColor)
    {
        int textOffsetX;
        int textOffsetY;

        // a rounded rectangle
        if (isSelected())
        {
            gc.setLineWidth(3);
            gc.setForeground(selectedColor);
            gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        }
        else
        {
            if (isPendingSelection())
            {
                gc.setLineWidth(3);
                gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
                gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
            }
            else
            {
                gc.setLineWidth(1);
                gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
                gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
            }

        }
        // Fill comes before outline so the border stays on top; for x=0, y=0, width=100,
        // height=120 the frame spans 2..98 across and 2..118 down, with corner arcs of 10.
        gc.fillRoundRectangle(x + this.padding, y + this.padding, width - this.padding * 2, height - this.padding * 2, 10, 10);
        gc.drawRoundRectangle(x + this.padding, y + this.padding, width - this.padding * 2, height - this.padding * 2, 10, 10);

        // text label
        if (isSelected())
            gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        else
            gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));

        // Centres the title on its measured extent, e.g. width 100 and text 20x15 give x + 40, and
        // y + (120 - 19) = y + 101 for height 120.
        Point pt = gc.textExtent(getTitle());
        textOffsetX = x + ((width / 2) - (pt.x / 2));
        textOffsetY = y + (height - (pt.y + this.padding * 2));
        gc.drawText(getTitle(), textOffsetX, textOffsetY);

        // the thumbnail
        centerThumbnail(gc, x + (this.padding * 2), y + (this.padding * 3), width - this.padding * 4, (textOffsetY - y) - this.padding * 2);
    }

    /**
     * Scales the whole thumbnail into the box that starts at (offsetX, offsetY), shifted by the
     * centring offsets from getScaleBounds; nothing is drawn until a thumbnail image exists.
     */
    protected void centerThumbnail(GC gc, int offsetX, int offsetY, int width, int height)
    {
        if (getPage() != null)
        {
            Image imageThumbnail = (Image)(getPage().getPageImage().getImageThumbnail());

            if (imageThumbnail != null)
            {
                Rectangle scaleBounds = getScaleBounds(imageThumbnail, width, height);

                if (logger.isLoggable(Level.FINEST))
                {
                    logger.finest("Thumbnail image was not null, drawing image to ["
                                  + (offsetX + scaleBounds.x)
                                  + ","
                                  + (offsetY + scaleBounds.y)
                                  + ","
                                  + scaleBounds.width
                                  + ","
                                  + scaleBounds.height
                                  + "]");
                }

                // The source rectangle is the full image and the destination is the scaled,
                // centred rectangle, so drawImage does the stretching.
                gc.drawImage(((Image)getPage().getPageImage().getImageThumbnail()),
                             0,
                             0,
                             imageThumbnail.getImageData().width,
                             imageThumbnail.getImageData().height,
                             offsetX + scaleBounds.x,
                             offsetY + scaleBounds.y,
                             scaleBounds.width,
                             scaleBounds.height);
            }
            else
            {
                if (logger.isLoggable(Level.FINEST))
                {
                    logger.finest("Thumbnail Image was null, not available for painting");
                }
            }

        }
    }

    public Page getPage()
    {
        return this.page;
    }

    public void setPage(Page page)
    {
        this.page = page;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * Returns a rectangle relative to the target box whose size is the image size times the
     * factor, truncated, with the leftover space split evenly. Example: a 400x300 image into 92x80
     * gives factor 0.2275, size 91x68 and offsets (0, 6).
     */
    protected Rectangle getScaleBounds(Image sourceImage, int targetWidth, int targetHeight)
    {
        int widthOffset;
        int heightOffset;

        double scaleFactor = getScaleFactor(sourceImage.getBounds().width, sourceImage.getBounds().height, targetWidth, targetHeight);
        int scaledWidth = (int)(sourceImage.getBounds().width * scaleFactor);
        int scaledHeight = (int)(sourceImage.getBounds().height * scaleFactor);
        widthOffset = (targetWidth - scaledWidth) / 2;
        heightOffset = (targetHeight - scaledHeight) / 2;

        return (new Rectangle(widthOffset, heightOffset, scaledWidth, scaledHeight));
    }

    /**
     * Takes the smaller axis ratio so the image keeps its aspect ratio and fits both ways; each
     * target is first reduced by one, so the scaled size is at most target - 1.
     */
    protected double getScaleFactor(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
    {
        double scaleFactor = 1.0;
        double widthFactor = ((double)(targetWidth - 1)) / ((double)sourceWidth);
        double heightFactor = ((double)(targetHeight - 1)) / ((double)sourceHeight);
        if (widthFactor < heightFactor)
            scaleFactor = widthFactor;
        else
            scaleFactor = heightFactor;

        return (scaleFactor);
    }

    public boolean isPendingSelection()
    {
        return pendingSelection;
    }

    public void setPendingSelection(boolean pendingSelection)
    {
        this.pendingSelection = pendingSelection;
    }
}
