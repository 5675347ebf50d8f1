package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.util.Rectangle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * SWT Thumbnail Util
 * 
 * Provides helper methods for thumbnail image manipulation
 */
public class ThumbnailUtil {

    /**
     * Edge length in pixels of every thumbnail; thumbstrips place thumbnails side by side at this
     * step, so strip offsets depend on it.
     */
    public final static int SIZE_PIXELS = 80;

    private static final Logger logger = Logger
            .getLogger(ThumbnailUtil.class.getName());

    private static int ZIP_BUFFER_SIZE = 0x4000;

    /**
     * Places the zip in a "thumbnail" folder beside the folder holding the slide's first cached
     * jpeg image, creating that folder when absent.
     */
    public static File getThumbzipFile(SlidesContent slide) {
        File imageFile = slide.getAttachmentController().getCacheFile(
                slide.getId(), 0, "jpeg"); //$NON-NLS-1$
        // Two levels up from the cached image file; if the cache layout changes depth, the zip
        // lands in a different directory.
        File slideParentDir = imageFile.getParentFile().getParentFile();
        File thumbnailDir = new File(slideParentDir, "thumbnail"); //$NON-NLS-1$
        if (!thumbnailDir.exists()) {
            // The mkdir result is not checked; if creation fails, writing to the returned file
            // fails later.
            thumbnailDir.mkdir();
        }
        return getThumbzipFile(thumbnailDir);
    }

    private static File getThumbzipFile(File thumbDir) {
        return new File(thumbDir, "thumbnails.zip"); //$NON-NLS-1$
    }

    /**
     * Zip the given files into the thumbnail zip file of the given directory.
     * 
     * @param files
     * @param fDir
     * @return
     * @exception IOException
     */
    public static File saveThumbzipFile(File[] files, File fDir)
            throws IOException {
        // Overwrites any existing thumbnails.zip in fDir; createNewFile only creates it when
        // absent and the output stream then truncates it.
        File zipFile = getThumbzipFile(fDir);
        zipFile.createNewFile();
        ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(
                zipFile));

