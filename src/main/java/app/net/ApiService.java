/*
 * Retrofit interface: its one endpoint POSTs a raw body to AccountManager's report path and emits
 * the parsed ServerResponse through RxJava.
 */
package app.net;

import app.account.AccountManager;
import app.core.server.ServerResponse;
import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The API server's endpoints used through Retrofit.
 */
public interface ApiService {

    @POST(AccountManager.PAYLOAD_REPORT_PATH)
    Observable<ServerResponse> postPayload(@Body RequestBody body);
}
