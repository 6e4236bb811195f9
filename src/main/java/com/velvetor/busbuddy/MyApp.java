/*
 * When this activity is created, it stores itself in the static Config.context field.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.os.Bundle;

public class MyApp extends Activity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Config.context = this;
        }

}