        // Entries are named by file name only, so two input files with the same name in different
        // folders give duplicate entries and putNextEntry throws.
        for (int i = 0; i < files.length; i++) {
            FileInputStream in = new FileInputStream(files[i]);
            ZipEntry _entry = new ZipEntry(files[i].getName());
            zipStream.putNextEntry(_entry);
            int byteCount;
            byte[] data = new byte[ZIP_BUFFER_SIZE];

            // Copies in 16 KB chunks (0x4000 bytes); a read of -1 ends the copy.
            while ((byteCount = in.read(data)) > 0) {
                zipStream.write(data, 0, byteCount);
            }
            zipStream.closeEntry();
            // If a read or write throws, this input stream and the zip stream stay open.
            in.close();
        }
        zipStream.close();
        return zipFile;
    }

    /**
     * Get a thumbnail image by cropping a strip of thumbnail images.
     * 
     * @param thumbstrip
     *            Thumbstrip image array containing thumbnails
     * @param sequence
     *            Sequence number of thumbnail (position in thumbstrip)
     * @return Image thumbnail image
     */
    public static Image getThumbnailFromThumbstrip(Image thumbstrip,
            int sequence) {

        // Returns a new 80x80 image the caller must dispose; the thumbstrip itself is left
        // undisposed.
        int width = SIZE_PIXELS;
        int height = SIZE_PIXELS;
        Image thumbnail = null;

        // Masks for a 24-bit direct palette, matching the depth requested below.
        PaletteData palette24 = new PaletteData(0xFF, 0xFF00, 0xFF0000);
        ImageData data = new ImageData(width, height, 24, palette24);
        thumbnail = new Image(Display.getDefault(), data);
        GC gc = new GC(thumbnail);
        Color background = new Color(Display.getDefault(), 0, 0, 0);
        gc.setBackground(background);
        // Black background shows wherever the strip has no pixels for this slot.
        gc.fillRectangle(0, 0, width, height);

        // Slot n starts at x = n * 80, e.g. sequence 3 reads x 240..319; the sequence is not
        // range-checked against the strip width.
        int xOffset = sequence * SIZE_PIXELS;
        gc.drawImage(thumbstrip, xOffset, 0, SIZE_PIXELS, SIZE_PIXELS, 0, 0,
                SIZE_PIXELS, SIZE_PIXELS);

        background.dispose();
        gc.dispose();

        return thumbnail;
    }

    /**
     * Dispose array of thumbnails
     * 
     * @param thumbs
     *            array of images
     */
    public static void disposeImages(Image[] thumbs) {
        // Throws on a null array or element; every element is disposed in order.
        for (int i = 0; i < thumbs.length; i++) {
            thumbs[i].dispose();
        }
    }

    /**
     * Create array of thumbnail images
     * 
     * @param files
     *            Array of files
     * @return Image[] thumbnail image for each file
     * @throws FileNotFoundException
     */
    public static Image[] createThumbnailImages(File[] files)
            throws FileNotFoundException {

        ArrayList<Image> thumbs = new ArrayList<Image>();
        for (int i = 0; i < files.length; i++) {
            // Each image is 80x80 and owned by the caller; if a later file fails, images already
            // created are not disposed.
            thumbs.add(createThumbnailImage(files[i], SIZE_PIXELS, SIZE_PIXELS));
        }
        return thumbs.toArray(new Image[0]);
    }

    /**
     * Create a thumbstrip from images. Method assumes all thumbnails will be
     * the same size.
     * 
     * @param thumbs
     * @return Image
     * @throws IOException
     */
    public static Image createThumbstripImage(Image[] thumbs)
            throws IOException {
        // Strip width grows with the count, e.g. 5 thumbs give 400x80; an empty array gives width
        // 0.
        int width = SIZE_PIXELS * thumbs.length;
        int height = SIZE_PIXELS;

        PaletteData palette24 = new PaletteData(0xFF, 0xFF00, 0xFF0000);
        ImageData data = new ImageData(width, height, 24, palette24);
        Image thumbstrip = new Image(Display.getDefault(), data);
        GC gc = new GC(thumbstrip);

        Color background = new Color(Display.getDefault(), 0, 0, 0);
        gc.setBackground(background);
        gc.fillRectangle(0, 0, width, height);
        gc.setInterpolation(SWT.HIGH);

        for (int i = 0; i < thumbs.length; i++) {
            Image thumb = thumbs[i];
            // Drawn at native size, so thumbs larger than 80 pixels overlap the next slot; they
            // are expected to come from createThumbnailImage.
            gc.drawImage(thumb, (i * SIZE_PIXELS), 0);
            // Disposes every input image; callers must not use or dispose the thumbs array
            // afterwards.
            thumb.dispose();
        }

        background.dispose();
        gc.dispose();

        return thumbstrip;
    }

    /**
     * Get the name of the thumbnail file for the original file.
     * 
     * @param filename
     *            original file filename
     * @return String filename of thumbnail.
     */
    public static String getThumbnailFilename(String filename) {
        // String.valueOf turns a null name into "null.thumbnail.jpg" instead of throwing.
        return new StringBuilder(String.valueOf(filename)).append(".thumbnail.jpg").toString(); //$NON-NLS-1$
    }

    /**
     * Return File handle for thumbstrip file
     * 
     * @param slideDir
     * @return
     */
    public static File getThumbstripFile(File slideDir) {
        return new File(slideDir, "thumbstrip.thumbnail.jpg"); //$NON-NLS-1$
    }

    /**
     * Return SWT image thumbnail of specified file
     * 
     * @param file
     * @param w
     *            width
     * @param h
     *            height
     * @return Image SWT image
     * @throws FileNotFoundException
     */
    public static Image createThumbnailImage(File file, int w, int h)
            throws FileNotFoundException {
        Image source = null;

        // Throws on a null file before any SWT resource is created.
        logger.fine(new StringBuilder("Create thumbnail from file: ").append(file.getName()).toString());

        PaletteData palette24 = new PaletteData(0xFF, 0xFF00, 0xFF0000);
        ImageData imageData = new ImageData(w, h, 24, palette24);
        Image thumbnail = new Image(Display.getDefault(), imageData);
        GC gc = new GC(thumbnail);

        Color background = new Color(Display.getDefault(), 0, 0, 0);
        gc.setBackground(background);
        gc.fillRectangle(0, 0, w, h);

        InputStream is = new FileInputStream(file);
        // An unreadable image throws after the GC and color are allocated, leaving them
        // undisposed.
        try {
            source = new Image(Display.getDefault(), is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // ignore close failure
            }
        }

        // Fits the whole source into w x h keeping its aspect ratio, centered on the black
        // background.
        Rectangle scale = getScaleBounds(source.getBounds().width,
                source.getBounds().height, w, h);

        gc.setInterpolation(SWT.HIGH);
        gc.drawImage(source, 0, 0, source.getBounds().width,
                source.getBounds().height, scale.getX(), scale.getY(),
                scale.getWidth(), scale.getHeight());
        source.dispose();

        background.dispose();
        gc.dispose();

        return thumbnail;
    }

    /**
     * Find bounds that will fit image into thumbnail area while maintaining its
     * aspect ratio. Return this as a rectangle that is centered in the
     * thumbnail area.
     * 
     * @param imgWidth
     *            image pixel width
     * @param imgHeight
     *            image pixel height
     * @param w
     *            target width
     * @param h
     *            target height
     * @return Rectangle fitted bounds
     */
    public static Rectangle getScaleBounds(int imgWidth, int imgHeight, int w,
            int h) {
        double scale = getScaleFactor(imgWidth, imgHeight, w, h);
        int width = (int) (imgWidth * scale);
        int height = (int) (imgHeight * scale);

        // Centering offset; e.g. a 200x100 source into 80x80 gives 79x39 at (0, 20).
        int x = (w - width) / 2;
        int y = (h - height) / 2;

        return new Rectangle(x, y, width, height);
    }

    /**
     * Calculate the scale factor needed to transform image dimensions into the
     * target size (ensuring the result is always smaller and maintains aspect
     * ratio).
     * 
     * @param imgWidth
     *            image pixel width
     * @param imgHeight
     *            image pixel height
     * @param w
     *            target width
     * @param h
     *            target height
     * @return double scale factor to use
     */
    public static double getScaleFactor(int imgWidth, int imgHeight, int w,
            int h) {
        double scale = 1;
        // subtract a pixel for error, so never go larger than
        // thumbnail size (which sometimes happens if rounding occurs)
        double x = w - 1;
        double y = h - 1;
        // Fit ratio per axis using one pixel less than the target, e.g. a 200x100 image into 80x80
        // gives dx 0.395, dy 0.79.
        double dx = x / imgWidth;
        double dy = y / imgHeight;
        // The smaller ratio keeps both sides inside the target; images smaller than the target are
        // scaled up too.
        scale = dx < dy ? dx : dy;
        return scale;
    }
}
