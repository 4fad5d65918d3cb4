package plugin.tpnnetworking;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Follows 307 and 308 redirects for every method, keeping the method and body; OkHttp itself
 * follows them only for GET and HEAD.
 */
class RedirectInterceptor implements Interceptor {
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Response response = chain.proceed(request);
		for (int i = 0; i < 20 && (response.code() == 307 || response.code() == 308); i++) {
			String location = response.header("Location");
			HttpUrl url = location == null ? null : response.request().url().resolve(location);
			if (url == null) {
				break;
			}
			response.close();
			request = request.newBuilder().url(url).build();
			response = chain.proceed(request);
		}
		return response;
	}
}
