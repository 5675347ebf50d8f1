package com.ibm.rtc.client.meeting.docshare;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Client for the document-share service of one session. It keeps docInfoMap in step with the
 * "meetings.map.documents" session map and relays changes to listeners.
 */
public class DocShare implements RealTimeSessionListener {

    protected enum Orientation { PORTRAIT, LANDSCAPE }
    
    private static final char NEW_LINE = '\n';
    
    private final RealTimeSession rtSession;
    private final String context;

    // keeps documents in the order they were added
    private final Map<String, DocInfo> docInfoMap = new LinkedHashMap<String, DocInfo>();
    
    /**
     * Copy-on-write lets listeners add or remove themselves during a fire loop without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<DocShareListener> listeners = new CopyOnWriteArraySet<DocShareListener>();

    private final static String DOC_SEPARATOR_REGEX = "\\.";  // keys are split into docId and docInfoKey
    private final static byte DOC_INFO_ID = 0; 
    private final static byte DOC_INFO_KEY = 1;
    private final static String MEETINGS_MAP_DOCUMENTS = "meetings.map.documents";

    public DocShare(RealTimeSession rtSession) {
        this.rtSession = rtSession;
        // Base URL; session id and document id are appended to it to address resources.
        this.context = rtSession.getServer() + "/DocumentShare/docshare/";
        this.rtSession.addListener(this);
    }
    
    /**
     * Creates a blank document of the given number of pages and page size and uploads it for conversion.
     * 
     * @param name document name will be used as the name of the created document
     * @param pages how many blank pages should the document have
     * @param width width of the blank page in inches
     * @param height height of the blank page in inches
     * @return information about the uploaded document, including its docId
     * @throws DocShareException 
     * @throws IOException 
     */
    public UploadInfo createBlankDocument(String name, int pages, double width, double height) throws DocShareException, IOException {
        
        // Converts inches to twips, e.g. 8.5 in becomes 12240 and 11 in becomes 15840. Fractions
        // of a twip are truncated.
        long h = ((long)(height * 1440));  //1440 twips per inch
        long w = ((long)(width * 1440));   //1440 twips per inch
        
        // Minimal RTF document carrying the paper size and one \page marker between requested pages
        StringBuffer rtf = new StringBuffer("{\\rtf1\\ansi");
        rtf.append(NEW_LINE);  
        
        // Opening tags for paper size
        rtf.append("\\paperw");
        rtf.append(w);
        rtf.append("\\paperh");
        rtf.append(h);
        rtf.append(NEW_LINE);
        
        // one page marker between pages
        for (int i = 1; i < pages; i++) {
        	rtf.append("\\page");
        	rtf.append(NEW_LINE);
        }
        
        // And closing bracket
        rtf.append('}');

        String postUrl = context + rtSession.getSid();
        String[] formParams =  { "format", "ownerId" };
        String[] formValues =  { 
                "jpeg",
                rtSession.getUser(),
                };

        // The RTF text is posted as a file named after the document, so the server converts it
        // like any upload.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(rtf.toString().getBytes("UTF-8"));
        HttpResponseWrapper response = rtSession.getHttpService().execute(HttpServiceWrapper.Method.POST, postUrl, 
                formParams, formValues, 
                inputStream, name + ".rtf",
                rtSession.getCustomSessionHeaders()); 

        if (response.getStatus() == 200)
            return new UploadInfo(response);
        throw new DocShareException(rtSession.getSid(), response);
    }
    
    /**
     * Creates a blank document with 'Letter' (8.5x11 inches) pages.
     * 
     * @see #createBlankDocument(String, int, double, double)
     * 
     * @param name document name will be used as the name of the created document
     * @param pages how many blank pages should the document have
     * @return information about the uploaded document, including its docId
     * @throws DocShareException 
     * @throws IOException 
     */
    public UploadInfo createBlankDocument(String name, int pages) throws DocShareException, IOException {        
        // Letter size: 8.5 x 11 inches.
        return createBlankDocument(name, pages, 8.5, 11);
    }

