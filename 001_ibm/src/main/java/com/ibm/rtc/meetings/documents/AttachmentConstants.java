/*
 * Holds the string keys and values used for attachment property maps, covering owner, names,
 * sizes, upload progress, pages, errors, request method names and content repository type data.
 */
package com.ibm.rtc.meetings.documents;

/**
 * Attachment constants
 */
public class AttachmentConstants {

    /**
     * Each constant is the literal key under which that attachment property is stored.
     */
    public static final String MAP_OWNER = "owner";
    public static final String MAP_NAME = "name";
    public static final String MAP_FILENAME = "fileName";
    public static final String MAP_TIME = "time";
    public static final String MAP_UPLOAD_PROGRESS = "uploadProgress";
    public static final String MAP_FILE_SIZE = "fileSize";
    public static final String MAP_SERVER_CONVERTED = "serverConverted";
    public static final String MAP_CURRENT_PAGE = "currentPage";
    public static final String MAP_PAGE_COUNT = "pageCount";
    public static final String MAP_COMPLETE = "complete";

    /**
     * Request method names, used apart from the property keys.
     */
    public static final String PUT_METHOD = "put";
    public static final String DELETE_METHOD = "delete";

    public static final String MAP_ERROR = "error";

    /**
     * The CR keys hold repository details: version, external id, type and private flag.
     */
    public static final String MAP_CR_VERSION = "version";
    public static final String MAP_CR_EXTERNALID = "externalId";
    public static final String MAP_CR_TYPE = "type";
    public static final String MAP_CR_PRIVATE = "private";

    /**
     * Values that can appear under the MAP_CR_TYPE key.
     */
    public static final String MAP_CR_TYPE_LOCAL = "Local";
    public static final String MAP_CR_TYPE_LL = "LLFiles";
    public static final String MAP_CR_TYPE_LLC = "LCFiles";
}
