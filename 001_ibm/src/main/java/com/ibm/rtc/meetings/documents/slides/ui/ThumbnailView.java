/*
 * Shows page tiles side by side in a horizontally scrolling SWT canvas and reports clicks to a
 * ThumbnailSelectionListener. addPage grows the item list so that a page number maps to its
 * 1-based slot, creating placeholder tiles for any gaps. A click marks a tile as pending and
 * notifies the listener; setSelectedThumbnail later confirms a tile and clears the pending mark.
 * refresh only flags a scrollbar resync and asks for a redraw; the paint handler does the resync,
 * then draws the visible tiles shifted by the origin, which the scrollbar moves.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.documents.slides.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * ThumbnailView is a widget rendering a set of ThumbnailItems into a scroller.
 * ThumbnailView keeps the corresponding ThumbnailItems in sync with the
 * available pages
 */

public class ThumbnailView extends Canvas
{

    /**
     * Fixed tile width in pixels; it sets the strip width, the hit-test divisor and the scrollbar
     * page increment.
     */
    private static final int THUMBNAIL_WIDTH = 100;

    /**
     * The preferred widget height adds the text height and the horizontal scrollbar height to
     * this; each tile is drawn THUMBNAIL_HEIGHT + textHeight + 15 high.
     */
    private static final int THUMBNAIL_HEIGHT = 90;

    private static final Logger logger = Logger.getLogger(ThumbnailView.class.getName());

    /**
     * Index i holds the tile for page number i + 1; placeholder entries have no page.
     */
    private List<ThumbnailItem> thumbnailItemList = null;

    /**
     * Confirmed selection in the order tiles were selected; setSelectedThumbnail keeps each tile
     * in it at most once.
     */
    private List<ThumbnailItem> selectedThumbnailList = null;

    /**
     * The one clicked tile still awaiting confirmation, or null.
     */
    private ThumbnailItem pendingSelectedThumbnail = null;

    /**
     * Scroll position: x is the negated scrollbar selection, so it is zero or negative, and
     * painting adds it to every tile's x.
     */
    private Point origin = null;

    /**
     * Starts true so that the first paint sizes the scrollbar.
     */
    private boolean refreshNeeded = true;

    /**
     * Height of one line of text in the widget's font, measured once in the constructor.
     */
    private int textHeight = 0;

    private ThumbnailSelectionListener selectionListener = null;

    private Color selectedColor = null;