    /**
     * Upload file to the doc share service.
     *
     * @param file File object with file to upload
     * @return UploadInfo object that holds the docInfo that represents the uploaded document
     * @throws IOException
     * @throws DocShareException
     */
    public UploadInfo uploadFile(File file) throws IOException, DocShareException {
        String postUrl = context + rtSession.getSid();
        String[] formParams = {"format", "ownerId"};
        String[] formValues = {
                "jpeg",
                rtSession.getUser(),
        };

        HttpResponseWrapper response = rtSession.httpRequest(HttpServiceWrapper.Method.POST, postUrl,
                formParams, formValues, new File[]{file}, true);

        if (response.getStatus() == 200)
            return new UploadInfo(response);
        throw new DocShareException(rtSession.getSid(), response);
    }

    /**
     * Uploads a new version of an existing document in the session for conversion.
     *
     * @param docId -- id of the document to refresh
     * @param file  -- file to be uploaded
     */
    public UploadInfo refreshFile(String docId, File file) throws IOException, DocShareException {
        // The refresh flag is sent both in the query string and as a form field.
        String url = context + rtSession.getSid() + "/" + docId + "/?refresh=true";
        String[] formParams = {"format", "ownerId", "refresh"};
        String[] formValues = {
                "jpeg",
                rtSession.getUser(),
                "true",
        };
        HttpResponseWrapper response = rtSession.httpRequest(HttpServiceWrapper.Method.POST, url,
                formParams, formValues, new File[]{file}, true);
        if (response.getStatus() == 200)
            return new UploadInfo(response);
        throw new DocShareException(rtSession.getSid(), response);
    }

    /**
     * Upload file to the doc share service. No conversion will be done, the file is only uploaded.
     * <br><br>
     * See <code>uploadPreConvertedFile()</code> to supply the page images.
     *
     * @param file File object with file to upload
     * @return UploadInfo object that holds the docInfo representing the uploaded document
     * @throws IOException
     * @throws DocShareException
     */
    public UploadInfo uploadFileNoConversion(File file) throws IOException, DocShareException {
        String url = context + rtSession.getSid() + "?uploadOnly=1";
        String[] formParams = {"uploadOnly"};
        String[] formValues = {"1"};
        File[] files = {file};
        HttpResponseWrapper response = rtSession.httpRequest(HttpServiceWrapper.Method.POST, url,
                formParams, formValues, files, true);
        if (response.getStatus() == 200)
            return new UploadInfo(response);
        throw new DocShareException(rtSession.getSid(), response);
    }

    /**
     * Uploads a file without conversion and then posts its already converted page images.
     *
     * @param file        document file to upload
     * @param thumbnail   not used
     * @param pageImgFile directory holding the page image files
     * @return UploadInfo object that holds the docInfo of the uploaded document
     * @throws IOException
     * @throws DocShareException
     */
    public UploadInfo uploadPreConvertedFile(File file, File thumbnail, File pageImgFile) throws IOException, DocShareException {
        UploadInfo docInfo = uploadFileNoConversion(file);
        String postUrl = context + rtSession.getSid() + "/" + docInfo.getId();
        String[] formParams = {"format", "ownerId"};
        String[] formValues = {
                "jpeg",
                rtSession.getUser(),
        };

        File[] files = null;
        // When pageImgFile is null, files stays null and the second post carries only the form
        // fields.
        if (pageImgFile != null) {

            List<File> pageImgFiles = new ArrayList<File>();

            if (pageImgFile != null) {
                File tempFile;
                // listFiles returns null when pageImgFile is not a readable directory, which makes
                // the loop throw.
                final File[] uploadDirFiles = pageImgFile.listFiles();
                for (int j = 0; j < uploadDirFiles.length; j++) {
                    tempFile = uploadDirFiles[j];
                    // page images only, no thumbnails
                    if (tempFile.getName().startsWith("page") && !tempFile.getName().endsWith("thumbnail.jpg")) {
                        pageImgFiles.add(tempFile);
                    }
                }
            }

            //add the image files to the upload
            files = pageImgFiles.toArray(new File[0]); // convert to array

        }

        HttpResponseWrapper response = rtSession.httpRequest(HttpServiceWrapper.Method.POST, postUrl,
                formParams, formValues, files, true);
        if (response.getStatus() == 200)
            return docInfo;

        throw new DocShareException(rtSession.getSid(), response);

    }

