/*
 * Wraps one shared okhttp client for JSON POST and GET calls and builds a Retrofit ApiService on
 * that same client. post and get run synchronously on the calling thread through execute, so
 * Android won't allow them on the main thread; every failure is logged and returned as "".
 * getService rebuilds the Retrofit service whenever AccountManager reports a different API host.
 * postQuestionnaire adds the account id before posting to the questionnaire URL.
 */
package app.net;

import android.content.Context;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import app.account.AccountManager;
import app.core.Logger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * HTTP to the API server (okhttp 3). post and get return the answer's body, or "" on any failure
 * or a non-2xx answer, which every caller treats as a failed attempt.
 */
public class ApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves every call, so connections are pooled; each phase times out after 10
     * seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    private static ApiClient instance;
    private ApiService service;
    private String serviceHost;

    private ApiClient() {
    }

    /**
     * synchronized, so two threads can't each create an instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The Retrofit service for the current API host; made again when the host changes.
     */
    public synchronized ApiService getService() {
        String host = AccountManager.getInstance().getApiHost();
        // Rebuilt only when the host string changes by value; getApiHost must not return null,
        // since equals is called on it.
        if (service == null || !host.equals(serviceHost)) {
            // Retrofit requires a base URL that ends in "/", hence the appended slash.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(host + "/")
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            service = retrofit.create(ApiService.class);
            serviceHost = host;
        }
        return service;
    }

    public static String post(String url, String body, Context context) {
        try {
            // A null body goes out as an empty string. A malformed URL throws from the builder and
            // is caught below like a network error.
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON, body == null ? "" : body))
                    .build();
            return execute(request);
        } catch (Exception e) {
            Logger.logMessage(url + " failed: " + e);
            return "";
        }
    }

    public static String get(String url) {
        try {
            return execute(new Request.Builder().url(url).get().build());
        } catch (Exception e) {
            Logger.logMessage(url + " failed: " + e);
            return "";
        }
    }

    /**
     * Posts the questionnaire answers (a JSON payload) with the user's account id added.
     */
    public static String postQuestionnaire(String accountId, String payload, Context context) {
        String body = payload;
        try {
            // If payload isn't a JSON object, the parse fails and is logged, and payload is sent
            // unchanged without the account id.
            JSONObject json = new JSONObject(payload);
            json.put("account_id", accountId == null ? "" : accountId);
            body = json.toString();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return post(AccountManager.getInstance().getQuestionnaireUrl(), body, context);
    }

    private static String execute(Request request) throws Exception {
        // try-with-resources closes the response on every path, returning its connection to the
        // pool.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // A non-2xx answer is logged with its code and returned as "", the same as a network
            // failure.
            if (!response.isSuccessful() || responseBody == null) {
                Logger.logMessage(request.url() + " answered " + response.code());
                return "";
            }
            // string() reads the whole body into memory.
            return responseBody.string();
        }
    }
}
