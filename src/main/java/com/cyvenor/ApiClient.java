/*
 * Sends form-encoded POST requests to a JSON API, signs each one with an OAuth 1.0 HMAC-SHA1
 * Authorization header, and unwraps the server's code/message/data envelope. callApi takes its
 * timeouts from Settings2 and goes through callApiWithTimeouts, which calls postRequest.
 * postRequest appends device and app fields via addCommonParams, builds the signature through
 * buildAuthorizationHeader, buildSignatureBase, hmacSha1 and base64Encode, and follows 301/302/303
 * redirects by calling itself. The single shared instance caches device facts read once in its
 * constructor, plus a user id that is loaded from SharedPreferences and overwritten whenever a
 * successful reply carries user_id. Exchanger must already hold an activity when getInstance first
 * runs, and private builders of canned JSON replies and a bitmap loader sit alongside.
 */
package com.cyvenor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API client
 */
final class ApiClient {
    protected static final boolean DEBUG = false;

    protected static final long RETRY_DELAY_MS = 10L;
    /**
     * The 64 symbols of the standard Base64 alphabet, indexed by a 6-bit value in base64Encode;
     * index 0 is 'A' and index 63 is '/'.
     */
    private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Keys of the response envelope checked by callApiWithTimeouts: code decides success, message
     * is only logged, and data holds the payload handed back to callers.
     */
    private static final String CODE_KEY = "code"; private static final String MESSAGE_KEY = "message"; private static final String DATA_KEY = "data";
    /**
     * Any code string starting with this prefix counts as success, so "200" and "204" pass while
     * "400" or "500" end in ServerException.
     */
    private static final String SUCCESS_CODE_PREFIX = "20"; private static final String EMPTY_STRING = "";
    private static final String ENV_KEY = "env"; private static final String MEDIA_CODE_KEY = "media_code"; private static final String LOCALE_KEY = "locale";
    private static final String BUILD_MODEL_KEY = "build_model"; private static final String USER_ID_KEY = "user_id";
    private static final String ANDROID_ID_KEY = "android_id"; private static final String GOOGLE_AID_KEY = "google_aid"; private static final String GOOGLE_AD_TRACKING_KEY = "google_ad_tracking";
    private static final String EMPTY_STRING_2 = "";
    private static final String SCREEN_DPI_KEY = "screen_dpi"; private static final String SCREEN_LAYOUT_KEY = "screen_layout"; private static final String SCREEN_SIZE_KEY = "screen_size"; private static final String PACKAGE_NAME_KEY = "package_name";
    /**
     * Query parameter that postRequest appends to every request URL, carrying the stored user id;
     * because it sits in the URL, buildSignatureBase also folds it into the OAuth signature.
     */
    private static final String REQUESTOR_ID_KEY = "xoauth_requestor_id"; private static final String ORIENTATION_KEY = "orientation";
    protected static final String TEST_KEY = "test";
    /**
     * Created lazily by getInstance under the class lock; every later call returns this same
     * object.
     */
    private static ApiClient instance = null;
    /**
     * Loaded from SharedPreferences by the constructor and replaced by saveUserId whenever a
     * successful reply includes user_id; sent both as a form field and in the request query.
     */
    private String userId = null;
    /**
     * Fetched from Settings.Secure the first time addCommonParams needs it, then cached for the
     * life of the instance.
     */
    private String androidId = null;
    private String advertisingId = null;
    private boolean limitAdTracking = false;
    /**
     * Built once in the constructor as "release;sdk;", for example "4.4.2;19;", and reused in the
     * form fields and the User-Agent.
     */
    private String osVersionInfo = null;
	private int screenDpi = 0;
	/**
	 * Holds only the size bits of Configuration.screenLayout, so the value is one of the
	 * SCREENLAYOUT_SIZE_* constants.
	 */
	private int screenLayout = 0;
	private String screenSize = null;
	private String packageName = null;

    /**
     * Protect constructor since it is a singleton
     */
    private ApiClient(Activity activity) {
        // The advertising id and the limit-ad-tracking flag are read once here, so later changes
        // on the device are not seen by this instance.
        this.advertisingId = AdvertisingInfo.getInstance(activity).getAdvertisingId();
        this.limitAdTracking = AdvertisingInfo.getInstance(activity).isLimitAdTracking();
        Logger.debug(ApiClient.class.toString(), "advertisingId : " + advertisingId + " / isLimitAdTracking : " + limitAdTracking);
        StringBuilder sbOsVer = new StringBuilder();
        // When RELEASE is null the string starts at the separator, giving for example ";19;".
        if (Build.VERSION.RELEASE != null) {
            sbOsVer.append(Build.VERSION.RELEASE);
        }
        sbOsVer.append(";").append(Build.VERSION.SDK_INT).append(";");
        this.osVersionInfo = sbOsVer.toString();
        // Passing null makes saveUserId load the stored id instead of writing one.
        saveUserId(null);
	    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
	    screenDpi = metrics.densityDpi;
	    screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    // Width and height are joined with EMPTY_STRING between them.
	    screenSize = String.valueOf(metrics.widthPixels) + EMPTY_STRING + String.valueOf(metrics.heightPixels);
	    packageName = activity.getPackageName();
	    // Runs last; it may change a JVM-wide system property, which then affects every
	    // HttpURLConnection in the process, not only this client's.
	    disableKeepAliveIfOld();
    }

