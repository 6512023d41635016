/*
 * Counts the app's started activities through lifecycle callbacks, so isIsAppBackground is true
 * exactly when that count is zero. onCreate first gives Model the application context and runs its
 * appInitialize, then registers the callbacks, then starts XFJService.
 */
package cn.calrazo.xiaofeijianglib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.service.XFJService;
import cn.calrazo.xiaofeijianglib.util.ClassExtensionUtil;

/**
 * Knows whether the app is in the background, that is, whether none of its activities is
 * started, and starts XFJService so that it outlives the activities that bind it.
 */
public class XFJApplication extends Application {

    /**
     * Static so isIsAppBackground needs no instance; only the main-thread lifecycle callbacks
     * change it.
     */
    private static int startedActivities = 0;

    public static boolean isIsAppBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Model.applicationContext = getApplicationContext();
        try {
            // A failure here is only printed, so creation still goes on to register the callbacks
            // and start the service.
            ClassExtensionUtil.getInstance(Model.class).appInitialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The next activity starts before the previous one stops, so a switch takes the
                // count 1, 2, 1 and never reports the background.
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        startService(ClassExtensionUtil.createIntent(this, XFJService.class));
    }
}
