/*
 * Declares the metadata server's REST endpoints for Retrofit, each path relative to the base URL
 * set in MetadataServerUtil. Each method returns a Call that the caller either executes or
 * enqueues. Company-scoped script, project and result calls carry the license in the x-license
 * header. The Authorization header is normally added by the shared client's interceptor. When a
 * call that carried a license gets a 403, that interceptor acquires a new license through
 * acquireLicense and retries the call once.
 */
package com.jalririx.playback.server;

import com.jalririx.playback.json.License;
import com.jalririx.playback.json.ServerPermission;
import com.jalririx.playback.json.UserIdentity;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * The metadata API class used by Retrofit library to create a corresponding proxy class for synchronizing
 * all scripts and results to metadata server
 *
 */
public interface MetadataServerAPI {
	public static final String SERVER_API_LEVEL = "3";
	/**
	 * These header names are used both by the annotations here and by the interceptor in
	 * MetadataServerUtil.
	 */
	public static final String X_HEADER_LICENSE = "x-license";
	/**
	 * The interceptor fills this as "Bearer " plus the current token, but only when the request
	 * does not already carry it.
	 */
	public static final String X_HEADER_AUTH_TOKEN = "Authorization";
	public static final String X_HEADER_API_LEVEL = "x-playback-api-level";

	/**
	 * Takes no license header and no path arguments.
	 */
	@GET("Service/Permissions")
	Call<ServerPermission[]> getServerPermissions();

	@GET("Companies/")
	Call<ServerCompany[]> getCompanies();

	@GET("Me/{companyId}/Permissions")
	Call<ServerPermission[]> getMyPermissionsForCompany(
					@Path("companyId") String companyId);

	@GET("Companies/{account}/Projects")
	Call<Project[]> getProjects(
					@Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
					@Path("account") String account);

	/**
	 * The all=true query is fixed in the path, so callers cannot change it.
	 */
	@GET("Companies/{account}/Projects/{project}/Scripts?all=true")
	Call<AzureFile[]> 	getScripts(
					@Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
					@Path("account") String account,
					@Path("project") String project);

	@GET("Companies/{account}/Projects/{project}/Scripts/{script}")
	Call<AzureFile>		getScriptMetadata(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
					@Path("project") String project,
					@Path("script") String script);

	/**
	 * Streaming leaves the body unbuffered, so the caller must read and close the ResponseBody
	 * itself.
	 */
	@GET("Companies/{account}/Projects/{project}/Scripts/{script}/Download")
	@Streaming
	Call<ResponseBody>	downloadScript(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
                    @Path("project") String project,
					@Path("script") String script);

	/**
	 * Called by the interceptor after a 403, which treats only code 201 as success. Its URL
	 * contains /Licenses/, so a 403 here never triggers another acquire.
	 */
	@POST("Companies/{companyId}/Licenses")
	Call<License> acquireLicense(@Path("companyId") String companyId);

	/**
	 * Passing the token explicitly makes the interceptor keep this value instead of adding the one
	 * from ServerUtil.getAuthToken.
	 */
	@DELETE("Companies/{companyId}/Licenses/{licenseId}")
	Call<Void> releaseLicense(
					@Header(MetadataServerAPI.X_HEADER_AUTH_TOKEN) String authToken,
					@Path("companyId") String companyId,
					@Path("licenseId") String licenseId);

    /**
     * Same endpoint as the previous method, with the token supplied by the interceptor.
     */
    @DELETE("Companies/{companyId}/Licenses/{licenseId}")
    Call<Void> releaseLicense(
            @Path("companyId") String companyId,
            @Path("licenseId") String licenseId);

    /**
     * Multipart POST to the same path pattern that updateScript uses with PUT. The text parts come
     * from MetadataServerUtil.createMultiPartRequestPartFromString.
     */
    @Multipart
	@POST("Companies/{account}/Projects/{project}/Scripts/{script}")
	Call<StandardResponse> uploadScript(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
                    @Path("project") String project,
					@Path("script") String scriptLastModified,
					@PartMap Map<String, RequestBody> params,
					@Part MultipartBody.Part file);

	@Multipart
	@PUT("Companies/{account}/Projects/{project}/Scripts/{script}")
	Call<StandardResponse> updateScript(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
                    @Path("project") String project,
					@Path("script") String scriptId,
					@PartMap Map<String, RequestBody> params,
					@Part MultipartBody.Part file);

	@HTTP(method = "DELETE", path = "Companies/{account}/Projects/{project}/Scripts/{script}", hasBody = true)
	Call<Void> deleteScript(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
                    @Path("project") String project,
					@Path("script") String scriptId);

	/**
	 * Gson serializes ProjectCreationRequestBody as its single name field. The reply carries the
	 * new object's name and id.
	 */
	@POST("Companies/{account}/Projects")
	Call<NameObjectCreationResponse> createProject(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
					@Body ProjectCreationRequestBody requestBody);

	@HTTP(method = "DELETE", path = "Companies/{account}/Projects/{project}", hasBody = true)
	Call<Void> deleteProject(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
					@Path("project") String projectId);

	@HTTP(method = "DELETE", path = "Companies/{account}/Projects/{project}/Scripts/{script}/Results/{result}", hasBody = true)
	Call<StandardResponse> deleteResult(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
					@Path("project") String project,
					@Path("script") String scriptId,
					@Path("result") String resultId);

	@GET("Companies/{account}/Projects/{project}/Scripts/{script}/Results/")
	Call<AzureFile[]> getResults(
                    @Header(MetadataServerAPI.X_HEADER_LICENSE) String license,
                    @Path("account") String account,
					@Path("project") String projectId,
					@Path("script") String scriptId);

	/**
	 * Sends no license header, so a 403 here never starts a license acquire; LogoutDialog uses its
	 * status as a connection test.
	 */
	@GET("Me")
	Call<UserIdentity> getMyIdentity();
}