	/**
	 * A ApiClient Singleton
	 *
	 * @return the unique instance of ApiClient
	 */
	protected static synchronized ApiClient getInstance() {
        // synchronized keeps two threads from both seeing null and building two instances. The
        // first call needs Exchanger to hold an activity, because the constructor reads that
        // activity's resources.
        if (instance == null) {
            instance = new ApiClient(Exchanger.getInstance().getActivity());
        }
        return instance;
    }

	protected JSONObject callApi(String url, List<NameValuePair> httpParams, boolean addOptIn) throws ServerException {
        // Reads the connection and socket timeouts stored in Settings2; the reply is unwrapped by
        // callApiWithTimeouts.
        return callApiWithTimeouts(url, httpParams, addOptIn, Settings2.getIntSetting(Settings2.connectionTimeOutKey), Settings2.getIntSetting(Settings2.socketTimeOutKey));
    }

	/**
	 * Returns the data object of a successful envelope rather than the whole reply. Each failure
	 * path ends in ServerException: a null body, text that isn't JSON, a missing code, a
	 * non-success code, or a success envelope without a data object, where getJSONObject throws
	 * the JSONException caught below.
	 */
	protected JSONObject callApiWithTimeouts(String url, List<NameValuePair> httpParams, boolean addOptIn, int connectionTimeOut, int socketTimeOut) throws ServerException {
        JSONObject res = null;
        Logger.debug("[API] call");
        String strRes = postRequest(url, httpParams, addOptIn, connectionTimeOut, socketTimeOut);
        if (strRes != null) {
            try {
                Logger.debug("[API] response handling");
                long tJsonS = System.currentTimeMillis();
                res = new JSONObject(strRes);
                // Replies from URLs containing "view" are not pretty-printed into the log.
                if (!url.contains("view")) {
                    Logger.debug(getClass().toString(), url + " API response" + "\n" + res.toString(4));
                }
                if (res.has(CODE_KEY)) {
                    // Example: {"code":"200","data":{"user_id":"u1"}} takes this branch, stores
                    // "u1" and returns {"user_id":"u1"}.
                    if (res.getString(CODE_KEY).startsWith(SUCCESS_CODE_PREFIX)) {
                        if (res.has(MESSAGE_KEY)) {
                            Logger.debug("[API] response [" + res.getString(MESSAGE_KEY) + "]");
                        }
                        // From here res is the inner payload, so the user_id lookup below reads
                        // the data object and not the envelope.
                        res = res.getJSONObject(DATA_KEY);
                        if (res.has(USER_ID_KEY)) {
                            saveUserId(res.getString(USER_ID_KEY));
                        }
                        Logger.logElapsed(ApiClient.class.toString(), getApiPath(url) + " to generate JSON response from api", tJsonS);
                    } else {
                        String errorMessage = "Error API call code=[" + res.getString(CODE_KEY) + "]";
                        if (res.has(MESSAGE_KEY)) {
                            errorMessage += " message=[" + res.getString(MESSAGE_KEY) + "]";
                        }
                        Logger.error(errorMessage);
                        throw new ServerException("url=[" + url + "] " + errorMessage);
                    }
                } else {
                    String errorMessage = "Server response syntax error";
                    Logger.error(errorMessage);
                    throw new ServerException("url=[" + url + "] " + errorMessage);
                }
            } catch (JSONException e) {
                Logger.debug(getClass().toString(), "API response : " + strRes, e);
                Logger.error("Error in raw content");
                throw new ServerException("url=[" + url + "] Response parsing error " + e.getClass() + " " + e.getMessage());
            }
        } else {
            Logger.error("Response from server is null");
            throw new ServerException("url=[" + url + "] Response content from server is null");
        }
        return res;
    }

    private String getApiPath(final String url) {
        if (url.indexOf("?") > -1) {
            return url.substring(url.lastIndexOf('/'), url.indexOf("?"));
        } else {
            return url.substring(url.lastIndexOf('/'));
        }
    }