    /**
     * Removes file with the documentId of the session associated
     * with the client.
     *
     * @param docId Id of document to be removed
     * @return Service response for this delete over the given session
     * @throws IOException
     * @throws DocShareException
     */
    public HttpResponseWrapper deleteFile(String docId) throws IOException, DocShareException {
        String remUrl = context + rtSession.getSid() + "/" + docId;
        String[] formParams = {"method"};
        String[] formValues = {"delete"};
        HttpResponseWrapper response = rtSession.httpRequest(HttpServiceWrapper.Method.POST, remUrl,
                formParams, formValues);
        if (response.getStatus() == 200)
            return response;
        throw new DocShareException(rtSession.getSid(), docId, response);
    }

    /**
     * Downloads the document with the given docId from the doc share service.
     *
     * @param docId Id of document to be downloaded
     * @return HttpResponseWrapper wrapper that references the response for the client download request
     * @throws IOException
     * @throws DocShareException
     * @throws InterruptedException
     */
    public HttpResponseWrapper dowloadFile(String docId) throws IOException, DocShareException, InterruptedException {
        String dlUrl = context + rtSession.getSid() + "/" + docId;
        // The response body is not read here; the caller must consume it.
        HttpResponseWrapper response = rtSession.httpRequest(HttpServiceWrapper.Method.GET, dlUrl, false);
        if (response.getStatus() == 200)
            return response;
        throw new DocShareException(rtSession.getSid(), docId, response);
    }


    public HttpResponseWrapper deleteAllFiles() throws IOException, DocShareException {
        String remUrl = context + rtSession.getSid();
        String[] formParams = {"method"};
        String[] formValues = {"delete"};
        HttpResponseWrapper response = rtSession.httpRequest(HttpServiceWrapper.Method.POST, remUrl,
                formParams, formValues);

        // Server files are deleted first, then the session map. A 200 from both is needed;
        // otherwise the exception carries whichever response failed.
        if (response.getStatus() == 200) {
            response = rtSession.removeMap(MEETINGS_MAP_DOCUMENTS);
            if (response.getStatus() == 200) {
                return response;
            }
        }
        throw new DocShareException(rtSession.getSid(), response);
    }   

    public boolean contains(String docId) {
        return docInfoMap.containsKey(docId);
    }

    public DocInfo getDocInfo(String docId) {
        return docInfoMap.get(docId);
    }
    
    public HttpResponseWrapper renameDocument(String docId, String newName) throws IOException, DocShareException{
        
        // The change comes back through handleEvent, which updates the local DocInfo and fires
        // documentUpdate.
        HttpResponseWrapper response = rtSession.putInMap(MEETINGS_MAP_DOCUMENTS, docId + ".name", newName);
        
        if (response.getStatus() == 200){
            return response;
        } else{
            throw new DocShareException(rtSession.getSid(), docId, response);
        }
    }

    // keepImageBytes indicates if the image bytes should be kept in memory;
    // set it only if the bytes are needed for actual binary transfer of the image,
    // not if the image is only interrogated for its height/width

    // The page is fetched from the server if it hasn't been fetched yet,
    // or if its bytes are not held and keepImageBytes is set.
    public DocPage fetchPage(String docId, int pageNumber, boolean keepImageBytes) throws IOException, DocShareException{
        // Throws NullPointerException when docId is not yet known from session events. Pages are
        // 1-based, up to pageCount; before pageCount arrives it is -1, so every page is rejected.
        DocInfo info = docInfoMap.get(docId);
        DocPage page = null;
        if (pageNumber > 0 && pageNumber <= info.getPageCount()){
            page = info.fetchPage(rtSession, rtSession.getSid(), docId, pageNumber, keepImageBytes);
        }else{
            throw new IllegalArgumentException("Page number[" + pageNumber + "] not within document boundaries[" + info.getPageCount() +"]");
        }
        return page;
    }

    public DocPage fetchPageFromStream(String docId, int pageNumber, boolean keepImageBytes) throws IOException, DocShareException, InterruptedException{
        DocInfo info = docInfoMap.get(docId);
        DocPage page = null;
        if (pageNumber > 0 && pageNumber <= info.getPageCount()){
            page = info.fetchPageFromStream(rtSession, rtSession.getSid(), docId, pageNumber, keepImageBytes);
        }else{
            throw new IllegalArgumentException("Page number not within document boundaries");
        }
        return page;
    }

    public DocPage fetchLastPage(String docId, boolean keepImageBytes) throws IOException, DocShareException{
        DocInfo info = docInfoMap.get(docId);
        return fetchPage(docId, info.getPageCount(), keepImageBytes);
    }

