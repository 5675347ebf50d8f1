/*
 * Shares web links within a real-time session and keeps a local view of the links other clients
 * publish. Writes go out as map puts keyed "<id>.<field>", into the URL map or, for embedded
 * links, the mashup map; one-off open-this-link messages go over a channel. The object registers
 * itself as a session listener. handleEvent folds incoming map events back into urlInfoMap and
 * relays them, along with channel messages and errors, to every UrlShareListener added.
 */
package com.ibm.rtc.client.meeting.url;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class UrlShare implements RealTimeSessionListener {
    private static final String DOT_REGEX = "\\.";

    public static final String URL_MAP = "meetings.map.urls";
    public static final String MASHUP_MAP = "meetings.map.mashups";
    public static final String URL_CHANNEL = "meetings.channel.urls";

    private final RealTimeSession rtSession;
    /**
     * A set, so adding the same listener twice still notifies it once; iteration works on a
     * snapshot, so listeners may be added while events are being delivered.
     */
    private final CopyOnWriteArraySet<UrlShareListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Local copy of links by id, built field by field from incoming map events, not from addUrl
     * calls.
     */
    protected final Map<String, UrlInfo> urlInfoMap = new ConcurrentHashMap<>();

    public UrlShare(final RealTimeSession rtSession) {
        super();
        this.rtSession = rtSession;
        // Registering here means events reach this object from construction on, even before any
        // UrlShareListener is added.
        this.rtSession.addListener(this);
    }

    public void addListener(UrlShareListener listener) {
        listeners.add(listener);
    }

    /**
     * @param urlInfo
     * @throws IOException
     * @throws UrlShareException
     */
    public HttpResponseWrapper addUrl(final UrlInfo urlInfo) throws IOException, UrlShareException {
        // Example: an embedded link with id "a1" writes a1.embed, a1.data, a1.name, a1.url and
        // a1.owner to the mashup map; a plain link writes only a1.name, a1.url and a1.owner to the
        // URL map.
        final String mapId = urlInfo.isEmbed() ? MASHUP_MAP : URL_MAP;
        HttpResponseWrapper response = null;
        // each field is added with a separate request
        if (urlInfo.isEmbed()) {
            response = this.rtSession.putInMap(mapId, urlInfo.getId() + ".embed",
                    Boolean.toString(urlInfo.isEmbed()));
            // Each put is checked before the next. The first non-200 response throws, and fields
            // already written stay in the map.
            if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                throw new UrlShareException(response);
            }
            // The data field holds a JSON object carrying only the url, serialized to a string.
            JSONObject json = new JSONObject();
            json.put("url", urlInfo.getUrl());
            response = this.rtSession.putInMap(mapId, urlInfo.getId() + ".data",
                    json.serialize());
            if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                throw new UrlShareException(response);
            }
        }
        response = this.rtSession.putInMap(mapId, urlInfo.getId() + ".name", urlInfo.getName());
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            throw new UrlShareException(response);
        }
        response = this.rtSession.putInMap(mapId, urlInfo.getId() + ".url", urlInfo.getUrl());
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            throw new UrlShareException(response);
        }
        response = this.rtSession.putInMap(mapId, urlInfo.getId() + ".owner", urlInfo.getOwner());
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            throw new UrlShareException(response);
        }

        return response;
    }

    /**
     * @param urlInfo
     * @throws IOException
     * @throws UrlShareException
     */
    public HttpResponseWrapper sendUrl(final UrlInfo urlInfo) throws IOException, UrlShareException {
        HttpResponseWrapper response = null;
        // Insertion-ordered, so the message text lists openUrl before senderId; handleEvent reads
        // these same two names on receipt.
        OrderedJSONObject msg = new OrderedJSONObject();
        msg.put("openUrl", urlInfo.getUrl());
        msg.put("senderId", urlInfo.getOwner());
        response = this.rtSession.sendMessage(URL_CHANNEL, msg.toString());
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            throw new UrlShareException(response);
        }
        return response;
    }

    public HttpResponseWrapper removeUrl(String id) throws IOException, UrlShareException {
        // Removes every key starting with id and a dot, i.e. all of its dotted fields. Only the URL
        // map is touched, never the mashup map.
        HttpResponseWrapper response = this.rtSession.removeFromMapByPrefix(URL_MAP, id + ".");
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            throw new UrlShareException(response);
        }
        return response;
    }

    /**
     * clean out the entire urls map
     * 
     * @throws IOException
     * @throws UrlShareException
     */
    public HttpResponseWrapper removeAll() throws IOException, UrlShareException {
        // Only the URL map is dropped; the mashup map is left as it is.
        HttpResponseWrapper response = this.rtSession.removeMap(URL_MAP);
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            throw new UrlShareException(response);
        }
        return response;
    }

    @Override
    public void handleError(RealTimeSession rtSession, HttpResponseWrapper response, Exception e) {
        for (UrlShareListener listener : this.listeners) {
            listener.handleError(rtSession, response, e);
        }
    }

    @Override
    public void handleEvents(ArrayList<RealTimeSessionEvent> events) {
        for (RealTimeSessionEvent event : events) {
            handleEvent(event);
        }
    }

    @Override
    public void handleEvent(RealTimeSessionEvent event) {
        if (event.getCn().equals(URL_CHANNEL)) {
            // A message with a null value reaches no listener.
            JSONObject value = (JSONObject) event.getValue();
            String url = null;
            String senderId = null;
            if (value != null) {
                url = (String) value.get("openUrl");
                senderId = (String) value.get("senderId");
                for (UrlShareListener listener : listeners) {
                    listener.onUrlShared(url, senderId);
                }
            }
        } else if (event.getCn().equals(URL_MAP) || event.getCn().equals(MASHUP_MAP)) {
            // Keys are split at dots, so "a1.name" gives id "a1" and field "name"; each key is
            // expected to contain a dot, as the keys addUrl writes do.
            String[] keys = event.getKey().split(DOT_REGEX);
            String id = keys[0];
            switch (event.getOp()) {
            case ITEM_ADDED:
            case ITEM_CHANGED:
                UrlInfo urlInfo = null;
                // The entry is created on the first field seen for an id, whatever order the
                // fields arrive in.
                if (urlInfoMap.containsKey(id)) {
                    urlInfo = urlInfoMap.get(id);
                } else {
                    urlInfo = new UrlInfo(id);
                    urlInfoMap.put(id, urlInfo);
                }
                // A data field, or any other unknown field, is stored nowhere but still leads to
                // the completeness check below.
                String param = keys[1];
                if (param.equals("name")) {
                    urlInfo.setName(event.getStringValue());
                } else if (param.equals("url")) {
                    urlInfo.setUrl(event.getStringValue());
                } else if (param.equals("owner")) {
                    urlInfo.setOwner(event.getStringValue());
                } else if (param.equals("embed")) {
                    urlInfo.setEmbed(event.getBooleanValue());
                }
                // Listeners hear of a link only once UrlInfo reports it complete, and again on
                // each later field change.
                if (urlInfo.isComplete()) {
                    for (UrlShareListener listener : listeners) {
                        listener.onUrlChanged(event.getSid(), id, urlInfo);
                    }
                }
                break;
            case ITEM_REMOVED:
                // clean out the item
                if (urlInfoMap.containsKey(id)) {
                    urlInfoMap.remove(id);
                    for (UrlShareListener listener : listeners) {
                        listener.onUrlRemoved(event.getSid(), id);
                    }
                }
                break;
            case CONTAINER_REMOVED:
                // remove everything
                urlInfoMap.clear();
                for (UrlShareListener listener : listeners) {
                    listener.onUrlsCleared(event.getSid());
                }
                break;
            default:
                break;
            }
        }

    }
}
