/*
 * Static helpers around the server connection: base URL selection, cached login information and
 * auth token, the user's file sort preference, and syncing a company's project list from the
 * server into the local project store. updateAccessibleProjectsCache fetches projects using the
 * license token from WorkspaceInfo and hands them to syncProjectsWithServer, which deletes stale
 * local copies, upserts the server ones and posts a RefreshProjectsEvent. Login info is read
 * lazily from preferences and cached in a static field guarded by the class lock. A shared counter
 * lets callers record network work in progress.
 */
package com.jalririx.playback.json;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.RefreshProjectsEvent;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.server.LoginInformation;
import com.jalririx.playback.server.MetadataServerUtil;
import com.jalririx.playback.utils.AppVersionUtil;
import com.jalririx.playback.utils.PreferencesUtil;
import com.jalririx.playback.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Response;

public class ServerUtil {
    private static final String LOG_TAG = ServerUtil.class.getSimpleName();

    /**
     * Timeouts in milliseconds: 180000 (three minutes) for socket reads and 60000 (one minute) for
     * connecting.
     */
    public static final int SOCKET_TIMEOUT = 180 * 1000;
    public static final int CONNECTION_TIME_OUT = 1 * 60 * 1000;

    public static final boolean USE_AUTHORIZATION          = true;
    private static final int GET_DIRECTORY_TIMEOUT_IN_MS   = 1 * 60 * 1000;
    private static final int CREATE_DIR_TIMEOUT_IN_MS      = 1 * 60 * 1000;
    private static final int UPLOAD_RESULT_FILE_TIMEOUT_IN_MS = 3 * 60 * 1000;

    private static final String SERVER_PREFS = "server_prefs";
    private static final String LOGIN_INFO = "login_info";
    private static final String FILE_SORT_TYPE_PREF = "file_sort_type";

    private static LoginInformation loginInfo;

    public static String DATUM_PLAYBACK_SCRIPT_EXTENSION = ".playback";
    public static String DATUM_PLAYBACK_SCRIPT_RESULTS_EXTENSION = ".results";

    private static Gson gson = new Gson();
    /**
     * Counts tasks registered through incOngoingTask and decOngoingTask; atomic so any thread can
     * update it without the class lock.
     */
    private static AtomicInteger ongoingTasks = new AtomicInteger();

    public enum FileSortType {
        BY_NAME,
        BY_DATE;
    }

    public interface OnNetworkActionDone {
        public void onCancel();
        public void onSuccess(Response response);
        public void onFailure(Response response);
    }

    public interface OnActionDoneIntf {
        public void onSuccess(ResponseBase response);
        public void onFailure(ResponseBase response);
        public void onException(Exception e);
    }

    public static ArrayList<com.jalririx.playback.dao.Project> getUsersProjects() {
        String companyId = WorkspaceInfo.getCompanyId();

        if (companyId != null) {
            return com.jalririx.playback.dao.Project.findAllByCompany(companyId);
        }

        return new ArrayList<>();
    }

    public static String getProjectNameFromId(String projectId) {
        Project project = com.jalririx.playback.dao.Project.findByRid(projectId);

        if (project == null) {
            return null;
        }

        return project.getName();
    }

    public static String getMetadataServerURL() {
        // A playback.server system property overrides the base URL; otherwise dev and debug builds
        // get one server and release builds another.
        return System.getProperty("playback.server", AppVersionUtil.usingDevOrDebugBuild()?
                "https://playback-dev.example/"
                :
                "https://playback.example/");
    }

    /**
     * Updates the cached field and the stored preference together; after passing null the field is
     * empty, so the next getLoginInfo reads from preferences again.
     */
    public static synchronized void setLoginInfo(LoginInformation loginInformation) {
        loginInfo = loginInformation;
        PreferencesUtil.setObject(LOGIN_INFO, loginInformation);
    }

    /**
     * Returns the cached value, loading it from preferences on first use; if nothing is stored it
     * stays null and the load is repeated on each call.
     */
    public static synchronized LoginInformation getLoginInfo() {
        if (loginInfo != null) {
            return loginInfo;
        }

        loginInfo = PreferencesUtil.getObject(LOGIN_INFO, LoginInformation.class);

        return loginInfo;
    }