	/**
	 * Returns the raw response body. On HTTP errors it comes from the error stream, and it is null
	 * when the server sends no error stream; callApiWithTimeouts turns that null into
	 * ServerException. Redirects recurse, so the body returned is from the final hop.
	 */
	protected String postRequest(final String url, List<NameValuePair> parameters, boolean addOptIn, int connectionTimeOut, int socketTimeOut) throws ServerException {
        long tPost = System.currentTimeMillis();
        if (url == null || url.length() == 0) {
            throw new ServerException("The url can't be null or empty");
        }
        if (parameters == null) {
            parameters = new ArrayList<NameValuePair>();
        }
        // Copied before addCommonParams runs so that a redirected call resends only the caller's
        // own fields; passing on the extended list would append the common fields a second time.
        final List<NameValuePair> httpParameters = new ArrayList<NameValuePair>(parameters);
        // Appends in place, to the caller's own list whenever a non-null one was passed.
        addCommonParams(parameters, addOptIn);
        // Reads the user id through the static instance; the signature, the log line and the
        // connection all use this same full URI.
        final String fullUri = url + "?" + REQUESTOR_ID_KEY + "=" + instance.userId;
        Logger.debug(getClass().toString(), "API call " + fullUri + " with POST parameters :");
        if (!parameters.isEmpty()) {
            for (int i = 0; i < parameters.size(); i++) {
                Logger.debug(getClass().toString(), "     " + parameters.get(i).getName() + " = [" + parameters.get(i).getValue() + "]");
            }
        }
        // The Authorization header is computed here, outside the try below, so a RuntimeException
        // from signing reaches the caller as is and not as ServerException. The signature covers
        // fullUri and the extended parameter list, so neither may change after this point.
        Header[] headers = {
                new BasicHeader("Content-Type", "application/x-www-form-urlencoded"), new BasicHeader("Authorization", buildAuthorizationHeader(fullUri, "POST", parameters)),
                new BasicHeader("Accept-Encoding", "identity"), new BasicHeader("Connection", "close"), new BasicHeader("User-Agent", getUserAgent())
        };

        Logger.debug(getClass().toString(), " with headers :");
        for (Header h : headers) {
            Logger.debug(getClass().toString(), "     " + h.getName() + " = " + h.getValue());
        }
        HttpURLConnection connection;
        String body = EMPTY_STRING;
        try {
            long tConnect = System.currentTimeMillis();
            // Encoded before the connection is opened so that the body length can be fixed up
            // front.
            String encoded = encodeParams(parameters);
            URL requestUrl = new URL(fullUri);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // URLEncoder output is plain ASCII, so this default-charset byte count equals the
            // UTF-8 byte count that the writer below produces.
            connection.setFixedLengthStreamingMode(encoded.getBytes().length);
            for (Header h : headers) {
                connection.setRequestProperty(h.getName(), h.getValue());
            }
            connection.setConnectTimeout(connectionTimeOut);
            connection.setReadTimeout(socketTimeOut);
            // Writing the body and closing the stream sends the whole request before the response
            // code is asked for.
            OutputStream out = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(encoded);
            writer.close();
            out.close();
            InputStream in;
            try {
                int responseCode = connection.getResponseCode();
                // Only 301, 302 and 303 are followed; every other code, errors included, falls
                // through to reading the input stream.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_MOVED_TEMP:      // 302: follow the "Location" header
                    case HttpURLConnection.HTTP_MOVED_PERM:      // 301: follow the "Location" header
                    case HttpURLConnection.HTTP_SEE_OTHER:    // 303: follow the "Location" header
                        // If the Location header is missing, the recursive call receives null and
                        // throws ServerException for the empty url.
                        String targetUrl = connection.getHeaderField("Location");
                        return postRequest(targetUrl, httpParameters, addOptIn, connectionTimeOut, socketTimeOut);
                    default:
                        break;
                }
                // For status codes of 400 and above, getInputStream throws IOException, which
                // sends control to the error-stream branch below.
                Logger.debug(getClass().toString(), fullUri + " API try to get input stream");
                in = connection.getInputStream();
                Logger.logElapsed(ApiClient.class.toString(), getApiPath(fullUri) + " API CONNECT", tConnect);
                long tRead = System.currentTimeMillis();
                body = readStream(in);
                Logger.logElapsed(ApiClient.class.toString(), getApiPath(fullUri) + " API RESPONSE READ size = " + body.length() + " " + connection.getContentLength(), tRead);
            } catch (IOException eIn) {
                try {
                    Logger.debug(getClass().toString(), fullUri + " API try to get error stream for error");
                    in = connection.getErrorStream();
                    // readStream returns null when getErrorStream gives null, so body can end up
                    // null without any exception.
                    body = readStream(in);
                } catch (IOException e) {
                    Logger.error("Problem in encoding or the connection was aborted " + eIn.getClass());
                    Logger.debug(getClass().toString(), "url=[" + fullUri + "]", eIn);
                    throw new ServerException("Problem in encoding or the connection was aborted " + eIn.getClass() + " " + eIn.getMessage());
                }
            } finally {
                // Runs on every path, including the redirect return, so each hop releases its own
                // connection.
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.error("Problem in encoding or the connection was aborted " + e.getClass());
            Logger.debug(getClass().toString(), "url=[" + fullUri + "]", e);
            throw new ServerException("Problem in encoding or the connection was aborted " + e.getClass() + " " + e.getMessage());
        } catch (RuntimeException e) {
            Logger.error("RuntimeException " + e.getClass());
            Logger.debug(getClass().toString(), "url=[" + fullUri + "]", e);
            throw new ServerException("Runtime exception when calling API " + e.getClass() + " " + e.getMessage());
        }
        Logger.logElapsed(ApiClient.class.toString(), getApiPath(fullUri) + " API called TOTAL", tPost);
        return body;
    }

