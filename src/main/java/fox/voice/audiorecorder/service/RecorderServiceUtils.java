/*
 * Static helpers that build explicit intents for RecorderService to start, bind, stop or probe it.
 * startAndBindService both starts and binds, so the service keeps running after clients unbind
 * until it is stopped.
 */
package fox.voice.audiorecorder.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class RecorderServiceUtils {

    public static void startService(Context ctx) {
        Intent serviceIntent = new Intent(ctx, RecorderService.class);
        ctx.startService(serviceIntent);
    }

    public static void bindService(Context ctx, ServiceConnection connection) {
        Intent serviceIntent = new Intent(ctx, RecorderService.class);
        ctx.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void startAndBindService(Context ctx, ServiceConnection connection) {
        Intent serviceIntent = new Intent(ctx, RecorderService.class);
        ctx.startService(serviceIntent);
        // Starting first keeps the service alive beyond the binding; a service that is only bound
        // is destroyed when its last client unbinds.
        ctx.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void stopService(Context ctx) {
        Intent serviceIntent = new Intent(ctx, RecorderService.class);
        ctx.stopService(serviceIntent);
    }

    public static boolean isRunning(Context ctx) {

        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks each running service by class name; on recent Android versions this list holds
        // only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RecorderService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
