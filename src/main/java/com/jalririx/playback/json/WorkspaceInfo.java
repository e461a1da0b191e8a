/*
 * Keeps each user's workspace state in one static map keyed by user id, or by a fixed placeholder
 * key while no user is logged in: the selected workspace, the last selected project per workspace,
 * and server permissions and licenses per workspace. The whole map and the current user id are
 * stored as JSON in private SharedPreferences by saveToPreferences and restored by
 * loadFromPreferences; edits live only in memory until saved. setCurrentUserId creates the entry
 * for the active key and repairs a stale workspace or project selection, and most accessors read
 * that entry directly, so it needs to run after loading and before them.
 */
package com.jalririx.playback.json;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.dao.Project;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class WorkspaceInfo {
    private static final String WORKSPACE_INFO_FILE = "workspace_info_file";

    /**
     * Map key used in place of a user id while currentUserId is null, so the logged-out state
     * keeps its own selections.
     */
    private static final String NO_USER_LOGGED_IN_ID = "no_user_logged_in";

    private static final Gson gson = new Gson();
    /**
     * A TypeToken keeps the generic key and value types, which Gson cannot recover from
     * HashMap.class alone.
     */
    private static final Type TYPE_TOKEN_HASHMAP_STRING_TO_USER_PREFS =
            new TypeToken<HashMap<String, UserPreferences>>() {}.getType();

    //null if no user is logged in
    private static String currentUserId;

    /**
     * Replaced by a new map on load and erase, so any reference kept from an earlier call goes
     * stale.
     */
    private static HashMap<String, UserPreferences> userToPreferencesMap = new HashMap<>();

    /**
     * The map getters and setPermissions recreate a map whenever the field is null, so callers
     * always get a live map they can write into.
     */
    public static class UserPreferences {
        //currently selected workspace
        private String selectedWorkspace;

        //workspaceId to server permissions map
        private HashMap<String, ServerPermission[]> workspaceToPermissionsMap = new HashMap<>();

        //maps the last selected project associated with a workspace
        private HashMap<String, String> workspaceToSelectedProjectMap = new HashMap<>();

        //licenses acquired from the server, per workspace
        private HashMap<String, License> workspaceToLicenseMap = new HashMap<>();

        public String getSelectedWorkspace() {
            return selectedWorkspace;
        }

        /**
         * False when nothing is stored for the company or when no entry's id equals the
         * permission.
         */
        public boolean hasPermission(String companyId, String permission) {
            if (workspaceToPermissionsMap == null) return false;

            ServerPermission[] permissionList = workspaceToPermissionsMap.get(companyId);

            if (permissionList == null)
                return false;

            for (ServerPermission serverPermission : permissionList) {
                if (serverPermission.getId().equals(permission))
                    return true;
            }

            return false;
        }

        public ServerPermission[] getPermissionsForCompanyId(String companyId) {
            if (workspaceToPermissionsMap == null) return null;

            return workspaceToPermissionsMap.get(companyId);
        }

        /**
         * A null company id is ignored; a null permissions array is stored and later reads as
         * having no permissions.
         */
        public void setPermissions(String companyId, ServerPermission[] permissions) {
            if (companyId == null) return;

            if (workspaceToPermissionsMap == null)
                workspaceToPermissionsMap = new HashMap<>();

            workspaceToPermissionsMap.put(companyId, permissions);
        }

        public HashMap<String, String> getWorkspaceToSelectedProjectMap() {
            if (workspaceToSelectedProjectMap == null)
                workspaceToSelectedProjectMap = new HashMap<>();

            return workspaceToSelectedProjectMap;
        }

        public HashMap<String, License> getWorkspaceToLicenseMap() {
            if (workspaceToLicenseMap == null)
                workspaceToLicenseMap = new HashMap<>();

            return workspaceToLicenseMap;
        }

        public void setSelectedWorkspace(String selectedWorkspace) {
            this.selectedWorkspace = selectedWorkspace;
        }

        /**
         * Reads the project remembered for whichever workspace is selected now, so the result
         * follows setSelectedWorkspace.
         */
        public String getProjectForSelectedWorkspace() {
            return getWorkspaceToSelectedProjectMap().get(selectedWorkspace);
        }

        /**
         * Does nothing while no workspace is selected.
         */
        public void setProjectForSelectedWorkspace(String selectedProjectId) {
            if (selectedWorkspace != null) {
                getWorkspaceToSelectedProjectMap().put(selectedWorkspace, selectedProjectId);
            }
        }

        public License getLicenseForCurrentWorkspace() {
            if (selectedWorkspace != null) {
                return getWorkspaceToLicenseMap().get(selectedWorkspace);
            }

            return null;
        }
    }

    /**
     * apply() writes asynchronously; the whole map, including permissions and licenses, is
     * serialized on every save.
     */
    public static void saveToPreferences() {
        Context context = PlaybackApplication.getInstance();
        SharedPreferences.Editor editor = context.getSharedPreferences(WORKSPACE_INFO_FILE, Context.MODE_PRIVATE).edit();

        editor.putString("currentUserId", currentUserId);
        editor.putString("userToPreferencesMap", gson.toJson(userToPreferencesMap, TYPE_TOKEN_HASHMAP_STRING_TO_USER_PREFS));
        editor.apply();
    }

    public static void loadFromPreferences() {
        Context context = PlaybackApplication.getInstance();
        SharedPreferences prefs = context.getSharedPreferences(WORKSPACE_INFO_FILE, Context.MODE_PRIVATE);

        // Only the id is restored; setCurrentUserId is not run here, so the map entry for this
        // user may still be missing.
        currentUserId = prefs.getString("currentUserId", null);

        try {
            String json = prefs.getString("userToPreferencesMap", null);
            // A missing key gives null JSON, which Gson turns into null, so the map is reset to
            // empty; a parse failure also starts from an empty map.
            userToPreferencesMap = gson.fromJson(json, TYPE_TOKEN_HASHMAP_STRING_TO_USER_PREFS);

            if (userToPreferencesMap == null)
                userToPreferencesMap = new HashMap<>();
        } catch (Exception e) {
            userToPreferencesMap = new HashMap<>();
        }
    }

    public static void eraseAll() {
        currentUserId = null;
        // Drops every user's data, not just the current user's, and persists the empty state.
        userToPreferencesMap = new HashMap<>();
        saveToPreferences();
    }

    public static void eraseAllForUser(String userId) {
        currentUserId = null;

        //scrub preferences associated with this user
        if (userToPreferencesMap != null) {
            // Replacing the entry with a fresh UserPreferences clears its workspace, project
            // selections, permissions and licenses while keeping the key present.
            userToPreferencesMap.put(userId, new UserPreferences());
        }

        saveToPreferences();
    }

    public static String getCurrentUserId() {
        return currentUserId;
    }

    private static void setAccountAndProjectToLocalDefault(UserPreferences userPreferences) {
        // Selects a fixed default workspace id and maps that workspace to a fixed default project
        // id.
        userPreferences.setSelectedWorkspace("00000000-0000-0000-0000-000000000000");
        userPreferences.getWorkspaceToSelectedProjectMap().put("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000");
    }

    /**
     * Changes made here and in setProject are not persisted until saveToPreferences is called.
     */
    public static void setCurrentUserId(String inCurrentUserId) {
        currentUserId = inCurrentUserId;

        //use the "no_user_logged_in" key while no user is logged in
        String key = currentUserId == null ? NO_USER_LOGGED_IN_ID : inCurrentUserId;

        // Entries are created lazily here, and the other accessors depend on that entry existing.
        UserPreferences userPreferences = userToPreferencesMap.get(key);

        if (userPreferences == null) {
            userPreferences = new UserPreferences();
            userToPreferencesMap.put(key, userPreferences);
        }

        //first time setup
        if (userPreferences.getSelectedWorkspace() == null) {
            setAccountAndProjectToLocalDefault(userPreferences);
        } else {
            //make sure the user is still associated with a company
            boolean userCompaniesHasCompany = false;

            // The logged-out key looks up companies with a null account.
            List<Company> companies = NO_USER_LOGGED_IN_ID.equals(key)?
                    Company.findAllByAccount(null)
                    :
                    Company.findAllByAccount(key);

            for (Company entryCompany : companies) {
                if (entryCompany.getRid().equals(userPreferences.getSelectedWorkspace())) {
                    userCompaniesHasCompany = true;
                    break;
                }
            }

            // If the selected workspace is no longer among the account's companies, fall back to
            // the default and skip the project check.
            if (!userCompaniesHasCompany) {
                setAccountAndProjectToLocalDefault(userPreferences);
                return;
            }

            //make sure selected project still exists
            String selectedProject = userPreferences.getWorkspaceToSelectedProjectMap().get(userPreferences.getSelectedWorkspace());
            ArrayList<Project> projects = Project.findAllByCompany(userPreferences.getSelectedWorkspace());

            // With no projects in the workspace, its remembered project is cleared while the
            // workspace stays selected.
            if (projects == null || projects.size() == 0) {
                //no project available, clear the selected project for this workspace
                setProject(key, userPreferences.getSelectedWorkspace(), null);
                return;
            }

            Project selectedProj = projects.isEmpty()? null : projects.get(0);

            boolean validSelectedProject = false;

            for (Project proj : projects) {
                if (proj.getRid().equals(selectedProject)) {
                    validSelectedProject = true;
                    break;
                }
            }

            //fall back to the first project when the selected one no longer exists
            if (!validSelectedProject) {
                // Example: workspace W holds projects P1 and P2 and the remembered project is P3;
                // P3 is not found, so P1, the first one returned, becomes the selection for W.
                setProject(key, userPreferences.getSelectedWorkspace(), selectedProj != null ? selectedProj.getRid() : null);
            }
        }
    }

    /**
     * Expects an entry for the key to exist already; a null workspace resets to the default pair
     * instead of storing null.
     */
    private static void setProject(String userId, String workspace, String project) {
        //use the "no_user_logged_in" key while no user is logged in
        String key = userId == null ? NO_USER_LOGGED_IN_ID : userId;
        UserPreferences userPreferences = userToPreferencesMap.get(key);

        if (workspace == null) {
            setAccountAndProjectToLocalDefault(userPreferences);
        } else {
            userPreferences.setSelectedWorkspace(workspace);
            userPreferences.getWorkspaceToSelectedProjectMap().put(workspace, project);
        }
    }

    /**
     * Reads the selected workspace for the active key; if the lookup throws, for example because
     * the entry is missing, setCurrentUserId creates and repairs the entry and the value is read
     * again.
     */
    public static String getCompanyId() {
        try {
            if (currentUserId == null) {
                return userToPreferencesMap.get(NO_USER_LOGGED_IN_ID).getSelectedWorkspace();
            } else {
                return userToPreferencesMap.get(currentUserId).getSelectedWorkspace();
            }
        } catch (Exception e) {
            //better fix corrupt map
            WorkspaceInfo.setCurrentUserId(currentUserId); //this will make it sane if possible
            UserPreferences currentPrefs = userToPreferencesMap.get(currentUserId == null ? NO_USER_LOGGED_IN_ID : currentUserId);
            return currentPrefs == null ? null : currentPrefs.getSelectedWorkspace();
        }
    }

    public static Company getCompany() {
        String compId = getCompanyId();

        // getCompanyId returns null when no workspace is selected; then no company lookup is made.
        if (compId == null)
            return null;

        return Company.findByRid(compId);
    }

    /**
     * Unlike getCompanyId there is no recovery path here, so the entry for the active key must
     * already exist.
     */
    public static String getProjectId() {
        if (currentUserId == null) {
            return userToPreferencesMap.get(NO_USER_LOGGED_IN_ID).getProjectForSelectedWorkspace();
        } else {
            return userToPreferencesMap.get(currentUserId).getProjectForSelectedWorkspace();
        }
    }

    //this will return the latest selected project id associated with the given companyId
    //with no user logged in, returns the project of the selected workspace
    public static String getSelectedProjectIdForCompany(String companyId) {
        if (currentUserId == null) {
            return userToPreferencesMap.get(NO_USER_LOGGED_IN_ID).getProjectForSelectedWorkspace();
        } else {
            // With a user, the given company's remembered project is returned even if that company
            // is not the selected one, or null if none was stored.
            return userToPreferencesMap.get(currentUserId).getWorkspaceToSelectedProjectMap().get(companyId);
        }
    }

    public static Project getProject() {
        String proj = getProjectId();

        if (proj == null)
            return null;

        return Project.findByRid(proj);
    }

    /**
     * Only switches the selected workspace; the project reported afterwards is whatever was last
     * remembered for the new workspace, possibly null.
     */
    public static void setCompanyId(String companyId) {
        if (currentUserId == null) {
            userToPreferencesMap.get(NO_USER_LOGGED_IN_ID).setSelectedWorkspace(companyId);
        } else {
            userToPreferencesMap.get(currentUserId).setSelectedWorkspace(companyId);
        }
    }

    public static void setProjectId(String projectId) {
        if (currentUserId == null) {
            userToPreferencesMap.get(NO_USER_LOGGED_IN_ID).setProjectForSelectedWorkspace(projectId);
        } else {
            userToPreferencesMap.get(currentUserId).setProjectForSelectedWorkspace(projectId);
        }
    }

    //returns the license token of the current user for the given company ID, if acquired
    //token may be null
    public static String getLicenseToken(String inCompanyId) {
        License license = getLicense(inCompanyId);

        if (license != null)
            return license.getId();

        return null;
    }

    //returns the association of current user ID to the company ID and license object, if acquired
    //license may be null
    public static License getLicense(String inCompanyId) {
        // Licenses are only tracked for logged-in users; the logged-out key never yields one.
        if (currentUserId == null) {
            return null;
        } else {
            License license = userToPreferencesMap.get(currentUserId).getWorkspaceToLicenseMap().get(inCompanyId);

            if (license != null)
                return license;
        }

        return null;
    }

    //does not return null licenses
    public static Collection<License> getAllAcquiredLicenses() {
        ArrayList<License> licenses = new ArrayList<>();

        if (currentUserId != null) {
            // Null values can be present because setLicense accepts a null license to clear a
            // company's entry.
            for (License license : userToPreferencesMap.get(currentUserId).getWorkspaceToLicenseMap().values()) {
                if (license != null)
                    licenses.add(license);
            }
        }

        return licenses;
    }

    /**
     * Writes into the entry for userId, which must already exist in the map, for example created
     * by setCurrentUserId.
     */
    public static void setPermissions(String userId, String companyId, ServerPermission[] permissions) {
        if (userId == null)
            throw new RuntimeException("Cannot assign permissions to null user id");

        userToPreferencesMap.get(userId).setPermissions(companyId, permissions);
    }

    public static void setLicense(String userId, String companyId, License license) {
        if (userId == null)
            throw new RuntimeException("Cannot assign license to null user id");

        // Example: a license whose company id is C1, passed with companyId C2, throws; a null
        // license skips the check and is stored as null.
        if (license != null && !license.getCompanyId().equals(companyId)) {
            throw new RuntimeException("License company does not match company id:" + companyId + " != " + license.getCompanyId());
        }

        //record the local time the license was acquired
        if (license != null)
            license.setLOCAL_TIME_LICENSE_ACQUIRED();

        userToPreferencesMap.get(userId).getWorkspaceToLicenseMap().put(companyId, license);
    }

    //helper accessors to license token using current selected company
    public static String getLicenseTokenForCurrentCompany() {
        if (currentUserId == null) {
            return null;
        } else {
            License license = userToPreferencesMap.get(currentUserId).getLicenseForCurrentWorkspace();
            return license == null? null : license.getId();
        }
    }

    public static License getLicenseForCurrentCompany() {
        if (currentUserId == null) {
            return null;
        } else {
            return userToPreferencesMap.get(currentUserId).getLicenseForCurrentWorkspace();
        }
    }

    /**
     * Returns the live map, so edits through it change the stored state once saved.
     */
    public static HashMap<String, License> getLicenseMapForCurrentUser() {
        if (currentUserId == null) {
            return null;
        } else {
            return userToPreferencesMap.get(currentUserId).getWorkspaceToLicenseMap();
        }
    }

    //this just checks if the currently logged in user has this permission to a workspace/company
    public static boolean currentUserHasPermssion(String companyId, String permission) {
        // The logged-out state never has permissions.
        if (currentUserId == null) {
            return false;
        } else {
            return userToPreferencesMap.get(currentUserId).hasPermission(companyId, permission);
        }
    }

    public static boolean currentUserHasMinimumRequiredPermssionsForCompany(String companyId) {
        if (currentUserId == null) {
            return false;
        } else {
            // A company with no stored permissions fails, since meetsMinimumPermissionRequirements
            // treats null as false.
            return ServerPermission.meetsMinimumPermissionRequirements(userToPreferencesMap.get(currentUserId).getPermissionsForCompanyId(companyId));
        }
    }
}
