package com.jalririx.playback.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalririx.playback.json.License;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.AnalyticsUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one Retrofit client and API proxy for the process, built lazily. The server URL is read
 * only on the first getAPI() call.
 */
public class MetadataServerUtil {

    /**
     * OkHttp applies the read and write timeouts between individual reads and writes, not to a
     * whole transfer.
     */
    private static final int CONNECTION_TIMEOUT_SECONDS = 30;
    private static final int READ_TIMEOUT_IN_MiNUTES = 10;
    private static final int WRITE_TIMEOUT_IN_MiNUTES = 10;
    private static Retrofit retrofit;
    private static MetadataServerAPI metadataServer;

    /**
     * Get the retrofit class for fetching metadata server API
     *
     * If building the client with the interceptor fails, a client without the interceptor is built instead.
     *
     * @return the API
     */
    public static synchronized MetadataServerAPI getAPI() {
        if (retrofit == null) {
            // Lenient Gson accepts slightly malformed JSON from the server.
            Gson gson = new GsonBuilder().setLenient().create();
            try {
                // Interceptor used to add the auth token to the request and obtain a new license when the old one expired
                Interceptor interceptor = new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request;
                        // An explicit Authorization header, as in releaseLicense(authToken, ...),
                        // is kept. Otherwise the current token is added as "Bearer <token>".
                        if (chain.request().header(MetadataServerAPI.X_HEADER_AUTH_TOKEN) == null) {
                            request = chain.request().newBuilder()
                                    .addHeader(MetadataServerAPI.X_HEADER_AUTH_TOKEN, "Bearer " + ServerUtil.getAuthToken())
                                    .build();
                        } else {
                            request = chain.request().newBuilder().build();
                        }
                        Response response = chain.proceed(request);

                        // Only 403s from URLs without "/Licenses/" trigger a license acquire.
                        if (!request.url().toString().contains("/Licenses/") && response.code() == 403) {
									/* getting forbidden (either license expired, removed or User changed) for calling API
									 * other than license itself so try to acquire license once in case license was not acquired
									*/

                            // make sure only one HTTP request can execute code below - there can be multiple requests of with same
                            // license that might be expired so we do not want them keep acquiring licenses - one is enough
                            synchronized (MetadataServerUtil.class){
                                // This is the same lock getAPI() uses, so other threads calling
                                // getAPI() wait until the acquire finishes. The nested getAPI()
                                // call works because Java monitors are reentrant.
                                try{
                                    String company = getCompanyFromURL(request.url().toString());
                                    String useLicense = request.header(MetadataServerAPI.X_HEADER_LICENSE);

                                    // if no license was used, then we should not do this because we will create new license
                                    if (company == null || useLicense == null){
                                        return response;
                                    }
                                    if (!WorkspaceInfo.currentUserHasMinimumRequiredPermssionsForCompany(company)){
                                        // do not try to acquire license for company when license permission is missing
                                        WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), company, null);
                                        return response;
                                    }

                                    AnalyticsUtil.logLicenseAcquireAttempt(company); // for debugging
                                    // Executes synchronously on the interceptor thread. The
                                    // acquire request also passes through this interceptor and
                                    // gets its Authorization header there.
                                    retrofit2.Response<License> acquireResponse =
                                            getAPI().acquireLicense(company).execute();
                                    // Any code other than 201 clears the cached license, and the
                                    // caller receives the original 403.
                                    if (acquireResponse.code() != 201) {
                                        // remove license ID from memory cache so no further default header for license ID
                                        AnalyticsUtil.logLicenseAcquireFailure(company); // for debugging
                                        WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), company, null);
                                        return response;
                                    } else {
                                        License license = acquireResponse.body();
                                        AnalyticsUtil.logLicenseAcquireSuccess(company, license);
                                        WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), company, license);

                                        // Retry the call with header information regardless if the call was using or did not use license
                                        // Use chain.request() rather than request so the current authToken and license are used
                                        return chain.proceed(chain.request().newBuilder()
                                                .removeHeader(MetadataServerAPI.X_HEADER_LICENSE)
                                                .addHeader(MetadataServerAPI.X_HEADER_AUTH_TOKEN, "Bearer "+ ServerUtil.getAuthToken())
                                                .addHeader(MetadataServerAPI.X_HEADER_LICENSE, WorkspaceInfo.getLicenseToken(company))
                                                .build());
                                    }
                                }
                                catch (Exception e){
                                    // do nothing and just leave; swallow exception
                                    return response;
                                }
                            }
                        }
                        return response;
                    }
                };

                // Version WITH interceptor
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .readTimeout(READ_TIMEOUT_IN_MiNUTES, TimeUnit.MINUTES)
                        .writeTimeout(WRITE_TIMEOUT_IN_MiNUTES, TimeUnit.MINUTES)
                        .connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .addInterceptor(interceptor)
                        .build();

                retrofit = new Retrofit.Builder()
                        .baseUrl(ServerUtil.getMetadataServerURL())
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .client(okHttpClient)
                        .build();
                metadataServer = retrofit.create(MetadataServerAPI.class);
            }
            catch (Exception e) {

                // Version WITHOUT interceptor
                OkHttpClient okHttpClient = new okhttp3.OkHttpClient.Builder()
                        .readTimeout(READ_TIMEOUT_IN_MiNUTES, TimeUnit.MINUTES)
                        .writeTimeout(WRITE_TIMEOUT_IN_MiNUTES, TimeUnit.MINUTES)
                        .connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .build();
                // Fallback client with the same timeouts and converter but no interceptor.
                // Requests get no automatic Authorization header and no license retry.
                retrofit = new Retrofit.Builder()
                        .baseUrl(ServerUtil.getMetadataServerURL())
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .client(okHttpClient)
                        .build();
                metadataServer = retrofit.create(MetadataServerAPI.class);
            }
        }
        return metadataServer;
    }

    // special method to create send strings to server.
    // Request body must always create MediaType of "multipart/form-data"
    public static RequestBody createMultiPartRequestPartFromString(String string){
        return RequestBody.create(MultipartBody.FORM, string);
    }

    public static String getCompanyFromURL(String url){
        return url.replaceAll("^.*/Companies/","").replaceAll("/.*","");
    }
}
