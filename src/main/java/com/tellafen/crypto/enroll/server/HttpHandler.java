/*
 * Builds one cached Apache HttpClient whose HTTPS trust comes from a certificate read from the
 * app's assets, and runs GET and POST requests against the server with it. Each public request
 * method gets the shared client through getHttpClient, executes the request, and passes the
 * response to checkError, which aborts on a non-200 status or a non-zero Result-Code header. The
 * body is then read by one of the getResponse helpers, or handed back as a raw stream. Network
 * failures become this package's HttpException with a user-facing message, while bad JSON becomes
 * ResponseDataException. The cookie store belongs to the handler rather than to the client, so
 * cookies outlive shutdownHttp and closeClient.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;
import com.tellafen.crypto.enroll.server.response.ResponseData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps at most one client at a time in the client field and rebuilds it on demand after it is
 * dropped; instances hold mutable state and one context.
 */
public class HttpHandler {
    /**
     * checkError reads this header; an absent or empty value skips the application-level check, 0
     * means success, and 3 is handled apart from the other non-zero codes.
     */
    private static final String HEADER_RESULT_CODE = "Result-Code";
    /**
     * Its value is URL-decoded as UTF-8 by checkError and becomes the message of the thrown server
     * exception.
     */
    private static final String HEADER_ERROR_MESSAGE = "errorMessage";
    /**
     * Public request methods use this message only when a SocketTimeoutException escapes, which
     * means the read timeout set in getHttpClient ran out.
     */
    private static final String TIMEOUT_MESSAGE = "连接超时，请重试";
    /**
     * Used for refused connections, connect timeouts, pool wait timeouts and closed connections;
     * doGetStream appends the exception class name to it.
     */
    private static final String NETERROR_MESSAGE = "无法连接服务器，请检测您的网络状态，并重新尝试";

    /**
     * Created lazily by getHttpClient and reset to null by shutdownHttp and closeClient, so the
     * next request builds a fresh client.
     */
    private DefaultHttpClient client = null;
    /**
     * Made once per handler and attached to every client built later, so cookies survive client
     * rebuilds.
     */
    private CookieStore cookieStore;
    private CookieSpecFactory csf;
    private Context context;

    /**
     * Stores the context that getHttpClient uses to open the certificate asset; no network or
     * certificate work happens until the first request.
     */
    public HttpHandler(Context context) {
        this.context = context;
        cookieStore = new BasicCookieStore();
        // Supplies the cookie spec registered under the name "tellafen" in getHttpClient. That name
        // must match the cookie-policy parameter set there.
        csf = new CookieSpecFactory() {
            @Override
            public CookieSpec newInstance(HttpParams params) {
                return new BrowserCompatSpec() {

                    // Replaces BrowserCompatSpec's origin checks with a log line; because nothing
                    // is thrown, every cookie the spec parses goes into the store.
                    @Override
                    public void validate(Cookie cookie, CookieOrigin origin)
                            throws MalformedCookieException {
                        Log.d(HttpHandler.class.toString(), "set cookie "
                                + cookie.getName());
                    }

                };
            }

        };
    }

    /**
     * Shuts down the connection manager, which closes its pooled connections, before dropping the
     * client; the next call re-reads the certificate and applies timeouts again.
     */
    public void shutdownHttp() {
        if (client != null) {
            ClientConnectionManager mgr = client.getConnectionManager();
            mgr.shutdown();
            client = null;
        }
    }

    /**
     * Drops only the reference and leaves the old connection manager running; the next
     * getHttpClient call builds a new client, and the cookie store carries over.
     */
    public void closeClient() {
        if (client != null)
            client = null;
    }