    public static synchronized String getAuthToken() {
        // Yields an empty string rather than null when no one is logged in or reading the token
        // throws.
        try {
            return getLoginInfo() != null ? getLoginInfo().getAccessToken() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static FileSortType getFileSortType() {
        SharedPreferences preferences = PlaybackApplication.getInstance().getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
        // The stored value is the enum ordinal, defaulting to 0 (BY_NAME); an out-of-range ordinal
        // throws and falls back to BY_NAME, so reordering FileSortType changes what saved values
        // mean.
        int type = preferences.getInt(FILE_SORT_TYPE_PREF, 0);

        try {
            return FileSortType.values()[type];
        } catch (Exception e) {
            return FileSortType.BY_NAME;
        }
    }

    public static void setFileSortType(FileSortType fileSortType) {
        SharedPreferences preferences = PlaybackApplication.getInstance().getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putInt(FILE_SORT_TYPE_PREF, fileSortType.ordinal()).apply();
    }

    public static ArrayList<Project> updateAccessibleProjectsCache(final String companyId) {
        // With no logged-in user there is no license token to send, so an empty list is returned
        // without a request.
        if (WorkspaceInfo.getCurrentUserId() == null)
            return new ArrayList<>();

        try {
            Call<com.jalririx.playback.server.Project[]> call =
                MetadataServerUtil.getAPI().getProjects(WorkspaceInfo.getLicenseToken(companyId), companyId);
            // Synchronous call: it blocks the calling thread until the server responds or the call
            // fails.
            Response<com.jalririx.playback.server.Project[]> response = call.execute();

            // Only a 200 replaces local data; any other status leaves the local projects
            // untouched, and they are still returned below.
            if (response.code() == 200) {
                syncProjectsWithServer(companyId, response.body());
            }

            return com.jalririx.playback.dao.Project.findAllByCompany(companyId);
        } catch (Exception e) {
            // Network or parsing failures end up here and yield an empty list, not the locally
            // stored projects.
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static void syncProjectsWithServer(String companyId, com.jalririx.playback.server.Project[] projectsOnServer) {
        List<Project> projectsOnClientRemoveList = com.jalririx.playback.dao.Project.findAllByCompany(companyId);
        // Iterating the copy while removing from the original avoids a
        // ConcurrentModificationException; after the loop the original holds only server-backed
        // projects that the server no longer lists.
        List<Project> projectsOnClient =
            new ArrayList<>(projectsOnClientRemoveList); //after this initializer the two lists are different (have different object references)
        //get all the projects on the client and remove the ones that aren't on the server
        //but, don't remove local (client only) projects obviously

        for (Project clientProject : projectsOnClient) {
            // Local projects are never deleted by this sync.
            if (clientProject.isLocal()) {
                projectsOnClientRemoveList.remove(clientProject);
                continue;
            }

            boolean onServer = false;

            for (com.jalririx.playback.server.Project serverProject : projectsOnServer) {
                if (serverProject.getId().equals(clientProject.getRid())) {
                    onServer = true;
                    break;
                }
            }

            if (onServer)
                projectsOnClientRemoveList.remove(clientProject);
        }

        // Example: the client has local A plus B and C, the server returns B and D; A and B are
        // dropped from the remove list, so only C is destroyed, then B and D are upserted below.
        for (Project clientProjectToRemove : projectsOnClientRemoveList) {
            clientProjectToRemove.destroy();
        }

        //now update all the ones we have
        for (com.jalririx.playback.server.Project serverProject : projectsOnServer) {
            // Each server project is written as a non-local project of this company through
            // insertOrUpdate, whether or not it was already stored.
            Project project = new Project();
            project.setRid(serverProject.getId());
            project.setCompanyRid(companyId);
            project.setName(serverProject.getName());
            project.setLocal(false);
            project.insertOrUpdate();
        }

        // Posted after both deletes and upserts, so listeners reload the finished list.
        PlaybackApplication.postToOttoBus(new RefreshProjectsEvent());
    }

    public static boolean isUserLoggedIn() {
        return getLoginInfo() != null;
    }

    /**
     * Each increment must be paired with decOngoingTask, or anyOngoingTasks stays true.
     */
    public static void incOngoingTask() {
        ongoingTasks.incrementAndGet();
    }

    public static void decOngoingTask() {
        ongoingTasks.decrementAndGet();
    }

    public static boolean anyOngoingTasks() {
        return ongoingTasks.get() > 0;
    }

    /**
     * Supplies toast-based failure and exception handling bound to an activity; subclasses only
     * implement onSuccess.
     */
    public static abstract class BasicOnActionDoneIntf
            implements OnActionDoneIntf {
        private Activity activity;

        public BasicOnActionDoneIntf(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onFailure(ResponseBase response) {
            ToastUtil.longMessage(activity, response.getMessage());
        }

        @Override
        public void onException(Exception se) {
            ToastUtil.longMessage(activity, "EXCEPTION:" + se);
        }
    }
}
