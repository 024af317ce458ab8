/*
 * Sends the SDK's HTTP requests through one OkHttp client and a pretty-printing Gson, both set up
 * in the constructor, with the client taking the JVM proxy properties into account. JSON requests
 * are queued asynchronously, and ApiCallback turns their outcome into a serialized ApiResponse for
 * a ResponseCallback. Multipart uploads report through UploadCallback to a CompletionCallback.
 * Downloads use HttpURLConnection instead, on a thread that downloadAsync starts through
 * AsyncRequestRunnable, which calls back into downloadFile. The SdkState passed in supplies the
 * device ID sent on authentication, and shutdown stops the dispatcher threads and evicts the
 * pooled connections.
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

// ===========================================================================
// Network
// ===========================================================================

public class ApiClient {

	/**
	 * ApiCallback serializes each ApiResponse with this shared instance, and getGson hands it out
	 * to other classes.
	 */
	Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private SdkState state;
	final OkHttpClient client;

	final static MediaType jsonType = MediaType.get("application/json");

	// ----------------------------------------------------------------------------------------------------------------

	public ApiClient(SdkState s) {
		state = s;
		
		OkHttpClient.Builder b = new OkHttpClient.Builder();
		// A proxy is configured only when the http.proxyHost system property is set; the port
		// falls back to 80 when http.proxyPort is absent.
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null) {
			Integer proxyPort = 80;
			if (System.getProperty("http.proxyPort") != null) {
				// Integer.decode also accepts hex and octal forms, e.g. "0x1F90" gives 8080. A
				// value that cannot be parsed is printed and port 80 is kept.
				try { proxyPort = Integer.decode(System.getProperty("http.proxyPort")); } catch (Exception e) { e.printStackTrace(); }
			}
			if (proxyHost != null) {
				// If creating the proxy throws, for example because InetSocketAddress rejects a
				// port outside 0..65535, the trace is printed and the client is built without a
				// proxy.
				try { b.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))); } catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		client = b.build();
	}

	void shutdown() {
		try {
			// Stops the dispatcher's worker threads and evicts pooled connections; a failure is
			// logged rather than thrown.
			client.dispatcher().executorService().shutdown();
			client.connectionPool().evictAll();
		} catch (Exception e) {
			DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Failed to shutdown OkHttp");
		}
	}

	public void authenticate(String name, String password, String siteId, ResponseCallback callback) {

		try {
			// The site ID fills the <site_id> placeholder. A null siteId makes replace throw, and
			// the catch below reports that to the callback as an error response.
			String url = ApiEndpoints.authenticationUrl.replace("<site_id>", siteId);

			// The body carries this SDK instance's device ID, and its second field is left null.
			AuthenticationMonitoring auth = new AuthenticationMonitoring(state.getDeviceId(), null);
			// The result arrives later, on an OkHttp thread, through ApiCallback.
			sendRequest("POST", url, gson.toJson(auth), name, password, callback);

		} catch (Exception e) {
			ApiResponse response = new ApiResponse(null, "error", "Cannot authenticate, exception "+ DragonflySdkUtils.stackTraceToString(e), null);
			callback.onResponse(gson.toJson(response));
		}
	}

	void sendRequest(String method, String url, String jsonData, String name, String password, ResponseCallback callback) {

		Request.Builder builder = new Request.Builder().url(url);		
		// GET and DELETE send no body, while POST, PUT and PATCH wrap jsonData as an
		// application/json body; for any other method the builder keeps OkHttp's default, GET.
		if (method == "GET") builder = builder.get();
		else if (method == "DELETE") builder = builder.delete();
		else if (method == "POST" || method == "PUT" || method == "PATCH") {
			RequestBody body = RequestBody.create(jsonData, jsonType);
			if (method == "POST") builder = builder.post(body);
			else if (method == "PATCH") builder = builder.patch(body);
			else builder = builder.put(body);
		}
		builder = builder.header("Accept", "application/json");
		builder = builder.header("User-Agent", "Dragonfly2Java/"+ DragonflySdkUtils.version);
		// The Authorization header is added only when name is non-null.
		if (name != null) builder = builder.header("Authorization", Credentials.basic(name, password));
		Request request = builder.build();
		
		// enqueue returns at once, and OkHttp later runs ApiCallback on its dispatcher threads.
		client.newCall(request).enqueue(new ApiCallback(this, callback));
	}

	/**
	 * Puts the JSON in form part INFO, through a temp file, and the file at path binaryData in
	 * form part MAP; either argument may be null to leave its part out.
	 */
	void uploadFiles(String method, String url, String jsonData, String binaryData, String name, String password, CompletionCallback callback) {
		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		if (jsonData != null) {
			try {
				File tempFile = File.createTempFile("info-", "-temp");
				BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
				bw.write(jsonData);
				bw.close();
				builder = builder.addFormDataPart("INFO", "INFO", RequestBody.create(tempFile, jsonType));
				// The temp file is deleted only when the JVM exits, because the request body reads
				// it later, when the queued call runs.
				tempFile.deleteOnExit();
			} catch (IOException e) {
				// On temp file failure onError is called and nothing is uploaded.
				callback.onError("Could not create temp file.");
				return;
			}
		}
		if (binaryData != null) builder = builder.addFormDataPart("MAP", "MAP", RequestBody.create(new File(binaryData), MediaType.get("application/text")));

		Request.Builder b = new Request.Builder()
				.header("User-Agent", "Dragonfly2Java/"+ DragonflySdkUtils.version)
				.header("Accept", "application/json")
				.header("Authorization", Credentials.basic(name, password))
				.url(url);
		// Only "POST" is matched; every other method value sends PUT.
		if (method == "POST") b = b.post(builder.build());
		else b = b.put(builder.build());
		Request request = b.build();
		client.newCall(request).enqueue(new UploadCallback(this, callback));
	}
	
	// ----------------------------------------------------------------------------------------------------------------

    void downloadAsync(String method, String name, String password, String url, String filename, String folderPath, CompletionCallback callback) {
        // Each download gets its own new thread, so the caller returns immediately.
        new Thread(new AsyncRequestRunnable(this, method, name, password, url, filename, folderPath, callback)).start();
    }
    
    final String downloadFile(String method, String name, String password, String url, String filename, String folderPath, CompletionCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String auth = name +":"+ password;
        // Builds the Basic header by hand: Base64 of the UTF-8 bytes of name:password, the same
        // form Credentials.basic produces for the OkHttp calls.
        byte[] encodedBytes = Base64.getEncoder().encode(auth.getBytes("UTF-8"));
        String authHeaderValue = "Basic " + new String(encodedBytes);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authHeaderValue);
        connection.setRequestProperty("User-Agent", "Dragonfly2Java/"+ DragonflySdkUtils.version);
        connection.setRequestProperty("Accept", "application/json");
        // getResponseCode sends the request and blocks until the status line is read.
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            
            InputStream inputStream = connection.getInputStream();
            // The file path is folderPath, then the platform separator, then filename; an existing
            // file at that path is overwritten.
            String saveFilePath = folderPath + File.separator + filename;
            // Both streams are closed also when the read or the write fails.
            try (inputStream; FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
                int bytesRead = -1;
                byte[] buffer = new byte[4096];
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                while ((bytesRead = inputStream.read(buffer)) != -1) { outputStream.write(buffer, 0, bytesRead); }
            }
            connection.disconnect();
            
            // onSuccess is called only after both streams are closed, so the saved file is
            // complete by then.
            callback.onSuccess();
        } else {
        	// Non-200 codes read the error body, joining lines without separators, and pass it to
        	// onError; a response without a body gives an empty message.
        	InputStream errorStream = connection.getErrorStream();
        	BufferedReader in = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : InputStream.nullInputStream()));
			String inputLine;
			StringBuilder content = new StringBuilder();
			while ((inputLine = in.readLine()) != null) content.append(inputLine);
			connection.disconnect();
			callback.onError(content.toString());
        }
        
        // The filename is returned on both the success and the error path; only the callback tells
        // the two apart.
        return filename;
    }

	// ----------------------------------------------------------------------------------------------------------------

	Gson getGson() {
		return gson;
	}

}
