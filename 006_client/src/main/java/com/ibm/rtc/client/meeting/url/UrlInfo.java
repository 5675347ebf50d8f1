package com.ibm.rtc.client.meeting.url;

/**
 * One shared URL of a session, filled field by field from the "&lt;id&gt;.&lt;field&gt;" entries
 * of the URL or mashup map.
 */
public class UrlInfo {

    private final String id;
    private String url;
    private String name;
    private String owner;
    /**
     * Defaults to false and is not part of isComplete.
     */
    private boolean embed;

    public UrlInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isEmbed() {
        return embed;
    }

    public void setEmbed(boolean embed) {
        this.embed = embed;
    }

    /** True once name, url and owner have all arrived. */
    public boolean isComplete() {
        // The fields can arrive in any order and in separate updates; the listener should only use
        // the entry once this is true.
        return name != null && url != null && owner != null;
    }
}
