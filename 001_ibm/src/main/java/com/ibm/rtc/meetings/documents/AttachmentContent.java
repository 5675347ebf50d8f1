/*
 * Models an uploaded attachment as content that passes removal, renaming and export on to the
 * AttachmentController given in init. It builds its URL from the base and the URL-encoded name. It
 * tracks the file name, the size, upload and conversion cancellation, and a local-file flag. From
 * these it makes display data: a details map, a KB or MB size string, a progress image and an
 * extension-based icon. init must run before the URL, removal, rename, export or details calls,
 * since they use the urlBase and controller it stores.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.core.content.AbstractContent;
import com.ibm.rtc.meetings.slides.strings.Messages;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.graphics.Image;

/**
 * Attachment content implementation class
 */
public class AttachmentContent extends AbstractContent implements Attachment {

    /**
     * Set by init and null before it is called.
     */
    private AttachmentController attachmentController = null;

    /**
     * the base URL for the content
     */
    private String urlBase = null;

    /**
     * the file name of the content
     */
    private String fileName = null;

    /**
     * flag indicating that the upload of this content has been cancelled
     */
    private boolean uploadCancelled = false;

    /**
     * flag indicating that the conversion of this content has been cancelled
     */
    private boolean conversionCancelled = false;

    /**
     * the size of this content in bytes
     */
    protected double fileSize = 0;

    /**
     * Defaults to true, and isDownloadable returns the same flag.
     */
    private boolean isLocalFile = true;

    /**
     * Initialize the object
     *
     * @param id the content id
     * @param name the content name
     * @param urlBase the url base, without id and name
     * @param attachmentController the attachment controller
     */
    public void init(String id, String name, String urlBase, AttachmentController attachmentController) {
        super.init(id, name, "Attachment");
        this.attachmentController = attachmentController;
        this.urlBase = urlBase;
        // Attachments are marked as not presentable.
        setPresentable(false);
    }

    public String getUrl() {
        // URLEncoder uses form encoding, so base "B" and name "my file.pdf" give "B/my+file.pdf".
        // This one-argument overload uses the platform default charset.
        return new StringBuilder(String.valueOf(getUrlBase())).append("/").append(URLEncoder.encode(getName())).toString();
    }

    public String getUrlBase() {
        return urlBase;
    }

    @Override
    public void removeRequest() {
        // The controller is told first, then the superclass completes the removal.
        attachmentController.removeAttachment(this);
        super.removeRequest();
    }

    @Override
    public void export(File targetFile, Object progressListener) {
        // The download id is the current time in milliseconds as text, and the bytes are exported
        // from getUrl.
        Download download = new Download(new StringBuilder().append(System.currentTimeMillis()).toString(), this, attachmentController.getSession());
        download.export(targetFile, getUrl());
    }

    public AttachmentController getAttachmentController() {
        return attachmentController;
    }

    @Override
    public void requestNameChange(String name) {
        // pass the new name on to the attachment controller
        getAttachmentController().requestNameChange(name, this);

        // The superclass records the name only after the controller has been asked.
        super.requestNameChange(name);
    }

    public String getFileExtension(String fileName) {
        // Keeps the text after the last dot, so "a.b.pdf" gives "pdf". With no dot, lastIndexOf
        // returns -1 and the whole name comes back, so "README" gives "README".
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setUploadCancelled(boolean uploadCancelled) {
        this.uploadCancelled = uploadCancelled;
    }

    public boolean isUploadCancelled() {
        return uploadCancelled;
    }

    public void setConversionCancelled(boolean conversionCancelled) {
        this.conversionCancelled = conversionCancelled;
    }

    public boolean isConversionCancelled() {
        return conversionCancelled;
    }

    public String getDetailsTitle() {
        return getName();
    }

    public Map<String, String> getDetailsInformation() {
        // LinkedHashMap keeps the display order: name, added by, date, size, conversion.
        Map<String, String> detailsMap = new LinkedHashMap<String, String>();
        // TextProcessor.process prepares the file name to display correctly in bidirectional text.
        detailsMap.put(Messages.content_name_label, TextProcessor.process(getFileName()));
        String ownerName = getOwner();
        String ownerDisplayName = attachmentController.getSession().getDisplayNameProvider().getDisplayNameForUser(ownerName);
        // Falls back to the raw owner value when no display name is found.
        if (ownerDisplayName != null) {
            detailsMap.put(Messages.content_added_label, ownerDisplayName);
        } else {
            detailsMap.put(Messages.content_added_label, ownerName);
        }

        // The date row appears only for a positive upload time, read as epoch milliseconds and
        // shown as short date and time in the default locale.
        if (getUploadDateTime() > 0) {
            DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
            String uploadDate = dateTimeFormatter.format(new Date(getUploadDateTime()));
            detailsMap.put(Messages.content_added_date_label, uploadDate);
        }

        detailsMap.put(Messages.content_size_label, getFormattedSize());

        // The conversion row always reads "not converted" for this class.
        detailsMap.put(Messages.content_conversion_label, Messages.content_not_converted_label);

        return detailsMap;
    }

    private String formatSize(double size, String format) {
        // applyPattern replaces the locale's pattern but keeps its separator symbols.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance();
        formatter.applyPattern(format);
        return formatter.format(size);
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public double getFileSize() {
        return fileSize;
    }

    public String getFormattedSize() {
        String fileSizeString = null;

        // Below 1 MiB the size is shown in KB, so 2560 bytes gives 2.5; otherwise it is shown in
        // MB, so 3145728 bytes gives 3 (the pattern drops a trailing .0).
        if (getFileSize() < (1024 * 1024)) {
            fileSizeString = NLS.bind(Messages.content_size_label_kilobyte, formatSize(getFileSize() / 1024.0, "###,###.#"));
        } else {
            fileSizeString = NLS.bind(Messages.content_size_label_megabyte, formatSize(getFileSize() / (1024 * 1024.0), "###,###.#"));
        }


        return fileSizeString;
    }

    public Image getProgressImage(double progress) {

        Image image = null;

        // Progress from 0 to 1 maps to image names 1 to 14: 0 gives ImageProgress1, 0.5 gives 6.5,
        // truncated to 6 plus 1, so ImageProgress7, and 1.0 gives ImageProgress14.
        String imageName = new StringBuilder("ImageProgress").append((int) (progress * 13) + 1).toString();
        image = DocumentActivator.getDefault().getImage(imageName);

        return image;
    }

    public Object getThumbnailImage() {

        Object image = null;
        String fileName = getFileName();
        // Uses the same after-the-last-dot rule as getFileExtension, and the extension chooses the
        // icon.
        String fileExtension = fileName.substring((fileName.lastIndexOf(".") + 1));
        image = DocumentActivator.getDefault().getImageForExtension(fileExtension);

        return image;
    }

    public boolean isDownloadable() {
        return isLocalFile;
    }

    public boolean isLocalFile() {
        return isLocalFile;
    }

    public void setIsLocalFile(boolean isLocalFile) {
        this.isLocalFile = isLocalFile;
    }
}
