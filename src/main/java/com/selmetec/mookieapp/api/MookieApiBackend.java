/*
 * Implements the app's backend API over HTTP. Nearly every public method builds a GET query string
 * on the gate endpoint, naming an action, and sends it through getBackendResponse. It then checks
 * the reply with isError and maps the JSON "result" into model objects. Image-bearing calls first
 * POST the file to the upload endpoint through uploadFile, then pass the returned file metadata on
 * to the gate call. The session is held in currentUser and currentServerToken: init restores it
 * from the cache and preferences, login and signup set it, logout clears it. Once a token is set,
 * getApiGateUrl and getApiUploadUrl append it to every request.
 */
package com.selmetec.mookieapp.api;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.FollowManager;
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.model.data.DogActivity;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.ExploreSection;
import com.selmetec.mookieapp.model.data.ExploreSectionTypeEnum;
import com.selmetec.mookieapp.model.data.Follow;
import com.selmetec.mookieapp.model.data.FollowTypeEnum;
import com.selmetec.mookieapp.model.data.Installation;
import com.selmetec.mookieapp.model.data.Pack;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.ReactionTypeEnum;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.YoutubeVideo;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.data.store.StoreCategory;
import com.selmetec.mookieapp.model.data.store.StoreChargeInfo;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreOrderItem;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.model.data.store.StoreVendor;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.JsonBox;
import com.selmetec.mookieapp.util.PreferencesBox;
import com.selmetec.mookieapp.util.StringBox;
import com.selmetec.mookieapp.util.SysBox;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MookieApiBackend implements MookieApi 
{
	/**
	 * Each version constant pairs the path segment inserted into the server root with the client
	 * API key sent as the apikey parameter; the constructor takes one of these pairs.
	 */
	public final static String[] API_V_1_2_4 = new String[] { "v1.2.4", "API_KEY_V1_2_4" };
	public final static String[] API_V_1_2_3 = new String[] { "v1.2.3", "API_KEY_V1_2_3" };
	public final static String[] API_V_1_2_2 = new String[] { "v1.2.2", "API_KEY_V1_2_2" };
	public final static String[] API_V_1_2_1 = new String[] { "v1.2.1", "API_KEY_V1_2_1" };
	public final static String[] API_V_1_2 = new String[] { "v1.2", "API_KEY_V1_2" };
	public final static String[] API_V_1_1 = new String[] { "v1.1", "API_KEY_V1_1" };
	public final static String[] API_V_1 = new String[] { "v1", "API_KEY_V1" };

	/**
	 * Shared by all instances and guarded by a class-level lock; it only numbers requests so that
	 * log lines of one request can be matched by their tag.
	 */
	private static Integer requestCounter = 0;
	/**
	 * Fixed at construction as root plus version plus gate script plus the encoded API key, so
	 * callers can always append further parameters with "&".
	 */
	private final String API_GATE_URL;
	private final String API_UPLOAD_URL;
	private SSLContext sslContext = null;
	/**
	 * Appended to every gate and upload URL while non-null; userIsLogged requires both this and
	 * currentUser.
	 */
	private String currentServerToken;
	private User currentUser;
	
	public MookieApiBackend(String[] apiVersionInfo)
	{
		// Index 0 is the version segment and index 1 the API key, for example API_V_1_2_4 yields
		// ".../v1.2.4/gate.php?apikey=API_KEY_V1_2_4".
		String apiVcode = apiVersionInfo[0];
		String apiKeyClient = apiVersionInfo[1];
		// The server root comes from the system property mookie.server when it is set, otherwise
		// from the built-in default, so tests can point the client at another host.
		String API_ROOT_URL = System.getProperty("mookie.server", "https://api.backend.example/api") + "/" + apiVcode;
		API_GATE_URL = API_ROOT_URL + "/gate.php?apikey=" + Uri.encode(apiKeyClient);
		API_UPLOAD_URL = API_ROOT_URL + "/upload.php?apikey=" + Uri.encode(apiKeyClient);

		try 
		{
			// Initialising with nulls uses the platform's default key managers, trust managers and
			// random source; a failure here is turned into an AssertionError so that construction
			// fails at once.
			this.sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
		} 
		catch(GeneralSecurityException ex) 
		{
			throw new AssertionError();
		}

        // The protocols supported by the context and by an engine created from it are written to
        // the debug log, which helps diagnose TLS differences between devices.
        String[] protocols = sslContext.getSupportedSSLParameters().getProtocols();
        for (String protocol : protocols) 
        {
        	DebugBox.out("Context supported protocol: " + protocol);
		}
        
        SSLEngine engine = sslContext.createSSLEngine();
        protocols = engine.getSupportedProtocols();
        for (String protocol : protocols) 
        {
        	DebugBox.out("Engine supported protocol: " + protocol);
		}
		
	}

	private final X509TrustManager trustAllCerts = new X509TrustManager() 
	{
	    @Override
	    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	    {
	    	DebugBox.out("checkClientTrusted: " + authType);
	    }

	    @Override
	    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException 
	    {
	    	DebugBox.out("checkServerTrusted: " + authType);
	    }

	    @Override
	    public X509Certificate[] getAcceptedIssuers() 
	    {
	    	DebugBox.out("getAcceptedIssuers");
	        return new X509Certificate[0];
	    }
	} ;

	// keeps the session token out of the logs
	private static String hideServerToken(String strUrl)
	{
		// The regex replaces everything after "serverToken=" up to the next "&", so
		// "a=1&serverToken=abc&b=2" is logged as "a=1&serverToken=***&b=2".
		return strUrl.replaceAll("serverToken=[^&]*", "serverToken=***");
	}

	/**
	 * Performs one GET and returns the parsed JSON body. It returns null when the call throws,
	 * when the body is empty, or when the body is not valid JSON; the HTTP status itself is not
	 * checked. Callers treat null as an error through isError.
	 */
	private JSONObject getBackendResponse(String strUrl)
	{
		JSONObject response = null;
		try
		{
			// A new client with 10-second connect and read timeouts is built for each request, so
			// no connection settings carry over between calls.
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.connectTimeout(10, TimeUnit.SECONDS);
			builder.readTimeout(10, TimeUnit.SECONDS);
			OkHttpClient client = builder.build();
			
			Integer requestTag;
			// The tag is taken under the class lock because requests can run on several threads at
			// once and the post-increment on the shared Integer is not atomic.
			synchronized (MookieApiBackend.class) 
			{
				requestTag = requestCounter++;
			}
			
	        Request request = new Request.Builder()
											.url(strUrl)
											.tag(requestTag)
											.build();
			
			// Login and signup URLs carry the password in the query string, so those two are never
			// logged; all others are logged with the token masked.
			if (!strUrl.contains("action=login") && !strUrl.contains("action=signup"))
			{
				DebugBox.out("Request (" + request.tag() + "): " + hideServerToken(strUrl));
			}
			
			Response httpResponse = null;
			Long requestStartTime = System.currentTimeMillis();
			
			httpResponse = client.newCall(request).execute();
			
	        String result = httpResponse.body().string();
			
			Long responseEndTime = System.currentTimeMillis();
			
			// The resultCode is read only for the log here; deciding whether it means failure is
			// left to isError.
			if (!TextUtils.isEmpty(result))
			{
		        try
				{
					long responseTime = responseEndTime - requestStartTime;
			        DebugBox.out(" - (" + request.tag() + "): responseBody.length: " + result.length());
			        DebugBox.out(" - (" + request.tag() + "): response time: " + responseTime);
			        
			        JSONObject json = new JSONObject(result);
					int resultCode = json.optInt("resultCode", 0);
			        DebugBox.out(" - (" + request.tag() + "): response resultCode: " + resultCode);
			        response = json;
				} 
		        catch (JSONException ex) 
		        {
					ThrowableExtension.printStackTrace(ex);
				} 
			}
			else
			{
		        // With an empty body the only diagnostic left is the mookie-resultcode response
		        // header, which is logged with "NULL" when it is absent.
		        DebugBox.out(" - (" + request.tag() + "): responseBody.length: " + (result == null ? "NULL" : result.length()));
		        DebugBox.out(" - (" + request.tag() + "): response time: " + (responseEndTime - requestStartTime));
		        DebugBox.out(" - (" + request.tag() + "): response Mookie-ResultCode: " + httpResponse.header("mookie-resultcode", "NULL"));
			}
			
		}
		catch (Exception ex) 
	    {
			ThrowableExtension.printStackTrace(ex);
		}
		
		return response;		
	}

	/**
	 * A null response counts as an error, and so does a negative resultCode. A missing resultCode
	 * defaults to 0 and counts as success, so a reply of {"result":...} alone passes.
	 */
	private boolean isError(JSONObject json)
	{
		boolean result = true;
		if (json != null)
		{
			int resultCode = json.optInt("resultCode", 0);
			result = resultCode < 0;
		}
		return result;
	}
	
	/**
	 * Encodes with UTF-8 in form style, so a space becomes "+" and "," becomes "%2C". The fallback
	 * uses the older platform-default overload only if UTF-8 were reported as unsupported.
	 */
	private String urlEncode(String s)
	{
		String result = null;
		try 
		{
			result = URLEncoder.encode(s, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			result = URLEncoder.encode(s);
		}
		return result;
	}
	
	/**
	 * Sends the file as a multipart form part named "image" with the given file name and type
	 * image/jpeg, and returns the parsed JSON reply. It returns null on an I/O failure, an empty
	 * body or unparseable JSON.
	 */
	private JSONObject uploadFile(String strUrl, final String fileName, final String originalFileName, final EventListener onEventListener)
	{
		JSONObject response = null;
		final File file = new File(fileName);
		
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		
		builder.addFormDataPart("image", originalFileName, new RequestBody() 
		{
			@Override
			public MediaType contentType() 
			{
				return MediaType.parse("image/jpeg");
			}

			@Override
			public long contentLength() 
			{
				// The declared length is the file's size on disk at the moment OkHttp asks, which
				// is also used below as the denominator of the progress percentage.
				return file.length();
			}

			@Override
			public void writeTo(@NonNull BufferedSink sink) throws IOException 
			{
				Source source = null;
				try 
				{
					source = Okio.source(file);
					Buffer buf = new Buffer();
					long bytesRead = 0;
					long bytesTotal = contentLength();
					// Despite its name, this variable counts the bytes still remaining: it starts
					// at the total and goes down after each chunk.
					long bytesReadTotal = bytesTotal;
					// The file is streamed in chunks of up to 32000 bytes, and each chunk is
					// flushed so that progress tracks the bytes actually handed to the connection.
					while((bytesRead = source.read(buf, 32000)) != -1) 
					{
						bytesReadTotal = bytesReadTotal - bytesRead;
						sink.write(buf, bytesRead);
						sink.flush();
						
						DebugBox.out("Source size: " + bytesTotal + " remaining bytes: " + bytesReadTotal);
						
						// publish progress
						if (onEventListener != null)
						{
							// For example, with an 80000-byte file, the chunks of 32000, 32000 and
							// 16000 bytes leave 48000, 16000 and 0 remaining, so the progress
							// published is 40, 80 and 100.
							long bytesWritten = bytesTotal - bytesReadTotal;
							float writePercent = (float)bytesWritten / (float)bytesTotal;
							int pValue = (int)(writePercent * 100);
							onEventListener.publishProgress(pValue);
						}
					}
				} 
				catch (Exception e) 
				{
					ThrowableExtension.printStackTrace(e);
				}
				finally
				{
					// Closing in finally releases the file handle even when reading or writing
					// fails partway through.
					if (source != null)
					{
						source.close();
					}
				}
			}
		});
		
		RequestBody requestBody = builder.build();
		
		Integer requestTag;
		synchronized (MookieApiBackend.class) 
		{
			requestTag = requestCounter++;
		}
		
        Request request = new Request.Builder()
										.url(strUrl)
										.post(requestBody)
										.tag(requestTag)
										.build();

		Response httpResponse = null;
			
		try
		{
			OkHttpClient.Builder builder2 = new OkHttpClient.Builder();
			builder2.connectTimeout(10, TimeUnit.SECONDS);
			builder2.readTimeout(10, TimeUnit.SECONDS);
			OkHttpClient client = builder2.build();
			
			Long requestStartTime = System.currentTimeMillis();

			httpResponse = client.newCall(request).execute();
	        
	        // The raw reply is written to the debug log in full before parsing, which shows
	        // server-side upload messages.
	        String strResult = httpResponse.body().string();
			DebugBox.out(strResult);

			Long responseEndTime = System.currentTimeMillis();
			
			if (!TextUtils.isEmpty(strResult))
			{
		        try
				{
					long responseTime = responseEndTime - requestStartTime;
			        DebugBox.out(" - (" + request.tag() + "): responseBody.length: " + strResult.length());
			        DebugBox.out(" - (" + request.tag() + "): response time: " + responseTime);
			        
			        response = new JSONObject(strResult);
			        DebugBox.out(" - (" + request.tag() + "): response parsed");
				} 
		        catch (JSONException ex) 
		        {
					ThrowableExtension.printStackTrace(ex);
				} 
			}
			else
			{
				DebugBox.out("responseBody: NULL");
			}
			
		}
		catch (IOException ex) 
		{
			ThrowableExtension.printStackTrace(ex);
		}

		
        return response;
	}

	/**
	 * Builds the gate base URL and adds the URL-encoded session token when one is held, so a
	 * request made before login carries only the API key.
	 */
	private String getApiGateUrl()
	{
		String result = API_GATE_URL;
		if (this.currentServerToken != null)
		{
			result += "&serverToken=" + urlEncode(this.currentServerToken);
		}
		return result;
	}
	
	private String getApiUploadUrl()
	{
		String result = API_UPLOAD_URL;
		if (this.currentServerToken != null)
		{
			result += "&serverToken=" + urlEncode(this.currentServerToken);
		}
		return result;
	}
	
	/**
	 * Produces the decimal string of the absolute value of a random long; a fresh value is sent
	 * with each login and signup.
	 */
	private String createClientToken()
	{
		SecureRandom r = new SecureRandom();
		String result = String.valueOf(Math.abs(r.nextLong()));
		return result;
	}
	
	@Override
	public void init(Context mookieContext)
	{
		// Restores the session only when neither the user nor the token is set yet, so calling
		// init after a login does not overwrite that newer session with the stored one.
		if (this.currentUser == null && this.currentServerToken == null)
		{
			this.currentUser = MookieApp.model().getCache().loadUser();
			
			PreferencesBox pref = new PreferencesBox(MookieApp.get());
			// This reads the preference key that saveCurrentUserSession writes and userLogout
			// removes.
			this.currentServerToken = pref.getString("currentServerToken", null);
		}
	}
	
	@Override
	public Installation installationUpdate(@Nullable Integer userId, @Nullable String firebaseInstanceToken)
	{
		// Registers this device with the backend: client type, optional user id, device name, app
		// version, time-zone id, locale and Firebase instance id. Each optional value is sent only
		// when it is non-empty.
		String strUrl = getApiGateUrl();
		strUrl += "&action=installationUpdate";
		strUrl += "&clientType=android";
		if (userId != null)
		{
			strUrl += "&userId=" + userId;
		}
		
		String deviceName = SysBox.getDeviceName();
		if (!TextUtils.isEmpty(deviceName))
		{
			strUrl += "&deviceName=" + urlEncode(deviceName);
		}

		String clientVersion = SysBox.getVersionName(MookieApp.get());
		if (!TextUtils.isEmpty(clientVersion))
		{
			strUrl += "&clientVersion=" + urlEncode(clientVersion);
		}
		
		// The zone is sent as its id, for example "Europe/Berlin", and the locale in
		// Locale.toString form, for example "en_US".
		TimeZone tmz = TimeZone.getDefault();
		String clientTimezone = tmz.getID();
		if (!TextUtils.isEmpty(clientTimezone))
		{
			strUrl += "&clientTimezone=" + urlEncode(clientTimezone);
		}
		
		String clientLocale = Locale.getDefault().toString(); 
		if (!TextUtils.isEmpty(clientLocale))
		{
			strUrl += "&clientLocale=" + urlEncode(clientLocale);
		}

		if (!TextUtils.isEmpty(firebaseInstanceToken))
		{
			strUrl += "&firebaseInstanceId=" + urlEncode(firebaseInstanceToken);
		}
		
		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// OK
		}
		
		Installation result = null;
		return result;
	}
	
	@Override
	public User userGetCurrent()
	{
		// Returns the user only when both the user and the token are held. After a partial
		// restore, for example a cached user with no stored token, this returns null.
		User result = null;
		if (!this.userIsLogged())
		{
			DebugBox.out("userGetCurrent: NOT logged in");
			result = null;
		}
		else
		{
			result = this.currentUser;
		}
		return result;
	}
	
	@Override
	public UserProfile userGetCurrentProfile()
	{
		// Unlike userGetCurrent, this does not check the token; it returns the cached user's
		// profile whenever a user object exists.
		return (this.currentUser == null ? null : this.currentUser.getUserProfile());
	}

	@Override
	public User userLogin(String email, String password) throws Exception
	{
		User result = null;

		String clientToken = createClientToken();
		
		// The email is sent both as "user" and as "email", and the password is sent as a query
		// parameter; getBackendResponse leaves such URLs out of the log.
		String strUrl = getApiGateUrl();
		strUrl += "&action=login";
		strUrl += "&clientType=android";
		strUrl += "&user=" + urlEncode(email);
		strUrl += "&email=" + urlEncode(email);
		strUrl += "&pass=" + urlEncode(password);
		strUrl += "&clientToken=" + urlEncode(clientToken);
		
		String clientVersion = SysBox.getVersionName(MookieApp.get());
		if (!TextUtils.isEmpty(clientVersion))
		{
			strUrl += "&clientVersion=" + urlEncode(clientVersion);
		}

		JSONObject response = getBackendResponse(strUrl);
		// Throws MookieApiException with the reply, which may be null after a network failure, so
		// callers see every failure as an exception.
		if (isError(response))
		{
			throw new MookieApiException(response);
		}
		
		JSONObject objResult = response.getJSONObject("result");
		if (objResult != null)
		{
			JSONObject objUser = objResult.optJSONObject("user");
			if (objUser != null )
			{
				// The session is adopted only when both the parsed user and the serverToken are
				// present. Otherwise both fields are cleared and the method returns null. If the
				// result has no "user" object, the fields are left as they were.
				User user = User.fromJSON(objUser);
				String serverToken = objResult.optString("serverToken", null);
				if (user != null && serverToken != null)
				{
					this.currentUser = user;
					this.currentServerToken = serverToken;
					// The session is saved before installationUpdate runs, and it must be:
					// getApiGateUrl already reads the new token, so the installation is registered
					// against the new session.
					saveCurrentUserSession();
					
					// update installation
					installationUpdate(user.getObjectId(), MookieApp.get().getFirebaseInstanceToken());
				}
				else
				{
					this.currentUser = null;
					this.currentServerToken = null;
				}
			}
			
			result = this.currentUser;
		}
		
		return result;
	}

	/**
	 * Saves the current user to the model cache and the token to preferences; init later reads
	 * both back.
	 */
	private void saveCurrentUserSession()
	{
		MookieApp.model().getCache().saveUser(this.currentUser);
		
		PreferencesBox pref = new PreferencesBox(MookieApp.get());
		pref.putString("currentServerToken", this.currentServerToken);
	}

	/**
	 * Follows the same steps as userLogin with an added "name" parameter, and the reply is handled
	 * the same way: the session is adopted and saved, then the installation is updated.
	 */
	@Override
	public User userSignup(String email, String password, String name) throws Exception
	{
		User result = null;

		String clientToken = createClientToken();
		
		String strUrl = getApiGateUrl();
		strUrl += "&action=signup";
		strUrl += "&clientType=android";
		strUrl += "&user=" + urlEncode(email);
		strUrl += "&email=" + urlEncode(email);
		strUrl += "&name=" + urlEncode(name);
		strUrl += "&pass=" + urlEncode(password);
		strUrl += "&clientToken=" + urlEncode(clientToken);
		
		String clientVersion = SysBox.getVersionName(MookieApp.get());
		if (!TextUtils.isEmpty(clientVersion))
		{
			strUrl += "&clientVersion=" + urlEncode(clientVersion);
		}

		JSONObject response = getBackendResponse(strUrl);
		if (isError(response))
		{
			throw new MookieApiException(response);
		}
		
		JSONObject objResult = response.getJSONObject("result");
		if (objResult != null)
		{
			JSONObject objUser = objResult.optJSONObject("user");
			if (objUser != null )
			{
				User user = User.fromJSON(objUser);
				String serverToken = objResult.optString("serverToken", null);
				if (user != null && serverToken != null)
				{
					this.currentUser = user;
					this.currentServerToken = serverToken;
					saveCurrentUserSession();
					
					// update installation
					installationUpdate(user.getObjectId(), MookieApp.get().getFirebaseInstanceToken());
				}
				else
				{
					this.currentUser = null;
					this.currentServerToken = null;
				}
			}
			
			result = this.currentUser;
		}
		
		return result;
	}
	

	@Override
	public void userLogout()
	{
		// The token is copied before it is cleared, and the fields are cleared before the URL is
		// built. Because of that order, getApiGateUrl adds no token, and the explicit serverToken
		// parameter below is the only one sent.
		String oldServerToken = this.currentServerToken;
		
		this.currentUser = null;
		this.currentServerToken = null;
		
		PreferencesBox pref = new PreferencesBox(MookieApp.get());
		// Only the stored token is removed here; the local session ends even if the logout request
		// fails.
		pref.remove("currentServerToken");

		// logout backend
		if (oldServerToken != null)
		{
			String strUrl = getApiGateUrl();
			strUrl += "&action=logout";
			strUrl += "&serverToken=" + oldServerToken;

			JSONObject response = getBackendResponse(strUrl);
			if (!isError(response))
			{
				// OK
			}
		}
	}
	
	@Override
	public boolean userIsLogged()
	{
		return (this.currentUser != null && this.currentServerToken != null);
	}
	
	@Override
	public void userResetPassword(String email) throws Exception
	{
		// Throws MookieApiException when the backend rejects the email or cannot be reached; on
		// success nothing is returned.
		String strUrl = getApiGateUrl();
		strUrl += "&action=resetPassword";
		strUrl += "&email=" + urlEncode(email);

		JSONObject response = getBackendResponse(strUrl);
		if (isError(response))
		{
			throw new MookieApiException(response);
		}
	}
	
	/**
	 * Saves the first dog in the profile's dog list together with the user profile fields. Any new
	 * dog or user image is uploaded first, and an upload failure throws before the gate is called.
	 * The image URLs and thumbnails returned are then written back into the passed objects, which
	 * are returned.
	 */
	@Override
	public UserProfile userProfileSave(UserProfile userProfile, 
			boolean dogProfileImageModified, @Nullable String dogProfileImagePath, 
			boolean userProfileImageModified, @Nullable String userProfileImagePath, 
			EventListener onEventListener) throws Exception
	{
		// Only element 0 of the dog list is saved, so the list must hold at least one dog.
		DogProfile dogProfile = userProfile.getDogList().get(0);

		// upload dog image
		String dogImageUrl = null;
		String dogImageGuid = null;
		String dogImageSize = null;
		String dogImageType = null;
		String dogThumbImageUrl = null;
		String dogThumbImageGuid = null;
		String dogThumbImageSize = null;
		String dogThumbImageType = null;

		if (dogProfileImagePath != null)
		{
			if (onEventListener != null)
			{
				onEventListener.setProgressMessage("SAVE PROFILE (DOG)");
			}

			JSONObject fileResponse = uploadFile(getApiUploadUrl(), dogProfileImagePath, "dog_image_profile.jpg", onEventListener);
			if (isError(fileResponse))
			{
				throw new MookieApiException(fileResponse);
			}

			DebugBox.out("Dog image upload: " + fileResponse.toString());

			// The URL and guid of both the image and its thumbnail are required and throw if they
			// are missing; size and type fall back to "-1" and the empty string.
			dogImageUrl = fileResponse.getString("file_url");
			dogImageGuid = fileResponse.getString("file_guid");
			dogImageSize = fileResponse.optString("file_size", "-1");
			dogImageType = fileResponse.optString("file_type", "");

			dogThumbImageUrl = fileResponse.getString("thumb_file_url");
			dogThumbImageGuid = fileResponse.getString("thumb_file_guid");
			dogThumbImageSize = fileResponse.optString("thumb_file_size", "-1");
			dogThumbImageType = fileResponse.optString("thumb_file_type", "");
		}

		// upload user image
		String userImageUrl = null;
		String userImageGuid = null;
		String userImageSize = null;
		String userImageType = null;
		String userThumbImageUrl = null;
		String userThumbImageGuid = null;
		String userThumbImageSize = null;
		String userThumbImageType = null;

		if (userProfileImagePath != null)
		{
			if (onEventListener != null)
			{
				onEventListener.setProgressMessage("SAVE PROFILE (USER)");
			}

			JSONObject fileResponse = uploadFile(getApiUploadUrl(), userProfileImagePath, "user_image_profile.jpg", onEventListener);
			if (isError(fileResponse))
			{
				throw new MookieApiException(fileResponse);
			}

			DebugBox.out("User image upload: " + fileResponse.toString());

			userImageUrl = fileResponse.getString("file_url");
			userImageGuid = fileResponse.getString("file_guid");
			userImageSize = fileResponse.optString("file_size", "-1");
			userImageType = fileResponse.optString("file_type", "");

			userThumbImageUrl = fileResponse.getString("thumb_file_url");
			userThumbImageGuid = fileResponse.getString("thumb_file_guid");
			userThumbImageSize = fileResponse.optString("thumb_file_size", "-1");
			userThumbImageType = fileResponse.optString("thumb_file_type", "");
		}

		String strUrl = getApiGateUrl();
		// A dog without an object id is created with addDogProfile; otherwise saveDogProfile
		// updates the given id.
		if (dogProfile.getObjectId() == null)
		{
			strUrl += "&action=addDogProfile";
		}
		else
		{
			strUrl += "&action=saveDogProfile";
			strUrl += "&dogProfile=" + dogProfile.getObjectId();
		}
		strUrl += "&name=" + urlEncode(dogProfile.getName());
		strUrl += "&userProfile=" + userProfile.getObjectId();
		strUrl += "&userProfileName=" + urlEncode(userProfile.getDisplayName());

		if (!TextUtils.isEmpty(dogProfile.getLocation()))
		{
			strUrl += "&location=" + urlEncode(dogProfile.getLocation());
		}

		if (!TextUtils.isEmpty(dogProfile.getAbout()))
		{
			strUrl += "&about=" + urlEncode(dogProfile.getAbout());
		}

		if (!TextUtils.isEmpty(userProfile.getAbout()))
		{
			strUrl += "&userProfileAbout=" + urlEncode(userProfile.getAbout());
		}

		if (dogProfile.getBirthDate() != null)
		{
			// The birth date is sent in seconds, the same unit as every laterThan parameter in
			// this class.
			strUrl += "&birthDate=" + dogProfile.getBirthDate().getSeconds();
		}

		if (dogProfile.getBreed() != null)
		{
			strUrl += "&breedCode=" + dogProfile.getBreed().getCode();
		}

		// A modified flag without an uploaded URL still sends dogImageModified=1, and the local
		// image and thumbnail URLs are then cleared below; this is how an image is removed.
		if (dogProfileImageModified)
		{
			strUrl += "&dogImageModified=1";
			if (dogImageUrl != null)
			{
				strUrl += "&dogImageUrl=" + urlEncode(dogImageUrl);
				strUrl += "&dogImageGuid=" + urlEncode(dogImageGuid);
				strUrl += "&dogImageSize=" + urlEncode(dogImageSize);
				strUrl += "&dogImageType=" + urlEncode(dogImageType);
				strUrl += "&dogThumbImageUrl=" + urlEncode(dogThumbImageUrl);
				strUrl += "&dogThumbImageGuid=" + urlEncode(dogThumbImageGuid);
				strUrl += "&dogThumbImageSize=" + urlEncode(dogThumbImageSize);
				strUrl += "&dogThumbImageType=" + urlEncode(dogThumbImageType);
			}
		}

		if (userProfileImageModified)
		{
			strUrl += "&userImageModified=1";
			if (userImageUrl != null)
			{
				strUrl += "&userImageUrl=" + urlEncode(userImageUrl);
				strUrl += "&userImageGuid=" + urlEncode(userImageGuid);
				strUrl += "&userImageSize=" + urlEncode(userImageSize);
				strUrl += "&userImageType=" + urlEncode(userImageType);
				strUrl += "&userThumbImageUrl=" + urlEncode(userThumbImageUrl);
				strUrl += "&userThumbImageGuid=" + urlEncode(userThumbImageGuid);
				strUrl += "&userThumbImageSize=" + urlEncode(userThumbImageSize);
				strUrl += "&userThumbImageType=" + urlEncode(userThumbImageType);
			}
		}

		JSONObject response = getBackendResponse(strUrl);
		if (isError(response))
		{
			throw new MookieApiException(response);
		}

		// new dog profile: take the id assigned by the backend
		if (dogProfile.getObjectId() == null)
		{
			// The new id is read from the top level of the reply, not from "result"; it throws if
			// the reply lacks dogProfileId.
			Integer dogProfileId = response.getInt("dogProfileId");
			dogProfile.setObjectId(dogProfileId);
		}

		if (dogProfileImageModified)
		{
			if (dogImageUrl != null)
			{
				// Returned paths are passed through MookieApp.getUrl before being stored on the
				// profile.
				dogProfile.setImageProfileUrl(MookieApp.getUrl(dogImageUrl));
				dogProfile.setImageProfileThumbUrl(MookieApp.getUrl(dogThumbImageUrl));
			}
			else
			{
				dogProfile.setImageProfileUrl(null);
				dogProfile.setImageProfileThumbUrl(null);
			}
		}

		if (userProfileImageModified)
		{
			if (userImageUrl != null)
			{
				userProfile.setImageProfileUrl(MookieApp.getUrl(userImageUrl));
				userProfile.setImageProfileThumbUrl(MookieApp.getUrl(userThumbImageUrl));
			}
			else
			{
				userProfile.setImageProfileUrl(null);
				userProfile.setImageProfileThumbUrl(null);
			}
		}

		return userProfile;
	}

	@Override
	public DogProfile dogGet(String dogId, String xCode) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=getDog";
		// A non-empty dogId takes precedence over xCode; if both are empty the request has no
		// selector, and the backend's reply decides the outcome.
		if (!TextUtils.isEmpty(dogId))
		{
			strUrl += "&id=" + dogId;
		}
		else if (!TextUtils.isEmpty(xCode))
		{
			strUrl += "&x=" + xCode;
		}

		JSONObject response = getBackendResponse(strUrl);
		DogProfile result = null;
		if (!isError(response))
		{
			JSONObject objResult = response.getJSONObject("result");
			result = DogProfile.fromJSON(objResult);
		}

		return result;
	}


	@Override
	public List<DogProfile> dogSearchList(String searchQuery, Breed breed, boolean onlyWithProfileImage, Timestamp laterThan, int quantity) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=getDogSearchList";
		strUrl += "&limit=" + quantity;
		
		if (!TextUtils.isEmpty(searchQuery))
		{
			// The query is trimmed and lowercased before encoding, so " Rex " is sent as "rex".
			strUrl += "&searchQuery=" + urlEncode(searchQuery.trim().toLowerCase());
		}
		if (breed != null)
		{
			strUrl += "&breed=" + breed.getCode();
		}
		
		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}

		if (onlyWithProfileImage)
		{
			strUrl += "&withProfileImage=1";
		}
		
		JSONObject response = getBackendResponse(strUrl);
		List<DogProfile> result = null;
		if (!isError(response))
		{
			result = new ArrayList<DogProfile>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject obj = objList.getJSONObject(i);
					DogProfile dp = DogProfile.fromJSON(obj);
					if (dp != null)
					{
						result.add(dp);
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public Map<String, Object> dogGetCounters(DogProfile dogProfile) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=getDogCounters";
		strUrl += "&dog=" + dogProfile.getObjectId();

		JSONObject response = getBackendResponse(strUrl);
		Map<String, Object> result = null;
		if (!isError(response))
		{
			JSONObject objResult = response.getJSONObject("result");
			if (objResult != null)
			{
				// Each counter defaults to 0 when missing, and the map always holds the three keys
				// numStories, numFollowers and numFollowing.
				int numStories = JsonBox.jsonGetInt(objResult, "numStories", 0);
				int numFollowers = JsonBox.jsonGetInt(objResult, "numFollowers", 0);
				int numFollowing = JsonBox.jsonGetInt(objResult, "numFollowing", 0);

				result = new HashMap<>();
				result.put("numStories", numStories);
				result.put("numFollowers", numFollowers);
				result.put("numFollowing", numFollowing);
			}
		}

		return result;
	}

	@Override
	public Article articleGet(String articleId) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=getArticle";
		strUrl += "&id=" + articleId;

		JSONObject response = getBackendResponse(strUrl);
		Article result = null;
		if (!isError(response))
		{
			JSONObject objResult = response.getJSONObject("result");
			result = Article.fromJSON(objResult);
		}

		return result;
	}


	@Override
	public List<Article> articleLoadList(@Nullable Timestamp laterThan, int quantity) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=getArticleList";
		// The category is fixed to news; paging uses laterThan in seconds together with the limit.
		strUrl += "&category=news";
		strUrl += "&limit=" + quantity;
		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}

		JSONObject response = getBackendResponse(strUrl);
		List<Article> result = null;
		if (!isError(response))
		{
			result = new ArrayList<Article>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject obj = objList.getJSONObject(i);
					Article article = Article.fromJSON(obj);
					if (article != null)
					{
						result.add(article);
					}
				}
			}
		}

		return result;
	}

	@Override
	public Story storyGet(String storyId, String xCode) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=getStory";
		// As in dogGet, the id is preferred and xCode is used only when the id is empty.
		if (!TextUtils.isEmpty(storyId))
		{
			strUrl += "&id=" + storyId;
		}
		else if (!TextUtils.isEmpty(xCode))
		{
			strUrl += "&x=" + xCode;
		}

		JSONObject response = getBackendResponse(strUrl);
		Story result = null;
		if (!isError(response))
		{
			JSONObject objResult = response.getJSONObject("result");
			result = Story.fromJSON(objResult);
		}

		return result;
	}

	@Override
	public void storyDelete(Story story) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=storyDelete";
		strUrl += "&id=" + story.getObjectId();
		// The acting dog is the app's current dog from MookieApp.dog(), not the story's owner.
		strUrl += "&dog=" + MookieApp.dog().getObjectId();

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// OK
		}
	}

	@Override
	public List<Story> storyGetStoriesOnLocation(GeoLocation southwest, GeoLocation northeast, DogProfile dog, int quantity) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=storyGetOnLocation";
		// Each corner is sent as "lat,lng" from the GeoLocation getters, for example
		// southwest=52.5,13.3.
		strUrl += "&southwest=" + southwest.getLatitude() + "," + southwest.getLongitude();
		strUrl += "&northeast=" + northeast.getLatitude() + "," + northeast.getLongitude();
		strUrl += "&limit=" + quantity;
		if (dog != null)
		{
			strUrl += "&dog=" + dog.getObjectId();
		}

		JSONObject response = getBackendResponse(strUrl);
		List<Story> result = null;
		if (!isError(response))
		{
			result = new ArrayList<Story>();
			JSONArray objList = response.optJSONArray("result");
			// The null check is inside the loop condition, so a missing array yields an empty
			// list.
			for (int i = 0; objList != null && i < objList.length(); i++)
			{
				Story story = Story.fromJSON(objList.getJSONObject(i));
				if (story != null)
				{
					result.add(story);
				}
			}
		}
		return result;
	}

	@Override
	public List<Story> storySearchDogPosts(String searchQuery, DogProfile dog, DogProfile userDog, Breed breed, @Nullable Timestamp laterThan, int quantity, boolean onlyWithLocation, boolean onlyWithImages) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=searchDogPosts";
		strUrl += "&limit=" + quantity;
		
		if (dog != null)
		{
			strUrl += "&dog=" + dog.getObjectId();
		}
		if (userDog != null)
		{
			strUrl += "&userDog=" + userDog.getObjectId();
		}

		if (breed != null)
		{
			strUrl += "&breed=" + breed.getCode();
		}
		
		// A first page (no laterThan) of a specific dog's posts also asks for pinned stories;
		// later pages and searches without a dog do not.
		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}
		else if (dog != null)
		{
			// fetched first time
			strUrl += "&showPinned=1";
		}

		if (onlyWithLocation)
		{
			strUrl += "&withLocation=1";
		}

		if (onlyWithImages)
		{
			strUrl += "&withImages=1";
		}

		if (!TextUtils.isEmpty(searchQuery))
		{
			// The query is reduced to comma-separated keywords. For example, "#Happy Dog" becomes
			// "Happy Dog", then "happy dog", then the words happy and dog, and is sent as
			// "happy,dog", encoded as happy%2Cdog.
			String s = searchQuery.replaceAll("#", "");
			if (s.length() > 0)
			{
				String[] words = StringBox.split(s.toLowerCase(), " ", false);
				if (words.length > 0)
				{
					String sWords = StringBox.join(words, ",");
					if (sWords.length() > 0)
					{
						strUrl += "&searchQuery=" + urlEncode(sWords);
					}
				}
			}
		}

		JSONObject response = getBackendResponse(strUrl);
		List<Story> result = null;
		if (!isError(response))
		{
			result = new ArrayList<Story>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject obj = objList.getJSONObject(i);
					Story story = Story.fromJSON(obj);
					if (story != null)
					{
						result.add(story);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Posts a new story built from its first post: it uploads the optional image, then calls
	 * addStory with the text, rounded location, location text and YouTube data. It does nothing
	 * when the post list is empty, and it throws on an upload or gate error.
	 */
	@Override
	public void storyAdd(UserProfile userProfile, Story story, @Nullable String imageDataPath, EventListener onEventListener) throws Exception
	{
		List<Post> postList = story.getPostList();
		if (!postList.isEmpty())
		{
			// upload image
			String imageContentUrl = null;
			String imageContentGuid = null;
			String imageContentSize = null;
			String imageContentType = null;
			String thumbImageContentUrl = null;
			String thumbImageContentGuid = null;
			String thumbImageContentSize = null;
			String thumbImageContentType = null;
			
			if (imageDataPath != null)
			{
				if (onEventListener != null)
				{
					onEventListener.setProgressMessage("Uploading post...");
				}
				
				JSONObject response = uploadFile(getApiUploadUrl(), imageDataPath, "post_image.jpg", onEventListener);
				if (isError(response))
				{
					throw new MookieApiException(response);
				}
				
				imageContentUrl = response.getString("file_url");
				imageContentGuid = response.getString("file_guid");
				imageContentSize = response.optString("file_size", "-1");
				imageContentType = response.optString("file_type", "");
				
				thumbImageContentUrl = response.getString("thumb_file_url");
				thumbImageContentGuid = response.getString("thumb_file_guid");
				thumbImageContentSize = response.optString("thumb_file_size", "-1");
				// Without a default, org.json's optString returns the empty string for a missing
				// thumb_file_type, as the explicit "" default does elsewhere.
				thumbImageContentType = response.optString("thumb_file_type");
			}
			
			String strUrl = getApiGateUrl();
			strUrl += "&action=addStory";
			strUrl += "&userProfile=" + userProfile.getObjectId();
			strUrl += "&dog=" + story.getDogProfile().getObjectId();
			// publishedAt must be set on the story, since its seconds are sent unconditionally, as
			// is the story's dog id.
			strUrl += "&publishedAt=" + story.getPublishedAt().getSeconds();

			// Only the first post is sent, and it receives the raw uploaded URL without the
			// MookieApp.getUrl mapping used for profile images.
			Post post = story.getPostList().get(0);
			if (post != null)
			{
				if (imageContentUrl != null)
				{
					post.setImageContentUrl(imageContentUrl);

					strUrl += "&postImageUrl=" + urlEncode(imageContentUrl);
					strUrl += "&postImageGuid=" + urlEncode(imageContentGuid);
					strUrl += "&postImageSize=" + urlEncode(imageContentSize);
					strUrl += "&postImageType=" + urlEncode(imageContentType);
					strUrl += "&postThumbImageUrl=" + urlEncode(thumbImageContentUrl);
					strUrl += "&postThumbImageGuid=" + urlEncode(thumbImageContentGuid);
					strUrl += "&postThumbImageSize=" + urlEncode(thumbImageContentSize);
					strUrl += "&postThumbImageType=" + urlEncode(thumbImageContentType);
				}
				
				if (!TextUtils.isEmpty(post.getTextContent()))
				{
					strUrl += "&textContent=" + urlEncode(post.getTextContent());
				}

				if (post.hasLocation())
				{
					// Coordinates are rounded to 6 decimal places, about 0.1 m: 52.5200066 becomes
					// 52520006.6 when scaled, 52520007 when rounded, and 52.520007 when divided
					// back.
					double latitude = Math.round(post.getLocation().getLatitude() * 1000000d) / 1000000d;
					double longitude = Math.round(post.getLocation().getLongitude() * 1000000d) / 1000000d;
					strUrl += "&latitude=" + urlEncode(String.valueOf(latitude));
					strUrl += "&longitude=" + urlEncode(String.valueOf(longitude));
				}
				
				if (!TextUtils.isEmpty(post.getLocationText()))
				{
					strUrl += "&locationText=" + urlEncode(String.valueOf(post.getLocationText()));
				}
				
				YoutubeVideo youtubeVideo = post.getYoutubeVideo();
				if (youtubeVideo != null)
				{
					// The video is sent as its JSON string form, encoded into the single
					// youtubeVideo parameter.
					strUrl += "&youtubeVideo=" + urlEncode(youtubeVideo.toJsonString());
				}

				JSONObject response = getBackendResponse(strUrl);
				if (!isError(response))
				{
					// OK
				}
				else
				{
					throw new MookieApiException(response);
				}
			}
		}		
	}

	@Override
	public void storyPin(Story story) throws Exception
	{
		// Pin and unpin act on behalf of the app's current dog, MookieApp.dog(), which must be
		// available.
		String strUrl = getApiGateUrl();
		strUrl += "&action=storyPin";
		strUrl += "&id=" + story.getObjectId();
		strUrl += "&dog=" + MookieApp.dog().getObjectId();

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// OK
		}
	}

	@Override
	public void storyUnpin(Story story) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=storyUnpin";
		strUrl += "&id=" + story.getObjectId();
		strUrl += "&dog=" + MookieApp.dog().getObjectId();

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// OK
		}
	}

	@Override
	public List<com.selmetec.mookieapp.model.data.Response> storyResponseRead(Story story, int quantity) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=getStoryResponseList";
		strUrl += "&id=" + story.getObjectId();
		strUrl += "&limit=" + quantity;

		JSONObject response = getBackendResponse(strUrl);
		List<com.selmetec.mookieapp.model.data.Response> result = null;
		if (!isError(response))
		{
			result = new ArrayList<>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject obj = objList.getJSONObject(i);
					com.selmetec.mookieapp.model.data.Response r = com.selmetec.mookieapp.model.data.Response.fromJSON(obj);
					if (r != null)
					{
						result.add(r);
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public void storyResponseAddLike(Story story, DogProfile dogProfile) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=addStoryLike";
		strUrl += "&id=" + story.getObjectId();
		strUrl += "&dog=" + dogProfile.getObjectId();

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// OK
		}
	}

	@Override
	public String storyResponseAddComment(Story story, DogProfile dogProfile, String comment) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=addStoryComment";
		strUrl += "&id=" + story.getObjectId();
		strUrl += "&dog=" + dogProfile.getObjectId();
		// Android's Uri.encode is used here instead of urlEncode, so spaces become %20 rather than
		// "+".
		strUrl += "&comment=" + Uri.encode(comment);
		
		String result = null;

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// On success the "result" string from the backend is returned, and it throws if that
			// key is missing; on error the method returns null.
			result = response.getString("result");
		}
		
		return result;
	}

	@Override
	public void storyResponseRemoveLike(Story story, DogProfile dogProfile) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=removeStoryLike";
		strUrl += "&id=" + story.getObjectId();
		strUrl += "&dog=" + dogProfile.getObjectId();

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// OK
		}
	}

	@Override
	public void storyResponseRemoveComment(Story story, DogProfile dogProfile, com.selmetec.mookieapp.model.data.Response response) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=removeStoryComment";
		strUrl += "&id=" + story.getObjectId();
		strUrl += "&dog=" + dogProfile.getObjectId();
		// The comment is identified by the response object's id; the reply is stored in response2
		// because the parameter already uses the name response.
		strUrl += "&comment=" + response.getObjectId();

		JSONObject response2 = getBackendResponse(strUrl);
		if (!isError(response2))
		{
			// OK
		}
	}

	/**
	 * Fetches the given dog's LIKE reactions for a batch of stories in one request and attaches
	 * each story's matches with setResponseList. A story with no match keeps its current list.
	 */
	@Override
	public void storyResponseGetUserLikes(DogProfile dogProfile, List<Story> storyList) throws Exception
	{
		// The story ids are joined with commas, for example 5, 9 and 12 give "5,9,12"; an empty
		// list sends storyList with no value.
		String storyIds = "";
		for (Story s : storyList) 
		{
			if (storyIds.length() > 0)
			{
				storyIds += ",";
			}
			
			storyIds += s.getObjectId();
		}
		
		String strUrl = getApiGateUrl();
		strUrl += "&action=getUserStoryReaction";
		strUrl += "&dog=" + dogProfile.getObjectId();
		strUrl += "&reaction=" + urlEncode(ReactionTypeEnum.LIKE.toString());
		strUrl += "&storyList=" + storyIds;

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// OK, load responses
			Map<Integer, List<com.selmetec.mookieapp.model.data.Response>> responseMap = new HashMap<>();
			
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject obj = objList.getJSONObject(i);
					com.selmetec.mookieapp.model.data.Response r = com.selmetec.mookieapp.model.data.Response.fromJSON(obj);
					if (r != null)
					{
						// Responses are grouped by their story id, so a story with several likes
						// receives all of them in one list.
						List<com.selmetec.mookieapp.model.data.Response> list = responseMap.get(r.getStoryObjectId());
						if (list == null)
						{
							list = new ArrayList<>();
							list.add(r);
							responseMap.put(r.getStoryObjectId(), list);
						}
						else
						{
							list.add(r);
						}
					}
				}
			}

			// add responses to stories
			for(Story story : storyList)
			{
				List<com.selmetec.mookieapp.model.data.Response> list = responseMap.get(story.getObjectId());
				if (list != null && list.size() > 0)
				{
					story.setResponseList(list);
				}
			}
		}
	}

	@Override
	public Map<String, Object> followDog(DogProfile dogProfile) throws Exception 
	{
		Map<String, Object> result = null;
		
		String strUrl = getApiGateUrl();
		strUrl += "&action=followDog";
		// id is the acting current dog and dog is the one being followed. The reply's status and
		// its nested counters for both dogs are returned in a map.
		strUrl += "&id=" + MookieApp.dog().getObjectId();
		strUrl += "&dog=" + dogProfile.getObjectId();

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			JSONObject objResult = response.getJSONObject("result");
			if (objResult != null)
			{
				String status  = JsonBox.jsonGetString(objResult, "status", null);
				
				// The counters object is required here and throws if it is missing; each count
				// inside it defaults to 0.
				JSONObject objCounters = objResult.getJSONObject("counters");
				int numFollowers = JsonBox.jsonGetInt(objCounters, "numFollowers", 0);
				int numFollowing = JsonBox.jsonGetInt(objCounters, "numFollowing", 0);
				
				int numDogFollowers = JsonBox.jsonGetInt(objCounters, "numDogFollowers", 0);
				int numDogFollowing = JsonBox.jsonGetInt(objCounters, "numDogFollowing", 0);

				result = new HashMap<>();
				result.put("status", status);
				result.put("numFollowers", numFollowers);
				result.put("numFollowing", numFollowing);
				result.put("numDogFollowers", numDogFollowers);
				result.put("numDogFollowing", numDogFollowing);
			}
		}
		
		return result;
	}

	@Override
	public Map<String, Object> unfollowDog(DogProfile dogProfile) throws Exception 
	{
		Map<String, Object> result = null;
		
		String strUrl = getApiGateUrl();
		strUrl += "&action=unfollowDog";
		// Uses the same parameter roles and reply layout as followDog.
		strUrl += "&id=" + MookieApp.dog().getObjectId();
		strUrl += "&dog=" + dogProfile.getObjectId();

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			JSONObject objResult = response.getJSONObject("result");
			if (objResult != null)
			{
				String status  = JsonBox.jsonGetString(objResult, "status", null);
				
				JSONObject objCounters = objResult.getJSONObject("counters");
				int numFollowers = JsonBox.jsonGetInt(objCounters, "numFollowers", 0);
				int numFollowing = JsonBox.jsonGetInt(objCounters, "numFollowing", 0);

				int numDogFollowers = JsonBox.jsonGetInt(objCounters, "numDogFollowers", 0);
				int numDogFollowing = JsonBox.jsonGetInt(objCounters, "numDogFollowing", 0);
				
				result = new HashMap<>();
				result.put("status", status);
				result.put("numFollowers", numFollowers);
				result.put("numFollowing", numFollowing);
				result.put("numDogFollowers", numDogFollowers);
				result.put("numDogFollowing", numDogFollowing);
			}
		}
		
		return result;
	}

	@Override
	public List<Story> getFollowingStoryList(final DogProfile dogProfile, @Nullable Timestamp laterThan, int quantity) throws Exception
	{
		// ensure Follow Manager is filled
		final FollowManager followManager = MookieApp.model().getFollowManager();
		// Before loading the feed, the shared FollowManager is filled with up to 1000 followed dog
		// ids, but only when it has never been refreshed and is empty. The two follow-list methods
		// below need only the first of those conditions.
		if (!followManager.isRefreshed() && followManager.isEmpty())
		{
			// fill Follow Manager (cache)
			List<DogProfile> followingList = getFollowingIdList(dogProfile, 1000);
			if (followingList != null)
			{
				followManager.clearFollowing(dogProfile);
				followManager.addFollowing(dogProfile, followingList);
			}
			// The manager is marked refreshed and saved to the cache even if the id fetch returned
			// null, so these methods don't fetch again while the flag stays set.
			followManager.setRefreshed(true);
			MookieApp.model().getCache().saveFollowManager(followManager);
		}
		
		String strUrl = getApiGateUrl();
		strUrl += "&action=getFollowingStoryList";
		strUrl += "&dog=" + dogProfile.getObjectId();
		strUrl += "&limit=" + quantity;

		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}

		JSONObject response = getBackendResponse(strUrl);
		List<Story> result = null;
		if (!isError(response))
		{
			result = new ArrayList<Story>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject obj = objList.getJSONObject(i);
					Story story = Story.fromJSON(obj);
					if (story != null)
					{
						result.add(story);
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public List<Follow> getFollowersList(final DogProfile dogProfile, @Nullable Timestamp laterThan, int quantity) throws Exception 
	{
		// ensure Follow Manager is filled
		final FollowManager followManager = MookieApp.model().getFollowManager();
		if (!followManager.isRefreshed())
		{
			// fill Follow Manager (cache)
			List<DogProfile> followingList = getFollowingIdList(dogProfile, 1000);
			if (followingList != null)
			{
				followManager.clearFollowing(dogProfile);
				followManager.addFollowing(dogProfile, followingList);
			}
			followManager.setRefreshed(true);
			MookieApp.model().getCache().saveFollowManager(followManager);
		}
		
		String strUrl = getApiGateUrl();
		strUrl += "&action=getFollowersList";
		strUrl += "&dog=" + dogProfile.getObjectId();
		strUrl += "&limit=" + quantity;

		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}

		JSONObject response = getBackendResponse(strUrl);
		List<Follow> result = null;
		if (!isError(response))
		{
			result = new ArrayList<Follow>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject objDog = objList.getJSONObject(i);
					if (objDog != null)
					{
						DogProfile dog = DogProfile.fromJSON(objDog);
						if (dog != null)
						{
							try
							{
								Follow follower = new Follow();
								follower.setFollowType(FollowTypeEnum.FOLLOWING);
								follower.setDogProfile(dog);
								// followed_at becomes the Follow's creation time; when reading it
								// throws a JSONException, the dog is logged and left out of the
								// result instead of failing the whole list.
								follower.setCreatedAt(Timestamp.from(JsonBox.jsonGetLong(objDog, "followed_at")));
								result.add(follower);
							}
							catch (JSONException e)
							{
								Log.e("MOOKIE", "followed_at == null");
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public List<DogProfile> getFollowersIdList(DogProfile dogProfile, int quantity) throws Exception
	{
		// The "result" array holds bare integer dog ids; each becomes a DogProfile carrying only
		// its id, and a 0 id is skipped.
		String strUrl = getApiGateUrl();
		strUrl += "&action=getFollowersIdList";
		strUrl += "&dog=" + dogProfile.getObjectId();
		strUrl += "&limit=" + quantity;

		JSONObject response = getBackendResponse(strUrl);
		List<DogProfile> result = null;
		if (!isError(response))
		{
			result = new ArrayList<DogProfile>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					int dogId = objList.getInt(i);
					if (dogId != 0)
					{
						DogProfile dog = new DogProfile();
						dog.setObjectId(dogId);
						result.add(dog);
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	public List<Follow> getFollowingList(final DogProfile dogProfile, @Nullable Timestamp laterThan, int quantity) throws Exception 
	{
		// ensure Follow Manager is filled
		final FollowManager followManager = MookieApp.model().getFollowManager();
		if (!followManager.isRefreshed())
		{
			// fill Follow Manager (cache)
			List<DogProfile> followingList = getFollowingIdList(dogProfile, 1000);
			if (followingList != null)
			{
				followManager.clearFollowing(dogProfile);
				followManager.addFollowing(dogProfile, followingList);
			}
			followManager.setRefreshed(true);
			MookieApp.model().getCache().saveFollowManager(followManager);
		}
		
		String strUrl = getApiGateUrl();
		strUrl += "&action=getFollowingList";
		strUrl += "&dog=" + dogProfile.getObjectId();
		strUrl += "&limit=" + quantity;

		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}

		JSONObject response = getBackendResponse(strUrl);
		List<Follow> result = null;
		if (!isError(response))
		{
			result = new ArrayList<Follow>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject objDog = objList.getJSONObject(i);
					if (objDog != null)
					{
						DogProfile dog = DogProfile.fromJSON(objDog);
						if (dog != null)
						{
							try
							{
								Follow follower = new Follow();
								follower.setFollowType(FollowTypeEnum.FOLLOWER);
								follower.setDogProfile(dog);
								follower.setCreatedAt(Timestamp.from(JsonBox.jsonGetLong(objDog, "followed_at")));
								result.add(follower);
							}
							catch (JSONException e)
							{
								Log.e("MOOKIE", "followed_at == null");
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public List<DogProfile> getFollowingIdList(DogProfile dogProfile, int quantity) throws Exception
	{
		String strUrl = getApiGateUrl();
		// Returns the followed dogs' ids as DogProfile objects holding only the id; the follow
		// lists above use this with a limit of 1000 to fill the FollowManager.
		strUrl += "&action=getFollowingIdList";
		strUrl += "&dog=" + dogProfile.getObjectId();
		strUrl += "&limit=" + quantity;

		JSONObject response = getBackendResponse(strUrl);
		List<DogProfile> result = null;
		if (!isError(response))
		{
			result = new ArrayList<DogProfile>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					int dogId = objList.getInt(i);
					if (dogId != 0)
					{
						DogProfile dog = new DogProfile();
						dog.setObjectId(dogId);
						result.add(dog);
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public List<Pack> packGetList(DogProfile dog, int quantity) throws Exception 
	{
		String strUrl = getApiGateUrl();
		// Lists up to quantity packs for the given dog; entries that Pack.fromJSON rejects are
		// skipped.
		strUrl += "&action=packGetList";
		strUrl += "&dog=" + dog.getObjectId();
		strUrl += "&limit=" + quantity;

		JSONObject response = getBackendResponse(strUrl);
		List<Pack> result = null;
		if (!isError(response))
		{
			result = new ArrayList<Pack>();
			JSONArray objList = response.optJSONArray("result");
			if (objList != null)
			{
				for (int i = 0; i < objList.length(); i++)
				{
					JSONObject obj = objList.getJSONObject(i);
					Pack pack = Pack.fromJSON(obj);
					if (pack != null)
					{
						result.add(pack);
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public List<DogProfile> packGetDogList(Pack pack, DogProfile dog, Timestamp laterThan, int quantity) throws Exception 
	{
		return null;
	}

	@Override
	public Map<String, Object> packJoin(Pack pack, DogProfile dog) throws Exception 
	{
		return null;
	}

	@Override
	public Map<String, Object> packLeave(Pack pack, DogProfile dog) throws Exception 
	{
		return null;
	}

	@Override
	public Map<String, Object> packCreate(Pack pack, DogProfile dog) throws Exception 
	{
		return null;
	}

	@Override
	public Map<String, Object> packModify(Pack newPack, DogProfile dog) throws Exception 
	{
		return null;
	}

	@Override
	public List<ExploreSection> exploreGetSections() throws Exception
	{
		List<ExploreSection> exploreSectionList = null;
		
		// The dog parameter is sent only when the user's profile lists at least one dog, and the
		// id then comes from MookieApp.dog().
		Integer dogId = null;
		UserProfile userProfile = MookieApp.model().getUser().getUserProfile();
		List<DogProfile> dogList = userProfile.getDogList();
		if (dogList.size() > 0)
		{
			dogId = MookieApp.dog().getObjectId();
		}
		
		String strUrl = getApiGateUrl();
		strUrl += "&action=getExploreSections";
		if (dogId != null)
		{
			strUrl += "&dog=" + dogId;
		}

		JSONObject response = getBackendResponse(strUrl);
		if (!isError(response))
		{
			// OK
			exploreSectionList = new ArrayList<>();

			// The reply's result holds three optional arrays, each turned into one section with a
			// fixed order: dogs 1, stories 2, articles 3. A section is added only if at least one
			// item survives its filter.
			JSONObject objResult = response.getJSONObject("result");
			if (objResult != null)
			{
				// articles
				JSONArray objArticleList = objResult.optJSONArray("articleList");
				if (objArticleList != null && objArticleList.length() > 0)
				{
					ExploreSection s = new ExploreSection();
					s.setType(ExploreSectionTypeEnum.ARTICLE_LIST);
					s.setOrder(3);		// NEWS
					s.setTitle("News");
					for(int i = 0; i < objArticleList.length(); i++)
					{
						JSONObject obj = objArticleList.getJSONObject(i);
						Article article = Article.fromJSON(obj);
						// Articles without an author profile are dropped, and so are stories
						// without a dog profile below, presumably because the section views need
						// them.
						if (article != null && article.getAuthorUserProfile() != null)
						{
							s.getArticleList().add(article);
						}
					}
					if (s.getItemCount() > 0)
					{
						exploreSectionList.add(s);
					}
				}
				
				// stories
				JSONArray objStoryList = objResult.optJSONArray("storyList");
				if (objStoryList != null && objStoryList.length() > 0)
				{
					ExploreSection s = new ExploreSection();
					s.setType(ExploreSectionTypeEnum.STORY_LIST);
					s.setOrder(2);		// LATEST STORIES
					s.setTitle("Latest Stories");
					for(int i = 0; i < objStoryList.length(); i++)
					{
						JSONObject obj = objStoryList.getJSONObject(i);
						Story story = Story.fromJSON(obj);
						if (story != null && story.getDogProfile() != null)
						{
							s.getStoryList().add(story);
						}
					}
					if (s.getItemCount() > 0)
					{
						exploreSectionList.add(s);
					}
				}

				
				// dogs
				JSONArray objDogList = objResult.optJSONArray("dogList");
				if (objDogList != null && objDogList.length() > 0)
				{
					ExploreSection s = new ExploreSection();
					s.setType(ExploreSectionTypeEnum.DOG_PROFILE_LIST);
					s.setOrder(1);		// MEET NEW FRIENDS
					s.setTitle("Meet New Friends");
					for(int i = 0; i < objDogList.length(); i++)
					{
						JSONObject obj = objDogList.getJSONObject(i);
						DogProfile dog = DogProfile.fromJSON(obj);
						if (dog != null)
						{
							s.getDogProfileList().add(dog);
						}
					}
					if (s.getItemCount() > 0)
					{
						exploreSectionList.add(s);
					}
				}

			}
		}
		
		return exploreSectionList;
	}

	@Override
	public List<DogActivity> getDogActivityList(@Nullable Timestamp laterThan, int quantity) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=getDogActivityList";
		strUrl += "&limit=" + quantity;
		
		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}

		JSONObject response = getBackendResponse(strUrl);
		List<DogActivity> result = null;
		if (!isError(response))
		{
			result = new ArrayList<>();
			JSONObject objResult = response.optJSONObject("result");
			if (objResult != null)
			{
				// all dogProfile objects for this response
				Map<Integer, DogProfile> dogMap = new HashMap<>();
				
				// all story objects for this response
				Map<Integer, Story> storyMap = new HashMap<>();
				
				// 1st load all dogProfiles
				JSONArray objDogList = objResult.optJSONArray("dogList");
				if (objDogList != null && objDogList.length() > 0)
				{
					for(int i = 0; i < objDogList.length(); i++)
					{
						JSONObject obj = objDogList.getJSONObject(i);
						DogProfile dog = DogProfile.fromJSON(obj);
						if (dog != null)
						{
							// Dogs are keyed by object id, and a later dog with the same id
							// replaces an earlier one.
							dogMap.put(dog.getObjectId(), dog);
						}
					}
				}

				// 2nd load all stories
				JSONArray objStoryList = objResult.optJSONArray("storyList");
				if (objStoryList != null && objStoryList.length() > 0)
				{
					for(int i = 0; i < objStoryList.length(); i++)
					{
						JSONObject obj = objStoryList.getJSONObject(i);
						// Stories are parsed with the extra false argument to Story.fromJSON. A
						// story is kept only if its dog id is found in dogMap, and its dog is then
						// replaced with that shared instance.
						Story story = Story.fromJSON(obj, false);
						if (story != null)
						{
							Integer dogId = null;
							if (story.getDogProfile() != null)
							{
								dogId = story.getDogProfile().getObjectId();
							}
							
							DogProfile dog = null;
							if (dogId != null)
							{
								dog = dogMap.get(dogId);
								if (dog != null)
								{
									story.setDogProfile(dog);
								}
							}

							if (dog != null)
							{
								storyMap.put(story.getObjectId(), story);
							}
						}
					}
				}
				
				// 3rd load all posts
				JSONArray objPostList = objResult.optJSONArray("postList");
				if (objPostList != null && objPostList.length() > 0)
				{
					for(int i = 0; i < objPostList.length(); i++)
					{
						JSONObject obj = objPostList.getJSONObject(i);
						
						// Each post names its story by story_id, and posts with no id, 0, or whose
						// story was not kept are skipped.
						int storyId = JsonBox.jsonGetInt(obj, "story_id", 0);
						if (storyId != 0)
						{
							Post post = Post.fromJSON(obj);
							if (post != null)
							{
								Story story = storyMap.get(storyId);
								if (story != null)
								{
									story.getPostList().add(post);
								}
							}
						}
					}
				}
				
				// 4th setup activity list
				JSONArray objActivityList = objResult.optJSONArray("activityList");
				for(int i = 0; i < objActivityList.length(); i++)
				{
					JSONObject obj = objActivityList.getJSONObject(i);
					// Each activity is resolved against both maps, so it can refer only to dogs
					// and stories loaded in the passes above.
					DogActivity activity = DogActivity.fromJSON(obj, dogMap, storyMap);
					if (activity != null)
					{
						result.add(activity);
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public List<StoreProduct> storeGetProductList(StoreVendor vendor, StoreCategory category, boolean onlyFeatured, Timestamp laterThan, int quantity) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=storeGetProductList";
		strUrl += "&limit=" + quantity;
		if (vendor != null)
		{
			strUrl += "&vendor=" + vendor.getObjectId();
		}
		if (category != null)
		{
			strUrl += "&category=" + category.getObjectId();
		}
		if (onlyFeatured)
		{
			strUrl += "&onlyFeatured=1";
		}
		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}

		JSONObject response = getBackendResponse(strUrl);
		List<StoreProduct> result = null;
		if (!isError(response))
		{
			result = new ArrayList<StoreProduct>();
			JSONArray objList = response.optJSONArray("result");
			for (int i = 0; objList != null && i < objList.length(); i++)
			{
				StoreProduct product = StoreProduct.fromJSON(objList.getJSONObject(i));
				if (product != null)
				{
					result.add(product);
				}
			}
		}
		return result;
	}
	
	@Override
	public List<StoreOrder> storeGetOrderHistory(UserProfile userProfile, @Nullable Timestamp laterThan, int quantity) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=storeGetOrderHistory";
		strUrl += "&userProfile=" + userProfile.getObjectId();
		strUrl += "&limit=" + quantity;
		if (laterThan != null)
		{
			strUrl += "&laterThan=" + laterThan.getSeconds();
		}

		JSONObject response = getBackendResponse(strUrl);
		List<StoreOrder> result = null;
		if (!isError(response))
		{
			result = new ArrayList<StoreOrder>();
			JSONArray objList = response.optJSONArray("result");
			for (int i = 0; objList != null && i < objList.length(); i++)
			{
				// Unlike the other list methods, every order is added as parsed; a malformed order
				// throws from storeOrderFromJSON and fails the whole call.
				result.add(storeOrderFromJSON(objList.getJSONObject(i)));
			}
		}
		return result;
	}

	// order: B + status, shipping_details, shipping_price, items:[B + product:{Product}, unit_price, unit_price_currency, quantity], charge_info?
	private StoreOrder storeOrderFromJSON(JSONObject obj) throws JSONException
	{
		StoreOrder order = new StoreOrder();
		// The base fields come from initFromJSON, followed by status, shipping details and
		// shipping price, which defaults to 0. The items array is required, and getJSONArray
		// throws without it.
		order.initFromJSON(obj);
		order.setStatus(JsonBox.jsonGetString(obj, "status", null));
		order.setShippingDetails(JsonBox.jsonGetString(obj, "shipping_details", null));
		order.setShippingPrice(JsonBox.jsonGetInt(obj, "shipping_price", 0));

		JSONArray objItems = obj.getJSONArray("items");
		for (int i = 0; i < objItems.length(); i++)
		{
			StoreOrderItem item = StoreOrderItem.fromJSON(objItems.getJSONObject(i));
			if (item != null)
			{
				order.getItems().add(item);
			}
		}

		// charge_info is optional and is set only when present.
		JSONObject objChargeInfo = obj.optJSONObject("charge_info");
		if (objChargeInfo != null)
		{
			order.setChargeInfo(StoreChargeInfo.fromJSON(objChargeInfo));
		}
		return order;
	}

	@Override
	public StoreOrder storeCreateNewOrder(StoreOrder prevOrder) throws Exception
	{
		// Items are sent as productId:quantity pairs joined by commas, for example "12:2,7:1" for
		// two of product 12 and one of product 7.
		String items = "";
		for (StoreOrderItem item : prevOrder.getItems())
		{
			if (items.length() > 0)
			{
				items += ",";
			}
			items += item.getProduct().getObjectId() + ":" + item.getQuantity();
		}

		String strUrl = getApiGateUrl();
		strUrl += "&action=storeCreateNewOrder";
		strUrl += "&userProfile=" + prevOrder.getUserProfileObjectId();
		strUrl += "&xRate=" + prevOrder.getXrate();
		strUrl += "&items=" + items;

		JSONObject response = getBackendResponse(strUrl);
		if (isError(response))
		{
			throw new MookieApiException(response);
		}

		// the cart's order takes the id and status of the new one, so the checkout result finds it
		StoreOrder result = storeOrderFromJSON(response.getJSONObject("result"));
		// The cart's order takes the new order's id and status, and the new order is returned.
		prevOrder.setObjectId(result.getObjectId());
		prevOrder.setStatus(result.getStatus());
		return result;
	}

	/**
	 * Builds the seven address parameters, each URL-encoded, with the country sent as its code;
	 * the string starts with "&" so it can be appended to any gate URL.
	 */
	private String storeAddressParams(StoreAddress address)
	{
		String result = "&country=" + urlEncode(address.getCountry().getCode());
		result += "&fullName=" + urlEncode(address.getFullName());
		result += "&street=" + urlEncode(address.getStreet());
		result += "&aptSuiteNum=" + urlEncode(address.getAptSuiteNum());
		result += "&city=" + urlEncode(address.getCity());
		result += "&stateProvince=" + urlEncode(address.getStateProvince());
		result += "&postalCode=" + urlEncode(address.getPostalCode());
		return result;
	}

	@Override
	public void storeUpdateShippingAddress(UserProfile userProfile) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=storeUpdateShippingAddress";
		strUrl += "&userProfile=" + userProfile.getObjectId();
		// Only the first shipping address in the profile's list is sent.
		strUrl += storeAddressParams(userProfile.getShippingAddressList().get(0));

		JSONObject response = getBackendResponse(strUrl);
		if (isError(response))
		{
			throw new MookieApiException(response);
		}
	}

	@Override
	public String storeAbortOrder(UserProfile userProfile, String openOrderId) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=storeAbortOrder";
		strUrl += "&userProfile=" + userProfile.getObjectId();
		strUrl += "&order=" + openOrderId;

		JSONObject response = getBackendResponse(strUrl);
		if (isError(response))
		{
			throw new MookieApiException(response);
		}
		// Returns the reply's "result" string, or null when it is absent; backend errors throw
		// instead.
		return response.optString("result", null);
	}
	
	@Override
	public String storeOrderSubmit(UserProfile userProfile, String vendorEmail, String openOrderId, int totalPrice, String currency, String cardToken, String 
			orderMessage, StoreAddress shippingAddress, String description) throws Exception
	{
		String strUrl = getApiGateUrl();
		strUrl += "&action=storeOrderSubmit";
		strUrl += "&userProfile=" + userProfile.getObjectId();
		strUrl += "&order=" + openOrderId;
		// The card token is sent as source, and the amount as the integer totalPrice together with
		// the currency. The optional message is added only when non-empty, followed by the address
		// parameters.
		strUrl += "&source=" + urlEncode(cardToken);
		strUrl += "&amount=" + totalPrice;
		strUrl += "&currency=" + urlEncode(currency);
		strUrl += "&description=" + urlEncode(description);
		strUrl += "&vendorEmail=" + urlEncode(vendorEmail);
		if (!TextUtils.isEmpty(orderMessage))
		{
			strUrl += "&message=" + urlEncode(orderMessage);
		}
		strUrl += storeAddressParams(shippingAddress);

		JSONObject response = getBackendResponse(strUrl);
		if (isError(response))
		{
			throw new MookieApiException(response);
		}
		// CHARGE_OK:<receipt number>, or CHARGE_FAIL
		return response.getString("result");
	}
	
}
