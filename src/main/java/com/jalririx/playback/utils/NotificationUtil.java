/*
 * Sets the notification small icon according to the platform level.
 */
package com.jalririx.playback.utils;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.jalririx.playback.R;

public class NotificationUtil
{
    public static void setNotificationSmallIcon(NotificationCompat.Builder builder)
    {
        // Lollipop and later get a dedicated icon tinted a fixed blue; older releases fall back to
        // the launcher icon with no color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setSmallIcon(R.drawable.datum_notification_icon);
            builder.setColor(Color.rgb(35, 91, 168));
        }else{
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
    }
}
