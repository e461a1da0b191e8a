/*
 * Signs a user in through ADAL and, when needed, rebuilds the account's companies, permissions,
 * licenses and projects from the metadata server, then reports the outcome through an
 * ActionAfterLogin. loginIfNecessary gets a token, stores it through ServerUtil and decides
 * whether a refresh is needed; if none is, success is reported at once. A refresh fetches
 * companies asynchronously and reconciles the local Company table. It then starts a background
 * thread whose blocking calls load the server permissions, swap each company's license and sync
 * projects before success is posted to the UI thread. logout releases live licenses in the
 * background, clears local login state at once and clears cookies and the token cache on the UI
 * thread. The hosting activity must forward onActivityResult so that interactive prompts can
 * finish.
 */
package nl.belletor.adalauth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.json.License;
import com.jalririx.playback.json.ServerPermission;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.server.LoginInformation;
import com.jalririx.playback.server.MetadataServerUtil;
import com.jalririx.playback.server.Project;
import com.jalririx.playback.server.ServerCompany;
import com.jalririx.playback.utils.AnalyticsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ADALUtil {
    private static final String LOG_TAG = "AZURE_AD_AUTH";
    private static final String AUTHORITY="https://login.microsoftonline.com/YOUR_TENANT_ID";
    private static final String CLIENT_ID="YOUR_CLIENT_ID";
    private static final String REDIRECT_URI="https://portal.example";
    private static final String UMETRIX_RESOURCE="https://service.example/api";
    /**
     * Licenses with fewer seconds left than this (600) make the next successful login refresh
     * everything. For example, a ttl of 300 triggers a refresh and a ttl of 900 does not.
     */
    public static int LICENSE_REFRESH_TRIGGER_IN_SECONDS = 60*10; //10 minutes

    /**
     * Created once per instance and shared by login, onActivityResult and logout, so its token
     * cache is the one cleared on failures and on logout.
     */
    private AuthenticationContext authenticationContext;
    /**
     * Only logout uses this field. loginIfNecessary works with its own activity argument, which
     * shadows this field inside its callbacks.
     */
    private Activity activity=null;

    /**
     * Static, so all instances share it: the first successful login in the process always
     * refreshes licenses, and after that it stays false.
     */
    private static boolean STARTUP = true;

    public ADALUtil(Activity activity){
        this.activity = activity;
        // The third argument turns on authority validation in ADAL.
        authenticationContext = new AuthenticationContext(activity,AUTHORITY,true);
    }


    /**
     * Gets a token for the resource and then, depending on stored state, either reports success at
     * once or first rebuilds company, permission, license and project data. Callbacks may run on
     * the ADAL callback thread, on the Retrofit callback thread or be posted to the UI thread.
     */
    public void loginIfNecessary(Activity activity,final ActionAfterLogin actionAfterLogin){
        PromptBehavior promptBehavior;
        // With no company selected, the user must sign in interactively. Otherwise Auto lets ADAL
        // return a cached or refreshed token without a prompt.
        if (WorkspaceInfo.getCompany() == null){
            promptBehavior = PromptBehavior.FORCE_PROMPT;
        } else {
            promptBehavior = PromptBehavior.Auto;
        }

        // The token result is stored through ServerUtil, and the stored state decides whether
        // company, permission and license data must be rebuilt.
        authenticationContext.acquireToken(activity, UMETRIX_RESOURCE, CLIENT_ID, REDIRECT_URI, promptBehavior,new AuthenticationCallback<AuthenticationResult>() {
            @Override
            public void onSuccess(final AuthenticationResult result) {




                LoginInformation savedInfo = ServerUtil.getLoginInfo();
                // The AtomicLong is a final holder so the nested callbacks can read the login
                // time. A missing or zero stored time is replaced by the current time.
                final AtomicLong lastLogin = new AtomicLong(0);

                if (savedInfo == null || savedInfo.getLastLogin() == 0){
                    lastLogin.set(Calendar.getInstance().getTimeInMillis());
                } else {
                    lastLogin.set(savedInfo.getLastLogin());
                }

                // True only when saved info exists, holds at least one server company and carries
                // the same access token as this result.
                boolean isSavedInfoBad =  (savedInfo != null) && ((savedInfo == null) || ((savedInfo.getServerCompanies() != null) && (savedInfo.getServerCompanies().length != 0))) && ((savedInfo != null) && (savedInfo.getAccessToken().equals(result.getAccessToken())));

                // In that case the stored companies are kept and the flag is cleared. Otherwise
                // the login is saved without companies and the flag is set, which forces the
                // company fetch below.
                if (isSavedInfoBad){
                    ServerUtil.setLoginInfo(new LoginInformation(result,savedInfo.getServerCompanies(),lastLogin.get()));
                    isSavedInfoBad = false;
                } else {
                    ServerUtil.setLoginInfo(new LoginInformation(result,null,lastLogin.get()));
                    isSavedInfoBad = true;

                }
                boolean refreshLicense = false;

                if (actionAfterLogin != null){

                    // Called on every successful token acquisition, even when no refresh follows.
                    actionAfterLogin.actionOnRefreshingAccount();

                }

                HashMap<String,License> licenseMap = WorkspaceInfo.getLicenseMapForCurrentUser();


                // When there is no license map yet, or this is the first login since the process
                // started, a refresh is forced without checking individual licenses.
                if ((licenseMap == null) || (STARTUP)){
                    STARTUP = false;
                    refreshLicense = true;
                } else {
                    // A null license, or one whose ttl is under the trigger, ends the scan with a
                    // refresh. An empty map leaves refreshLicense false.
                    for (String companyId : licenseMap.keySet()){
                        License license = licenseMap.get(companyId);
                        if (license == null){
                            refreshLicense = true;
                            break;
                        }
                        if (license.ttlInSeconds() < LICENSE_REFRESH_TRIGGER_IN_SECONDS){
                            refreshLicense = true;
                            break;
                        }
                    }
                }

                // A refresh runs when companies were dropped, a license needs renewing or the
                // server permission list is not loaded. Otherwise success is reported immediately.
                if ((isSavedInfoBad) || (refreshLicense) || (!ServerPermission.serverPermissionsSet())){
                    Log.d("REFRESHING_ACCOUNTS","REFRESHING_ACCOUNTS:" + System.currentTimeMillis());
                    // This call is asynchronous; Retrofit on Android delivers onResponse and
                    // onFailure on the main thread.
                    MetadataServerUtil.getAPI().getCompanies().enqueue(new Callback<ServerCompany[]>() {
                        @Override
                        public void onResponse(Call<ServerCompany[]> call, Response<ServerCompany[]> response) {
                            // Only 200 counts as success. Any other code clears the login and the
                            // token cache and reports failure.
                            if (response.code() == 200) {
                                final ServerCompany[] serverCompanies = response.body();
                                // Stores the login again, now with the company list just returned.
                                LoginInformation loginInformation = new LoginInformation(result,serverCompanies,lastLogin.get());
                                ServerUtil.setLoginInfo(loginInformation);

                                // update companies table
                                ArrayList<Company> existingDatabaseCompanies = Company.findAllByAccount(loginInformation.getAccountRid());
                                // Removes from the list every database company whose rid matches a
                                // server company id, leaving only those the server no longer
                                // reports.
                                for (ServerCompany serverCompany : serverCompanies){
                                    Company companyFound = null;
                                    for (Company company : existingDatabaseCompanies){
                                        if (company.getRid().equals(serverCompany.getId())){
                                            companyFound = company;
                                            break;
                                        }
                                    }
                                    if (companyFound != null){
                                        // found, but no need to do anything for now
                                        existingDatabaseCompanies.remove(companyFound);
                                    }
                                }
                                // for companies found in the database, that don't exist on the server, delete them UNLESS they are local companies
                                for (Company company : existingDatabaseCompanies){
                                    // Local companies are never deleted here, even though the
                                    // server does not report them.
                                    if (!company.isLocal()) {
                                        company.destroy();
                                    }
                                }

                                // Now perform an insert or update for each of the companies returned by the server
                                for (ServerCompany serverCompany : serverCompanies){
                                    // Every server company is written with insertOrUpdate under
                                    // the account rid, including ones already in the table.
                                    Company company = new Company();
                                    company.setAcctRid(loginInformation.getAccountRid());
                                    company.setRid(serverCompany.getId());
                                    company.setName(serverCompany.getName());
                                    company.insertOrUpdate();
                                }
                                // Set the current userId now that the application is about to launch
                                WorkspaceInfo.setCurrentUserId(loginInformation.getAccountRid());
                                // The user id is persisted before the background work, so later
                                // lookups by current user resolve to this account.
                                WorkspaceInfo.saveToPreferences();

                                //After logging in, load the saved projects in the background so that the list of all projects is always accurate
                                Thread permissionsThread = new Thread(){
                                    @Override
                                    public void run(){
                                        // Set only when the server permission list fails, so the
                                        // finally block does not post success after a failure was
                                        // already posted.
                                        boolean permissionsFailed = false;
                                        try {

                                            // load the server permission list if it is not set yet
                                            if (!ServerPermission.serverPermissionsSet()) {
                                                // Fetched only while the list is unset. A non-200
                                                // answer logs the user out locally, clears the token
                                                // cache, posts a failure and returns.
                                                Call<ServerPermission[]> serverPermissionsCall = MetadataServerUtil.getAPI().getServerPermissions();
                                                Response<ServerPermission[]> serverPermissionsResponse = serverPermissionsCall.execute();
                                                if ((serverPermissionsResponse.code() == 200)) {
                                                    ServerPermission[] serverPermissions = serverPermissionsResponse.body();
                                                    ServerPermission.setServerPermissions(serverPermissions);
                                                } else {
                                                    ServerUtil.setLoginInfo(null);
                                                    authenticationContext.getCache().removeAll();
                                                    if (actionAfterLogin != null) {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                actionAfterLogin.actionOnLoginFailure(new Exception("Failed to server permission list"));
                                                            }
                                                        });
                                                    }
                                                    permissionsFailed = true;
                                                    return;
                                                }
                                            }


                                            // Now check that my permissions for each company is greater than the server minimum required permission
                                            ArrayList<Company> companies = Company.findAllByAccount(loginInformation.getAccountRid());

                                            // Re-reads the table after the upsert, so the list
                                            // also holds local companies; those are skipped.
                                            for (Company company : companies){
                                                if (company.isLocal()){
                                                    continue;
                                                }
                                                // Release the currently acquired license
                                                License activeLicense = WorkspaceInfo.getLicense(company.getRid());
                                                // The current license is released before a new one
                                                // is acquired. A failed release is only logged, and
                                                // the stored license stays until a later setLicense
                                                // replaces it.
                                                if (activeLicense != null){
                                                    AnalyticsUtil.logLicenseReleaseAttempt(activeLicense);
                                                    Call<Void> releaseCall = MetadataServerUtil.getAPI().releaseLicense(company.getRid(),activeLicense.getId());
                                                    Response<Void> releaseResponse = releaseCall.execute();
                                                    if (releaseResponse.code() == 200){
                                                        AnalyticsUtil.logLicenseReleaseSuccess(activeLicense);
                                                        WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(),company.getRid(),null);
                                                    } else {
                                                        AnalyticsUtil.logLicenseReleaseFailure(activeLicense);
                                                    }
                                                }
                                                // get permissions
                                                Call<ServerPermission[]> permissionsCall = MetadataServerUtil.getAPI().getMyPermissionsForCompany(company.getRid());
                                                Response<ServerPermission[]> permissionsResponse = permissionsCall.execute();
                                                // A non-200 answer, or permissions below the
                                                // minimum, stores null permissions for the company
                                                // and skips license acquisition.
                                                if (permissionsResponse.code() == 200) {
                                                    if (ServerPermission.meetsMinimumPermissionRequirements(permissionsResponse.body())) {
                                                        // Permissions are stored per current user and
                                                        // company before the license request.
                                                        WorkspaceInfo.setPermissions(WorkspaceInfo.getCurrentUserId(), company.getRid(), permissionsResponse.body());

                                                        //acquire a new license
                                                        AnalyticsUtil.logLicenseAcquireAttempt(company.getRid());
                                                        Call<License> call2 = MetadataServerUtil.getAPI().acquireLicense(company.getRid());
                                                        Response<License> response2 = call2.execute();
                                                        // Acquisition expects 201 Created. Any other code,
                                                        // including 200, stores a null license for the
                                                        // company.
                                                        if (response2.code() == 201) {
                                                            //write it to device
                                                            License newLicense = response2.body();
                                                            AnalyticsUtil.logLicenseAcquireSuccess(company.getRid(),newLicense);
                                                            WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), company.getRid(), newLicense);
                                                        } else {
                                                            AnalyticsUtil.logLicenseAcquireFailure(company.getRid());
                                                            WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), company.getRid(), null);
                                                        }
                                                    } else {
                                                        AnalyticsUtil.logUserFailsToMeetMinimumRequiredPermissionForCompany(
                                                                WorkspaceInfo.getCurrentUserId(),
                                                                company.getRid()
                                                        );
                                                        //permissions don't meet minimum requirements
                                                        WorkspaceInfo.setPermissions(
                                                                WorkspaceInfo.getCurrentUserId(),
                                                                company.getRid(),
                                                                null
                                                        );
                                                    }
                                                } else {
                                                    //permissions could not be retrieved
                                                    WorkspaceInfo.setPermissions(
                                                            WorkspaceInfo.getCurrentUserId(),
                                                            company.getRid(),
                                                            null
                                                    );
                                                }
                                            }
                                            // Now load the saved projects on the server for each company to which the user has access
                                            for (Company company : companies) {
                                                // Each company has its own try, so a failed project
                                                // fetch for one does not stop the others. Exceptions
                                                // in the loop above instead end that loop and jump
                                                // to finally.
                                                try {
                                                    // Only server companies that pass
                                                    // currentUserHasMinimumRequiredPermssionsForCompany
                                                    // are synced.
                                                    if ((!company.isLocal()) && (WorkspaceInfo.currentUserHasMinimumRequiredPermssionsForCompany(company.getRid()))) {
                                                        // now get the projects from the server
                                                        String licenseToken = WorkspaceInfo.getLicenseToken(company.getRid());
                                                        Call<Project[]> call = MetadataServerUtil.getAPI().getProjects(licenseToken, company.getRid());
                                                        Response<Project[]> response = call.execute();
                                                        if (response.code() == 200) {
                                                            // A non-200 answer skips the sync for that company.
                                                            ServerUtil.syncProjectsWithServer(company.getRid(), response.body());
                                                        }
                                                    }
                                                } catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        } finally {
                                            // The success callback is posted on the UI thread
                                            // whether or not the sync above threw, unless the
                                            // server permission list request failed.
                                            try {
                                                if (actionAfterLogin != null && !permissionsFailed) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            actionAfterLogin.actionOnLoginSuccess(result);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                };
                                permissionsThread.start();
                            } else {
                                // Unlike the failures posted from the background thread, this
                                // failure is reported directly inside onResponse.
                                ServerUtil.setLoginInfo(null);
                                authenticationContext.getCache().removeAll();
                                if (actionAfterLogin != null){
                                    actionAfterLogin.actionOnLoginFailure(new Exception("Failed to retrieve accounts"));
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ServerCompany[]> call, Throwable t) {
                            // A network failure clears the stored login but, unlike a bad status
                            // code, leaves the ADAL token cache intact.
                            ServerUtil.setLoginInfo(null);
                            if (actionAfterLogin != null){
                                actionAfterLogin.actionOnLoginFailure(t);
                            }
                        }
                    });
                } else {
                    // No refresh is needed, so success is reported straight from the ADAL callback
                    // and stored companies and licenses are left unchanged.
                    if (actionAfterLogin != null){
                        actionAfterLogin.actionOnLoginSuccess(result);
                    }
                }


            }

            @Override
            public void onError(Exception exc) {
                // Token acquisition failed; the stored login info and caches are left as they
                // were.
                exc.printStackTrace();
                if (actionAfterLogin != null){
                    actionAfterLogin.actionOnLoginFailure(exc);
                }
            }
        });
    }






    /**
     * Must be called from the hosting activity's onActivityResult so ADAL can finish an
     * interactive sign-in. Does nothing when no context exists.
     */
    public void onActivityResult(int requestCode,int resultCode, Intent data){
        if (authenticationContext != null) {
            authenticationContext.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Releases licenses asynchronously but clears local login state at once, without waiting for
     * the server.
     */
    public void logout(){


        // The bearer header is built before setLoginInfo(null) below, while the auth token can
        // still be read.
        Collection<License> licenses = WorkspaceInfo.getAllAcquiredLicenses();
        String authorization = "Bearer " + ServerUtil.getAuthToken();
        for (final License license : licenses){
            // Expired licenses are skipped, and each live one gets its own asynchronous release
            // call.
            if (license.isExpired()){
                continue;
            } else {
                // Read now because setCurrentUserId(null) below usually runs before the callback,
                // and the callback must still clear this user's license.
                final String currentUserId = WorkspaceInfo.getCurrentUserId(); // capture the user account
                AnalyticsUtil.logLicenseReleaseAttempt(license);
                Call<Void> releaseCall = MetadataServerUtil.getAPI().releaseLicense(authorization,license.getCompanyId(),license.getId());
                releaseCall.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        try {
                            if (response.code() == 200) {
                                AnalyticsUtil.logLicenseReleaseSuccess(license);
                                // The license is cleared only on 200; failures leave it stored for
                                // this user.
                                WorkspaceInfo.setLicense(currentUserId,license.getCompanyId(),null);
                            } else {
                                AnalyticsUtil.logLicenseReleaseFailure(license);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        AnalyticsUtil.logLicenseReleaseFailure(license);
                    }
                });
            }
        }


        ServerUtil.setLoginInfo(null);
        WorkspaceInfo.setCurrentUserId(null);
        WorkspaceInfo.setProjectId(null);
        // Clearing cookies and the token cache needs the activity passed to the constructor and
        // runs on its UI thread. The removeAllCookies callback ignores its result, and flush
        // persists the change.
        if ((authenticationContext != null) && (activity!= null)){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                            @Override
                            public void onReceiveValue(Boolean value) {

                            }
                        });
                        cookieManager.flush();
                        // Emptying the token cache stops the next Auto prompt from signing the
                        // same user in silently.
                        authenticationContext.getCache().removeAll();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

    }

}
