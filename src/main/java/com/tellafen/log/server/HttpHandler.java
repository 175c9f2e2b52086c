/*
 * Wraps one lazily built Apache HttpClient for an Android app. getHttpClient builds it once: it
 * trusts a single certificate from the app's assets, adds gzip interceptors, and installs a
 * logging cookie policy over a cookie store that all requests share. Each public request method
 * executes a call and passes the response to checkError, which turns a non-200 status or a
 * non-zero Result-Code header into an exception. It then reads the body through a getResponse
 * helper that URL-decodes and parses it. Network exceptions become HttpException with fixed
 * messages, and shutdownHttp or closeClient clears the cached client so the next call rebuilds it.
 */
package com.tellafen.log.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.HttpCookies;
import com.tellafen.crypto.enroll.server.HttpException;
import com.tellafen.crypto.enroll.server.NotRetryHttpException;
import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.crypto.enroll.server.ServerResponseException;
import com.tellafen.crypto.enroll.server.SessionInvalidException;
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
import java.net.UnknownHostException;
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
import org.apache.http.HttpStatus;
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

public class HttpHandler {
	
	/**
	 * Used only to open the certificate asset when the client is first built.
	 */
	private Context context;
	/**
	 * Created once per handler and given to every client this handler builds, so cookies survive
	 * shutdownHttp and closeClient and are still sent after a new client is created.
	 */
	private CookieStore cookieStore;
	/**
	 * Registered under the policy name set in getHttpClient. Every spec it makes overrides
	 * validate so that it only logs, which means parsed cookies are stored without
	 * BrowserCompatSpec's domain and path checks.
	 */
	private CookieSpecFactory cookieSpecFactory;
	/**
	 * Built lazily by getHttpClient and reused by every request; null means the next request
	 * builds a fresh one.
	 */
	private DefaultHttpClient client = null;
	
	public HttpHandler(Context context) {
		this.context = context;
		cookieStore = new BasicCookieStore();
		// One factory per handler; each client built later registers this same factory, so all of
		// them share the logging validation.
		cookieSpecFactory = new CookieSpecFactory() {

			public CookieSpec newInstance(HttpParams params) {

				return new BrowserCompatSpec() {
					// Replaces the parent's validation instead of calling it, so no cookie is
					// rejected here and the log line is the only effect.
					public void validate(Cookie cookie,	CookieOrigin origin)throws MalformedCookieException {
						Log.d(HttpHandler.class.toString(), "set cookie "+cookie.toString());
					}
				};
			}
		};
	
	}
	
	/**
	 * Shuts down the connection manager, closing its pooled connections, then clears the reference
	 * so getHttpClient builds a new client with freshly chosen timeouts.
	 */
	public void shutdownHttp(){
		if(client != null){
			client.getConnectionManager().shutdown();
			client = null;			
		}
	}
	
	/**
	 * Drops the cached client without shutting down its connection manager. The next getHttpClient
	 * call builds a new client and connection manager, while the cookie store carries over.
	 */
	public void closeClient(){
		if(client != null){
			client = null;			
		}
	}

