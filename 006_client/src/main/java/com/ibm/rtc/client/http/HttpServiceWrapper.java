/*
 * Wraps an Apache HttpClient 4 DefaultHttpClient bound to one server URL and sends GET, PUT, POST
 * and DELETE requests to it, returning results as HttpResponseWrapper objects. The constructor
 * sets up a pooled connection manager, an SSL socket factory backed by the platform's default
 * trust store, fixed timeouts and a response interceptor that trims some Set-Cookie values. The
 * synchronous execute overloads build an HttpRequestBase (form-encoded or multipart for POST) and
 * end in execute(HttpRequestBase, Map, boolean), which sends it and reads the body according to
 * its content type. One overload instead passes a file upload to a shared asynchronous engine.
 * Cookies live in the client's cookie store, which the synchronous path, the hand-built Cookie
 * header of the async path and the two inner interceptor classes all use.
 */
package com.ibm.rtc.client.http;

import com.ibm.rtc.client.http.nio.AsyncHttpRequestWrapper;
import com.ibm.rtc.client.http.nio.HttpCoreConnectionEngine;
import com.ibm.rtc.client.rtc4web.ThreadPoolUpdater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.params.CookieSpecPNames;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpServiceWrapper {
    /**
     * The four HTTP verbs createRequest can build; only POST ever gets a form or multipart body.
     */
    public static enum Method{
        POST,PUT,DELETE,GET
    }
    /**
     * Shared pooled client for all synchronous sends; shutdown sets it to null, after which no
     * request can go through this instance.
     */
    DefaultHttpClient client = null;
    /**
     * Headers of the most recent request sent (the request's, not the response's), stored after
     * each send; null until the first send.
     */
    private Header[] lastHeaders = null;
    /**
     * Engine for the asynchronous upload overload; fetched in the constructor when async is
     * enabled, otherwise on the first upload.
     */
    private HttpCoreConnectionEngine asyncClient = null;
    /**
     * Map handed out by getLastHeaders; entries from earlier requests stay unless a later request
     * has a header with the same name.
     */
    Map<String,String> lastHeadersMap=new ConcurrentHashMap<String,String>();
    private final static Logger logger = Logger.getLogger(HttpServiceWrapper.class.getName());
    /**
     * Used when a response has no Content-Type, so that such a body is read as a string.
     */
    private final static BasicHeader contentTypeText = new BasicHeader("Content-Type","text");
    /**
     * Parsed server address; its host and port also form the cookie origin in RequestAddCookies.
     */
    private URL serverUrl;
    /**
     * These cookie interceptors are attached only to asynchronous upload requests, not to client.
     */
    private HttpRequestInterceptor reqInterceptor;
    private HttpResponseInterceptor respInterceptor;
    
    public HttpServiceWrapper(String serverUrl) throws MalformedURLException{
        this(serverUrl, false);
    }
    
    /**
     * Order matters: the scheme registry and pool limits must exist before the
     * ThreadSafeClientConnManager is built, and the client must exist before its parameters and
     * interceptors are set. A URL that cannot be parsed throws MalformedURLException before
     * anything else is created.
     */
    public HttpServiceWrapper(String serverUrl, boolean enableAsync) throws MalformedURLException{
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Initializing HttpServiceWrapper serverName[" + serverUrl + "]");}
        this.serverUrl = new URL(serverUrl);
        
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only an https server URL gets an https scheme. It is registered on the URL's explicit
        // port or, when none is given (getPort returns -1), on the protocol default, 443.
        if (this.serverUrl.getProtocol().equalsIgnoreCase("https"))
        {
            SSLSocketFactory socketFactory = getSSLSocketFactory();
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            int port = this.serverUrl.getPort();
            if (port == -1) {
                port = this.serverUrl.getDefaultPort(); 
            }
            schemeRegistry.register(new Scheme("https", socketFactory, port));
            
        }
        // Plain http is registered in every case, fixed at port 80.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        // ******* connection pooling [start]
        
        int maxConnsPerRouteillegalarg = Integer.parseInt("8");
        // Pool limits: at most 16 connections in total and 8 per route.
        int maxConns        = Integer.parseInt("16");
                      
        ConnManagerParams.setMaxTotalConnections(params, maxConns);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnsPerRouteillegalarg));
                
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        
        // *******[end]
        
        client = new DefaultHttpClient(cm,params);
        // Requests built with a relative URL go to this host; a port of -1 leaves the port to the
        // registered scheme's default.
        client.getParams().setParameter(ClientPNames.DEFAULT_HOST, new HttpHost(this.serverUrl.getHost(), this.serverUrl.getPort(), this.serverUrl.getProtocol()));
        client.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        // Cookies are sent in a single Cookie header and handled by browser-compatible cookie
        // rules.
        client.getParams().setParameter(CookieSpecPNames.SINGLE_COOKIE_HEADER,true);
        client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,"Apache-HttpClient/release");
        // The connect timeout and the read timeout are both 120000 ms, two minutes.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 120000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 120000);
        // Index 0 puts this interceptor ahead of those already on the client, so they see the
        // trimmed headers. Each Set-Cookie value containing ImageId or time (case-sensitive) is
        // removed and re-added, cut just after its first slash. For example, ImageId=x; Path=/a/b
        // becomes ImageId=x; Path=/. A value with no slash comes back empty, because indexOf
        // returns -1 and substring(0, 0) is taken.
        client.addResponseInterceptor(new HttpResponseInterceptor(){
          
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                
                HeaderIterator headers = response.headerIterator("Set-Cookie");
                ArrayList<Header> cookies = new ArrayList<Header>();
                while(headers.hasNext())
                {
                    Header h = headers.nextHeader();
                    
                    // we need to process cookies with 'photo' or time/date
                    if(h.getValue().contains("ImageId")  || h.getValue().contains("time"))
                    {
                        cookies.add(h);
                    }
                }
                
                if(!cookies.isEmpty())
                {
                    // now process the cookies
                    for(Header h: cookies)
                    {
                        // first remove the cookie
                        response.removeHeader(h);
                        // re-add the cookie
                        response.addHeader(h.getName(), h.getValue().substring(0, h.getValue().indexOf("/")+1)); // add the cookie until /
                    }
                }
                
            }}, 0);
        
        ((DefaultHttpClient)getClient()).setTargetAuthenticationHandler(new AuthenticationHandler() {
            
            @Override
            public AuthScheme selectScheme(Map<String, Header> arg0, HttpResponse arg1,
                                           HttpContext arg2) throws AuthenticationException {
                // not implemented
                return null;
            }
            
            // Target authentication is switched off: this always answers false, so a 401 response
            // goes back to the caller as it is instead of starting a challenge exchange.
            @Override
            public boolean isAuthenticationRequested(HttpResponse arg0, HttpContext arg1) {
                // not implemented
                return false;
            }
            
            @Override
            public Map<String, Header> getChallenges(HttpResponse arg0, HttpContext arg1) throws MalformedChallengeException {
                // not implemented
                return null;
            }
        });
        
        // Kept for the asynchronous upload path only; they are not registered on client.
        reqInterceptor = new RequestAddCookies();
        respInterceptor = new ResponseProcessCookies(); 
        
        // With async enabled the shared engine instance is fetched now; otherwise the upload
        // overload fetches it on first use.
        if (enableAsync)
        {
        asyncClient = HttpCoreConnectionEngine.getInstance();
        }
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("DefaultHttpClient parameter list "
                          + CoreProtocolPNames.HTTP_CONTENT_CHARSET + "[" + 
                          client.getParams().getParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET) + "]," +
                          "CookieSpecPNames.SINGLE_COOKIE_HEADER[true]," + 
                          "ClientPNames.COOKIE_POLICY[CookiePolicy.BROWSER_COMPATIBILITY]");
        }
    }
    
    /**
     * Builds a TLS context whose trust manager forwards every check to the platform default X509
     * trust manager, then wraps that context as an HttpClient socket factory. The default manager
     * comes from a TrustManagerFactory initialised with a null KeyStore. Any exception is printed
     * and null is returned.
     */
    private SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory ssf = null;
        //Create a trust manager that validates certificate chains against the default trust store
        try {
            
            SSLContext sslContext = SSLContext.getInstance("TLS");
            
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // Takes the factory's first manager and casts it to X509TrustManager; a manager of
            // another type would raise ClassCastException, which the outer catch handles.
            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            
            TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    
                    @Override
                    public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                                                                                       throws CertificateException {
                        defaultTrustManager.checkClientTrusted(arg0, arg1);
                        
                    }
                    
                    @Override
                    public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                                                                                       throws CertificateException {
                        defaultTrustManager.checkServerTrusted(arg0, arg1);
                        
                    }
                    
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return defaultTrustManager.getAcceptedIssuers();
                    }
                }
              };
            
            
            // Null key managers and a null random source leave both to the JSSE defaults.
            sslContext.init(null, trustAllCerts, null);
            
            // If the loaded HttpClient library lacks the SSLSocketFactory(SSLContext) constructor,
            // the NoSuchMethodError falls back to SelfSignedSSLSocketFactory. That factory is
            // built over an empty, freshly loaded key store and still creates its sockets from the
            // same context.
            try {
                ssf = new SSLSocketFactory(sslContext);
                
            } catch(NoSuchMethodError e){
                
                try {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(null, null);
                    ssf = new SelfSignedSSLSocketFactory(sslContext, trustStore, (X509TrustManager) trustAllCerts[0]);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssf;
    }
    
    /**
     * The parent is built from a key store, but every socket comes from the given SSLContext, so
     * trust decisions stay with that context's trust manager. Only the NoSuchMethodError fallback
     * in getSSLSocketFactory creates one.
     */
    public class SelfSignedSSLSocketFactory extends SSLSocketFactory    
    {
        SSLContext sslContext = null;
        public SelfSignedSSLSocketFactory(SSLContext sslContext, KeyStore truststore, X509TrustManager tm)
                                                                                                throws NoSuchAlgorithmException,
                                                                                                       KeyManagementException,
                                                                                                       KeyStoreException,
                                                                                                       UnrecoverableKeyException
        {
            
            super(truststore);
            this.sslContext = sslContext;
        }
        
        /**
         * Both socket-creating overrides use the stored context's socket factory, whether layering
         * TLS over an existing socket or creating an unconnected one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                                                                                           throws IOException,
                                                                                                  UnknownHostException
        {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
        
        @Override
        public Socket createSocket()
                                    throws IOException
        {
            return sslContext.getSocketFactory().createSocket();
        }
        
    }
    
    /**
     * Searches the client's cookie store by name, ignoring case; returns true on the first match
     * and false for an empty store.
     */
    public boolean containsCookie(String cookieName){
        boolean found = false;
        List<Cookie> cookies = client.getCookieStore().getCookies();
        for(Cookie cookie:cookies){
            if (cookie.getName().equalsIgnoreCase(cookieName)) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Matches only header elements (the comma-separated parts) named charset, not parameters after
     * a semicolon, so text/html; charset=utf-8 yields null. Also returns null when no content-type
     * header exists.
     */
    protected String getCharSet(HttpResponse response) {
        String charSet=null;
        Header header = response.getFirstHeader("content-type");
        if(header!=null){
            HeaderElement[] elements = header.getElements();
            for(HeaderElement element:elements){
                if(element.getName().equalsIgnoreCase("charset")){
                    charSet=element.getValue();
                    break;
                }
            }
        }
        return charSet;
    }
    
    /**
     * Convenience overloads: no form fields, no files, and the body is read into the wrapper.
     */
    public HttpResponseWrapper execute(Method method, String url,Map<String,String> headers) throws IOException {
        return execute(method, url, null, null,headers);
    }
    public HttpResponseWrapper execute(Method method, String url, String[] headerNames, String headerValues[],Map<String,String> headers) throws IOException {
        return execute(method, url, headerNames, headerValues, null, headers);
    }
    
    public HttpResponseWrapper execute(Method method, String url, String[] headerNames, String headerValues[],File[] files,
                                       Map<String,String> headers) throws IOException {
        return execute(method, url, headerNames, headerValues, files, headers, true);
    }
    
    /**
     * Same as <code>execute</code> method, but when <code>includeResponseContent</code>
     * is false the response body is not read into the returned wrapper.
     */
    public HttpResponseWrapper execute(Method method, String url, String[] headerNames, String headerValues[],File[] files,
                                       Map<String,String> headers, boolean includeResponseContent) throws IOException {
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.entering(this.getClass().getName(), "execute");
        }
        
        HttpResponseWrapper responseContent = null;
        
        // Form fields and files are applied only for POST; for the other verbs they are ignored.
        HttpRequestBase uriMethod = createRequest(method, url);
        
        if(method.equals(Method.POST)){
            uriMethod = this.constructPost((HttpPost)uriMethod, headerNames, headerValues);
            // With files, the URL-encoded entity from constructPost is replaced by a multipart
            // one. It repeats the same fields as UTF-8 text parts and adds every file under the
            // part name file. For example, field a=1 plus two files gives three parts.
            if(files!=null && files.length>0){
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null,Charset.forName("UTF-8"));
                addFormParts(entity, headerNames, headerValues);
                for (File file:files){
                    entity.addPart("file", new FileBody(file));
                }
                ((HttpPost)uriMethod).setEntity(entity);
            }
        }
        
        responseContent = execute(uriMethod, headers, includeResponseContent);
        
        return responseContent;
    }
    
    /**
     * Like the file-array overload, but a single stream becomes the part named fileFieldName,
     * which is also its file name. The multipart entity uses the default constructor, and the body
     * is always read.
     */
    public HttpResponseWrapper execute(Method method, String url, String[] headerNames, String headerValues[],InputStream file,String fileFieldName,
                                       Map<String,String> headers) throws IOException {
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.entering(this.getClass().getName(), "execute");
        }
        
        HttpResponseWrapper responseContent = null;
        
        HttpRequestBase uriMethod = createRequest(method, url);
        
        if(method.equals(Method.POST)){
            uriMethod = this.constructPost((HttpPost)uriMethod, headerNames, headerValues);
            if(file!=null){
                MultipartEntity entity = new MultipartEntity();
                addFormParts(entity, headerNames, headerValues);
                entity.addPart(fileFieldName, new InputStreamBody(file, fileFieldName));
                ((HttpPost)uriMethod).setEntity(entity);
            }
        }
        
        responseContent = execute(uriMethod, headers, true);
        
        return responseContent;
    }
    
    /**
     * Core synchronous send: caller headers are set, the request runs on the shared client, its
     * own headers are stored for getLastHeaders, and the body is read according to Content-Type.
     */
    public HttpResponseWrapper execute(HttpRequestBase request, Map<String,String> headers, boolean includeResponseContent) throws IOException {
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.entering(this.getClass().getName(), "execute");
        }
        
        HttpResponse response = null;
        HttpResponseWrapper responseContent = null;
        
        try{
            this.addHeadersToRequest(headers, request);
            
            if(logger.isLoggable(Level.FINEST))  {
                logHeaders("Request", request.getAllHeaders());}
            
            response= client.execute(request);
            setHeaders(request.getAllHeaders());
            
            responseContent=new HttpResponseWrapper(response);
            
            if(logger.isLoggable(Level.FINEST)) {
                logHeaders("Response", response.getAllHeaders());
            }
            
            if(includeResponseContent) {
                // The body is handled by substrings of Content-Type. Image or multipart types are
                // kept as bytes, and json, text or html types as a string. Any other type, such as
                // application/octet-stream, leaves the body unread. A missing header counts as
                // text.
                Header header = response.getFirstHeader("Content-Type");
                if(header==null) {
                    header=contentTypeText;
                }
                
                if (header != null) {
                    
                    if(header.getValue().contains("image") || header.getValue().contains("multipart")) {
                        // there is no charset for image type headers
                        responseContent.setBodyBytes(EntityUtils.toByteArray(response.getEntity()));
                    } else if(header.getValue().contains("json") || header.getValue().contains("text") || header.getValue().contains("html")) {
                        // The string is decoded with the charset the entity declares, otherwise
                        // with the library default.
                        responseContent.setBody(EntityUtils.toString(response.getEntity()));
                    }
                }
            }
        }
        finally{
            // Consuming the entity frees the pooled connection. When includeResponseContent is
            // false nothing is consumed here, so the caller has to consume the entity to return
            // the connection; only 8 are allowed per route.
            if(response!=null && response.getEntity()!=null && includeResponseContent){
                response.getEntity().consumeContent();
            }
        }
        if(logger.isLoggable(Level.FINEST)) {
            logger.exiting(this.getClass().getName(), "execute");
        }
        return responseContent;
        
    }
    
    /**
     * Streams a raw body of the given content type and length, where a negative length means
     * unknown. Only POST is accepted; any other verb throws IOException before anything is sent.
     * No caller headers are added, and the response body is read.
     */
    public HttpResponseWrapper execute(Method method,String postContentType, String url, InputStream body, long length) throws IOException {
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.entering(this.getClass().getName(), "execute");
        }
        HttpResponseWrapper responseContent = null;
        
        if(method.equals(Method.POST)){
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", postContentType);
            post.setEntity(new InputStreamEntity(body, length));
            responseContent = this.execute(post, null, true); 
        }
        else {
            throw new IOException("Expected POST for posting input stream");
        }
        
        
        return responseContent;
        
    }
    
    /**
     * Asynchronous upload: builds the request the same way as the synchronous path, with the file
     * in a part named fileupload. Because this request bypasses client, the cookie store is copied
     * into a Cookie header by hand. The request then goes to the shared HttpCoreConnectionEngine
     * together with handler and the cookie interceptors.
     */
    public void execute(Method method, String url, String[] headerNames,String[] headerValues, File fileToUpload,
                        ThreadPoolUpdater handler, Map<String,String> headers) throws IOException {
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.entering(this.getClass().getName(), "execute");
        }
        AsyncHttpRequestWrapper uploadRequest;
        HttpRequestBase uriMethod = createRequest(method, url);
        
        if(method.equals(Method.POST)){
            HttpPost post = (HttpPost)uriMethod;
            // constructPost returns the same object, so setting the multipart entity on post
            // replaces the form entity on uriMethod.
            uriMethod = this.constructPost(post, headerNames, headerValues);
            if(fileToUpload!=null){
                MultipartEntity entity = new MultipartEntity();
                addFormParts(entity, headerNames, headerValues);
                entity.addPart("fileupload", new FileBody(fileToUpload));
                post.setEntity(entity);
            }
        }
        
        this.addHeadersToRequest(headers, uriMethod);
        
        List<Cookie> ca = client.getCookieStore().getCookies();
        StringBuffer sb = new StringBuffer();
        
        // Each cookie is written as name=value; with no space, for example a=1;b=2;. An empty
        // store still sets an empty Cookie header. Because it is set after the caller's headers,
        // it replaces any Cookie header they supplied.
        for(Cookie c : ca)
        {
            sb.append(c.getName())
                            .append('=')
                            .append(c.getValue())
                            .append(';');
        }
        uriMethod.setHeader("Cookie", sb.toString());
        
        if(logger.isLoggable(Level.FINEST))  {
            logHeaders("Request", uriMethod.getAllHeaders());
        }
        uploadRequest = new AsyncHttpRequestWrapper(this.serverUrl,uriMethod,handler);
        uploadRequest.setHttpRequestInterceptor(reqInterceptor);
        uploadRequest.setHttpResponseInterceptor(respInterceptor);
        // Fetched here when the constructor ran without async.
        if (asyncClient == null) {
            asyncClient = HttpCoreConnectionEngine.getInstance();
        }
        asyncClient.execute(uploadRequest);
        // The stored last headers include the hand-built Cookie header.
        this.setHeaders(uriMethod.getAllHeaders());
        if(logger.isLoggable(Level.FINEST)) {
            logger.exiting(this.getClass().getName(), "execute");
        }
    }
    
    /**
     * setHeader replaces any existing header with the same name; a null map adds nothing.
     */
    private void addHeadersToRequest(Map<String,String> headers, HttpRequestBase uriMethod){
        if(headers!=null){
            for(Entry<String, String> header: headers.entrySet()){
                uriMethod.setHeader(header.getKey(), header.getValue());
            }
        }
    }
    
    /**
     * Pairs headerNames[i] with headerValues[i], so headerValues must be at least as long, and
     * skips null values. The pairs become a UTF-8 URL-encoded form body. A null headerNames leaves
     * the request without a body, while all-null values still give an empty form body.
     */
    private HttpPost constructPost(HttpPost method,String[] headerNames, String headerValues[]) throws UnsupportedEncodingException{
        List<NameValuePair> nvps = null;
        if(headerNames!=null){
            nvps= new ArrayList<NameValuePair>();
            for (int i = 0; i < headerNames.length; i++) {
                if(headerValues[i]!=null){
                    nvps.add(new BasicNameValuePair(headerNames[i], headerValues[i]));
                }
            }
        }
        if(nvps!=null){
            method.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        }
        return method;
    }
    
    /**
     * Same pairing and null skipping as constructPost, but each field becomes a UTF-8 text part of
     * the multipart entity.
     */
    private void addFormParts(MultipartEntity entity, String[] headerNames, String headerValues[]) throws UnsupportedEncodingException{
        if(headerNames!=null){
            for (int i = 0; i < headerNames.length; i++) {
                if(headerValues[i]!=null){
                    entity.addPart(headerNames[i], new StringBody(headerValues[i], Charset.forName("UTF-8")));
                }
            }
        }
    }
    
    private void setHeaders(Header headers[]) {
        this.lastHeaders=headers;
    }
    
    /**
     * Returned as Object; callers cast it to DefaultHttpClient, as the constructor does.
     */
    public Object getClient(){
        return client;
    }
    
    public CookieSpecRegistry getCookieSpecRegistry(){
        return client.getCookieSpecs();
    }
    
    public void addResponseInterceptor(HttpResponseInterceptor responseInterceptor){
        client.addResponseInterceptor(responseInterceptor);
    }
    
    /**
     * Removal goes by class, so every interceptor of the same class is removed, not only this
     * instance.
     */
    public void removeResponseInterceptor(HttpResponseInterceptor responseInterceptor){
        client.removeResponseInterceptorByClass(responseInterceptor.getClass());
    }
    
    /**
     * Synchronized so that concurrent interceptor callbacks add their lists one at a time. A
     * cookie with the same name, domain and path replaces the stored one. Nothing is stored once
     * shutdown has cleared client, and the list must not be null.
     */
    public synchronized void setCookies(List<Cookie> cookies) {
        if (!cookies.isEmpty()) {
            for (Cookie cookie : cookies) {
                if(client != null) {
                    client.getCookieStore().addCookie(cookie);
                }
            }
        }
    }
    
    
    /**
     * Copies the stored request headers into the shared map and returns that live map. It must
     * follow at least one send, since lastHeaders is null before then. For repeated header names
     * the last value wins.
     */
    public Map<String,String> getLastHeaders() {
        // create a map of last headers for users
        for(Header header: this.lastHeaders)
        {
            lastHeadersMap.put(header.getName(), header.getValue());
        };
        
        return lastHeadersMap;
    }
    
    /**
     * Returns a new request of the given verb for url, which may be relative to the default host
     * set in the constructor.
     */
    public HttpRequestBase createRequest(Method method, String url){
        switch (method) {
        case POST:
            return new HttpPost(url);
        case PUT:
            return new HttpPut(url);
        case DELETE:
            return new HttpDelete(url);
        case GET:
            return new HttpGet(url);
        default:
            return null;
        }
    }
    
    /**
     * free up any resources being held by this instance
     */
    public void shutdown() {
        // After this, any send through client fails because the field is null; the async engine is
        // shut down if one was fetched.
        client = null;
        if(asyncClient != null) {
            asyncClient.shutdown();
        }
        asyncClient = null;
    }
    
    private void logHeaders(String message, Header headers[]) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Logging " + message + " :");
            for (int i = 0; i < headers.length; i++) {
                String name = headers[i].getName();
                // cookie and credential values are not written to the log
                boolean sensitive = name.equalsIgnoreCase("Cookie")
                                || name.equalsIgnoreCase("Set-Cookie")
                                || name.equalsIgnoreCase("Authorization");
                logger.finest(name + 
                              ": [" + 
                              (sensitive ? "***" : headers[i].getValue()) + 
                              "]");
            }
        }    
    }
    
    /**
     * Reads cookies from the Set-Cookie (and, for versioned cookie specs, Set-Cookie2)
     * response headers and adds them to the client's cookie store.
     */
    class ResponseProcessCookies implements HttpResponseInterceptor
    {
        /**
         * Parses each header with cookieSpec against the origin, then validates the cookies
         * collected so far and logs accepted and rejected names. A header that fails parsing is
         * logged and skipped. The returned list holds every parsed cookie, whatever the validation
         * result.
         */
        private List<Cookie> processCookies(HeaderIterator it, final CookieSpec cookieSpec, final CookieOrigin cookieOrigin) {
            List<Cookie>cookies = new ArrayList<Cookie>();
            while (it.hasNext()) {
                Header headerCookie = it.nextHeader();
                try {
                    cookies.addAll(cookieSpec.parse(headerCookie, cookieOrigin));
                    for(Cookie cookie: cookies) {
                        try {
                            cookieSpec.validate(cookie, cookieOrigin);
                            if(logger.isLoggable(Level.FINEST)) {
                                logger.finest("Cookie accepted: \"" 
                                              + cookie.getName() + "\". ");
                            }
                        } catch (MalformedCookieException exValidate) {
                            logger.warning("Cookie rejected: \"" + 
                                           cookie.getName() + "\". " + 
                                           exValidate.getMessage());
                        }
                    }
                } catch (MalformedCookieException exParse) {
                    logger.warning("Invalid cookie header: \"" + 
                                   headerCookie + "\". " + 
                                   exParse.getMessage());
                }
            }
            return cookies;
        }
        
        /**
         * Reads back the spec and origin that RequestAddCookies put in the context and returns
         * early when there is no origin. Otherwise it stores the Set-Cookie cookies through
         * setCookies, and for a spec version above 0 the Set-Cookie2 cookies too.
         */
        public void process(
                            final HttpResponse response, 
                            final HttpContext context) throws HttpException, IOException {
            if (response == null) {
                throw new IllegalArgumentException("HTTP request may not be null");
            }
            if (context == null) {
                throw new IllegalArgumentException("HTTP context may not be null");
            }
            // intercept cookie
            CookieSpec cookieSpec = (CookieSpec) context.getAttribute(ClientContext.COOKIE_SPEC);
            CookieOrigin cookieOrigin = (CookieOrigin) context.getAttribute(ClientContext.COOKIE_ORIGIN);
            if (cookieOrigin == null) {
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("CookieStore not available in HTTP context");
                }
                return;
            }
            
            HeaderIterator respCookies = response.headerIterator("Set-Cookie");
            List<Cookie>cookies = processCookies(respCookies, cookieSpec, cookieOrigin);
            setCookies(cookies);
            if (cookieSpec.getVersion() > 0) {
                respCookies = response.headerIterator("Set-Cookie2");
                cookies = processCookies(respCookies, cookieSpec, cookieOrigin);
                setCookies(cookies);
            }
        }
    }
    
    /**
     * Puts the cookie spec and a cookie origin built from the server URL into the
     * HTTP context of a request.
     */
    
    class RequestAddCookies implements HttpRequestInterceptor
    {
        
        public RequestAddCookies(){
        }
        
        public void process(
                            final HttpRequest request, 
                            final HttpContext context) throws HttpException, IOException {
            if (request == null) {
                throw new IllegalArgumentException("HTTP request may not be null");
            }
            if (context == null) {
                throw new IllegalArgumentException("HTTP context may not be null");
            }
            
            // if request is a CONNECT request, no need to process cookie.
            if(request.getRequestLine().getMethod()
                            .equalsIgnoreCase("CONNECT")) {
                // CONNECT requests return here without setting a spec or origin, so
                // ResponseProcessCookies returns early for them.
                return;
            }
            // Only the path of this URI goes into the origin. For a request that is not an
            // HttpUriRequest, the request-line target is parsed, and an unparsable one raises
            // ProtocolException.
            URI requestURI=null;
            // extract cookie origin
            if(request instanceof HttpUriRequest) {
                requestURI = ((HttpUriRequest)request).getURI();
            } else {
                try {
                    requestURI = new URI(request.getRequestLine().getUri());
                } catch (URISyntaxException e) {
                    throw new ProtocolException("Invalid request URI: " + 
                                                request.getRequestLine().getUri(), e);
                }
            }
            
            String hostname = serverUrl.getHost();
            
            int port = serverUrl.getPort();
            if (port == -1) {
                port = serverUrl.getDefaultPort();
            }
            
            CookieOrigin cookieOrigin = new CookieOrigin(
                                                         hostname,
                                                         port,
                                                         requestURI.getPath(), 
                                                         true);
            
            // The spec is picked from the client's registry by the request's cookie-policy
            // parameter.
            CookieSpecRegistry cookieSpecRegistry=getCookieSpecRegistry();
            
            if (cookieSpecRegistry == null) {
                logger.warning("CookieSpec registry not available in HTTP context");
                return;
            }
            
            // configure cookie spec
            CookieSpec cookieSpec = cookieSpecRegistry.getCookieSpec(
                                                                     HttpClientParams.getCookiePolicy(request.getParams()),
                                                                     request.getParams());
            // ResponseProcessCookies reads these two attributes back from the same context.
            context.setAttribute(ClientContext.COOKIE_SPEC, cookieSpec);
            // set cookie origin
            context.setAttribute(ClientContext.COOKIE_ORIGIN, cookieOrigin);
        }
    }

}
