/*
 * Service that allows no binding: onBind returns null, so binding clients get no binder.
 */
package com.lorrotra.unlimited;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
