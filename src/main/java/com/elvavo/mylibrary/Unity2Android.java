/*
 * Bridges Android code and a Unity player: it finds Unity's current activity by reflection, sends
 * string messages back into Unity, and offers toast, restart and free-space helpers. showToast and
 * restartApplication both rely on getActivity, which caches the activity in a field.
 */
package com.elvavo.mylibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Unity2Android {
    private Activity _unityActivity;


    /**
     * Reads UnityPlayer's static currentActivity field once and caches it. Lookup errors are
     * swallowed and leave null, so a later call tries again.
     */
    Activity getActivity() {
        if (_unityActivity == null) {
            Class classtype = null;
            try {
                classtype = Class.forName("com.unity3d.player.UnityPlayer");
                _unityActivity = (Activity) classtype
                        .getDeclaredField("currentActivity")
                        .get(classtype);
            } catch (ClassNotFoundException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }


    public  static void Test111(){
        Log.e("Unity","test111");
    }

    public void Test(){
        Log.e("Unity","test111");
    }


    /**
     * Invokes the static UnityPlayer.UnitySendMessage(target, method, message) by reflection.
     * Returns false when one of the four caught reflection exceptions occurs.
     */
    boolean callUnity(String target, String method, String message ) {
        boolean result = false;
        try {
            Class classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Method methodInvoke = classtype.getMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
            methodInvoke.invoke(classtype, new Object[] { target, method, message });
            result = true;
        }  catch (ClassNotFoundException ex) {

        } catch (NoSuchMethodException ex) {

        } catch (IllegalAccessException ex) {

        } catch (InvocationTargetException ex) {

        }

        return result;
    }


    public boolean showToast(String msg){

        Log.e("unity","showToast: ");
        Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
        // The delivery result is ignored, so showToast returns true either way.
        callUnity("Main Camera","FromAndroid","hello unity i'm android");

        return true;
    }


    public void restartApplication() {
        Activity activity = getActivity();
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // makeRestartActivityTask clears the existing task and starts the launcher activity fresh.
        // System.exit then ends the current process.
        Intent intent = Intent.makeRestartActivityTask(launchIntent.getComponent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        System.exit(0);
    }

    /**
     * 获取磁盘剩余空间，出错时返回 1024。
     */
    public long GetFreeDiskSpace() {

        try
        {
            // Measures the partition holding the data directory, not external storage.
            android.os.StatFs statFs = new android.os.StatFs(android.os.Environment.getDataDirectory().getPath());
            return statFs.getAvailableBytes();
        }
        catch (Throwable ex)
        {
            Log.e("Unity", ex.getLocalizedMessage());
        }

        return 1024;
    }
}
