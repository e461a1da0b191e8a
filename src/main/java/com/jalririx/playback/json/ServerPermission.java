/*
 * Holds the server's permission catalog in a static array that is set from outside, looks entries
 * up by id, and checks whether a given permission array contains every id in
 * MINIMUM_REQUIRED_PERMISSIONS. Instances carry only an id, caption and description and have no
 * setters, so they are filled by deserialization, such as Gson restoring WorkspaceInfo state.
 * Per-user checks are delegated to WorkspaceInfo, which stores permissions per company.
 */
package com.jalririx.playback.json;

public class ServerPermission {
    /**
     * Null until setServerPermissions is called; the lookup and serverPermissionsSet both treat
     * null as not yet loaded.
     */
    private static ServerPermission[] serverPermissions;

    public static final String PERMISSION__PROJECT_LIST = "5fe10748-a6ca-4242-bde9-e17f897d7b50";
    public static final String PERMISSION__PROJECT_CREATE = "653b20ad-48b7-4c56-a955-bea346b1823b";
    public static final String PERMISSION__PROJECT_UPDATE = "18194467-0a57-4a20-be72-a21ccb819e3c";
    public static final String PERMISSION__PROJECT_DELETE = "34085314-484a-46ee-9ead-1977020a8c82";
    public static final String PERMISSION__UPLOAD_SCRIPTS = "193cc10d-da10-4668-8d9a-ab1ab267373a";
    public static final String PERMISSION__UPDATE_SCRIPTS = "ee8f6cd5-5e31-4fb9-99e4-a4e8a6f29df2";
    public static final String PERMISSION__DELETE_SCRIPTS = "c9a537d3-26d9-485d-ba57-1b6938f73611";
    public static final String PERMISSION__DOWNLOAD_SCRIPTS = "f97914e1-ed3d-404b-90fe-12744f42fdd1";
    public static final String PERMISSION__LIST_PROJECT_SCRIPTS = "3988b2a0-8e8c-42f2-8131-0407ec214e04";
    public static final String PERMISSION__GET_COMPANY_BY_ID = "7f0301c1-e7ab-42f0-bb4a-617b9d59711e";
    public static final String PERMISSION__GET_PROJECT_INFO_BY_ID = "ee6e5146-0b4d-4267-ad53-e84b3763db83";
    public static final String PERMISSION__GET_SCRIPT_BY_ID = "45f56f05-fe6b-44d5-ac6f-42840c843bea";

    /**
     * Ids checked by meetsMinimumPermissionRequirements; an array lacking any one of these five
     * fails the check.
     */
    public final static String[] MINIMUM_REQUIRED_PERMISSIONS = new String[]{
            PERMISSION__GET_COMPANY_BY_ID,
            PERMISSION__PROJECT_LIST,
            PERMISSION__GET_PROJECT_INFO_BY_ID,
            PERMISSION__LIST_PROJECT_SCRIPTS,
            PERMISSION__GET_SCRIPT_BY_ID
    };

    private String id;
    private String caption;
    private String description;

    public static void setServerPermissions(ServerPermission[] serverPermissions) {
        ServerPermission.serverPermissions = serverPermissions;
    }

    public static boolean serverPermissionsSet() {
        return serverPermissions != null;
    }

    /**
     * Linear scan returning the first entry whose id equals inId; it returns null both when the
     * catalog is unset and when nothing matches, so only serverPermissionsSet tells the two cases
     * apart.
     */
    public static ServerPermission getServerPermissionById(String inId) {
        if (serverPermissions == null) return null;

        for (ServerPermission serverPermission : serverPermissions) {
            if (serverPermission.getId().equals(inId))
                return serverPermission;
        }

        return null;
    }

    //true only if every minimum required permission is present in the given permissions
    public static boolean meetsMinimumPermissionRequirements(ServerPermission[] permissions) {
        // Null means no permissions were stored for that company, which counts as failing; an
        // empty array also fails because the required list has five entries.
        if (permissions == null)
            return false;

        // For each required id, scan the given array; extra or duplicate entries do not matter,
        // only that each required id appears at least once.
        for (String minimumPermission : MINIMUM_REQUIRED_PERMISSIONS) {
            boolean match = false;

            for (ServerPermission serverPermission : permissions) {
                if (serverPermission.getId().equals(minimumPermission)) {
                    match = true;
                    break;
                }
            }

            if (!match)
                return false;
        }

        return true;
    }

    /**
     * Delegates to WorkspaceInfo, which answers false when no user is logged in.
     */
    public static boolean currentUserHasPermssion(String companyId, String permissionId) {
        return WorkspaceInfo.currentUserHasPermssion(companyId, permissionId);
    }

    public ServerPermission() {
        super();
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }
}