    public DocPage fetchFirstPage(String docId, boolean keepImageBytes) throws IOException, DocShareException{
        return fetchPage(docId, 1, keepImageBytes);
    }

    /**
     * Relative to the shared currentPage, so moving past the ends throws IllegalArgumentException.
     */
    public DocPage fetchNextPage(String docId,  boolean keepImageBytes) throws IOException, DocShareException{
        DocInfo info = docInfoMap.get(docId);
        int page = 0;
        page = info.getCurrentPage() + 1;
        return fetchPage(docId, page, keepImageBytes);
    }

    public DocPage fetchPreviousPage(String docId, boolean keepImageBytes) throws IOException, DocShareException{
        DocInfo info = docInfoMap.get(docId);
        int page = 0;
        page = info.getCurrentPage() - 1;
        return fetchPage(docId, page, keepImageBytes);
    }

    public HttpResponseWrapper goToPage(String docId, int pageNumber) throws IOException, DocShareException{
        DocInfo info = docInfoMap.get(docId);
        if (pageNumber > 0 && pageNumber <= info.getPageCount()){

            // Only asks the server to move the page; local currentPage changes when the map event
            // comes back.
            HttpResponseWrapper response = rtSession.putInMap(MEETINGS_MAP_DOCUMENTS, docId + ".currentPage", Long.toString(pageNumber));
            if (response.getStatus() == 200){
                return response;
            } else{
                throw new DocShareException(rtSession.getSid(), docId, response);
            }
        }else{
            throw new IllegalArgumentException("Page number not within document boundaries");
        }
    }

    public HttpResponseWrapper goToNextPage(String docId) throws IOException, DocShareException{
        DocInfo info = docInfoMap.get(docId);
        return goToPage(docId, info.getCurrentPage()+1);
    }

    public HttpResponseWrapper goToPreviousPage(String docId) throws IOException, DocShareException{
        DocInfo info = docInfoMap.get(docId);
        return goToPage(docId, info.getCurrentPage()-1);
    }

    public HttpResponseWrapper goToFirstPage(String docId) throws IOException, DocShareException{
        return goToPage(docId, 1);
    }

    public HttpResponseWrapper goToLastPage(String docId) throws IOException, DocShareException{
        DocInfo info = docInfoMap.get(docId);
        return goToPage(docId, info.getPageCount());
    }

    public void handleEvents(ArrayList<RealTimeSessionEvent> events) {
        for (RealTimeSessionEvent event : events) {
            handleEvent(event);
        }
    }

