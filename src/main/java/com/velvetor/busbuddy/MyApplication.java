/*
 * At application start, creates the DataModel singleton before fetching it, gives it the
 * application context, and keeps that context in a static field for getAppContext.
 */
package com.velvetor.busbuddy;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context context;
    private static DataModel dataModel;

    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        DataModel.createModel();
        dataModel = DataModel.getInstance();

        dataModel.setContext(context);
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }
}
