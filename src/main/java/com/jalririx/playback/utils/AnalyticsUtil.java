/*
 * Records license release and acquire events and a permission-shortfall event as Crashlytics
 * Answers custom events. Each public method fixes an event name and hands off to a builder, and
 * every event is tagged with the device id taken from the application instance. Any exception
 * while building or sending is printed and dropped, so analytics never passes a failure on to the
 * caller.
 */
package com.jalririx.playback.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.PlaybackUtils;
import com.jalririx.playback.json.License;

public class AnalyticsUtil {

    public static void logLicenseReleaseAttempt(License license) {
        logLicenseReleaseEvent("license-release-attempting", license);
    }

    public static void logLicenseReleaseSuccess(License license) {
        logLicenseReleaseEvent("license-release-success", license);
    }

    public static void logLicenseReleaseFailure(License license) {
        logLicenseReleaseEvent("license-release-failure", license);
    }

    /**
     * No license exists yet at the attempt stage, so null is passed and the license attribute is
     * left off.
     */
    public static void logLicenseAcquireAttempt(String company) {
        logLicenseAcquireEvent("license-acquire-attempting", company, null);
    }

    public static void logLicenseAcquireSuccess(String company, License license) {
        logLicenseAcquireEvent("license-acquire-success", company, license);
    }

    public static void logLicenseAcquireFailure(String company) {
        logLicenseAcquireEvent("license-acquire-failure", company, null);
    }

    public static void logUserFailsToMeetMinimumRequiredPermissionForCompany(String user, String company) {
        try {
            CustomEvent event = new CustomEvent("user-permissions-fail-minimum-requirements");
            event.putCustomAttribute("device_id", PlaybackUtils.getDeviceId(PlaybackApplication.getInstance()));
            event.putCustomAttribute("user", user);
            event.putCustomAttribute("company", company);
            Answers.getInstance().logCustom(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The license must be non-null: a null one throws inside the try, the exception is printed,
     * and no event is sent.
     */
    private static void logLicenseReleaseEvent(String event, License license) {
        try {
            CustomEvent customEvent = new CustomEvent(event);
            customEvent.putCustomAttribute("device_id", PlaybackUtils.getDeviceId(PlaybackApplication.getInstance()));

            customEvent.putCustomAttribute("license", license.getCompanyId());
            customEvent.putCustomAttribute("company", license.getCompanyId());

            Answers.getInstance().logCustom(customEvent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the release builder, each attribute here is optional. Attempt and failure events
     * carry only the device id and company, and a null company leaves that attribute off as well.
     */
    private static void logLicenseAcquireEvent(String event, String company, License license) {
        try {
            CustomEvent customEvent = new CustomEvent(event);
            customEvent.putCustomAttribute("device_id", PlaybackUtils.getDeviceId(PlaybackApplication.getInstance()));
            if (license != null)
                customEvent.putCustomAttribute("license", license.getCompanyId());
            if (company != null)
                customEvent.putCustomAttribute("company", company);

            Answers.getInstance().logCustom(customEvent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
