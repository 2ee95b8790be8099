/*
 * Caches one Retrofit and builds service proxies from it. createService rebuilds the OkHttp client
 * and the Retrofit when none exists or when ServerUrls.apiBaseUrl no longer equals the URL they
 * were built with. Every request passes through prepare, which reads the token from AppSettings at
 * send time, so a sign-in takes effect without a rebuild. Replies are parsed by a Gson that reads
 * dates in DATE_FORMAT and are returned as RxJava 2 types.
 */
package network;

import com.google.gson.GsonBuilder;
import com.welrerio.wifi.ServerUrls;

import java.util.concurrent.TimeUnit;

import app.user.AppSettings;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the cloud API against ServerUrls.apiBaseUrl (rebuilt when that
 * changes). Every request carries the signed-in session's token; a request marked with the
 * header "https:true" goes out over https to the same host and port, without the marker.
 */
public class ServiceFactory {
    /** Dates in cloud JSON. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final ServiceFactory instance = new ServiceFactory();

    private Retrofit retrofit;
    private String baseUrl;

    public static ServiceFactory getInstance() {
        return instance;
    }

    public synchronized <T> T createService(Class<T> serviceClass) {
        // The URL is compared on every call, so a changed base URL gets a new client, while
        // services built earlier keep using the old one.
        if (retrofit == null || !ServerUrls.apiBaseUrl.equals(baseUrl)) {
            baseUrl = ServerUrls.apiBaseUrl;
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(chain -> chain.proceed(prepare(chain.request())))
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat(DATE_FORMAT).create()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit.create(serviceClass);
    }

    /** Drops the built client, so the next service is built against the current base URL. */
    public synchronized void refresh() {
        retrofit = null;
    }

    private static Request prepare(Request request) {
        Request.Builder builder = request.newBuilder();
        // Only the exact value "true" switches the scheme. For example, an http call to port 8080
        // goes out over https to the same host on port 8080.
        if ("true".equals(request.header("https"))) {
            builder.removeHeader("https").url(request.url().newBuilder().scheme("https").build());
        }
        String token = AppSettings.getInstance().getToken();
        // A missing or empty token adds no token header, so calls made while signed out go without
        // one.
        if (token != null && !token.isEmpty()) {
            builder.header("token", token);
        }
        return builder.build();
    }
}
