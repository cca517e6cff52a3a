package mobi.callavex.ahome_test;

import android.app.Application;

import dalvik.system.VMRuntime;

public class AHomeApplication extends Application {

    @Override
    public void onCreate() {
        // enlarge the minimum heap size before the application starts up
        VMRuntime.getRuntime().setMinimumHeapSize(4 * 1024 * 1024);
        super.onCreate();
    }

}
