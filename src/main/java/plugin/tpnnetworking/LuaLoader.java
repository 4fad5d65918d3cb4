/*
 * Gives Lua a module with request and cancel for asynchronous HTTP calls over OkHttp. request
 * reads a URL, a method, a callback and an optional options table, then enqueues a call tagged
 * with a random UUID and returns that id to Lua. Results reach the Lua callback as
 * "networkRequest" maps whose phase is "progress" or "ended". cancel finds calls by that tag, and
 * because the loader registers itself as an activity listener, onStop cancels every call.
 */
package plugin.tpnnetworking;

import android.content.Intent;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.TPNActivityListener;

public class LuaLoader implements JavaFunction, TPNActivityListener {

	/**
	 * Download-progress requests use a client derived through newBuilder(), which in OkHttp shares
	 * this client's dispatcher, so cancel and onStop still reach those calls.
	 */
	private OkHttpClient sharedClient;

	public LuaLoader() {
		TPNEnvironment.registerActivityListeners(this);

		sharedClient = new OkHttpClient.Builder().addInterceptor(new RedirectInterceptor()).build();
	}

	@Override
	public int invoke(LuaState L) {

		ModuleFunction[] luaFunctions = new ModuleFunction[] {
				new ModuleFunction("request", new JavaFunction() {
					@Override
					public int invoke(LuaState L)
					{
						return request(L);
					}
				}),
				new ModuleFunction("cancel", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return cancel(L);
					}
				})
		};

		return L.pushModuleTable(luaFunctions);
	}

	@Override
	public void	onStart() {}

	@Override
	public void	onResume() {}

	@Override
	public void	onPause() {}

	/**
	 * OkHttp sends cancelled calls to onFailure, so each one still produces an "ended" event with
	 * isError true.
	 */
	@Override
	public void	onStop() {
		if (sharedClient != null) {
			sharedClient.dispatcher().cancelAll();
		}
	}

	@Override
	public void	onDestroy() {}

	@Override
	public void onCreate() {}

	@Override
	public void	onActivityResult(int requestCode, int resultCode, Intent data) {}


	/**
	 * Lua arguments are: 1 the URL, 2 the method, 3 the callback, and 4 an optional options table
	 * with headers, body, progress and response.filename. Returns one Lua value, the request id.
	 */
	private int	request(LuaState L) {

		OkHttpClient client = this.sharedClient;


		final String url = L.checkString(1);
		final String method = L.checkString(2);
		final LuaCallback listener = LuaCallback.fromLua(L, 3);
		final String requestId = UUID.randomUUID().toString();

		Map<String,String> headers = new HashMap<String, String>();
		RequestBody body = null;
		String filename = null;

		// Each getField pushes one value and each is popped afterwards, so the Lua stack is back
		// at its starting height when this block ends.
		if (L.isTable(4)) {
			final int tableIndex = 4;

			L.getField(tableIndex, "headers");
			if (!L.isNil(-1)) {
				headers = L.checkStringKeysMap(-1, String.class);
			}
			L.pop(1);

			// A body is read only for methods other than GET.
			if (!method.equals("GET")) {
				L.getField(tableIndex, "body");
				if (!L.isNil(-1)) {
					body = RequestBody.create(MediaType.parse(""), L.checkString(-1));
				}
				L.pop(1);
			}

			// Only the string "download" turns on progress events; any other string is accepted
			// but ignored.
			L.getField(tableIndex, "progress");
			if (!L.isNil(-1)) {
				String progress = L.checkString(-1);

				if (progress.equals("download")) {
					ProgressListener progressListener = new ProgressListener() {
						@Override
						public void update(long bytesRead, long contentLength, boolean done) {
							dispatchProgressCallback(listener, requestId, contentLength, bytesRead);
						}
					};

					// This network interceptor wraps each response body so that every read reports
					// cumulative bytes through dispatchProgressCallback.
					client = this.sharedClient.newBuilder().addNetworkInterceptor(new Interceptor() {
						@Override
						public Response intercept(Chain chain) throws IOException {
							Response originalResponse = chain.proceed(chain.request());

							return originalResponse.newBuilder()
									.body(new ProgressResponseBody(originalResponse.body(), progressListener))
									.build();
						}
					}).build();
				}
			}
			L.pop(1);

			// When a response table is present, its filename must be a string, or checkString
			// raises a Lua error.
			L.getField(tableIndex, "response");
			if (!L.isNil(-1)) {
				L.getField(-1, "filename");
				filename = L.checkString(-1);
				L.pop(1);
			}
			L.pop(1);
		}

		final String finalFilename = filename;

		// tag(requestId) is what lets cancel() match this call later.
		Request request = new Request.Builder()
				.url(url)
				.method(method, body)
				.headers(Headers.of(headers))
				.tag(requestId)
				.build();

		// These callbacks run on an OkHttp worker thread, not the Lua thread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Transport failures report status -1, with the exception text as the response
				// bytes.
				byte[] data = e.toString().getBytes();
				dispatchEndedCallback(listener, true, requestId, -1, url,	null, data);
			}

			@Override
			public void onResponse(Call call, Response response) {
				byte[] data = null;

				try {
					// With a filename and a 2xx status, the body is streamed to the file in
					// 8192-byte chunks and data stays null. With any other status, the body bytes
					// are returned instead.
					if (finalFilename != null) {
						if (response.isSuccessful()) {
							InputStream responseStream = response.body().byteStream();
							byte[] buffer = new byte[8192];
							FileOutputStream outputStream = null;
							try {
								outputStream = new FileOutputStream (finalFilename);
								while (true) {
									int sizeRead = responseStream.read(buffer);
									if (sizeRead < 0) {
										break;
									}
									outputStream.write(buffer, 0, sizeRead);
								}
							} catch (IOException e) {
								// On a read or write error the partial file is deleted, and the
								// rethrown exception reaches the outer catch, which sends an error
								// event.
								if (outputStream != null) {
									outputStream.close();
								}
								new File(finalFilename).delete();
								throw e;
							}
							finally {
								responseStream.close();
							}
							outputStream.close();
						} else {
							data = response.body().bytes();
						}
					}
					else {
						data = response.body().bytes();
					}
				}
				catch (IOException e) {
					dispatchEndedCallback(listener, true, requestId, -1, url,	null, e.toString().getBytes());
					return;
				}

				// HTTP error statuses such as 404 still report isError false; isError is true only
				// for transport or I/O failures.
				dispatchEndedCallback(listener, false, requestId, response.code(), url,	response.headers(), data);
			}
		});

		L.pushJavaObject(requestId);
		return 1;
	}

	/**
	 * Checks both queued and running calls for the tag, so the call is cancelled whichever state
	 * it is in. An unknown id changes nothing, and no Lua values are returned.
	 */
	private int cancel(LuaState L) {
		String cancelTag = L.checkString(1);

		for (Call call : sharedClient.dispatcher().queuedCalls()) {
			if (cancelTag.equals(call.request().tag())) {
				call.cancel();
			}
		}

		for (Call call : sharedClient.dispatcher().runningCalls()) {
			if (cancelTag.equals(call.request().tag())) {
				call.cancel();
			}
		}

		return 0;
	}

	/**
	 * Header names are lowercased, and a repeated name keeps only its last value; for example, two
	 * Set-Cookie headers leave only the second.
	 */
	private Map<String,String> convertHeadersToMap(Headers headers) {
		Map<String,String> outHeaders = new HashMap<String,String>();
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				outHeaders.put(headers.name(i).toLowerCase(), headers.value(i));
			}
		}
		return outHeaders;
	}

	private HashMap<String, Object> createNetworkRequestEvent(String requestId, String phase) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("name", "networkRequest");
		event.put("phase", phase);
		event.put("requestId", requestId);
		return event;
	}

	private void dispatchEndedCallback(LuaCallback listener, boolean isError, String requestId,
								  int status,
								  String originalUrl,
								  Headers headers,
								  byte[] data) {

		HashMap<String, Object> event = createNetworkRequestEvent(requestId, "ended");
		event.put("isError", isError);
		event.put("status", status);
		event.put("url", originalUrl);
		event.put("responseHeaders", convertHeadersToMap(headers));
		// responseType is always "text", even when the response is null after a file download.
		event.put("responseType", "text");
		event.put("response", data);
		listener.invokeWithLove(event);
	}

	/**
	 * The long counts widen to double, so an unknown content length of -1 arrives as
	 * bytesEstimated -1.0.
	 */
	private void dispatchProgressCallback(LuaCallback listener, final String requestId, double bytesEstimated, double bytesTransferred) {
		HashMap<String, Object> event = createNetworkRequestEvent(requestId, "progress");
		event.put("bytesEstimated", bytesEstimated);
		event.put("bytesTransferred", bytesTransferred);
		listener.invokeWithLove(event);
	}

	interface ProgressListener {
		void update(long bytesRead, long contentLength, boolean done);
	}

	/**
	 * Wraps a response body so that reads through source() are counted and passed to the progress
	 * listener.
	 */
	private static class ProgressResponseBody extends ResponseBody {

		private final ResponseBody responseBody;
		private final ProgressListener progressListener;
		private BufferedSource bufferedSource;

		ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
			this.responseBody = responseBody;
			this.progressListener = progressListener;
		}

		@Override public MediaType contentType() {
			return responseBody.contentType();
		}

		@Override public long contentLength() {
			return responseBody.contentLength();
		}

		/**
		 * The source is wrapped once and cached, so repeated source() calls share one running
		 * total.
		 */
		@Override public BufferedSource source() {
			if (bufferedSource == null) {
				bufferedSource = Okio.buffer(source(responseBody.source()));
			}
			return bufferedSource;
		}

		private Source source(Source source) {
			return new ForwardingSource(source) {
				long totalBytesRead = 0L;

				// Each read adds its byte count to the total and reports it, and the final -1 read
				// reports done with the total unchanged. For reads of 8192, 8192 and 100 bytes,
				// the listener sees 8192, 16384, 16484, then 16484 with done set.
				@Override public long read(Buffer sink, long byteCount) throws IOException {
					long bytesRead = super.read(sink, byteCount);
					// read() returns the number of bytes read, or -1 if this source is exhausted.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
					return bytesRead;
				}
			};
		}
	}
}
