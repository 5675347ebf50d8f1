/*
 * Tracks one shared document's metadata, filled key by key from real-time session events, and
 * caches its page images. put routes each event key to a typed setter, and the getters expose the
 * result. fetchPage and fetchPageFromStream build a page URL from the server, session id and this
 * document's id, download the image, read its size and store a DocPage in the pages map.
 * fetchFromServer decides when a cached entry is returned instead.
 */
package com.ibm.rtc.client.meeting.docshare;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class DocInfo {


    /**
     * Package-visible fields; progress, fileSize and pageCount stay -1 until put supplies a value.
     */
    String fileName = null;
    String id = null;
    String owner = null;
    String name = null;
    long time = 0;
    float progress = -1;
    float fileSize = -1;
    boolean serverConverted = false;
    int currentPage = 0;
    int pageCount = -1;
    boolean complete = false;

    /**
     * Page cache keyed by page number, which starts at 1; an entry is added only after a
     * successful download and may be replaced by a later download, but is never removed in this
     * class.
     */
    Map<Long, DocPage> pages = new HashMap<Long, DocPage>();



    /**
     * One-line debug text of every field except the page cache; floats print with six decimals, so
     * an unset progress shows as progress[-1.000000].
     */
    @Override
    public String toString(){
        StringBuilder buf = new StringBuilder();
        return buf.append(String.format("fileName[%s] ", fileName))
                .append(String.format("id[%s] ", id))
                .append(String.format("owner[%s] ", owner))
                .append(String.format("name[%s] ", name))
                .append(String.format("time[%d] ", time))
                .append(String.format("progress[%f] ", progress))
                .append(String.format("fileSize[%f] ", fileSize))
                .append(String.format("serverConverted[%b] ", serverConverted))
                .append(String.format("currentPage[%d] ", currentPage))
                .append(String.format("pageCount[%d] ", pageCount))
                .append(String.format("complete[%b]", complete))
                .toString();
    }

    /**
     * Protected, so instances come from this package or subclasses; DocShare creates one per new
     * document id and sets the id before calling put.
     */
    protected DocInfo(){
    }



    /**
     * Copies an event's value into the field named by key, using the getter that matches that
     * field's type; 'uploadProgress' fills progress, an unrecognised key changes nothing, and a
     * null key throws NullPointerException.
     */
    protected void put(String key, RealTimeSessionEvent e){
        if (key.equals("fileName")){
            setFileName(e.getStringValue());
        } else
            if (key.equals("id")){
                setId(e.getStringValue());
            } else
                if (key.equals("owner")){
                    setOwner(e.getStringValue());
                } else
                    if (key.equals("name")){
                        setName(e.getStringValue());
                    } else
                        if (key.equals("time")){
                            setTime(e.getLongValue());
                        } else
                            if (key.equals("uploadProgress")){
                                setProgress(e.getFloatValue());
                            } else
                                if (key.equals("fileSize")){
                                    setFileSize(e.getFloatValue());
                                } else
                                    if (key.equals("serverConverted")){
                                        setServerConverted(e.getBooleanValue());
                                    } else
                                        if (key.equals("currentPage")){
                                            setCurrentPage((int)e.getLongValue());
                                        } else
                                            if (key.equals("pageCount")){
                                                setPageCount((int)e.getLongValue());
                                            } else
                                                if (key.equals("complete")){
                                                    setComplete(e.getBooleanValue());
                                                }
    }

    public String getFileName() {
        return fileName;
    }
    protected void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getId() {
        return id;
    }
    protected void setId(String id) {
        this.id = id;
    }
    public String getOwner() {
        return owner;
    }
    protected void setOwner(String owner) {
        this.owner = owner;
    }
    public String getName() {
        return name;
    }
    protected void setName(String name) {
        this.name = name;
    }
    public long getTime() {
        return time;
    }
    protected void setTime(long time) {
        this.time = time;
    }
    public float getProgress() {
        return progress;
    }
    protected void setProgress(float progress) {
        this.progress = progress;
    }
    public float getFileSize() {
        return fileSize;
    }
    protected void setFileSize(float fileSize) {
        this.fileSize = fileSize;
    }
    public boolean isServerConverted() {
        return serverConverted;
    }
    protected void setServerConverted(boolean serverConverted) {
        this.serverConverted = serverConverted;
    }
    public int getCurrentPage() {
        return currentPage;
    }
    protected void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
    public int getPageCount() {
        return pageCount;
    }
    protected void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    public boolean isComplete() {
        return complete;
    }
    protected void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Page 1 is page.jpeg; for later pages the number minus one is written in hex and zero-padded
     * so that prefix and digits total eight characters, then .jpg is added. Example: page 2 gives
     * hex 1, and 'page0000'.substring(0,7) plus '1' gives page0001.jpg; page 18 gives hex 11 and
     * page0011.jpg.
     */
    private String getPageName(long page){
        String pageName = "page.jpeg";
        if (page > 1){
            String hexPageNumber = Integer.toHexString((int)page -1);
            pageName = "page0000".substring(0,8-hexPageNumber.length()) + hexPageNumber +".jpg";
        }
        return pageName;
    }

    /**
     * Same scheme as getPageName, with the 'thumbnail' prefix padded to thirteen characters, so
     * page 1 is thumbnail.jpeg and page 2 is thumbnail0001.jpg.
     */
    private String getThumbnailName(long page){
        String pageName = "thumbnail.jpeg";
        if (page > 1){
            String hexPageNumber = Integer.toHexString((int)page -1);
            pageName = "thumbnail0000".substring(0,13-hexPageNumber.length()) + hexPageNumber +".jpg";
        }
        return pageName;
    }

    /**
     * Builds server/DocumentShare/docshare/sid/docId/jpeg/name; with a null id, the path contains
     * the text null.
     */
    public String getPageUrl(String server, String sid, long page){
        String pageName = getPageName(page);
        return String.format("%s/DocumentShare/docshare/%s/%s/jpeg/%s", server, sid, this.getId(), pageName);
    }
    public String getThumbnailUrl(String server, String sid, long page){
        String pageTn = getThumbnailName(page);
        return String.format("%s/DocumentShare/docshare/%s/%s/thumbnail/%s", server, sid, this.getId(), pageTn);
    }

    /**
     * Returns the cached page, or null if it has not been downloaded; the long argument autoboxes
     * to Long, which matches the map's key type.
     */
    public DocPage getPage(long page){

        return pages.get(page);
    }

    /**
     * True when no page is cached, or when the cached page lacks bytes and keepBytes is set;
     * otherwise the cached page is reused.
     */
    private boolean fetchFromServer(DocPage p, boolean keepBytes){
        boolean doIt = false;
        if (p == null){
            doIt = true;
        } else
            if (p.getImageBytes() == null){
                // bytes not held yet; fetch only when they are to be kept
                if (keepBytes){
                    doIt = true;
                }

            }
        return doIt;
    }


    /**
     * Sends the page GET and returns the response unread, caching nothing; the caller reads the
     * body, as fetchPageFromStream does with getInputStream followed by markConsumed.
     */
    public HttpResponseWrapper getPageInputStream(RealTimeSession session, String sid, String did, long page) 
            throws IOException, InterruptedException 
            {
        String pageUrl = getPageUrl(session.getServer(), sid, page);
        return session.httpRequest(HttpServiceWrapper.Method.GET,pageUrl, false);
            }

    /**
     * Returns the cached page, possibly without bytes, with no request unless fetchFromServer asks
     * for a download. The full body is decoded only to record width and height, and the bytes are
     * kept only when keepImageBytes is set. A non-200 status throws DocShareException carrying
     * session.getSid() rather than the sid argument.
     */
    public DocPage fetchPage(RealTimeSession session, String sid, String did, long page, boolean keepImageBytes) 
            throws IOException, DocShareException 
            {
        String pageUrl = getPageUrl(session.getServer(), sid, page);

        // actually get the page binary data if specifically asked to keep bytes
        // or first time the page has been downloaded from server

        DocPage p = getPage(page);

        // obtain the page
        if (fetchFromServer(p, keepImageBytes)){

            HttpResponseWrapper pageResponse = 
                    session.httpRequest(HttpServiceWrapper.Method.GET,pageUrl);

            if (pageResponse.getStatus() == 200){

                p = new DocPage(did, page);
                InputStream is = new ByteArrayInputStream(pageResponse.getBodyBytes());
                // ImageIO.read returns null when no installed reader recognises the data, and the
                // getHeight call that follows then throws NullPointerException.
                BufferedImage image = ImageIO.read(is);
                p.setHeight(image.getHeight());
                p.setWidth(image.getWidth());

                if (keepImageBytes){
                    p.setImageBytes(pageResponse.getBodyBytes());
                }

                // don't keep any extra image bytes held in memory for more than we need
                image.flush();
                is.close();
                // Reached only after decoding succeeds, so a failed request or decode leaves any
                // earlier cache entry in place.
                pages.put(page, p);
            }
            else{
                throw new DocShareException(session.getSid(), did, pageResponse);
            }
        }


        return p;
            }

    /**
     * Same cache decision as fetchPage, but decodes straight from the response stream and never
     * stores bytes. keepImageBytes only makes a cached page without bytes count as missing, so
     * with it set, each call downloads again.
     */
    public DocPage fetchPageFromStream(RealTimeSession session, String sid, String did, long page, boolean keepImageBytes) 
            throws IOException, DocShareException, InterruptedException 
            {
        String pageUrl = getPageUrl(session.getServer(), sid, page);

        // actually get the page binary data if specifically asked to keep bytes
        // or first time the page has been downloaded from server

        DocPage p = getPage(page);

        // obtain the page
        if (fetchFromServer(p, keepImageBytes)){

            HttpResponseWrapper pageResponse = 
                    session.httpRequest(HttpServiceWrapper.Method.GET,pageUrl, false);

            if (pageResponse.getStatus() == 200){

                p = new DocPage(did, page);
                InputStream is = null;
                BufferedImage image = null;
                // The finally block releases the image, stream and response whether decoding
                // succeeds or throws; the page is cached only after its size is read.
                try{
                    is = pageResponse.getInputStream();
                    image = ImageIO.read(is);
                    p.setHeight(image.getHeight());
                    p.setWidth(image.getWidth());
                    pages.put(page, p);
                } finally{

                    if (image != null){
                        image.flush();
                    }
                    if (is != null){
                        is.close();
                    }
                    // release the streamed response
                    pageResponse.markConsumed();
                }
            }
            else{
                throw new DocShareException(session.getSid(), did, pageResponse);
            }
        }


        return p;
            }

}
