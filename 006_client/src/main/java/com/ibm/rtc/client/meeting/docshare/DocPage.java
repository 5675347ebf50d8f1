/*
 * Holds one downloaded page: its document id, page number, and the pixel width and height of the
 * decoded image, plus the raw image bytes when the fetch kept them. Otherwise getImageBytes
 * returns null.
 */
package com.ibm.rtc.client.meeting.docshare;

public class DocPage {

    String docId = null;
    long pageNumber;
    byte[] imgBytes = null;
    int pageWidth;
    int pageHeight;
    
    protected DocPage(String did, long page){
        docId = did;
        pageNumber = page;
    }
    
    public long getPageNumber() {
        return pageNumber;
    }
    protected void setImageBytes(byte[] imgBytes) {
        this.imgBytes = imgBytes;
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getImageBytes() {
        return imgBytes;
    }
    
    protected void setHeight(int height) {
        this.pageHeight = height;
    }
    protected void setWidth(int width) {
        this.pageWidth = width;
    }
    public int getHeight() {
        return pageHeight;
    }
    public int getWidth() {
        return pageWidth;
    }
    
    public String getDocId() {
        return docId;
    }

    
    public void setDocId(String docId) {
        this.docId = docId;
    }

}
