/*
 * Base class for Volley requests to the hub. At construction it resolves the endpoint URL through
 * ElbedorHub. Each time Volley asks for headers it attaches the user-agent and language headers
 * plus any token headers the subclass chose. It sends the request object itself as JSON and parses
 * the reply into the typed response class with Gson. Subclasses pick the HTTP method, the API
 * path, the response class and the three header flags, and any @Expose fields they declare become
 * the body. The inner RetryPolicy reaches the request's hub: an HTTP 403 makes it invalidate the
 * access token and retry, while other failures retry with a doubling timeout.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * responseTypeClass must be the concrete response class, because Gson needs a runtime Class to
 * build the object once the type parameter has been erased.
 */
public abstract class ElbedorHubRequest<ResponseType extends ElbedorHubResponse> extends Request<ResponseType> {
    
    protected static final String HEADER_USERAGENT_KEY = "User-Agent";
    protected static final String HEADER_USERAGENT_VALUE_TEMPLATE = "%1$s"; // userAgent
    
    protected static final String HEADER_ACCEPTLANGUAGE_KEY = "Accept-Language";
    /**
     * Takes two arguments, so getLang() "en" and getLocale() "en-US" would give "en, en-US".
     */
    protected static final String HEADER_ACCEPTLANGUAGE_VALUE_TEMPLATE = "%1$s, %2$s"; // lang, locale 
    
    protected static final String HEADER_INTERFACELANGUAGE_KEY = "Elbedor-Interface-Language";
    protected static final String HEADER_INTERFACELANGUAGE_VALUE_TEMPLATE = "%1$s"; // elbedor lang
    
    protected static final String HEADER_AUTHORIZATION_KEY = "Authorization";
    
    /**
     * addAuthorizationHeader here uses this template, while a subclass can use the refresh
     * template instead.
     */
    protected static final String HEADER_AUTHORIZATION_VALUE_ACCESS_TOKEN_TEMPLATE = "Bearer %1$s"; // authToken
    protected static final String HEADER_AUTHORIZATION_VALUE_REFRESH_TOKEN_TEMPLATE = "Refresh %1$s"; // authToken
    
    protected static final String HEADER_DEVICETOKEN_KEY = "Elbedor-Device-Token";

    protected static final String HEADER_APPINSTALLATIONTOKEN_KEY = "Elbedor-AppInstallation-Token";

    /**
     * These flags are set once in the constructor and read by getHeaders on every call; a false
     * flag skips both the header and its token check.
     */
    private boolean haveAuthorizationHeader;
    private boolean haveDeviceTokenHeader;
    private boolean haveAppInstallationTokenHeader;

    /**
     * May be null, in which case deliverResponse drops the parsed response.
     */
    private Response.Listener<ResponseType> listener;
    private Class<ResponseType> responseTypeClass;
    private Gson gson ;
    /**
     * The same singleton the constructor used to build the URL; the inner RetryPolicy reads it as
     * well.
     */
    protected ElbedorHub hub;

    /**
     * RetryPolicy.retry treats a 403 as a rejected access token rather than as an ordinary
     * failure.
     */
    protected static final int HTTP_STATUS_CODE_AUTHTOKEN_INVALID = 403;

    /**
     * Sends all three token headers by default, so getHeaders throws AuthFailureError unless the
     * hub can supply an access token, a device token and an app installation token.
     */
    protected ElbedorHubRequest(int requestMethod, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener) {
        this(requestMethod, apicall, responseTypeClass, listener, errorListener, true, true, true);
    }