    public void handleEvent(RealTimeSessionEvent event) {

        // Events from other containers are ignored.
        if (event.getCn().equals(MEETINGS_MAP_DOCUMENTS)) {
            DocInfo info = null;

            switch (event.getOp()) {
            case ITEM_ADDED:

                //parse the key into docId and docInfoKey
                //need to use a regular expresssion and that has to be escaped
                String[] fields = event.getKey().split(DOC_SEPARATOR_REGEX);


                //note: fields[DOC_INFO_ID]  holds the docId
                //note:  fields[DOC_INFO_KEY]  holds the docKey

                //check to see if the document is already in the list

                info = docInfoMap.get(fields[DOC_INFO_ID]);
                // Any field can be the first one seen for a document, so the entry is created on
                // demand and documentAdded fires before the field is applied.
                if (info == null){
                    info = new DocInfo();
                    info.setId(fields[DOC_INFO_ID]);
                    docInfoMap.put(fields[DOC_INFO_ID], info);

                    fireDocumentAdded(event.getSid(), info);
                }

                // The value is stored before listeners fire, so they see it in info.
                info.put(fields[DOC_INFO_KEY], event);

                // pageCount and completion get their own events instead of an update

                if (fields[DOC_INFO_KEY].equals("pageCount"))
                {
                    // Progress is reported using the pageCount value as the page argument.
                    fireDocumentConvertedProgress(event.getSid(), fields[DOC_INFO_ID], ((Long)event.getLongValue()).intValue(), info);
                }

                else if (fields[DOC_INFO_KEY].equals("complete") && event.getBooleanValue()){
                    fireDocumentConversionComplete(event.getSid(), fields[DOC_INFO_ID], info);
                }

                else
                {
                    fireDocumentUpdate(event.getSid(), fields[DOC_INFO_ID], fields[DOC_INFO_KEY], info);
                }

                break;

            case ITEM_CHANGED:

                //parse the key into docId and docInfoKey
                //need to use a regular expresssion and that has to be escaped
                String[] updateFiilds = event.getKey().split(DOC_SEPARATOR_REGEX);

                //check to see if the document is already in the list
                info = docInfoMap.get(updateFiilds[DOC_INFO_ID]);
                // Same handling as ITEM_ADDED, since a change may arrive for a document not yet
                // seen.
                if (info == null){
                    info = new DocInfo();
                    info.setId(updateFiilds[DOC_INFO_ID]);
                    docInfoMap.put(updateFiilds[DOC_INFO_ID], info);
                    fireDocumentAdded(event.getSid(), info);
                }
                info.put(updateFiilds[DOC_INFO_KEY], event);


                // pageCount and completion get their own events instead of an update

                if (updateFiilds[DOC_INFO_KEY].equals("pageCount"))
                {
                    fireDocumentConvertedProgress(event.getSid(), updateFiilds[DOC_INFO_ID], ((Long)event.getLongValue()).intValue(), info);
                }

                else if (updateFiilds[DOC_INFO_KEY].equals("complete") && event.getBooleanValue()){
                    fireDocumentConversionComplete(event.getSid(), updateFiilds[DOC_INFO_ID], info);
                }

                else
                {
                    fireDocumentUpdate(event.getSid(), updateFiilds[DOC_INFO_ID], updateFiilds[DOC_INFO_KEY], info);
                }

                break;

            case ITEM_REMOVED:
                // Removing any single field key drops the whole document, and documentRemoved
                // fires only once per document.
                String[] removeFields = event.getKey().split(DOC_SEPARATOR_REGEX);
                info = docInfoMap.get(removeFields[DOC_INFO_ID]);
                if (info != null){
                    docInfoMap.remove(removeFields[DOC_INFO_ID]);
                    fireDocumentRemoved(event.getSid(), removeFields[DOC_INFO_ID]);
                }
                break;
                
            case CONTAINER_REMOVED:
                // Clearing all documents notifies no listener.
                docInfoMap.clear();
                break;
            }
        }

    }

    public void addListener(DocShareListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DocShareListener listener) {
        listeners.remove(listener);
    }

    private void fireDocumentUpdate(String sid, String id, String field, DocInfo info) {
        for (DocShareListener l : listeners) {
            l.documentUpdate(sid, id, field, info);
        }
    }
    
    private void fireDocumentConvertedProgress(String sid, String id, int currentPage, DocInfo info) {
        for (DocShareListener l : listeners) {
            l.documentConversionProgress(sid, id, currentPage, info);
        }
    }
    
    private void fireDocumentConversionComplete(String sid, String id, DocInfo docInfo) {
        for (DocShareListener l : listeners) {
            l.documentConversionComplete(sid, id, docInfo);
        }
    }
    
    private void fireDocumentRemoved(String sid, String id) {
        for (DocShareListener l : listeners) {
            l.documentRemoved(sid, id);
        }
    }
    
    private void fireDocumentAdded(String sid, DocInfo docInfo) {
        for (DocShareListener l : listeners) {
            l.documentAdded(sid, docInfo);
        }
    }


    public void handleError(RealTimeSession session, HttpResponseWrapper response, Exception e) {
        for (DocShareListener l : listeners) {
            l.handleError(session, response, e);
        }

    }

    /**
     * Returns Map with documents in the current session. Key being the docId value being the file name
     * @param sid session id reported in the exception on failure
     * @return documents in the session
     * @throws IOException
     * @throws DocShareException
     */
    public Map<String, String> getDocsInSession(String sid) throws IOException, DocShareException {
        String getUrl = context + rtSession.getSid();
        HttpResponseWrapper response = rtSession.httpRequest(HttpServiceWrapper.Method.GET, getUrl);
        if (response.getStatus() == 200) {
            Map<String, String> docs = new HashMap<String, String>();
            // Relies on the JSON body being a flat object of docId to file name.
            docs.putAll(response.getBodyAsJson());
            return docs;
        }
        throw new DocShareException(sid, response);

    }
    
    /**
     * Returns Map with documents and document info. Key being the docId
     * @return documents and their info
     */
    public Map<String, DocInfo> getDocInfoMap() {
        // Returns the live map, not a copy; it changes as events arrive and is not synchronized.
        return this.docInfoMap;
    }
}
