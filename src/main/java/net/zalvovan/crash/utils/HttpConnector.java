/*
 * Sends one HTTP request through Apache HttpClient to a configured URL and returns either the body
 * produced by a ResponseHandler or the raw HttpResponse. The URL, method, encoding, both timeouts
 * and the multi-valued header map sit in fields set by the constructors and setters. Each execute
 * call builds a new DefaultHttpClient, applies the timeouts, picks a request type by an exact,
 * case-sensitive match on the method string, adds the headers, logs the request through ALog and
 * runs it. Map parameters become a form body or query string, while a JSONObject becomes a JSON
 * body. The request that was built is left in the public request field and replaced on every call.
 */
package net.zalvovan.crash.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpConnector {
    public static final String METHOD_DEFAULT            = "POST";
    public static final String ENCODING_DEFAULT          = "UTF-8";
    /**
     * Both timeouts are in milliseconds as HttpConnectionParams expects, so 1000 * 10 gives ten
     * seconds.
     */
    public static final int SO_TIMEOUT_DEFAULT           = 1000 * 10;
    public static final int CONNECTION_TIMEOUT_DEFAULT   = 1000 * 10;
    /**
     * A constant true, so every log call below reaches ALog.i, and request headers, parameters and
     * response bodies all appear in the log.
     */
    public static final Boolean isLogging                = true;

    protected String url;
    protected String method;
    protected String encoding;
    protected int soTimeout;
    protected int connectionTimeout;

    /**
     * Maps a header name to all of its values, so one name can be sent several times; keys are
     * matched by exact case.
     */
    protected Map<String, List<String>> headers;

    /**
     * Null until the first execute call, then holds the last request built; one instance therefore
     * shares it across calls and threads.
     */
    public HttpUriRequest request   = null;

    /**
     * Starts with POST, UTF-8, 10000 ms for both timeouts and no headers.
     */
    public HttpConnector(String url) {
        this.url                = url;
        method                  = METHOD_DEFAULT;
        encoding                = ENCODING_DEFAULT;
        soTimeout               = SO_TIMEOUT_DEFAULT;
        connectionTimeout       = CONNECTION_TIMEOUT_DEFAULT;
        headers                 = new HashMap<String, List<String>>();
    }

    /**
     * The method string must be uppercase to be matched in execute; otherwise the request is sent
     * as GET.
     */
    public HttpConnector(String url, String method) {
        this.url                = url;
        this.method             = method;
        encoding                = ENCODING_DEFAULT;
        soTimeout               = SO_TIMEOUT_DEFAULT;
        connectionTimeout       = CONNECTION_TIMEOUT_DEFAULT;
        headers                 = new HashMap<String, List<String>>();
    }

    /**
     * The encoding is used for form bodies, query strings and JSON bodies.
     */
    public HttpConnector(String url, String method, String encoding) {
        this.url                = url;
        this.method             = method;
        this.encoding           = encoding;
        soTimeout               = SO_TIMEOUT_DEFAULT;
        connectionTimeout       = CONNECTION_TIMEOUT_DEFAULT;
        headers                 = new HashMap<String, List<String>>();
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() {
        return url;
    }

    public void setMethod(String method) {
        this.method = method;
    }
    public String getMethod() {
        return method;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    public String getEncoding() {
        return encoding;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }
    public int getSoTimeout() {
        return soTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
    public int getConnectionTimeout() {
        return connectionTimeout;
    }
    
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
    /**
     * Appends instead of replacing: addHeader("A","1") then addHeader("A","2") leaves A mapped to
     * [1, 2], and both are added to the request. Calling put again for an existing list is
     * harmless because it is the same list.
     */
    public void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if(values == null) values = new ArrayList<String>();
        values.add(value);

        headers.put(name, values);
    }
    /**
     * Drops every value stored under that name.
     */
    public void removeHeaders(String name) {
        headers.remove(name);
    }
    /**
     * If the name was never added, values is null and the toArray call throws
     * NullPointerException.
     */
    public String[] getHeaders(String name) {
        List<String> values = headers.get(name);
        return values.toArray(new String[values.size()]);
    }

    public static void log(String text) {
        if(isLogging) {
            ALog.i(text);
        }
    }
    /**
     * Writes one name=value line per entry and expands List values into one line per element. Any
     * other value is cast to String, so a value that is neither a List nor a String throws
     * ClassCastException.
     */
    public static void log(Map map) {
        if(isLogging && map != null) {
            StringBuffer sb = new StringBuffer();

            Set<String> keys = map.keySet();
            for(String key: keys) {
                Object obj = map.get(key);

                if(obj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<String> values = (List<String>) obj;

                    for(String value: values) {
                        sb.append(key).append("=").append(value).append("\r\n");
                    }
                } else {
                    String value = (String) obj;
                    sb.append(key).append("=").append(value).append("\r\n");
                }
            }

            ALog.i(sb.toString());
        }
    }

    /**
     * Returns whatever the handler makes of the response; httpClient.execute hands the response to
     * the handler and returns its result.
     */
    public String execute(Map<String, String> params, ResponseHandler<String> handler) throws ClientProtocolException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Parameter setting
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);

        // Request Instance making
        if(method.equals("POST")) {
            // Parameters go into a URL-encoded form body, and the helper also adds the headers.
            request = makeHttpPostRequest(params);
        } else if(method.equals("GET")){
            // Parameters are appended to the URL as a query string, and the helper also adds the
            // headers.
            request = makeHttpGetRequest(params);
        } else if(method.equals("PUT")) {
            request = new HttpPut(url);

            // PUT carries the parameters as a form body in the configured encoding.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(makeEntity(params), encoding);
            ((HttpPut) request).setEntity(entity);
        } else if(method.equals("DELETE")) {
            // HttpDelete cannot carry an entity, so the inner subclass is used to send the form
            // body with DELETE.
            request = new HttpDeleteWithBody(url);

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(makeEntity(params), encoding);
            ((HttpDeleteWithBody) request).setEntity(entity);
        } else if(method.equals("HEAD")) {
            // HEAD, OPTIONS and TRACE ignore params completely.
            request = new HttpHead(url);
        } else if(method.equals("OPTIONS")) {
            request = new HttpOptions(url);
        } else if(method.equals("TRACE")) {
            request = new HttpTrace(url);
        } else {
            // Any other method string, including lowercase "post", is sent as GET with a query
            // string.
            request = makeHttpGetRequest(params);
        }

        // Header setting
        if(!method.equals("POST") && !method.equals("GET")) {
            // POST and GET skip this copy because makeHttpPostRequest and makeHttpGetRequest
            // already added the headers.
            Set<String> keys = headers.keySet();
    
            for(String key: keys) {
                List<String> values = headers.get(key);
    
                for(String value: values) {
                    request.addHeader(key,  value);
                }
            }
        }
        
        // Log - Request
        log("[" + method + "] " + url);
        log("=== HTTP Headers ===\r\n");
        log(headers);
        log("=== HTTP Params ===\r\n");
        log(params);
        log("\r\n");

        // Any IOException from connecting or reading propagates to the caller unchanged.
        String responseBody = httpClient.execute(request, handler);

        // Log - Response
        log(responseBody);

        return responseBody;
    }

    /**
     * param을 넣고 호출.
     * 
     * @param params
     * @return HttpResponse
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse execute(Map<String, String> params) throws ClientProtocolException, IOException {
        // Builds the request exactly as the handler-based map overload does but returns the raw
        // HttpResponse. Only the request is logged, so the body stays unread for the caller.
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Parameter setting
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);

        // Request Instance making
        if(method.equals("POST")) {
            request = makeHttpPostRequest(params);
        } else if(method.equals("GET")){
            request = makeHttpGetRequest(params);
        } else if(method.equals("PUT")) {
            request = new HttpPut(url);

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(makeEntity(params), encoding);
            ((HttpPut) request).setEntity(entity);
        } else if(method.equals("DELETE")) {
            request = new HttpDeleteWithBody(url);

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(makeEntity(params), encoding);
            ((HttpDeleteWithBody) request).setEntity(entity);
        } else if(method.equals("HEAD")) {
            request = new HttpHead(url);
        } else if(method.equals("OPTIONS")) {
            request = new HttpOptions(url);
        } else if(method.equals("TRACE")) {
            request = new HttpTrace(url);
        } else {
            request = makeHttpGetRequest(params);
        }

        // Header setting
        if(!method.equals("POST") && !method.equals("GET")) {
            Set<String> keys = headers.keySet();
    
            for(String key: keys) {
                List<String> values = headers.get(key);
    
                for(String value: values) {
                    request.addHeader(key,  value);
                }
            }
        }
        
        // Log - Request
        log("[" + method + "] " + url);
        log("=== HTTP Headers ===\r\n");
        log(headers);
        log("=== HTTP Params ===\r\n");
        log(params);
        log("\r\n");

        // The caller must read or consume the returned entity itself.
        HttpResponse responseBody = httpClient.execute(request);

        return responseBody;
    }

    /**
     * param을 넣고 호출.
     * 
     * @param jsonObject
     * @return String
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String execute(JSONObject jsonObject, ResponseHandler<String> handler) throws ClientProtocolException, IOException {
        // The JSON text is built once and attached only for POST, PUT and DELETE. GET, HEAD,
        // OPTIONS, TRACE and unknown methods send no body, and the JSON then appears only in the
        // log.
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Parameter setting
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);

        // The JSON string is encoded with the configured charset as the raw body.
        StringEntity entity = new StringEntity(jsonObject.toString(), encoding);

        // Request Instance making
        if(method.equals("POST")) {
            request = new HttpPost(url);
            ((HttpPost) request).setEntity(entity);
        } else if(method.equals("GET")){
            request = new HttpGet(url);
        } else if(method.equals("PUT")) {
            request = new HttpPut(url);
            ((HttpPut) request).setEntity(entity);
        } else if(method.equals("DELETE")) {
            request = new HttpDeleteWithBody(url);
            ((HttpDeleteWithBody) request).setEntity(entity);
        } else if(method.equals("HEAD")) {
            request = new HttpHead(url);
        } else if(method.equals("OPTIONS")) {
            request = new HttpOptions(url);
        } else if(method.equals("TRACE")) {
            request = new HttpTrace(url);
        } else {
            request = new HttpGet(url);
        }

        // Header setting
        Set<String> keys = headers.keySet();
        // No builder helper is used on this path, so the headers are copied for every method.
        for(String key: keys) {
            List<String> values = headers.get(key);

            for(String value: values) {
                request.addHeader(key,  value);
            }
        }
        // setHeader runs after the copy and replaces any Content-type header from the map, so the
        // JSON type is always the one sent.
        request.setHeader("Content-type", "application/json");
        
        // Log - Request
        log("[" + method + "] " + url);
        log("=== HTTP Headers ===\r\n");
        log(headers);
        log("=== HTTP Params ===\r\n");
        log(jsonObject.toString());
        log("\r\n");

        String responseBody = httpClient.execute(request, handler);

        // Log - Response
        log(responseBody);

        return responseBody;
    }

    /**
     * param을 넣고 호출.
     * 
     * @param jsonObject
     * @return HttpResponse
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse execute(JSONObject jsonObject) throws ClientProtocolException, IOException {
        // Same request construction as the JSON overload with a handler, but the raw HttpResponse
        // is returned and no response is logged.
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Parameter setting
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);

        StringEntity entity = new StringEntity(jsonObject.toString(), encoding);
        // Request Instance making
        if(method.equals("POST")) {
            request = new HttpPost(url);
            ((HttpPost) request).setEntity(entity);
        } else if(method.equals("GET")){
            request = new HttpGet(url);
        } else if(method.equals("PUT")) {
            request = new HttpPut(url);
            ((HttpPut) request).setEntity(entity);
        } else if(method.equals("DELETE")) {
            request = new HttpDeleteWithBody(url);
            ((HttpDeleteWithBody) request).setEntity(entity);
        } else if(method.equals("HEAD")) {
            request = new HttpHead(url);
        } else if(method.equals("OPTIONS")) {
            request = new HttpOptions(url);
        } else if(method.equals("TRACE")) {
            request = new HttpTrace(url);
        } else {
            request = new HttpGet(url);
        }

        // Header setting
        Set<String> keys = headers.keySet();
        for(String key: keys) {
            List<String> values = headers.get(key);

            for(String value: values) {
                request.addHeader(key,  value);
            }
        }
        request.setHeader("Content-type", "application/json");
        
        // Log - Request
        log("[" + method + "] " + url);
        log("=== HTTP Headers ===\r\n");
        log(headers);
        log("=== HTTP Params ===\r\n");
        log(jsonObject.toString());
        log("\r\n");

        HttpResponse responseBody = httpClient.execute(request);

        return responseBody;
    }
    
    /**
     * POST Method.
     * 
     * @param params
     * @return
     * @throws UnsupportedEncodingException
     */
    protected HttpPost makeHttpPostRequest(Map<String, String> params) throws UnsupportedEncodingException {
        // The headers are added here, and execute relies on this to avoid adding them twice for
        // POST.
        HttpPost httpRequest = new HttpPost(url);

        Set<String> keys = headers.keySet();
        for(String key: keys) {
            List<String> values = headers.get(key);

            for(String value: values) {
                httpRequest.addHeader(key,  value);
            }
        }

        // An empty or null params map gives an empty form body.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(makeEntity(params), encoding);
        httpRequest.setEntity(entity);

        return httpRequest;
    }

    /**
     * GET Method.
     * 
     * @param params
     * @return
     * @throws MalformedURLException
     */
    protected HttpGet makeHttpGetRequest(Map<String, String> params) throws MalformedURLException {
        // Only the query string changes; the URL itself comes from the url field.
        String urlString = appendQueryToUrl(makeEntity(params));
        HttpGet httpRequest = new HttpGet(urlString);

        Set<String> keys = headers.keySet();
        for(String key: keys) {
            List<String> values = headers.get(key);

            for(String value: values) {
                httpRequest.addHeader(key,  value);
            }
        }

        return httpRequest;
    }

    /**
     * Entity 빌드
     * 
     * @param params
     * @return
     */
    protected List<BasicNameValuePair> makeEntity(Map<String, String> params) {
        // Returns an empty list, never null, when params is null. Pair order follows the map's
        // iteration order, so a HashMap gives no fixed order.
        List<BasicNameValuePair> entity = new ArrayList<BasicNameValuePair>();

        if(params != null) {
            Set<String> keys = params.keySet();
    
            for(String key: keys) {
                entity.add(new BasicNameValuePair(key, params.get(key)));
            }
        }

        return entity;
    }

    private String appendQueryToUrl(List<BasicNameValuePair> paramList) throws MalformedURLException {
        String urlString = url;

        if(paramList != null) {
            // new URL throws MalformedURLException for a URL without a known protocol, and that
            // exception reaches the execute caller.
            String query = new URL(url).getQuery();

            if(query != null) {
                urlString = url.concat("&").concat(URLEncodedUtils.format(paramList, encoding));
            } else {
                urlString = url.concat("?").concat(URLEncodedUtils.format(paramList, encoding));
            }
        }

        return urlString;
    }

    /**
     * An inner, non-static class, so every instance needs an enclosing HttpConnector. Extending
     * HttpEntityEnclosingRequestBase lets DELETE carry a body.
     */
    class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        public static final String METHOD_NAME = "DELETE";
        /**
         * HttpClient puts this value in the request line.
         */
        public String getMethod() {
            return METHOD_NAME;
        }

        public HttpDeleteWithBody(final String uri) {
            super();
            // URI.create throws IllegalArgumentException for a string that is not a valid URI.
            setURI(URI.create(uri));
        }

        public HttpDeleteWithBody(final URI uri) {
            super();
            setURI(uri);
        }
        /**
         * Leaves the URI unset, so setURI must be called before the request is executed.
         */
        public HttpDeleteWithBody() {
            super();
        }
    }
}
