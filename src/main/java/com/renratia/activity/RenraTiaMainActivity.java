/*
 * Launcher activity that enables crash reporting and attribution tracking, migrates stored
 * preferences, then hands off to the game activity. All of this setup runs before super.onCreate,
 * so it precedes whatever the superclass does there. When onReady() is called, startGameActivity
 * launches the game activity by class name with this intent's extras and closes this one.
 */
package com.renratia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.renratia.tracking.AdjustHandler;
import com.renratia.utils.ResourceUtil;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

public class RenraTiaMainActivity extends ExpansionActivity {

	private static final String TAG = RenraTiaMainActivity.class.getSimpleName();
	private static final String ACTIVITY_CLASS_NAME = "com.renratia.activity.RenraTiaNativeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ResourceUtil.LogResourceUtil(this);

		log(LogLevel.DEBUG, TAG, "onCreate");

		// Crashlytics stays off only when the disable_crashlytics resource is true.
		if (!ResourceUtil.getResourceBoolean(this, "disable_crashlytics")) {
			// Enable crashlytics
			Fabric.with(this, new Crashlytics());
		}
		// Runs before the superclass onCreate, so the migrated preferences are in place before the
		// game activity can be started.
		copyPlayerPrefs(this, ACTIVITY_CLASS_NAME);

        String adjustToken = ResourceUtil.getResourceString(this, "adjust_app_token");
        // A false production flag selects the sandbox environment.
        String adjustEnvironment = (ResourceUtil.getResourceBoolean(this, "adjust_production_environment")) ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;

        // Adjust initialization, only when an app token is configured.
        if(adjustToken != null && adjustToken.trim().length() > 0)
        {
            AdjustConfig config = new AdjustConfig(this, adjustToken, adjustEnvironment);
            config.setOnAttributionChangedListener(new AdjustHandler());
            Adjust.onCreate(config);
        }

		super.onCreate(savedInstanceState);
	}

	/**
	 * Copies preferences from the file named after the game activity class into the package-named
	 * file, but only when the package-named file is empty, so existing data is never overwritten.
	 * Only Integer, Float and String values are copied; Boolean, Long and string-set entries are
	 * skipped.
	 */
	protected static void copyPlayerPrefs(Context context, String activityClassName) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		if (prefs.getAll().isEmpty()) {
			SharedPreferences.Editor editor = prefs.edit();
			SharedPreferences oldPrefs = context.getSharedPreferences(activityClassName, Context.MODE_PRIVATE);
			Map<String, ?> allKeys = oldPrefs.getAll();
			for (Map.Entry<String, ?> entry : allKeys.entrySet()) {
				Object value = entry.getValue();
				if (value.getClass() == Integer.class) {
					editor.putInt(entry.getKey(), (Integer) value);
				} else if (value.getClass() == Float.class) {
					editor.putFloat(entry.getKey(), (Float) value);
				} else if (value.getClass() == String.class) {
					editor.putString(entry.getKey(), (String) value);
				}
			}
			// commit() writes synchronously, so the copy is finished before onCreate continues.
			editor.commit();
		}
	}
	
	protected void startGameActivity() {
		log(LogLevel.INFO, TAG, "Starting game activity.");
		try {
			// Loaded by name, so a missing class is logged and this activity stays open rather
			// than finishing.
			Class<?> gameActivityClass = Class.forName(ACTIVITY_CLASS_NAME);
			Intent gameActivityIntent = new Intent(this, gameActivityClass);
			
			// Clear activities above the game activity and skip the transition animation.
			gameActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			// Pass along intent extras
			Bundle intentExtras = getIntent().getExtras();
			if (intentExtras != null) {
				gameActivityIntent.putExtras(intentExtras);
			}
			
			startActivity(gameActivityIntent);
			if (!this.isFinishing()) {
				// Finishing removes this launcher from the back stack, so Back from the game does
				// not return here.
				this.finish();
			}
		} catch (ClassNotFoundException e) {
			log(LogLevel.ERROR, TAG, "Failed to start game activity.", e);
		}
	}

	@Override
	protected void onReady() {
		startGameActivity();
	}
}