    public ThumbnailView(ThumbnailSelectionListener selectionListener, Composite parent, int style)
    {
        super(parent, style);
        GC gc;

        this.thumbnailItemList = new ArrayList<ThumbnailItem>();
        this.selectedThumbnailList = new ArrayList<ThumbnailItem>();

        this.selectionListener = selectionListener;
        
        // Colour of the selected frame; it is released when the widget is disposed.
        selectedColor = new Color(Display.getDefault(), 4, 124, 189);

        // A temporary GC measures the text height and is disposed right away.
        gc = new GC(this);
        this.textHeight = gc.textExtent("1").y;
        gc.dispose();

        // A parent's dispose releases this view without calling dispose(): the images and the
        // colour are freed here then.
        addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                for (ThumbnailItem thumbnailItem : thumbnailItemList)
                {
                    thumbnailItem.dispose();
                }
                selectedColor.dispose();
            }
        });
        // Painting, resizing, mouse clicks and scrolling are routed to the handler methods below.
        addPaintListener(new PaintHandler());
        addControlListener(new ResizeHandler());
        addMouseListener(new MouseHandler());
        addScrollbarListeners();

        setOrigin(new Point(0, 0));
    }

    /**
     * Frees the items' thumbnail images and the colour, then disposes the widget.
     */
    @Override
    public void dispose()
    {
        for (ThumbnailItem thumbnailItem : thumbnailItemList)
        {
            thumbnailItem.dispose();
        }

        thumbnailItemList.clear();
        selectedThumbnailList.clear();
        pendingSelectedThumbnail = null;

        selectedColor.dispose();
        super.dispose();
    }

    /**
     * Total strip width, one THUMBNAIL_WIDTH per item, e.g. 12 items give 1200 pixels; it also
     * serves as the scrollbar maximum.
     */
    private int getWidth()
    {
        return (this.thumbnailItemList.size() * THUMBNAIL_WIDTH);
    }

    private int getHeight()
    {
        return (THUMBNAIL_HEIGHT + getHorizontalBar().getSize().y + this.textHeight);
    }

    /**
     * Both overloads ignore the height hint and ask for getHeight(), so layouts size the strip to
     * one row of tiles.
     */
    @Override
    public Point computeSize(int wHint, int hHint)
    {
        return super.computeSize(wHint, getHeight());
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        return super.computeSize(wHint, getHeight(), changed);
    }

    protected void setOrigin(Point point)
    {
        this.origin = point;
    }

    protected Point getOrigin()
    {
        return this.origin;
    }

    /**
     * The flag is consumed by the next paint, so several refreshes before one paint cost a single
     * resync; nothing happens once the widget is disposed.
     */
    public void refresh()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.finer("Refresh() called");
        }

        if (!isDisposed())
        {
            setRefreshNeeded(true);

            redraw();
        }
    }

    /**
     * Puts the page into the slot for its number and replaces any page already there; no redraw or
     * resync is requested here.
     */
    public void addPage(Page page)
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.finer("addPage (" + page.getPageNumber() + ")");
        }

        getThumbnailItem(page.getPageNumber()).setPage(page);
    }

    /**
     * Pads the list with placeholder tiles titled with their 1-based numbers, then returns the
     * slot. With 2 items, page 5 adds tiles 3, 4 and 5 and returns index 4. A pageNumber below 1
     * ends in an IndexOutOfBoundsException from get.
     */
    protected ThumbnailItem getThumbnailItem(int pageNumber)
    {
        if (pageNumber > this.thumbnailItemList.size())
        {
            // the list isn't big enough
            for (int index = this.thumbnailItemList.size(); index < pageNumber; index++)
            {
                this.thumbnailItemList.add(new ThumbnailItem(Integer.toString(index + 1)));
            }
        }

        return (this.thumbnailItemList.get(pageNumber - 1));
    }

    public int getThumbnailCount()
    {
        return (this.thumbnailItemList.size());
    }

    /**
     * Frees every tile's thumbnail and empties both lists and the pending tile, then refreshes so
     * the scroll range shrinks.
     */
    public void clearThumbnails()
    {
        for (ThumbnailItem thumbnailItem : this.thumbnailItemList)
        {
            if (logger.isLoggable(Level.FINEST))
            {
                logger.finest("Clearing out thumbnail image for page -- " + thumbnailItem.getPage().getPageNumber());
            }
            thumbnailItem.dispose();
        }

        this.thumbnailItemList.clear();
        this.selectedThumbnailList.clear();
        this.pendingSelectedThumbnail = null;

        refresh();
    }

    public ThumbnailItem getThumbnailAtPoint(int x, int y)
    {

        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("getThumbnailAtPoint " + x + " " + y);
        }

        ThumbnailItem thumbnail = null;

        // Subtracts the non-positive origin to get strip coordinates, then divides by the tile
        // width; y is not used. With origin.x -250 and x 30, (30 + 250) / 100 = 2 picks the third
        // tile, and points past the last tile give null.
        int index = (x - getOrigin().x) / THUMBNAIL_WIDTH;

        if (index < this.thumbnailItemList.size())
        {
            thumbnail = (this.thumbnailItemList.get(index));
        }

        return (thumbnail);
    }

    public void selectThumbnailAtPoint(int x, int y, boolean extendSelection)
    {

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(ThumbnailView.class.getName(), "selectThumbnailAtPoint");
        }

        ThumbnailItem selectedThumbnail = getThumbnailAtPoint(x, y);

        // Clicks on the pending tile or on a selected tile are ignored, so the listener is not
        // notified again.
        if (selectedThumbnail != null && selectedThumbnail != this.pendingSelectedThumbnail && !selectedThumbnail.isSelected())
        {
           
            selectThumbnail(selectedThumbnail, extendSelection);
        }

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(ThumbnailView.class.getName(), "selectThumbnailAtPoint");
        }
    }
    
    /**
     * Only marks the tile as pending and hands its page to the listener, which receives null for a
     * placeholder tile; the tile becomes selected when setSelectedThumbnail is called for it.
     */
    public void selectThumbnail(ThumbnailItem thumbnail, boolean extendSelection)
    {

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(ThumbnailView.class.getName(), "selectThumbnail");
        }

        setPendingSelectedThumbnail(thumbnail);
        refresh();
        selectionListener.pageSelected(thumbnail.getPage());

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(ThumbnailView.class.getName(), "selectThumbnail");
        }
    }

    /**
     * The index is 0-based, one less than the page number; indexes at or above the count do
     * nothing.
     */
    public void setSelectedThumbnail(int index)
    {
        if (index < this.thumbnailItemList.size())
        {
            setSelectedThumbnail((this.thumbnailItemList.get(index)), false);
        }
    }

    public void setSelectedThumbnail(ThumbnailItem selectedThumbnail, boolean extendSelection)
    {
        // Any pending selection ends here, even when the argument is null.
        setPendingSelectedThumbnail(null);

        if (selectedThumbnail != null)
        {
            if (!extendSelection)
            {
                clearSelectedThumbnails();
            }

            // Removing first and then adding keeps each tile once and moves it to the end of the
            // list.
            this.selectedThumbnailList.remove(selectedThumbnail);
            this.selectedThumbnailList.add(selectedThumbnail);
            selectedThumbnail.setSelected(true);

            refresh();
        }
    }

    public void clearSelectedThumbnails()
    {
        for (ThumbnailItem thumbnail : selectedThumbnailList)
        {
            thumbnail.setSelected(false);
        }

        this.selectedThumbnailList.clear();
        refresh();
    }

    /**
     * Keeps the item flags in step with the field: the previous tile's pending flag is cleared
     * before the new tile's flag is set.
     */
    protected void setPendingSelectedThumbnail(ThumbnailItem pendingSelectedThumbnail)
    {
        if (this.pendingSelectedThumbnail != null)
            this.pendingSelectedThumbnail.setPendingSelection(false);

        this.pendingSelectedThumbnail = pendingSelectedThumbnail;

        if (this.pendingSelectedThumbnail != null)
            this.pendingSelectedThumbnail.setPendingSelection(true);
    }

    protected void addScrollbarListeners()
    {
        getHorizontalBar().addSelectionListener(new ScrollBarSelectionListener());
        // Arrow clicks scroll 10 pixels.
        getHorizontalBar().setIncrement(10);
    }

    protected void renderThumbnailItems(GC gc)
    {
        renderThumbnailItems(gc, 0);
    }

    /**
     * Tiles sit at xOffset, xOffset + 100 and so on; a tile is drawn when its left edge is below
     * getWidth() and its right edge passes the client area's left edge. With xOffset -250, the
     * tiles at -250 and -150 are skipped and drawing starts at -50.
     */
    protected void renderThumbnailItems(GC gc, int xOffset)
    {
        int tileNumber;

        Rectangle clientArea = getClientArea();

        // erase the background
        gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        gc.fillRectangle(clientArea.x, clientArea.y, clientArea.width, clientArea.height);

        tileNumber = 0;
        for (ThumbnailItem thumbnail : this.thumbnailItemList)
        {
            // An exception from one tile is printed and the loop continues with the next tile.
            try
            {
                // check that we need to render this cell
                if (((xOffset + tileNumber) < getWidth())
                    && (((xOffset + tileNumber + THUMBNAIL_WIDTH) > clientArea.x)))
                {
                    thumbnail.render(gc, xOffset + tileNumber, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT + this.textHeight + 15, selectedColor);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            tileNumber += THUMBNAIL_WIDTH;
        }
    }

    protected void handlePaintEvent(GC gc)
    {
        // resync the scrollbars only when a refresh was requested
        if (isRefreshNeeded())
        {
            syncScrollbars();

            // the refresh is no longer needed
            refreshNeeded = false;
        }

        renderThumbnailItems(gc, getOrigin().x);
    }

    /**
     * Scrollbar selection s becomes origin.x = -s, e.g. s = 250 shifts every tile 250 pixels left;
     * redraw repaints without a resync.
     */
    protected void handleScrollbarMove()
    {
        ScrollBar scroller = getHorizontalBar();
        int hSelection = scroller.getSelection();

        origin.x = -hSelection;
        redraw();

    }

    /**
     * The maximum is the strip width and the thumb is the visible part, so the scroll range covers
     * the width that does not fit.
     */
    protected void syncScrollbars()
    {
        Rectangle clientArea = getClientArea();
        int hLimit;

        getHorizontalBar().setMaximum(getWidth());
        getHorizontalBar().setThumb(Math.min(getWidth(), clientArea.width));
        hLimit = getWidth() - clientArea.width;

        // adjust the origin when the selection is at or past the scroll limit
        int hSelection = getHorizontalBar().getSelection();
        if (hSelection >= hLimit)
        {
            if (hLimit <= 0)
                hSelection = 0;
            origin.x = -hSelection;
        }

        getHorizontalBar().setPageIncrement(THUMBNAIL_WIDTH);

        // toggle visibility to force the scrollbar to update
        getHorizontalBar().setVisible(false);
        getHorizontalBar().setVisible(true);
    }

    class ScrollBarSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            handleScrollbarMove();
        }
    }

    class PaintHandler implements PaintListener
    {
        public void paintControl(PaintEvent e)
        {
            handlePaintEvent(e.gc);
        }
    }

    /**
     * A size change alters the client width, so the scroll range is recomputed on the next paint.
     */
    class ResizeHandler extends ControlAdapter
    {
        @Override
        public void controlResized(ControlEvent e)
        {
            refresh();
        }
    }

    public boolean isRefreshNeeded()
    {
        return refreshNeeded;
    }

    public void setRefreshNeeded(boolean refreshNeeded)
    {
        this.refreshNeeded = refreshNeeded;
    }

    /**
     * Both mouse-up and double-click select the tile under the pointer without extending the
     * selection. The double-click's second hit is ignored while that tile is still pending or
     * already selected.
     */
    class MouseHandler extends MouseAdapter
    {
        @Override
        public void mouseDoubleClick(MouseEvent e)
        {
            selectThumbnailAtPoint(e.x, e.y, false);
        }

        @Override
        public void mouseUp(MouseEvent e)
        {
            selectThumbnailAtPoint(e.x, e.y, false);
        }
    }
}