    /**
     * Joins name=value pairs with '&', each side URL-encoded as UTF-8 with spaces written as '+';
     * a null value leaves nothing after the '='. Example: [a="1", b="x y"] gives "a=1&b=x+y".
     */
    private static String encodeParams(List<NameValuePair> parameters) throws UnsupportedEncodingException {
        final StringBuilder encodedParams = new StringBuilder();
        boolean first = true;
        for (final NameValuePair parameter : parameters) {
            if (first)
                first = false;
            else
                encodedParams.append("&");
            encodedParams.append(URLEncoder.encode(parameter.getName(), "UTF-8"));
            encodedParams.append("=");
            if (parameter.getValue() != null) {
                encodedParams.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        }
        return encodedParams.toString();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, closes it and decodes the bytes as UTF-8; a
     * null stream returns null without reading.
     */
    private static String readStream(InputStream is) throws IOException {
        String str = null;
        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int location;
            while ((location = is.read(data)) > 0) {
                baos.write(data, 0, location);
            }
            is.close();
            str = new String(baos.toByteArray(), "UTF-8");
        }
        return str;
    }

    /**
     * Appends the fields sent with each request in a fixed order. That order does not affect the
     * signature, because buildSignatureBase sorts by name.
     */
    private void addCommonParams(List<NameValuePair> parameters, boolean addOptIn) {
        parameters.add(new BasicNameValuePair(EMPTY_STRING, Settings2.sdkVersion));
        parameters.add(new BasicNameValuePair(ENV_KEY, String.valueOf(Settings2.getEnv())));
        parameters.add(new BasicNameValuePair(MEDIA_CODE_KEY, Exchanger.getInstance().getAppId()));
        parameters.add(new BasicNameValuePair(ORIENTATION_KEY, String.valueOf(Exchanger.getInstance().getOrientation())));
        parameters.add(new BasicNameValuePair(LOCALE_KEY, Locale.getDefault().toString()));
        parameters.add(new BasicNameValuePair(BUILD_MODEL_KEY, Build.MODEL));
        parameters.add(new BasicNameValuePair(USER_ID_KEY, this.userId));
        // Device identifiers are added only when the caller asks for them.
        if (addOptIn) {
            // android_id is sent when there is no advertising id or when Settings2 reports that
            // the advertising id is not primary; google_aid and the tracking flag follow in either
            // case, the id possibly null.
            if (advertisingId == null || advertisingId.length() == 0 || !Settings2.usesGoogleAidAsPrimary()) {
                if (androidId == null) {
                    androidId = Settings.Secure.getString(Exchanger.getInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                parameters.add(new BasicNameValuePair(ANDROID_ID_KEY, androidId));
            }

            parameters.add(new BasicNameValuePair(GOOGLE_AID_KEY, advertisingId));
            // Sent as "1" when the user has limited ad tracking, otherwise "0".
            parameters.add(new BasicNameValuePair(GOOGLE_AD_TRACKING_KEY, limitAdTracking ? String.valueOf(1) : String.valueOf(0)));
        }
        parameters.add(new BasicNameValuePair(EMPTY_STRING_2, osVersionInfo));
		// Marks the request with test=1 whenever Settings2.isEnabled() is true.
		if (Settings2.isEnabled()) {
	        parameters.add(new BasicNameValuePair(TEST_KEY, String.valueOf(1)));
		}
		parameters.add(new BasicNameValuePair(SCREEN_DPI_KEY, String.valueOf(screenDpi)));
		parameters.add(new BasicNameValuePair(SCREEN_LAYOUT_KEY, String.valueOf(screenLayout)));
		parameters.add(new BasicNameValuePair(SCREEN_SIZE_KEY, screenSize));
		parameters.add(new BasicNameValuePair(PACKAGE_NAME_KEY, packageName));
    }

    // The key characters are stored XOR-ed with '*'
    private static String getConsumerKey() {
        final String CONSUMER_KEY = "";
        char[] key = CONSUMER_KEY.toCharArray();
        // XOR with the same character a second time restores the input, so this loop both encodes
        // and decodes.
        for (int i = 0; i < key.length; i++) {
            key[i] ^= '*';
        }
        return String.valueOf(key);
    }

    // The secret characters are stored XOR-ed with '*'
    private static String getConsumerSecret() {
        final String CONSUMER_SECRET = "";
        char[] key = CONSUMER_SECRET.toCharArray();
        for (int i = 0; i < key.length; i++) {
            // Works on the char array copy returned by toCharArray, leaving the constant itself
            // unchanged.
            key[i] ^= '*';
        }
        return String.valueOf(key);
    }

    /**
     * Builds an OAuth 1.0 header without a token: the signing key is the consumer secret followed
     * by '&' and nothing after it, the nonce is a random UUID, and the timestamp is whole seconds,
     * so 5999 ms gives "5".
     */
    private static String buildAuthorizationHeader(String targetUrl, String method, List<NameValuePair> parameters) {
        String consumerKey = getConsumerKey();
        final String key = getConsumerSecret() + "&";
        final String realm = EMPTY_STRING;
        TreeMap<String, String> parameterMap = new TreeMap<String, String>();
        parameterMap.put("oauth_consumer_key", consumerKey);
        parameterMap.put("oauth_nonce", UUID.randomUUID().toString());
        parameterMap.put("oauth_signature_method", "HMAC-SHA1");
        parameterMap.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        parameterMap.put("oauth_version", "1.0");
        // The base is computed before oauth_signature enters the map, so the signature never
        // covers itself.
        final String base = buildSignatureBase(targetUrl, method, parameters, parameterMap);
        final String signature = hmacSha1(base, key);
        parameterMap.put("oauth_signature", signature);
        // TreeMap keeps the keys sorted, so oauth_signature comes out between oauth_nonce and
        // oauth_signature_method.
        return buildOAuthHeader(realm, parameterMap);
    }

    /**
     * Produces OAuth realm="<realm>",key="value",... with each value percent-encoded and the keys
     * in the map's sorted order; the keys themselves are not encoded.
     */
    private static String buildOAuthHeader(final String realm, final TreeMap<String, String> parameters) {
        String header = "OAuth realm=\"" + realm + "\"";
        for (String key : parameters.keySet()) {
            header += "," + key + "=" + "\"" + percentEncode(parameters.get(key)) + "\"";
        }
        return header;
    }

    /**
     * Signs the UTF-8 bytes of the base with the UTF-8 bytes of the key through javax.crypto Mac
     * and passes the 20-byte digest to base64Encode. The checked crypto exceptions are rethrown
     * unchecked.
     */
    private static String hmacSha1(final String base, final String key) {
        try {
            Key aKey = new SecretKeySpec(toUtf8Bytes(key), "HmacSHA1");
            Mac mac = Mac.getInstance(aKey.getAlgorithm());
            mac.init(aKey);
            byte[] res = mac.doFinal(toUtf8Bytes(base));
            return base64Encode(res);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e2) {
            throw new RuntimeException(e2);
        }
    }

    /**
     * Lays out the OAuth 1.0 signature base: method, normalized URL and sorted parameter string,
     * the last two percent-encoded and joined by '&'. Query pairs from the URL, the form fields
     * and the oauth_ fields are merged before sorting. Each query pair must contain '=', as the
     * one postRequest appends does.
     */
    private static String buildSignatureBase(final String targetUrl, final String httpMethod, final List<NameValuePair> parameters, final TreeMap<String, String> parameterMap) {
        final URI url = URI.create(targetUrl);
        final String baseStringUri = normalizeUrl(url);
        final List<NameValuePair> encodedParams = new ArrayList<NameValuePair>((parameters != null) ? parameters : new ArrayList<NameValuePair>());
        final String queryString = url.getQuery();
        if (queryString != null) {
            for (String pair : queryString.split("&")) {
                final String[] parts = pair.split("=", 2);
                // Query values are decoded first so that percentEncode below encodes every
                // parameter exactly once.
                encodedParams.add(new BasicNameValuePair(percentDecode(parts[0]), percentDecode(parts[1])));
            }
        }
        for (String key : parameterMap.keySet()) {
            encodedParams.add(new BasicNameValuePair(key, parameterMap.get(key)));
        }
        // Compares names only; Collections.sort is stable, so duplicate names keep their insertion
        // order.
        Collections.sort(encodedParams, new Comparator<NameValuePair>() {

            public int compare(NameValuePair lhs, NameValuePair rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        String parameterString = EMPTY_STRING;
        boolean first = true;
        for (final NameValuePair param : encodedParams) {
            if (!first) {
                parameterString += "&";
            }
            parameterString += percentEncode(param.getName()) + "=" + percentEncode(param.getValue());
            first = false;
        }
        return httpMethod + "&" + percentEncode(baseStringUri) + "&" + percentEncode(parameterString);
    }

    private static String normalizeUrl(URI url) {
        if ((url.getScheme().equals("http") && url.getPort() != -1 && url.getPort() != 80) || (url.getScheme().equals("https") && url.getPort() != -1 && url.getPort() != 443)) {
            return url.getScheme().toLowerCase(Locale.ENGLISH) + "://" + url.getHost().toLowerCase(Locale.ENGLISH) + ":" + url.getPort() + url.getPath();
        } else {
            return url.getScheme().toLowerCase(Locale.ENGLISH) + "://" + url.getHost().toLowerCase(Locale.ENGLISH) + url.getPath();
        }
    }

    private static byte[] toUtf8Bytes(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch only satisfies the
            // checked signature.
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String percentEncode(String value) {
        try {
            // URLEncoder writes a space as '+', which the replace turns into %20 as the OAuth base
            // requires; null is encoded as EMPTY_STRING. Example: "a b&c" becomes "a%20b%26c".
            return URLEncoder.encode(value == null ? EMPTY_STRING : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String percentDecode(final String value) {
        try {
            // String.valueOf turns a null argument into the text "null" before decoding.
            return URLDecoder.decode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The bit string collected in sb1 is padded with '0' to a multiple of six, each six-bit group
     * indexes BASE64_ALPHABET, and the output is padded with '=' to a multiple of four. Example: a
     * 14-character bit string is padded to 18, read as three symbols, then one '=' is added.
     */
    private static String base64Encode(byte[] value) {
        StringBuffer sb1 = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            String strHex = Integer.toBinaryString(value[i] & 0xFF);
            int decimalNumber = Integer.parseInt(strHex);
            String binaryString = String.format("", decimalNumber);
            sb1.append(binaryString);
        }
        while (sb1.length() % 6 != 0) {
            sb1.append("0");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= (sb1.length() - 6); i += 6) {
            String aux = sb1.substring(i, i + 6);
            // Reads the six characters as a binary number, so "000011" gives 3 and selects 'D'.
            int value64 = Integer.valueOf(aux, 2);
            aux = BASE64_ALPHABET.substring(value64, value64 + 1);
            sb.append(aux);
        }
        while (sb.length() % 4 != 0) {
            sb.append("=");
        }
        return sb.toString();
    }

    /**
     * A non-null id is written to SharedPreferences with commit, which returns only after the
     * write, and becomes the current id; null instead reloads the stored id, falling back to
     * EMPTY_STRING when none is stored.
     */
    private void saveUserId(String newUid) {
        SharedPreferences pref = Exchanger.getInstance().getSharedPreferences();
        if (newUid != null) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(USER_ID_KEY, newUid);
            edit.commit();
            userId = newUid;
        } else {
            userId = pref.getString(USER_ID_KEY, EMPTY_STRING);
        }
    }

    /**
     * Downloads and decodes an image without setting any timeouts of its own. A null or empty url
     * returns null with no network access, and URL or I/O failures become ServerException.
     * BitmapFactory.decodeStream returns null for data it cannot decode.
     */
    protected Bitmap loadBitmap(String url) throws ServerException {
        Bitmap res = null;
        if (url != null && url.length() > 0) {
            try {
                Logger.debug(ApiClient.class.toString(), "Getting URL from urlBitmap " + url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                InputStream input = connection.getInputStream();
                if (input == null) {
                    return null;
                } else {
                    res = BitmapFactory.decodeStream(input);
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                Logger.debug(ApiClient.class.toString(), "Error loading bitmap", e);
                throw new ServerException("Error loading bitmap");
            } catch (IOException e) {
                Logger.debug(ApiClient.class.toString(), "Error loading bitmap", e);
                throw new ServerException("Error loading bitmap");
            }
        }
        return res;
    }
    
    /**
     * Example: with osVersionInfo "4.4.2;19;" the agent holds the Settings2 label and version,
     * then " (4.4.2;19;) ", then the two platform strings separated by a space.
     */
    protected String getUserAgent() {
			StringBuffer sb = new StringBuffer(Settings2.sdkVersionLabel);
            sb.append(Settings2.sdkVersion);
            sb.append(" ");
            sb.append("(" + this.osVersionInfo + ")");
            sb.append(" ");
            sb.append(Settings2.platformAndroid);
            sb.append(" ");
			sb.append(Settings2.getPlatform());
			return sb.toString();
    }
    
    private void disableKeepAliveIfOld() {
        // Build.VERSION.SDK is the API level as a string; below Froyo, level 8, HTTP keep-alive is
        // switched off for the whole process.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
    
    /**
     * Canned settings reply in the envelope callApiWithTimeouts expects; its code "200" passes the
     * success check, so its data object would be what callers receive.
     */
    private String getMockSettingsJson() {
    	return "{" +
    			"    \"code\" : \"200\",    " +
    			"\"message\" : \"OK\",    " +
    			"\"data\" : {" + 
    			"\t\t" +
    			"\"expire\":\"2014-02-19 18:00:00\"," +
    			"        \"urls\": {" + 
    			"           \"tap\":\"https://tap\"," + 
    			"\t\t\t\"install\":\"https://install\"," + 
    			"           \"features\":\"https://features\"," + 
    			"\t\t\t\"view\":\"https://view\"," + 
    			"\t\t\t\"impression\":\"https://impression\"" + 
    			"\t\t}," + 
    			"\t\t\"settings\": {" + 
    			"\t\t\t\"connection_time_out\":\"60000\"," + 
    			"\t\t\t\"socket_time_out\":\"60000\"," + 
    			"\t\t\t\"features_max_retry\":\"3\"," + 
    			"\t\t\t\"version_check_interval\":\"1000000\", " + 
    			"\t\t\t\"check_loop_interval\":\"15000\", " + 
    			"\t\t\t\"install_check_period\":\"604800000\", " + 
    			"\t\t\t\"cross_promotion_number\":\"4\"," + 
    			"\t\t\t\"timing_anim_petit_banner\":\"250\"," + 
    			"\t\t\t\"timing_refresh_petit_banner\":\"10000\"," + 
    			"\t\t\t\"animation_time_out\":\"3000\",\n" + 
    			"\t\t\t\"fullscreen_radius\":\"10\",\n" + 
    			"\t\t\t\"fullscreen_percent\":\"85\", \n" + 
    			"\t\t\t\"fullscreen_portrait_percent\":\"90\", \n" + 
    			"\t\t\t\"fullscreen_landscape_percent\":\"120\", \n" + 
    			"\t\t\t\"fullscreen_outside_alpha\":\"100\",\n" + 
    			"\t\t\t\"fullscreen_margin\":\"5\",\n" + 
    			"\t\t\t\"prelude_icon_margin\":\"5\",\n" + 
    			"\t\t\t\"prelude_refresh_timing\":\"5000\"," + 
    			"\t\t\t\"fullscreen_refresh_timing\":\"5000\"," + 
    			"\t\t\t\"close_button_ref_density\":\"240\"" + 
    			"\t\t}," + 
    			"   \t\t\"checklist\": {" + 
    			"\t\t\t\"processes\": [" + 
    			"\t\t\t\t\"com\\.bluestacks\\.\"," + 
    			" \t\t\t\t\"com\\.noshufou\\.android\\.su\"," + 
    			" \t\t\t\t\"eu\\.chainfire\\.supersu\"," + 
    			" \t\t\t\t\"eu\\.chainfire\\.mobileodin\" " + 
    			"\t\t\t]," +
    			"\t\t\t\"executables\": [" +
    			"\t\t\t\t\"su\"," +
    			"\t\t\t\t\"sudo\"" +
    			"\t\t\t]," +
    			"\t\t\t\"files\": [" +
    			"\t\t\t\t\"/system/app/Superuser.apk\"," +
    			"\t\t\t\t\"/system/app/SuperSU.apk\"" + 
    			"\t\t\t]," +
    			"\t\t\t\"package_names\": [" +
    			"\t\t\t\t\"com.bluestacks.settings\"" +
    			"\t\t\t]" + 
    			"\t\t}," +
    			"\t\t\"latest_version\" : \"0.0.1\"" +    
    			"   \t}" + 
    			"}";
    }

    /**
     * Success envelope whose data object is empty.
     */
    private String getEmptyDataJson() {
    	return "{    " +
    			"\"code\" : \"200\",    " +
    			"\"message\" : \"OK\",    " +
    			"\"data\" : {" + 
    			"\t}" + 
    			"}";
    }

    /**
     * Returns the same text as getEmptyDataJson.
     */
    private String getBlankDataJson() {
    	return "{    " +
    			"\"code\" : \"200\",    " +
    			"\"message\" : \"OK\",    " +
    			"\"data\" : {" + 
    			"\t}" + 
    			"}";
    }

    /**
     * Canned success reply listing ads and cross promotions by package name and app id, with an
     * empty petit list.
     */
    private String getCrossPromotionJson() {
    	return "{    " +
    			"\"code\" : \"200\",    " +
    			"\"message\" : \"OK\",    " +
    			"\"data\" : {    " +
    			"\t\"ads\" : [   " +
    			"\t\t {\"package_name\" : \"com.example\", \"app_id\" : \"123\"}," +
    			"    \t\t{\"package_name\": \"com.cyvenor.test\", \"app_id\" : \"456\"}" +
    			"   \t ]," + 
    			"   \t\"cross_promotions\": {" +
    			"\t\t\t\"petit\":[\n" +
    			"\t\t\t]," +
    			"\n\t\t\t\"fullscreen\":[\n" +
    			"\t\t\t\t{\"package_name\" : \"com.sample\",\"app_id\":\"789\"}," +
    			"\n\t\t\t\t{\"package_name\" : \"com.test\", \"app_id\":\"012\"}" +
    			"\n\t\t\t]" + 
    			"\t\t}" +
    			"\t}" + 
    			"}";
    }

    /**
     * Flipped at the end of each buildImpressionJson call.
     */
    private boolean impressionToggle = false;
    /**
     * Builds a canned success reply with petit and fullscreen sections, each carrying html, a
     * prelude block and an impression list of four apps.
     */
    private String buildImpressionJson() {
        // A random 75-bit number written in base 32, so at most 15 characters; it serves as
        // impression_id in the petit prelude and in the fullscreen section.
        String impressionId = new BigInteger(75, new SecureRandom()).toString(32);
    	String res = "{    \"code\" : \"200\",    \"message\" : \"OK\",    \"data\" : {"; 
    	
    	// getEmptyQuotedHtml supplies an already quoted JSON string, so no extra quotes are added
    	// here.
    	res += ("\"petit\" : {    \"html\" : " + getEmptyQuotedHtml() + ",");
    	res += "\t\"prelude\" : { \n" +
    	       "\t       \"apps\" : [ \n" +
    	       (impressionToggle ? "" : "") +
    	       "" +
    	       "" +
    	       "" +
    	       "" +
    	       "" + 
       	       "\t       \"impression_id\" : \"" + impressionId + "\",\n" +
    	       "\t       \"impression\" : { \n" +
    	       "\t           \"view_id\" : \"3\",\n" +
    	       "\t           \"apps\" : [    \n" +
    	       "\t               { \"position\" : \"1\", \"app_id\": \"1\", \"purpose\" : \"1\", \"image_id\" : \"4\" },    \n" +
    	       "\t               { \"position\" : \"2\", \"app_id\": \"2\", \"purpose\" : \"2\", \"image_id\" : \"5\" },    \n" +
    	       "\t               { \"position\" : \"3\", \"app_id\": \"4\", \"purpose\" : \"2\", \"image_id\" : \"6\" },    \n" +
    	       "\t               { \"position\" : \"4\", \"app_id\": \"6\", \"purpose\" : \"2\", \"image_id\" : \"2\" },    \n" +
    	       "\t               { \"position\" : \"5\", \"app_id\": \"7\", \"purpose\" : \"2\", \"image_id\" : \"3\" }    \n" +
    	       "" + 
	    	   "" + 
    		   "\t   },";
    	
    	res += ("\t\"impression_id\" : \"xxxxx\",");
    	res += ("    \"impression\" : {");
    	res += ("\t\t\"view_id\" :\"1\",");
    	res += ("\t\t\"apps\" : [");
        res += ("            {\"position\" : \"1\", \"type\" : \"1\", \"app_id\" : \"123\"},");
    	res += ("\t\t\t {\"position\" : \"2\", \"type\" : \"1\", \"app_id\" : \"456\"},");
    	res += ("\t\t\t {\"position\" : \"3\", \"type\" : \"2\", \"app_id\" : \"789\"},");
        res += ("            {\"position\" : \"4\", \"type\" : \"2\", \"app_id\" : \"444\"}");
        res += ("        ]");
        res += ("    },");
    	res += ("    \"close_button_url\" : \"\",");
        res += ("    \"width\" : {\"vertical\" : 50, \"horizontal\" : 360}");
        res += ("},");
        res += ("\"fullscreen\" : {");
        // loadDummyFullScreenHtml returns the asset already quoted as a JSON string.
        res += ("    \"html\" : " + loadDummyFullScreenHtml() + ",");
    	res += "\t\"prelude\" : { \n" +
    	       "\t       \"apps\" : [ \n" +
    	       (impressionToggle ? "" : "") +
    	       "" +
    	       "" +
    	       "" +
    	       "" +
    	       "" + 
       	       "\t       \"impression_id\" : \"yyyy\",\n" +
    	       "\t       \"impression\" : { \n" +
    	       "\t           \"view_id\" : \"3\",\n" +
    	       "\t           \"apps\" : [    \n" +
    	       "\t               { \"position\" : \"1\", \"app_id\": \"1\", \"purpose\" : \"1\", \"image_id\" : \"4\" },    \n" +
    	       "\t               { \"position\" : \"2\", \"app_id\": \"2\", \"purpose\" : \"2\", \"image_id\" : \"5\" },    \n" +
    	       "\t               { \"position\" : \"3\", \"app_id\": \"4\", \"purpose\" : \"2\", \"image_id\" : \"6\" },    \n" +
    	       "\t               { \"position\" : \"4\", \"app_id\": \"6\", \"purpose\" : \"2\", \"image_id\" : \"2\" },    \n" +
    	       "\t               { \"position\" : \"5\", \"app_id\": \"7\", \"purpose\" : \"2\", \"image_id\" : \"3\" }    \n" +
    	       "" + 
	    	   "" + 
    		   "\t   },";
    	res += ("    \"impression_id\" : \"" + impressionId + "\",");
        res += ("    \"impression\" : {");
    	res += ("\t\t\"view_id\" :\"2\",");
    	res += ("\t\t\"apps\" : [");
        res += ("            {\"position\" : \"1\", \"type\" : \"1\", \"app_id\" : \"123\"},");
    	res += ("\t\t\t {\"position\" : \"2\", \"type\" : \"1\", \"app_id\" : \"456\"},");
    	res += ("\t\t\t {\"position\" : \"3\", \"type\" : \"2\", \"app_id\" : \"789\"},");
        res += ("            {\"position\" : \"4\", \"type\" : \"2\", \"app_id\" : \"444\"}");
        res += ("        ]");
        res += ("    },");
    	res += ("    \"close_button_url\" : " + JSONObject.quote("") + ",");
        res += ("    \"back_button_url\" : " + JSONObject.quote("http://i39.tinypic.com/307nbex_th.png") + ",");
    	res += ("    \"finish_button_url\" : " + JSONObject.quote("") + ",");
        res += ("    \"back_landscape_button_url\" : " + JSONObject.quote("http://i43.tinypic.com/w4651_th.png") + ",");
    	res += ("    \"finish_landscape_button_url\" : " + JSONObject.quote("") + ",");
        res += ("    \"width\" : {}");
        res += ("}");
        res += ("\t}");
        res += ("}");
        impressionToggle = !impressionToggle;
        
    	return res;
    }

    /**
     * Another success envelope whose data object is empty.
     */
    private String getDefaultEmptyJson() {
    	return "{    " +
    			"\"code\" : \"200\",    " +
    			"\"message\" : \"OK\",    " +
    			"\"data\" : {" + 
    			"\t}" + 
    			"}";
    }

    /**
     * Reads the whole asset in a single read with the buffer sized by available(), decodes it with
     * the platform default charset and JSON-quotes it; if the asset cannot be opened it logs an
     * error and returns EMPTY_STRING.
     */
    private String loadDummyFullScreenHtml() {
        final String file = "dummyFullScreen.html";
        final AssetManager assetManager = Exchanger.getInstance().getActivity().getAssets();
        try {
            final InputStream in = assetManager.open(file);
            final byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            return JSONObject.quote(new String(buffer));
        } catch (IOException e) {
            Logger.error(ApiClient.class.toString(), "You need to put the dummy html file in the assets folder of your test app");
            return EMPTY_STRING;
        }
    }

    private String getEmptyQuotedHtml() {
        // EMPTY_STRING quoted as a JSON string literal, ready to drop into the hand-built reply.
        return JSONObject.quote(EMPTY_STRING);
    }
}
