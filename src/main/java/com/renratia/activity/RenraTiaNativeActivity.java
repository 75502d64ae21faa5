/*
 * Hosts a Unity player inside a NativeActivity and relays the activity's lifecycle, input and
 * window events to it and to registered listeners. onCreate must run first: it builds the player,
 * sets up the window and content view, and creates both listener sets that the add/remove methods
 * and the event callbacks use. Pause, resume and destroy notify lifecycle listeners before the
 * player is paused, resumed or quit. pauseUnity and resumeUnity set a flag that stops onResume
 * from restarting a player the app paused itself. Back-key handling goes to an optional listener
 * first, and on KitKat the immersive full-screen flags are re-applied whenever the system bars
 * reappear or the window regains focus.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.google.littleDog.LittleDog;
import com.renratia.Logging;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("deprecation")
public class RenraTiaNativeActivity extends NativeActivity implements ObservableActivity, SessionTrackedActivity {
	private static final String TAG = RenraTiaNativeActivity.class.getSimpleName();
	protected UnityPlayer mUnityPlayer;
	/**
	 * Optional; when set, it receives each onActivityResult after the superclass has handled it.
	 */
	protected ActivityObserver mObserver;
	/**
	 * Created by SetupUiChangeListener during onCreate; it is a HashSet, so adding the same
	 * listener twice keeps one entry and the order of notification is not fixed.
	 */
	private Set<UIChangeListener> uiChangeListeners;
	private Set<LifecycleEventListener> lifeCycleEventListeners;
	private BackButtonListener backButtonListener;
	/**
	 * Cleared by pauseUnity and set by resumeUnity; onResume resumes the player only while this is
	 * true, so a pause the app requested outlasts an activity pause and resume.
	 */
	private boolean shouldResumeUnity = true;
	
	public interface BackButtonListener {
		public boolean onBackButtonPressed();
	}
	
	public interface UIChangeListener {
		void uiChanged(int visibility);
		void configurationChanged(Configuration newConfig);
	}
	
	public interface LifecycleEventListener {
		/**
		 * Event codes passed to callLifeCycleListeners, which maps each one to the matching
		 * callback; any other value notifies nobody.
		 */
		static int RESUME = 1, PAUSE = 2, DESTROY = 3;
		
		public void onActivityResume();
		public void onActivityPause();
		public void onActivityDestroy();
	}


	protected void onCreate (Bundle savedInstanceState) {
		for(int i = 0; i < 20; i++) {
			Log.w(TAG, "RenraTiaNativeActivity.onCreate()");
		}
		// The player is built before super.onCreate, and the no-title feature is requested before
		// any content is set, because window features must be requested before content is added.
		mUnityPlayer = new UnityPlayer(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		Logging.log(TAG, "Setting up Android Window.");
		// Passing null releases the window surface that NativeActivity claims in its own onCreate,
		// so the Unity view set below can draw into the window.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		getWindow().setBackgroundDrawableResource(android.R.color.white);
		Logging.log(TAG, "Done setting up Android Window.");

		// The legacy FLAG_FULLSCREEN is used only below Jelly Bean; if the setting is missing, the
		// status bar is hidden by default.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true) 
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { 
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Logging.log(TAG, "Fullscreen is on....");
		}
		
		// The player's settings supply the GLES mode, and it falls back to 1 when the setting is
		// absent.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		View playerView = mUnityPlayer.getView();
		playerView.setBackgroundColor(getResources().getColor(android.R.color.white));
		playerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContentView(playerView);
		playerView.requestFocus();
		// The lifecycle set is created here and the UI set inside SetupUiChangeListener, so adding
		// listeners before onCreate has run would hit a null set.
		lifeCycleEventListeners = new HashSet<LifecycleEventListener>();
		
		SetupUiChangeListener();
		
		AnalyticsSessionTracker.init(this); 
		LittleDog.onCreate(this);
	}
	
	public UnityPlayer getUnityPlayer() {
		return mUnityPlayer;
	}
	
	public void addUIChangeListener(UIChangeListener listener) {
		uiChangeListeners.add(listener);
	}
	
	public void removeUIChangeListener(UIChangeListener listener) {
		uiChangeListeners.remove(listener);
	}
	
	public void addLifecycleEventListener(LifecycleEventListener listener) {
		lifeCycleEventListeners.add(listener);
	}
	
	public void removeLifecycleEventListener(LifecycleEventListener listener) {
		lifeCycleEventListeners.remove(listener);
	}
	
	public void setBackButtonListener(BackButtonListener listener) {
		backButtonListener = listener;
	}
	
	protected void onDestroy() {
		// Listeners hear DESTROY before the superclass tears down and before the player quits.
		callLifeCycleListeners(LifecycleEventListener.DESTROY);
		super.onDestroy();
		mUnityPlayer.quit();
	}

	protected void onPause() {
		Logging.log(TAG, "onPause -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));
		// The order is: listeners, then Adjust's pause when Adjust is enabled, then a flush of
		// cached tracker data, then the player pauses and, if the activity is finishing, quits,
		// all before super.onPause.
		callLifeCycleListeners(LifecycleEventListener.PAUSE);
		if (Adjust.isEnabled()) {
			Adjust.onPause();
		}
		// A failure while sending cached data is logged and swallowed, so the rest of the pause
		// sequence still runs.
		try {
			Tracker.sendCachedData();
		}
		catch (Exception e) {
			Log.i("spx", " spxed "+e.getMessage() + " " + "\n ");
		}
		mUnityPlayer.pause();
		if(isFinishing())
		{
			mUnityPlayer.quit();
		}
		super.onPause();
	}
	
	@SuppressLint("InlinedApi")
	protected void onResume() {
		Logging.log(TAG, "onResume()");
		// Adjust resumes unconditionally, whereas onPause checks isEnabled first.
		Adjust.onResume();
		callLifeCycleListeners(LifecycleEventListener.RESUME);
		super.onResume();
		LittleDog.onResume(this);
		
		enableImmersive(false);
		
		// Skipped after pauseUnity until resumeUnity sets the flag again.
		if(shouldResumeUnity) {
			mUnityPlayer.resume();
		}
	}
	
	public void pauseUnity() {
		shouldResumeUnity = false;
		mUnityPlayer.pause();
	}
	
	public void resumeUnity() {
		shouldResumeUnity = true;
		mUnityPlayer.resume();
	}
	
	/**
	 * Acts only when SDK_INT equals KITKAT and the device has no permanent menu key; everywhere
	 * else it changes nothing, whatever the argument.
	 */
	public void enableImmersive(boolean forceImmersive) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
			Logging.log(TAG, "Toca Immersive: Going into immersive mode because version is <= KITKAT");
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(getSystemUIFlags());
		}
	}
	
	/**
	 * Builds the system UI visibility flags by API level; enableImmersive calls this only on
	 * KitKat, so the last branch, the one that adds IMMERSIVE_STICKY, is the one used there.
	 */
	@SuppressLint("InlinedApi")
	private int getSystemUIFlags() {
		int flags = 0;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Logging.log(TAG, "Going immersive below KitKat.");
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		} else {
			Logging.log(TAG, "Going immersive, KitKat and up.");
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		
		return flags;
	}
	
	/**
	 * Calls the matching callback on each non-null lifecycle listener, and does nothing while the
	 * set is still null or empty.
	 */
	private void callLifeCycleListeners(int lifeCycleEvent) {
		if(lifeCycleEventListeners != null && lifeCycleEventListeners.size() > 0) {
			for(LifecycleEventListener listener : lifeCycleEventListeners) {
				if(listener != null) {
					switch (lifeCycleEvent) {
					case LifecycleEventListener.RESUME:
						listener.onActivityResume();
						break;
					case LifecycleEventListener.PAUSE:
						listener.onActivityPause();
						break;
					case LifecycleEventListener.DESTROY:
						listener.onActivityDestroy();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Routes every system UI visibility change to the UI listeners, then on KitKat re-enters
	 * immersive mode when the fullscreen bit has been cleared.
	 */
	private void SetupUiChangeListener() {
		uiChangeListeners = new HashSet<UIChangeListener>();
		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				for(UIChangeListener listener : uiChangeListeners) {
					if(listener != null) {
						listener.uiChanged(visibility);
					}
				}
				// A cleared SYSTEM_UI_FLAG_FULLSCREEN bit means the bars are showing again, for
				// example after the user swipes them in.
				if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
					enableImmersive(false);
				}
			}
		});	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logging.log(TAG, "onConfigurationChanged");
		// Listeners see the new configuration before the superclass and the player do.
		if(uiChangeListeners.size() > 0) {
			for(UIChangeListener listener : uiChangeListeners) {
				Logging.log(TAG, "onConfigurationChanged -> Passing on conf change to listener...");
				listener.configurationChanged(newConfig);
			}
		}
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus re-applies the immersive flags before focus is passed on to the player.
		if (hasFocus) {
			enableImmersive(true);
		}
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// All key-down events go straight to the player; only key-up gives the back listener a
		// chance first.
		return mUnityPlayer.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key goes to the listener first, and only a true return consumes it; otherwise
		// the player gets the key-up like any other key.
		if(keyCode == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
			if(backButtonListener.onBackButtonPressed()) {
				return true;
			}
		}
		return mUnityPlayer.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		Logging.log(TAG, "onBackPressed()");
		// With a listener set, the default back behaviour never runs and the listener's return
		// value is ignored.
		if(backButtonListener == null) {
			super.onBackPressed();	
		} else {
			backButtonListener.onBackButtonPressed();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mObserver != null)
			mObserver.onActivityResult(this, requestCode, resultCode, data);
	}

	public void setActivityObserver(ActivityObserver observer) {
		mObserver = observer;
	}

}
