/*
 * Passes a foreground start request, with its notification and foreground service type, straight
 * to the given MyWallVpnService.
 */
package com.rentatix.mywall;

import android.app.Notification;

public final class ForegroundStarter {

    public static void startForeground(
            MyWallVpnService service,
            int notificationId,
            Notification notification,
            int serviceType) {
        service.startForeground(notificationId, notification, serviceType);
    }
}