    /**
     * 获取HttpClient对象，HTTPS使用assets中的hebrsa.cer证书作为信任证书。
     * "login"类型使用较短的超时时间。
     */
    public HttpClient getHttpClient(String clientType) {
        // The client is cached, so clientType counts only when a new client is built: if
        // getHttpClient("login") runs first, later requests keep the 10-second limits until a
        // reset; every request method here passes null and gets 60/100 seconds.
        if (client == null) {
            try {
                InputStream ins = context.getAssets().open("hebrsa.cer");
                CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
                Certificate cer = cerFactory.generateCertificate(ins);
                ins.close();
                KeyStore trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null initialises an empty key store; setCertificateEntry on a store
                // that was never loaded throws KeyStoreException.
                trustKeyStore.load(null, null);
                trustKeyStore.setCertificateEntry("trust", cer);
                // The factory is built from a key store whose only entry is the certificate stored
                // under "trust".
                SSLSocketFactory sf = new SSLSocketFactoryEx(trustKeyStore);
                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                // This is only the default for entities that declare no charset; the doPost
                // overloads build their form entities as UTF-8, so those bodies are sent in UTF-8.
                HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
                // With expect-continue on, POSTs send "Expect: 100-continue" and wait for the
                // server's interim reply before sending the body.
                HttpProtocolParams.setUseExpectContinue(params, true);
                if (clientType != null && clientType.equals("login")) {
                    HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
                    HttpConnectionParams.setSoTimeout(params, 10 * 1000);
                    // ConnManagerParams.setTimeout limits the wait for a pooled connection; going
                    // over it raises ConnectionPoolTimeoutException, which the request methods
                    // turn into NETERROR_MESSAGE.
                    ConnManagerParams.setTimeout(params, 10 * 1000);
                } else {
                    HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
                    HttpConnectionParams.setSoTimeout(params, 100 * 1000);
                    ConnManagerParams.setTimeout(params, 100 * 1000);
                }
                SchemeRegistry schReg = new SchemeRegistry();
                // Plain http goes through port 80 by default, and https goes through port 443 with
                // the certificate-backed factory.
                schReg.register(new Scheme("http", PlainSocketFactory
                        .getSocketFactory(), 80));
                schReg.register(new Scheme("https", sf, 443));
                // The thread-safe manager lets the one shared client serve requests from several
                // threads at once.
                ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
                client = new DefaultHttpClient(conMgr, params);
                client.setCookieStore(cookieStore);
                // The name registered here must match the cookie-policy parameter on the next
                // line; otherwise the client cannot resolve the policy to the custom spec.
                client.getCookieSpecs().register("tellafen", csf);
                client.getParams().setParameter("http.protocol.cookie-policy", "tellafen");
                // Sends all cookies in a single Cookie header instead of one header per cookie.
                client.getParams().setParameter("http.protocol.single-cookie-header", true);
                client.addRequestInterceptor(new HttpRequestInterceptor() {

                    @Override
                    public void process(HttpRequest request, HttpContext context)
                            throws org.apache.http.HttpException, IOException {
                        // Adds gzip only when the caller has not set Accept-Encoding, so an
                        // explicit value is kept.
                        if (!request.containsHeader("Accept-Encoding")) {
                            request.addHeader("Accept-Encoding", "gzip");
                        }
                    }

                });
                client.addResponseInterceptor(new HttpResponseInterceptor() {

                    @Override
                    public void process(HttpResponse response,
                                        HttpContext context) throws org.apache.http.HttpException,
                            IOException {
                        HttpEntity entity = response.getEntity();
                        Header ceheader = entity.getContentEncoding();
                        if (ceheader != null) {
                            HeaderElement[] codecs = ceheader.getElements();
                            for (HeaderElement codec : codecs) {
                                // On the first gzip element the entity is swapped for a
                                // decompressing wrapper, and the return keeps it from being
                                // wrapped twice if gzip is listed again.
                                if (codec.getName().equalsIgnoreCase("gzip")) {
                                    response
                                            .setEntity(new GzipDecompressingEntity(
                                                    response.getEntity()));
                                    return;
                                }
                            }
                        }
                    }

                });
            } catch (KeyStoreException e) {
                // On any of these failures the trace is printed and client stays null, so this
                // call returns null and the next call tries the whole build again.
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
        }
        return client;
    }

    /**
     * Reads only the first header with the given name and splits its text on ':'. "Result-Code: 3"
     * gives ["Result-Code", " 3"] and returns "3", while "errorMessage: a:b" splits into three
     * parts and returns "". A missing header also returns "".
     */
    private String getHeaderValue(HttpResponse response, String name) {
        String value = "";
        Header[] it = response.getHeaders(name);
        if (it.length != 0) {
            String[] temp = it[0].toString().split(":");
            if (temp.length != 2) {
                return value;
            }
            value = temp[1].trim();
        }
        return value;
    }

    /**
     * Throws on the first failed check; for each failure it aborts the request so the connection
     * is not reused with an unread body.
     */
    private void checkError(HttpRequestBase method, HttpResponse response)
            throws HttpException, ServerResponseException {
        int status = response.getStatusLine().getStatusCode();
        // Any status other than 200, including other 2xx codes, is treated as a failure.
        if (status != 200) {
            method.abort();
            throw new HttpException(status, "http response " + status);
        }
        String header = getHeaderValue(response, HEADER_RESULT_CODE);
        if (!header.equals("")) {
            // A value that is not an integer throws NumberFormatException, which is unchecked and
            // passes through the callers' catch blocks.
            int resultCode = Integer.parseInt(header);
            if (resultCode != 0) {
                String errorMessage;
                String temp = getHeaderValue(response, HEADER_ERROR_MESSAGE);
                // With no error header, the message is fallback text followed by the number; for
                // code 5 it ends in "5".
                if (temp.equals("")) {
                    errorMessage = "错误号为：" + resultCode;
                } else {
                    try {
                        // A malformed escape in the header makes decode throw, and the same
                        // numeric fallback is used instead.
                        errorMessage = URLDecoder.decode(temp, "utf-8");
                    } catch (Exception e) {
                        errorMessage = "错误号为：" + resultCode;
                    }
                }
                // Every non-zero code except 3 becomes a ServerResponseException. Code 3 becomes
                // SessionInvalidException and also carries the body's "randomstring", read before
                // the request is aborted.
                if (resultCode != 3) {
                    method.abort();
                    throw new ServerResponseException(resultCode, errorMessage);
                }
                // randomString stays "" when the body is empty (null makes the cast and call
                // fail), is not a JSON object, or has no "randomstring" key, because each of these
                // is caught below.
                String randomString = "";
                try {
                    randomString = ((JSONObject) getResponseObject(response)).getString("randomstring");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The abort comes after the body has been read, so the randomstring value is taken
                // before the connection is released.
                method.abort();
                throw new SessionInvalidException(resultCode, errorMessage, randomString);
            }
        }
    }

    /**
     * Reads the entire body as one string and returns the first JSON value in it: a JSONObject,
     * JSONArray, String, number or Boolean. An empty body gives null.
     */
    private Object getResponseObject(HttpResponse response)
            throws HttpException, ResponseDataException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            StringBuffer buffer = new StringBuffer("");
            // readLine removes line breaks, so a body of several lines is joined with no separator
            // before decoding.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            // The whole body is URL-decoded, so '+' becomes a space and "%7B%7D" becomes "{}"; a
            // bad '%' escape throws IllegalArgumentException, which is not caught here.
            String sbuffer = URLDecoder.decode(buffer.toString()
                    .trim(), "utf-8");
            if (sbuffer.equals("")) {
                return null;
            }
            // nextValue parses only the first value, so text after it is ignored rather than
            // rejected.
            Object returnData = new JSONTokener(sbuffer).nextValue();
            return returnData;
        } catch (IllegalStateException e) {
            // getContent throws IllegalStateException when the entity's stream has already been
            // consumed.
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (HttpHostConnectException e) {
            // HttpHostConnectException extends ConnectException, and
            // ConnectionPoolTimeoutException extends ConnectTimeoutException, so each subclass is
            // caught before its parent, and every one of them comes before the IOException catch.
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (IOException e) {
            e.printStackTrace();
            throw new HttpException(e.getMessage());
        } catch (JSONException e) {
            throw new ResponseDataException(e.getMessage());
        } finally {
            // Closing the reader also closes the entity stream, which releases the connection back
            // to the pool.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 返回报文处理
     *
     * @param response http请求响应回对象
     * @return ResponseData类型的返回对象内容
     * @throws HttpException         网络异常
     * @throws ResponseDataException 消息类型异常
     * @throws OnlineException       服务器返回失败结果
     */
    private ResponseData getResponseValue(HttpResponse response)
            throws HttpException, ResponseDataException, OnlineException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            StringBuffer buffer = new StringBuffer("");
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String sbuffer = URLDecoder.decode(buffer.toString()
                    .trim(), "utf-8");
            // An empty body returns null without any success check, so callers of doGet and doPost
            // must allow for a null result.
            if (sbuffer.equals("")) {
                return null;
            }
            Object returnData = new JSONTokener(sbuffer).nextValue();
            ResponseData rep = ResponseData.parse((JSONObject) returnData);
            // Only the exact string "true" passes; for example "TRUE" or "1" raises
            // OnlineException with the server's message.
            if (!rep.getSuccess().equals("true")) {
                OnlineException onlineException = new OnlineException();
                onlineException.setDetailMessage(rep.getMsg());
                throw onlineException;
            }
            return rep;
        } catch (IllegalStateException e) {
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (HttpHostConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (IOException e) {
            e.printStackTrace();
            throw new HttpException(e.getMessage());
        } catch (JSONException e) {
            throw new ResponseDataException(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads and decodes the body like the JSON helpers but does no parsing, returning the decoded
     * text or "" for an empty body.
     */
    private String getResponseString(HttpResponse response)
            throws HttpException, ResponseDataException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            StringBuffer buffer = new StringBuffer("");
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String sbuffer = URLDecoder.decode(buffer.toString()
                    .trim(), "utf-8");
            return sbuffer.equals("") ? "" : sbuffer;
        } catch (IllegalStateException e) {
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (HttpHostConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (IOException e) {
            // Unlike the JSON helpers, this path does not print the stack trace before wrapping
            // the error.
            throw new HttpException(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 执行一个post请求,请求体为UrlEncodedFormEntity
     *
     * @param url      请求的url
     * @param formData 请求体form
     * @return ResponseData类型的请求返回内容
     * @throws HttpException           网络异常
     * @throws ServerResponseException 服务器响应错误异常
     * @throws ResponseDataException   消息类型异常
     * @throws OnlineException         服务器返回失败结果
     */
    public ResponseData doPost(String url, UrlEncodedFormEntity formData)
            throws HttpException, ServerResponseException,
            ResponseDataException, OnlineException {
        HttpPost post = new HttpPost();
        try {
            HttpClient httpClient = getHttpClient(null);
            HttpResponse response;
            post.setURI(new URI(url));
            post.setEntity(formData);
            response = httpClient.execute(post);
            // The store holds every cookie the shared client has collected, not only those from
            // this response; each is wrapped and passed to HttpCookies.setContext in list order.
            List<Cookie> cookies = ((DefaultHttpClient) httpClient).getCookieStore().getCookies();
            if (!cookies.isEmpty()) {
                for (int i = 0; i < cookies.size(); i++) {
                    HttpCookies cook = new HttpCookies();
                    cook.setCookie(cookies.get(i));
                    HttpCookies.setContext(cook);
                }
            }
            // Cookies are copied before checkError runs, so they are recorded even when the server
            // reports an error.
            checkError(post, response);
            return getResponseValue(response);
        } catch (ClientProtocolException e) {
            throw new HttpException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (SocketTimeoutException e) {
            throw new HttpException(TIMEOUT_MESSAGE);
        } catch (HttpHostConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (IOException e) {
            // Some IOExceptions have no message, so the exception's toString is used to give the
            // user some text.
            if (e.getMessage() == null) {
                throw new HttpException("出现网络错误:" + e.toString());
            } else {
                throw new HttpException(e.getMessage());
            }
        }
    }

    /**
     * Encodes the pairs as a UTF-8 form body and delegates to the entity overload.
     */
    public ResponseData doPost(String url, List<NameValuePair> formData)
            throws HttpException, ServerResponseException,
            ResponseDataException, OnlineException {
        UrlEncodedFormEntity entity;
        try {
            entity = new UrlEncodedFormEntity(formData, "UTF-8");
            return doPost(url, entity);
        } catch (UnsupportedEncodingException e) {
            throw new HttpException(e.getMessage());
        }
    }

    /**
     * Same as the list overload, using the pairs from formData.getForm().
     */
    public ResponseData doPost(String url, UrlEncodedForm formData)
            throws HttpException, ServerResponseException,
            ResponseDataException, org.apache.http.HttpException, OnlineException {
        UrlEncodedFormEntity entity;
        try {
            entity = new UrlEncodedFormEntity(formData.getForm(), "UTF-8");
            return doPost(url, entity);
        } catch (UnsupportedEncodingException e) {
            throw new HttpException(e.getMessage());
        }
    }

    /**
     * Unlike the form overload, this one does not copy cookies into HttpCookies, and it asks the
     * server to close the connection after the reply.
     */
    public ResponseData doPost(String url, MultipartEntity entity) throws HttpException, ServerResponseException, ResponseDataException, NotRetryHttpException, OnlineException {
        try {
            HttpClient httpClient = getHttpClient(null);
            HttpPost post = new HttpPost();
            HttpResponse response;
            // Logs the entity's declared length; -1 means the length is not known in advance.
            Log.d("MultipartEntity", entity.getContentLength() + "");
            post.addHeader("Connection", "close");
            post.setURI(new URI(url));
            post.setEntity(entity);
            response = httpClient.execute(post);
            checkError(post, response);
            return getResponseValue(response);
        } catch (ClientProtocolException e) {
            // HttpClient wraps NonRepeatableRequestException in ClientProtocolException when it
            // has to resend a request whose entity cannot be replayed, so that case gets its own
            // exception.
            if (e.getCause() instanceof NonRepeatableRequestException) {
                throw new NotRetryHttpException();
            } else {
                throw new HttpException(e.getMessage());
            }
        } catch (URISyntaxException e) {
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (SocketTimeoutException e) {
            throw new HttpException(TIMEOUT_MESSAGE);
        } catch (HttpHostConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (IOException e) {
            if (e.getMessage() == null) {
                throw new HttpException("出现网络错误");
            } else {
                throw new HttpException(e.getMessage());
            }
        }
    }

    /**
     * Returns the live content stream after checkError passes; the caller owns it and must close
     * it to release the connection, and it is a GZIPInputStream when the server sent gzip.
     */
    public InputStream doGetStream(String url) throws HttpException,
            ServerResponseException, ResponseDataException {
        try {
            HttpClient httpClient = getHttpClient(null);
            HttpGet get = new HttpGet();
            HttpResponse response;
            get.addHeader("Connection", "close");
            get.setURI(new URI(url));
            response = httpClient.execute(get);
            checkError(get, response);
            return response.getEntity().getContent();
        } catch (ClientProtocolException e) {
            throw new HttpException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (SocketTimeoutException e) {
            throw new HttpException(TIMEOUT_MESSAGE);
        } catch (HttpHostConnectException e) {
            // In this method the exception class name is appended to the network message, so the
            // connect-failure cases can be told apart.
            throw new HttpException(NETERROR_MESSAGE + "HttpHostConnectException");
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE + "ConnectException");
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE + "ConnectionPoolTimeoutException");
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE + "ConnectTimeoutException");
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE + "ConnectionClosedException");
        } catch (IOException e) {
            if (e.getMessage() == null) {
                throw new HttpException("出现网络错误");
            } else {
                throw new HttpException(e.getMessage());
            }
        }
    }

    /**
     * Returns a two-element list: index 0 is the content InputStream and index 1 is the content
     * length as a boxed Long. The caller must close the stream.
     */
    public List doGetAttachmentStream(String url) throws HttpException, ServerResponseException, ResponseDataException {
        try {
            HttpClient httpClient = getHttpClient(null);
            HttpGet get = new HttpGet();
            HttpResponse response;
            get.setURI(new URI(url));
            response = httpClient.execute(get);
            checkError(get, response);
            List result = new ArrayList();
            result.add(response.getEntity().getContent());
            // The length is -1 when the server sends none, and always -1 for gzip responses,
            // because the decompressing wrapper reports an unknown length.
            result.add(response.getEntity().getContentLength());
            return result;
        } catch (ClientProtocolException e) {
            throw new HttpException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (SocketTimeoutException e) {
            throw new HttpException(TIMEOUT_MESSAGE);
        } catch (HttpHostConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (IOException e) {
            if (e.getMessage() == null) {
                throw new HttpException("出现网络错误");
            } else {
                throw new HttpException(e.getMessage());
            }
        }
    }

    /**
     * GET counterpart of the form doPost without the cookie copy; it returns null for an empty
     * body and throws OnlineException when success is not "true".
     */
    public ResponseData doGet(String url) throws HttpException,
            ServerResponseException, ResponseDataException, OnlineException {
        try {
            HttpClient httpClient = getHttpClient(null);
            HttpGet get = new HttpGet();
            HttpResponse response;
            get.setURI(new URI(url));
            response = httpClient.execute(get);
            checkError(get, response);
            return getResponseValue(response);
        } catch (ClientProtocolException e) {
            throw new HttpException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (SocketTimeoutException e) {
            throw new HttpException(TIMEOUT_MESSAGE);
        } catch (HttpHostConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (IOException e) {
            if (e.getMessage() == null) {
                throw new HttpException("出现网络错误");
            } else {
                throw new HttpException(e.getMessage());
            }
        }
    }

    /**
     * GETs the URL and returns the URL-decoded body as text, or "" when it is empty; no JSON
     * parsing or success check is done.
     */
    public String doGetString(String url) throws HttpException,
            ServerResponseException, ResponseDataException {
        try {
            HttpClient httpClient = getHttpClient(null);
            HttpGet get = new HttpGet();
            HttpResponse response;
            get.setURI(new URI(url));
            response = httpClient.execute(get);
            checkError(get, response);
            return getResponseString(response);
        } catch (ClientProtocolException e) {
            throw new HttpException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new HttpException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new HttpException("连接不到网络，找不到路由主机");
        } catch (SocketTimeoutException e) {
            throw new HttpException(TIMEOUT_MESSAGE);
        } catch (HttpHostConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionPoolTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectTimeoutException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (ConnectionClosedException e) {
            throw new HttpException(NETERROR_MESSAGE);
        } catch (IOException e) {
            if (e.getMessage() == null) {
                throw new HttpException("出现网络错误");
            } else {
                throw new HttpException(e.getMessage());
            }
        }
    }

    /**
     * Installed by the response interceptor whenever Content-Encoding lists gzip; all other entity
     * calls pass straight to the wrapped entity.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {

        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {

            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();

            // Each call wraps a new GZIPInputStream, whose constructor reads the gzip header at
            // once, so a body that is not really gzip throws an IOException here.
            return new GZIPInputStream(wrappedin);
        }

        /**
         * -1 is the HttpEntity value for an unknown length, and doGetAttachmentStream passes it on
         * to its callers.
         */
        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }

    }
}
