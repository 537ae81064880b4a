/*
 * OkHttp interceptor that follows a single 307 redirect, only to an HTTPS URL on the same host and
 * port as the request that produced the response.
 */
package cz.garlelia.others;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class RedirectInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        String targetUrl = response.header("Location");

        if (response.code() == 307 && targetUrl != null) {

            HttpUrl location = response.request().url()
                    .resolve(targetUrl);

            if (location != null && location.isHttps() &&
                    response.request().url().host().equals(location.host()) &&
                    response.request().url().port() == location.port()) {
                Request newRequest = response.request().newBuilder()
                        .url(location)
                        .build();

                // The first response is closed before retrying; newBuilder keeps the method and
                // body, and a second 307 is returned as is.
                response.close();
                response = chain.proceed(newRequest);
            }
        }

        return response;
    }
}
