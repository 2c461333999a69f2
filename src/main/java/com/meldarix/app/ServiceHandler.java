/*
 * Sends one HTTP request with the Apache client and returns the response body as text, or null
 * when the call throws an IOException.
 */
package com.meldarix.app;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

/** One HTTP call to the provider's web API; the answer's body as text, or null when it fails. */
public class ServiceHandler {

    public static final int GET = 1;
    public static final int POST = 2;

    /**
     * POST sends params as a URL-encoded form body. Any other method value makes a GET. Null
     * params send neither a body nor a query.
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        try {
            HttpUriRequest request;
            if (method == POST) {
                HttpPost post = new HttpPost(url);
                if (params != null) post.setEntity(new UrlEncodedFormEntity(params));
                request = post;
            } else {
                // The params are appended as a UTF-8 query string, for example url +
                // "?username=a&password=b".
                request = new HttpGet(params == null ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8"));
            }
            // A new client is built for every call, so no cookies or connections carry over
            // between calls. The body is read as ISO-8859-1 when the response names no charset.
            return EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity(), "ISO-8859-1");
        } catch (IOException e) {
            return null;
        }
    }
}