    protected ElbedorHubRequest(int requestMethod, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {

        // The URL is fixed when the request is built, so ElbedorHub must be ready by then.
        super(requestMethod, ElbedorHub.getInstance().getHubUrl(apicall), errorListener);
        // Logs Volley's integer method code, for example 0 for GET, together with the resolved
        // URL.
        Logger.i("ElbedorHubRequest", requestMethod + ": " + ElbedorHub.getInstance().getHubUrl(apicall));

        this.responseTypeClass = responseTypeClass;
        this.listener = listener;

        this.haveAuthorizationHeader = haveAuthorizationHeader;
        this.haveDeviceTokenHeader = haveDeviceTokenHeader;
        this.haveAppInstallationTokenHeader = haveAppInstallationTokenHeader;

        // instantiate gson with annotation strategy
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        // hub is assigned only here because no field can be used before the superclass constructor
        // returns, which is why the call above fetches the instance directly.
        hub = ElbedorHub.getInstance();

        // Each request gets its own policy, so retry counts and timeout growth start fresh for
        // each request and are never shared.
        setRetryPolicy(new RetryPolicy());
    }

    @Override
    protected void deliverResponse(ResponseType response) {
        if( listener != null ) {
            listener.onResponse(response);
        }
    }

    /**
     * Throwing here stops getHeaders before the request is sent, so Volley reports a failure
     * instead of sending the request without a token. The token is read from hub on every call,
     * including the retry that follows a 403.
     */
    protected void addAuthorizationHeader(Map<String, String> headers) throws AuthFailureError {

        String accessToken = hub.getAccessToken();
        // isEmpty treats both null and "" as a missing token.
        if( StringUtils.isEmpty(accessToken)) {
            throw new AuthFailureError("Could not get an access token");
        }

        // For example, the token "abc" yields "Bearer abc".
        headers.put(HEADER_AUTHORIZATION_KEY, String.format( HEADER_AUTHORIZATION_VALUE_ACCESS_TOKEN_TEMPLATE, accessToken));

    }

    protected void addUserAgentHeader(Map<String, String> headers) {
        headers.put(HEADER_USERAGENT_KEY, String.format( HEADER_USERAGENT_VALUE_TEMPLATE, hub.getUserAgent()));
    }

    /**
     * Declared to throw AuthFailureError, although nothing in this method throws it.
     */
    protected void addLanguageHeaders(Map<String, String> headers) throws AuthFailureError {

        Language lang = DeviceHelper.getCurrentLanguage();

        // Accept-Language carries both the language and the locale, while the interface-language
        // header carries the separate UI language.
        headers.put(HEADER_ACCEPTLANGUAGE_KEY, String.format(HEADER_ACCEPTLANGUAGE_VALUE_TEMPLATE, lang.getLang(), lang.getLocale()));
        headers.put(HEADER_INTERFACELANGUAGE_KEY, String.format(HEADER_INTERFACELANGUAGE_VALUE_TEMPLATE, lang.getUiLang()));
    }

    /**
     * Works the same way as the authorization header: a null or empty device token throws before
     * anything is sent.
     */
    protected void addDeviceTokenHeader(Map<String, String> headers) throws AuthFailureError {

        String deviceToken = hub.getDeviceToken();

        if( StringUtils.isEmpty(deviceToken)) {
            throw new AuthFailureError("Could not get a deviceToken");
        }

        headers.put(HEADER_DEVICETOKEN_KEY, deviceToken);
    }

    protected void addAppInstallationTokenHeader(Map<String, String> headers) throws AuthFailureError {

        String appInstallationToken = hub.getAppInstallationToken();

        if( StringUtils.isEmpty(appInstallationToken)) {
            throw new AuthFailureError("Could not get an appInstallationToken");
        }

        headers.put(HEADER_APPINSTALLATIONTOKEN_KEY, appInstallationToken);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on every call, so headers from an earlier attempt never carry over
        // into a retry.
        Map<String, String> headers = new HashMap<String, String>();

        // The user-agent and language headers go on every request; the token headers depend on the
        // flags, and the first missing token aborts the whole call.
        addUserAgentHeader(headers);
        addLanguageHeaders(headers);

        if( haveAuthorizationHeader ) {
            addAuthorizationHeader(headers);
        }

        if( haveDeviceTokenHeader ) {
            addDeviceTokenHeader(headers);
        }

        if( haveAppInstallationTokenHeader ) {
            addAppInstallationTokenHeader(headers);
        }

        // only the header names are logged, the values contain tokens
        Logger.i("ElbedorHubRequest.getHeaders()", "Headers: " + headers.keySet().toString());
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Serializes this request object, so the body consists of the @Expose fields declared by a
        // subclass, or "{}" if there are none. Volley only sends a body for methods that carry
        // one, such as POST and PUT.
        String json = gson.toJson(this);
        Logger.i("ElbedorHubRequest.getBody()", "JSON: " + json);
        // Encodes with the platform default charset, which on Android is UTF-8, the charset named
        // in getBodyContentType.
        return json.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected Response<ResponseType> parseNetworkResponse(NetworkResponse networkResponse) {
        String parsed;
        try {
            // Decodes with the charset given in the Content-Type header; HttpHeaderParser falls
            // back to ISO-8859-1 when the header names none.
            parsed = new String( networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
        } catch( UnsupportedEncodingException e ) {
            // If the named charset is unknown, the platform default is used instead.
            parsed = new String( networkResponse.data );
        }

        Logger.i("ElbedorHubRequest.parseNetworkResponse", parsed);

        // Gson fills only the @Expose fields of the response class, and an empty body makes
        // fromJson return null, which is then delivered as the response.
        ResponseType response = gson.fromJson(parsed, responseTypeClass);
        // The cache entry is built from the response headers so Volley's cache can honour them.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        Logger.i("ElbedorHubRequest.parseNetworkError", volleyError.toString());
        return super.parseNetworkError(volleyError);
    }

    /**
     * Logs the error, then lets Volley pass it on to the error listener.
     */
    @Override
    public void deliverError(VolleyError error) {
        Logger.e("deliverError", error.toString());
        super.deliverError(error);
    }

    /**
     * A non-static inner class, so it can reach the enclosing request's hub and its 403 constant.
     * It keeps two separate counters: ordinary retries, which grow the timeout, and token retries,
     * which do not. With the defaults, ordinary attempts use timeouts of 5000, 10000, 20000 and
     * 40000 ms, and the fourth ordinary failure is rethrown.
     */
    public class RetryPolicy implements com.android.volley.RetryPolicy {

        /**
         * The current timeout in milliseconds.
         */
        private int mCurrentTimeoutMs;

        /**
         * The current retry count.
         */
        private int mCurrentRetryCount;

        /**
         * Number of call retries
         */
        public static final int DEFAULT_MAX_RETRIES = 3;

        /**
         * Number of call retries attempting to get a new accessToken by using the refreshToken.
         */
        public static final int DEFAULT_MAX_TOKEN_RETRIES = 3;

        /**
         * Counts 403 responses separately from mCurrentRetryCount, so token refreshes neither use
         * up ordinary retries nor lengthen the timeout.
         */
        private int mCurrentTokenRetryCount;

        /**
         * The default backoff multiplier.
         */
        public static final float DEFAULT_BACKOFF_MULT = 1.0f;

        /**
         * The default socket timeout in milliseconds
         */
        public static final int DEFAULT_TIMEOUT_MS = 5000;

        /**
         * The maximum number of attempts.
         */
        private final int mMaxNumRetries;

        private final int mMaxNumTokenRetries;

        /**
         * Backoff multiplier for the policy.
         */
        private final float mBackoffMultiplier;



        /**
         * Constructs a new retry policy using the default timeouts.
         */
        public RetryPolicy() {
            // The defaults are a 5000 ms starting timeout, 3 ordinary retries, 3 token retries and
            // a multiplier of 1.0.
            this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_MAX_TOKEN_RETRIES, DEFAULT_BACKOFF_MULT);
        }

        /**
         * Constructs a new retry policy.
         * @param initialTimeoutMs The initial timeout for the policy.
         * @param maxNumRetries The maximum number of retries.
         * @param backoffMultiplier Backoff multiplier for the policy.
         */
        public RetryPolicy(int initialTimeoutMs, int maxNumRetries, int maxNumTokenRetries, float backoffMultiplier) {
            mCurrentTimeoutMs = initialTimeoutMs;
            mMaxNumRetries = maxNumRetries;
            mMaxNumTokenRetries = maxNumTokenRetries;
            mBackoffMultiplier = backoffMultiplier;
        }

        /**
         * Returns the current timeout.
         */
        @Override
        public int getCurrentTimeout() {
            return mCurrentTimeoutMs;
        }

        /**
         * Returns the current retry count.
         */
        @Override
        public int getCurrentRetryCount() {
            return mCurrentRetryCount;
        }

        /**
         * Invoked when a request fails; rethrows the error when no attempts remain.
         */
        @Override
        public void retry(VolleyError error) throws VolleyError {

            // Any other failure, including one with no networkResponse such as a timeout, goes to
            // the regular branch below.
            if( error != null && error.networkResponse != null && error.networkResponse.statusCode == HTTP_STATUS_CODE_AUTHTOKEN_INVALID) {
                // Something wrong with the token - request a new one using the refreshToken

                mCurrentTokenRetryCount++;

                // The count is raised before this check, so with the default of 3 the fourth 403
                // is rethrown and a request gets at most three token refreshes.
                if (!hasTokenAttemptRemaining()) {
                    throw error;
                }

                // Invalidates the current access token through hub; the next attempt builds its
                // headers again through getHeaders, which asks hub for a token afresh.
                hub.invalidateAccessToken();

            } else {

                // regular error handling
                mCurrentRetryCount++;
                // With the default of 3, the counter reaches 4 on the fourth failure, so the first
                // attempt is followed by three retries.
                if (!hasAttemptRemaining()) {
                    throw error;
                }
                // The compound assignment truncates the float product to int; with the multiplier
                // at 1.0 the timeout doubles on each retry, for example from 5000 to 10000.
                mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);
            }
        }

        /**
         * Returns true if this policy has attempts remaining, false otherwise.
         */
        protected boolean hasAttemptRemaining() {
            // The <= comparison makes the maximum a number of retries rather than a number of
            // attempts.
            return mCurrentRetryCount <= mMaxNumRetries;
        }

        /**
         * Returns true if this policy has attempts remaining for refreshing the auth tokens, false otherwise.
         */
        protected boolean hasTokenAttemptRemaining() {
            return mCurrentTokenRetryCount <= mMaxNumTokenRetries;
        }

    }

}