	/**
	 * Returns the cached client, building it on first use. clientType is read only then, so the
	 * timeouts of whichever call builds the client hold for every later request until it is
	 * cleared. If loading the certificate or building the trust store or socket factory fails, the
	 * stack trace is printed and null is returned, because client is assigned only after those
	 * steps.
	 */
	public HttpClient getHttpClient(String clientType){
		if(client == null){
			try {
				// The asset holds one X.509 certificate, which becomes the only entry of an empty
				// in-memory trust store used for https.
				InputStream ins = context.getAssets().open("hebrsa.cer");

				CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
				Certificate cer = cerFactory.generateCertificate(ins);
				ins.close();
				
				KeyStore trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with a null stream and null password initializes an empty key store,
				// which must happen before any entry can be set.
				trustKeyStore.load(null, null);
				trustKeyStore.setCertificateEntry("trust", cer);
				
				// Server certificates on https connections are checked against this one-entry
				// trust store rather than the system's.
				SSLSocketFactory sf = new SSLSocketFactory(trustKeyStore);
				
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
				// With expect-continue on, requests with a body send their headers first and wait
				// for a 100 Continue before sending the body.
				HttpProtocolParams.setUseExpectContinue(params,true);
				// Only the exact string login gets short limits: 10000 ms to connect, 10000 ms of
				// socket inactivity and 10000 ms to wait for a pooled connection. Any other value,
				// including the null every method here passes, gives 60000 ms to connect and
				// 100000 ms for the other two.
				if(clientType!=null && clientType.equals("login")){
					HttpConnectionParams.setConnectionTimeout(params, 5000+5000);
					HttpConnectionParams.setSoTimeout(params, 5000+5000);
					ConnManagerParams.setTimeout(params, 5000+5000);
				}else{
					HttpConnectionParams.setConnectionTimeout(params, 30000+30000);
					HttpConnectionParams.setSoTimeout(params, 50000+50000);
					ConnManagerParams.setTimeout(params, 50000+50000);
				}
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
				schReg.register(new Scheme("https", sf, 443));	

				// A pooled, thread-safe manager, so one client can serve concurrent calls from
				// different threads.
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
				client = new DefaultHttpClient(conMgr, params);
				client.setCookieStore(cookieStore);
				// Registers the logging cookie spec under a custom name and makes it the active
				// policy, so Set-Cookie headers in responses are parsed by it and land in the
				// shared cookie store.
				client.getCookieSpecs().register("tellafen", cookieSpecFactory);
				client.getParams().setParameter("http.protocol.cookie-policy", "tellafen");
				// Sends all cookies in one Cookie header rather than one header per cookie.
				client.getParams().setParameter("http.protocol.single-cookie-header", true);
				client.addRequestInterceptor(new HttpRequestInterceptor(){
					public void process(HttpRequest request, HttpContext context) throws org.apache.http.HttpException, IOException {
						// An Accept-Encoding header the caller already set is left unchanged.
						if (!request.containsHeader("Accept-Encoding")) {
							request.addHeader("Accept-Encoding", "gzip");
						}
					}			            	
				});
				client.addResponseInterceptor(new HttpResponseInterceptor(){
					public void process(HttpResponse response, HttpContext context) throws org.apache.http.HttpException, IOException {
						// Responses without an entity have no content encoding and pass through
						// untouched.
						HttpEntity entity = response.getEntity();
						Header ceheader = entity == null ? null : entity.getContentEncoding();
						if (ceheader != null) {
							HeaderElement[] codecs = ceheader.getElements();
							// The entity is wrapped once, at the first gzip element, and the loop
							// ends. For example, Content-Encoding: gzip gives a decompressing
							// entity, while deflate or identity leave the entity as it was.
							for (HeaderElement codec : codecs) {
								if (codec.getName().equalsIgnoreCase("gzip")) {
									response.setEntity(new GzipDecompressingEntity(response.getEntity()));
									return;
								}				            		
							}						
						}
					}		
				});
				
			} catch (KeyStoreException e) {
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
		// Null when building failed above.
		return client;
	}
	
	 /**
	  * Entity wrapper that inflates gzip content as it is read; the response interceptor installs
	  * it when the server marks the body as gzip.
	  */
	 static class GzipDecompressingEntity extends HttpEntityWrapper {

	        public GzipDecompressingEntity(final HttpEntity entity) {
	            super(entity);
	        }

	        public InputStream getContent()
	            throws IOException, IllegalStateException {

	            // the wrapped entity's getContent() decides about repeatability
	            InputStream wrappedin = wrappedEntity.getContent();

	            // Each call wraps a new stream from the wrapped entity, so the content can be read
	            // again only if that entity can supply it again.
	            return new GZIPInputStream(wrappedin);
	        }

	        /**
	         * Callers that read the length, such as doGetAttachmentStream, therefore get -1 for
	         * any gzip-encoded response.
	         */
	        public long getContentLength() {
	            // length of ungzipped content is not known
	            return -1;
	        }

	    }
	
	/**
	 * Response header carrying the application result code; checkError treats a missing header or
	 * a value of 0 as success.
	 */
	private static final String HEADER_RESULT_CODE = "Result-Code";
	/**
	 * Header holding URL-encoded UTF-8 error text, read only when the result code is non-zero.
	 */
	private static final String HEADER_ERROR_MESSAGE = "errorMessage";
	
	/**
	 * Fixed message used for connection failures, pool timeouts and closed connections.
	 */
	private static final String NETERROR_MESSAGE = "世界上最远的距离不是光年而是没网！";
	/**
	 * Fixed message used only for SocketTimeoutException, when a read exceeds the socket timeout.
	 */
	private static final String TIMEOUT_MESSAGE = "世界上最远的距离没网而是信号不好！";

	/**
	 * Returns the value of the first header with this name, or an empty string when the header is
	 * absent. It splits the header's text form on colons and keeps the value only when there are
	 * exactly two parts. For example, Result-Code: 3 becomes 3, but a value containing its own
	 * colon yields three or more parts and gives an empty string.
	 */
	private String getHeaderValue(HttpResponse response,String name){
		String resultCode = "";
		Header[] headers = response.getHeaders(name);
		if(headers.length!=0){
			String[] headerString = headers[0].toString().split(":");
			if(headerString.length==2){
				resultCode = headerString[1].trim();
			}
		}	
		return resultCode;
	}
	
	
	
	/**
	 * Runs before any body is read. A status other than 200 aborts the request, releasing its
	 * connection, and throws HttpException carrying the code. With a 200, an empty or absent
	 * Result-Code means success. A non-zero code throws, with the message taken from the
	 * errorMessage header or built from the code.
	 */
	private void checkError(HttpRequestBase method, HttpResponse response) throws HttpException, ServerResponseException{
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != HttpStatus.SC_OK){			
			method.abort();
			throw new HttpException(statusCode,"http response "+statusCode);
		}
		
		String resultCodeStr = getHeaderValue(response,HEADER_RESULT_CODE);
		if(!resultCodeStr.equals("")){
			int resultCode = Integer.parseInt(resultCodeStr);
			if(resultCode != 0){	
				String errorMessage = "";	
				String responseValue = getHeaderValue(response,HEADER_ERROR_MESSAGE);
				if(responseValue.equals(""))				
					errorMessage = "错误号为："+resultCode;
				else{
					try {
						// Falls back to the code-based text if decoding fails, for example on a
						// malformed percent sequence.
						errorMessage = URLDecoder.decode(responseValue,"utf-8");
					} catch (Exception e) {
						errorMessage = "错误号为："+resultCode;
					}
				}
				// Code 3 is the one case that reads the body before throwing, so the request is
				// not aborted. A body that is empty, is not a JSON object or lacks the key leaves
				// randomstring empty through the catch.
				if(resultCode == 3){ //会话失效，带回响应中的 randomstring
					String randomstring = "";
					try {
						JSONObject jsonobject = (JSONObject) getResponseObject(response);
						randomstring = jsonobject.getString("randomstring");
					} catch (Exception e) {
						e.printStackTrace();
					} 								
					throw new SessionInvalidException(resultCode,errorMessage,randomstring);
				}else{
					// Every other non-zero code discards the body and closes the connection.
					method.abort();
					throw new ServerResponseException(resultCode,errorMessage);
				}
			}
		}		
	}
	
	
	/**
	 * Reads the whole body, drops the line breaks between lines, trims it, URL-decodes it as UTF-8
	 * and parses the first JSON value, which may be an object, array, string or number. An empty
	 * body gives null. For example, %7B%22randomstring%22%3A%22ab%22%7D decodes to
	 * {"randomstring":"ab"} and parses to a JSONObject. A literal plus sign in the body turns into
	 * a space.
	 */
	private Object getResponseObject(HttpResponse response) throws HttpException, ResponseDataException{
		BufferedReader bufferedReader = null;
		try {
			// Bytes become characters with the platform default charset; the later URL decoding
			// maps percent escapes as UTF-8.
			bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer buffer = new StringBuffer("");	
			String readLine = null;			
			while ((readLine = bufferedReader.readLine()) != null)
				buffer.append(readLine);
			// Because decoding happens after joining, percent-encoded newlines such as %0A
			// survive, while raw line breaks in the body are already gone.
			String jsonStr = URLDecoder.decode(buffer.toString().trim(), "utf-8");
				
			if(jsonStr.equals(""))
				return null;
			else
				return new JSONTokener(jsonStr).nextValue();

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
		}catch (IOException e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage());
		} catch (JSONException e) {
			throw new ResponseDataException(e.getMessage());
		}finally{
			// Closing the reader closes the entity stream, which lets HttpClient release the
			// connection back to the pool.
			if(bufferedReader!=null){
				try {
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}			
		}
	}
	
	/**
	 * Uses the same reading and decoding as getResponseObject, then requires a JSON object and
	 * turns it into ResponseData. It throws OnlineException carrying the response's message unless
	 * the success field is the exact text true. An empty body returns null, so callers get null
	 * rather than an exception in that case.
	 */
	private ResponseData getResponseValue(HttpResponse response) throws HttpException, ResponseDataException, OnlineException{
		BufferedReader bufferedReader = null;
		try {			
			bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer buffer = new StringBuffer("");	
			String readLine = null;			
			while ((readLine = bufferedReader.readLine()) != null)
				buffer.append(readLine);
			String jsonStr = URLDecoder.decode(buffer.toString().trim(), "utf-8");

			if(jsonStr.equals(""))
				return null;
			else{
				Object object = new JSONTokener(jsonStr).nextValue();
				ResponseData responseData = ResponseData.parse((JSONObject)object);
				// Compared as text, so only the exact lower-case true passes; TRUE or 1 count as
				// failure.
				if(!responseData.getSuccess().equals("true")){
					OnlineException e = new OnlineException();
					e.setDetailMessage(responseData.getMsg());
					throw e;
				}
				return responseData;
			}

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
		}catch (IOException e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage());
		} catch (JSONException e) {
			throw new ResponseDataException(e.getMessage());
		}finally{
			if(bufferedReader!=null){
				try {
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}			
		}
	}
	
	/**
	 * Uses the same reading and decoding as getResponseObject but returns the decoded text without
	 * parsing; an empty body gives an empty string, not null.
	 */
	private String getResponseString(HttpResponse response) throws HttpException, ResponseDataException{
		BufferedReader bufferedReader = null;
		try {			
			bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer buffer = new StringBuffer("");	
			String readLine = null;			
			while ((readLine = bufferedReader.readLine()) != null)
				buffer.append(readLine);
			String jsonStr = URLDecoder.decode(buffer.toString().trim(), "utf-8");

			if(jsonStr.equals(""))
				return "";
			else{
				return jsonStr;
			}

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
			throw new HttpException(e.getMessage());
		}finally{
			if(bufferedReader!=null){
				try {
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}			
		}
	}	
	
	
	
	
	 /**
     * @param url
     * @param urlform
     * @return value
     */
    public ResponseData doPost(String url,UrlEncodedFormEntity urlform) throws HttpException, ServerResponseException, ResponseDataException, OnlineException {
		// Posts the form with the long timeouts. It then copies every cookie now in the shared
		// store into HttpCookies before checking the response, so cookies from an error response
		// are still recorded. The store also holds cookies from earlier responses, and setContext
		// is called once per cookie in store order, so the last call carries the last cookie.
		HttpPost post = new HttpPost();
		try {
			HttpClient client = getHttpClient(null);
			post.setURI(new URI(url));			
			post.setEntity(urlform);
			HttpResponse response = client.execute(post);		
			//保存cookie
			List<Cookie> cookies = ((DefaultHttpClient) client).getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				for (int i = 0; i < cookies.size(); i++) {
					HttpCookies httpCookies = new HttpCookies();
					httpCookies.setCookie(cookies.get(i));
					//保存当前cookie
					HttpCookies.setContext(httpCookies);
				}
			}
			// Status and Result-Code are checked before the body is parsed; a failed check throws,
			// and this method does not read the body.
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
		} catch (UnknownHostException e) {
			throw new HttpException(NETERROR_MESSAGE);
		}  catch (IOException e) {
			// An IOException without a message gets a fixed prefix plus the exception's toString,
			// so the caller still sees its type.
			if(e.getMessage()==null)
				throw new HttpException("出现网络错误:"+e.toString());
			else
				throw new HttpException(e.getMessage());
		}
	}    
 
    /**
     * Encodes the pairs as a UTF-8 application/x-www-form-urlencoded body and delegates. Java
     * always supports UTF-8, so the catch only satisfies the checked exception.
     */
    public ResponseData doPost(String url,List<NameValuePair> nvps) throws HttpException, ServerResponseException, ResponseDataException, OnlineException{
    	try {
			return doPost(url, new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new HttpException(e.getMessage());
		}
    	
    }
    
    /**
     * Works like the list overload, using the pairs the form object returns.
     */
    public ResponseData doPost(String url,UrlEncodedForm form) throws HttpException, ServerResponseException, ResponseDataException, org.apache.http.HttpException, OnlineException{
    	try {
			return doPost(url, new UrlEncodedFormEntity(form.getForm(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new HttpException(e.getMessage());
		}
    	
    }
    
    /**
     * Posts a multipart body without the cookie copying that the form overload does. It sends
     * Connection: close so the connection is not kept for reuse after this request.
     */
    public ResponseData doPost(String url,MultipartEntity form) throws HttpException, ServerResponseException, ResponseDataException, NotRetryHttpException, OnlineException{
		try {
            	HttpClient client = getHttpClient(null);
            	HttpPost post = new HttpPost();
        		// Logs the body length, which is -1 when a part's size is unknown.
        		Log.d("MultipartEntity", form.getContentLength()+"");
        		post.addHeader("Connection","close");    			
            	post.setURI(new URI(url));
            	post.setEntity(form);
            	HttpResponse response = client.execute(post); 
            	checkError(post, response);
            	return getResponseValue(response);
		} catch (ClientProtocolException e) {	
			// A NonRepeatableRequestException as the cause means the client had to send the body
			// again and the entity could not be replayed. This case gets its own exception type so
			// callers can tell it apart from other protocol errors.
			if(e.getCause() instanceof NonRepeatableRequestException)
				throw new NotRetryHttpException();
			else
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
			if(e.getMessage()==null)
				throw new HttpException("出现网络错误");
			else
				throw new HttpException(e.getMessage());
		}
    }  
    
    /**
     * @param url
     * @return InputStream
     */
    public InputStream doGetStream(String url) throws HttpException, ServerResponseException, ResponseDataException {
    	// Returns the raw body stream once checkError passes, decompressed when the response was
    	// gzip. The caller owns the stream and must close it to free the connection. Connection:
    	// close keeps the connection from being reused afterwards.
    	HttpGet get = new HttpGet();
		try {
			HttpClient client = getHttpClient(null);
			get.addHeader("Connection","close");
			get.setURI(new URI(url));			
			HttpResponse response = client.execute(get); 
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
			// Unlike the other methods, the connection-failure messages here append the exception
			// class name.
			throw new HttpException(NETERROR_MESSAGE+"HttpHostConnectException");
		} catch (ConnectException e) {			
			throw new HttpException(NETERROR_MESSAGE+"ConnectException");
		} catch (ConnectionPoolTimeoutException e) {			
			throw new HttpException(NETERROR_MESSAGE+"ConnectionPoolTimeoutException");
		} catch (ConnectTimeoutException e) {			
			throw new HttpException(NETERROR_MESSAGE+"ConnectTimeoutException");
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE+"ConnectionClosedException");
		} catch (IOException e) {
			if(e.getMessage()==null)
				throw new HttpException("出现网络错误");
			else
				throw new HttpException(e.getMessage());
		}
	}    
    
    /**
     * @param url
     * @return list of the content InputStream and the content length
     */
    public List doGetAttachmentStream(String url) throws HttpException, ServerResponseException, ResponseDataException {
    	// Returns a raw two-element List: the body stream at index 0 and the entity length as a
    	// Long at index 1. The length is -1 when the server sent no length or the body was
    	// gzip-decompressed, so a gzip response yields [stream, -1]. As with doGetStream, the
    	// caller must close the stream.
    	HttpGet get = new HttpGet();
    	try {
			HttpClient client = getHttpClient(null);
			get.setURI(new URI(url));			
			HttpResponse response = client.execute(get); 
			checkError(get, response);
			
			List result = new ArrayList();
			result.add(response.getEntity().getContent());
			// Autoboxed to Long because the list is raw.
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
			if(e.getMessage()==null)
				throw new HttpException("出现网络错误");
			else
				throw new HttpException(e.getMessage());
		}
	}
	
    /**
     * @param url
     * @return value
     */
    public ResponseData doGet(String url) throws HttpException, ServerResponseException, ResponseDataException, OnlineException {
		// A GET that parses the body into ResponseData the same way doPost does. Every plain
		// IOException, with or without a message, becomes NETERROR_MESSAGE.
		HttpGet get = new HttpGet();
		try {
			HttpClient client = getHttpClient(null);
			get.setURI(new URI(url));
            HttpResponse response = client.execute(get);  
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
		}  catch (HttpHostConnectException e) {			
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
			if(e.getMessage()==null)
				throw new HttpException(NETERROR_MESSAGE);
			else
				throw new HttpException(NETERROR_MESSAGE);
		}finally{
			// Runs after success or failure. This client is the field, not the local declared in
			// the try, and closing expired connections frees pool entries whose keep-alive has run
			// out.
			client.getConnectionManager().closeExpiredConnections();
		}
	}	
    
    /**
     * @param url
     * @return value
     */
    public String doGetString(String url) throws HttpException, ServerResponseException, ResponseDataException {
		// A GET that returns the decoded body text, using the long timeouts; an empty body gives
		// an empty string.
		HttpGet get = new HttpGet();
		try {
			HttpClient client = getHttpClient(null);
			get.setURI(new URI(url));
            HttpResponse response = client.execute(get); 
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
		}  catch (HttpHostConnectException e) {			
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
			if(e.getMessage()==null)
				throw new HttpException("出现网络错误");
			else
				throw new HttpException(e.getMessage());
		}
	}    
}
