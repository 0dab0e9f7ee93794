/*
 * Builds, once per process, the Retrofit proxy for the Services interface through which API calls
 * are made. The shared OkHttp client stamps each request with device and app headers read from
 * UInfoSingleton at send time. It sends the stored session ID as the only cookie and follows
 * redirects. Callers reach the proxy through getServices, and nothing in the instance changes
 * after construction.
 */
package jp.ne.d2c.venusr.http;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jp.ne.d2c.venusr.MyContext;
import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.libs.VenusrUtil;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 接続
 */
public class ApiConnection {

    /**
     * Created during class initialization, before the debug initializer on the next line runs, so
     * the constructor sees debug's default false and the logging choice is fixed when the class
     * loads.
     */
    private static final ApiConnection API_CONNECTION = new ApiConnection();
    private static boolean debug = false;

    private final Services services;

    private ApiConnection() {
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                final Request request = chain.request();
                final Request.Builder builder = request.newBuilder();
                builder.addHeader("Content-Type", "application/x-www-form-urlencoded");
                // Values are fetched on every request, so changes made in UInfoSingleton after
                // startup show up on the next call; addHeader appends rather than replaces.
                builder.addHeader("User-Agent", UInfoSingleton.getInstance().getUseragent());
                builder.addHeader("Application-Version", UInfoSingleton.getInstance().getAppVersion());
                builder.addHeader("bc", VenusrUtil.getBrowserCheckHeader());
                builder.addHeader("uii", UInfoSingleton.getInstance().getUiid());
                builder.addHeader("ugd", UInfoSingleton.getInstance().getUgdi());
                builder.addHeader("da", "fromandroid");
                builder.addHeader("X-PixelRatio", UInfoSingleton.getInstance().getDevicePixelRatio());
                return chain.proceed(builder.build());
            }
        });

        // debugの場合はログをだす
        if (debug) {
            final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder.addInterceptor(logging);
        }
        // リダイレクトは許可
        clientBuilder.followRedirects(true);

        // セッションkeyをcookieに変換
        clientBuilder.cookieJar(new CookieJar() {
            // Set-Cookie headers from responses are discarded, so the session cookie is controlled
            // only by UInfoSingleton.
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // レスポンスのcookieは保存しない
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // An empty session ID sends no cookie; otherwise the stored string is parsed as a
                // cookie scoped to the request URL.
                final String cookieStr = UInfoSingleton.getInstance().getSessionId();
                return cookieStr.isEmpty() ? Collections.<Cookie>emptyList() : Collections.singletonList(Cookie.parse(url, cookieStr));
            }
        });

        final OkHttpClient okHttpClient = clientBuilder.build();

        // Relative paths declared in Services resolve against the url_host base, and the scalars
        // converter lets methods use plain String bodies.
        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(MyContext.getString(R.string.url_host))
                .addConverterFactory(ScalarsConverterFactory.create()) // text/plainをString型に自動変換する
                .client(okHttpClient);

        // Retrofit generates the proxy here, and getServices hands this same object to every
        // caller.
        services = retrofitBuilder.build().create(Services.class);
    }

    /*
     * シングルトンのインスタンス
     */
    public static ApiConnection getInstance() {
        return API_CONNECTION;
    }

    public static Services getServices() {
        return getInstance().services;
    }

}
