/*
 * Gates the app's start behind a license check and calls the subclass's onLicensed() once access
 * is granted. onCreate first looks for a partner license manager named in the application's
 * manifest meta-data. If one can be created it handles the check; otherwise the Google Play
 * checker runs unless build resources switch it off, and with neither, access is granted at once.
 * Google results come back through the inner callback, which dismisses the progress dialog and
 * then grants access, retries, or posts a dialog to the main thread. That dialog's button clicks
 * return through the LicenseDialogListener methods, and onDestroy releases whichever checker was
 * started.
 */
package com.renratia.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.renratia.licensing.PartnerLicenseListener;
import com.renratia.licensing.PartnerLicenseManager;
import com.renratia.licensing.RenraTiaPolicy;
import com.renratia.utils.ResourceUtil;

public abstract class LicensingActivity extends FragmentActivity implements LicenseDialogFragment.LicenseDialogListener {

    /**
     * Selects which android.util.Log method log() uses; only ERROR passes a throwable through.
     */
    protected enum LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    private static final String TAG = "LicensingActivity";
    /**
     * Application meta-data key whose string value is the fully qualified name of a
     * PartnerLicenseManager implementation, loaded by reflection in initPartnerLicensing().
     */
    private static final String PARTNER_LICENSING_METADATA = "com.renratia.licensing.classname";
    private PartnerLicenseManager mPartnerLicenseManager;
    private LicenseChecker mLicenseChecker;
    private ProgressDialogFragment mProgressDialogFragment;
    private Handler mHandler;
    /**
     * Last reason passed to dontAllow(). onPositiveClick() uses it to decide whether the positive
     * button opens the store or re-runs the check, and it stays 0 until a denial arrives.
     */
    private int mPolicyResponse;
    /**
     * Set in applicationError() before the Runnable is posted, so the dialog built later reads the
     * text for that error.
     */
    private String errorMessage;
    private RenraTiaLicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * Both flags are decided once in onCreate; partner licensing wins when both are true.
     */
    private boolean mUsesGoogleLicensing = false;
    private boolean mUsesPartnerLicensing = false;

    // Salt for the license cache obfuscator.
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // Error codes reported by the license checker.
    public static final int ERROR_INVALID_PACKAGE_NAME = 1;
    public static final int ERROR_NON_MATCHING_UID = 2;
    public static final int ERROR_NOT_MARKET_MANAGED = 3;
    public static final int ERROR_CHECK_IN_PROGRESS = 4;
    public static final int ERROR_INVALID_PUBLIC_KEY = 5;
    public static final int ERROR_MISSING_PERMISSION = 6;

    /**
     * Skips the Google check when the build is flagged for Amazon, the app is flagged as a system
     * app, or no Play license key is configured; a key of only whitespace counts as missing.
     */
    private boolean doNotCheckLicense() {
        log(LogLevel.DEBUG, TAG, "doNotCheckLicense(). checking configuration for build_for_amazon and is_system_app");

        return ResourceUtil.getResourceBoolean(this, "build_for_amazon") || isSystemApp()
                || isNullOrEmpty(ResourceUtil.getResourceString(this, "google_play_license_key"));
    }

    /**
     * Whitespace-only input counts as empty, e.g. "  " trims to length 0 and returns true.
     */
    private boolean isNullOrEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log(LogLevel.DEBUG, TAG, "LicensingActivity.onCreate()");
        super.onCreate(savedInstanceState);

        log(LogLevel.DEBUG, TAG, "Calling initPartnerLicensing()");
        // Must run before the branch below, since it sets mUsesPartnerLicensing and
        // mPartnerLicenseManager.
        initPartnerLicensing();

        mUsesGoogleLicensing = !doNotCheckLicense();

        // Partner licensing takes precedence over Google licensing
        if (mUsesPartnerLicensing) {
            log(LogLevel.DEBUG, TAG, "calling mPartnerLicenseManager onCreate.");
            // Success from the partner manager is forwarded to the subclass's onLicensed() through
            // this listener.
            mPartnerLicenseManager.onCreate(this, new PartnerLicenseListener() {
                @Override
                public void onLicenseCheckOk() {
                    log(LogLevel.DEBUG, TAG, "Partner license check returns ok. onLicenseCheckOk() called.");
                    LicensingActivity.this.onLicensed();
                }
            });
        } else if (mUsesGoogleLicensing) {
            log(LogLevel.DEBUG, TAG, "Starting Google License check in onCreate.");

            // Created here on the main thread so the license callback can post its dialog work
            // back to this thread.
            mHandler = new Handler();

            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Construct the LicenseChecker with a RenraTiaPolicy.
            AESObfuscator obfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);

            // progress dialog
            mProgressDialogFragment = new ProgressDialogFragment();
            // Dismissed in each of the three callback paths: allow, dontAllow and
            // applicationError.
            mProgressDialogFragment.show(getSupportFragmentManager(), "loader");

            try {

                String googlePlayKey = ResourceUtil.getResourceString(this, "google_play_license_key");
                mLicenseChecker = new LicenseChecker(getApplicationContext(), new RenraTiaPolicy(this, obfuscator), googlePlayKey);
                mLicenseCheckerCallback = new RenraTiaLicenseCheckerCallback();
                mLicenseChecker.checkAccess(mLicenseCheckerCallback);

            } catch (NullPointerException e) {

                // After such a failure only a debuggable build, detected by the FLAG_DEBUGGABLE
                // bit of the application flags, continues to onLicensed().
                try {
                    int flags = getPackageManager().getApplicationInfo(this.getPackageName(), 0).flags;
                    boolean isDebug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

                    if (isDebug) {
                        onLicensed();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        } else {
            log(LogLevel.DEBUG, TAG, "No license stuff to pull. Will call onLicensed()");
            // With neither checker in use, access is granted right away.
            onLicensed();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is only true when mPartnerLicenseManager was created, so it guards the call
        // here.
        if (mUsesPartnerLicensing) {
            log(LogLevel.DEBUG, TAG, "onDestroy()");
            mPartnerLicenseManager.onDestroy(this);
        }

        super.onDestroy();
        // Null when Google licensing was not used or its construction threw.
        if (mLicenseChecker != null) {
            mLicenseChecker.onDestroy();
        }
    }

    // LicenseDialogListener implementation
    @Override
    public void onPositiveClick() {
        // NOT_LICENSED sends the user to the store page for this package; RETRY restarts the same
        // check with the same callback; any other value does nothing.
        if (mPolicyResponse == Policy.NOT_LICENSED) {
            System.out.println("Going to market...");
            Uri uri = Uri.parse("http://market.android.com/details?id=" + this.getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(marketIntent);
        } else if (mPolicyResponse == Policy.RETRY) {
            mLicenseChecker.checkAccess(mLicenseCheckerCallback);
        }
    }

    @Override
    public void onNegativeClick() {
        System.out.println("User cancelled, quit");
        // The guard avoids calling finish() again while the activity is already closing.
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    @Override
    public void onNeutralClick() {
        // Reached from the error dialog's only button; it closes the activity just as a negative
        // click does.
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    /**
     * Subclasses start their real work here; it can be reached from onCreate directly, from the
     * partner listener or from the Google callback.
     */
    protected abstract void onLicensed();

    /**
     * Receives Google Play license results; dialogs are shown through mHandler rather than
     * directly from these methods.
     */
    private class RenraTiaLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void dontAllow(int reason) {

            mProgressDialogFragment.dismiss();

            // Should not allow access.
            mPolicyResponse = reason;
            System.out.println("policy dontAllow: " + reason);
            // Only NOT_LICENSED shows the purchase dialog; RETRY re-runs the check at once without
            // asking the user, and any other reason is only recorded and printed.
            if (mPolicyResponse == Policy.NOT_LICENSED) {
                mHandler.post(new Runnable() {
                    public void run() {
                        LicenseDialogFragment dialog =
                                new LicenseDialogFragment.Builder()
                                        .setTitle(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "unlicensed.title", ResourceUtil.DefType.string))
                                        .setMessage(ResourceUtil.getResourceString(LicensingActivity.this, "unlicensed.message"))
                                        .setPositiveButton(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "unlicensed.positive", ResourceUtil.DefType.string))
                                        .setNegativeButton(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "unlicensed.negative", ResourceUtil.DefType.string))
                                        .create();
                        // Its buttons come back to onPositiveClick() and onNegativeClick().
                        dialog.show(getSupportFragmentManager(), "google-play");
                    }
                });
            } else if (mPolicyResponse == Policy.RETRY) {
                mLicenseChecker.checkAccess(mLicenseCheckerCallback);
            }
        }

        @Override
        public void applicationError(int errorCode) {
            mProgressDialogFragment.dismiss();

            // Codes outside 1 to 6 keep the text "unknown", which then becomes the dialog message.
            String errorString = "unknown";

            switch (errorCode) {
                case ERROR_INVALID_PACKAGE_NAME:
                    errorString = "ERROR_INVALID_PACKAGE_NAME";
                    break;
                case ERROR_NON_MATCHING_UID:
                    errorString = "ERROR_NON_MATCHING_UID";
                    break;
                case ERROR_NOT_MARKET_MANAGED:
                    errorString = "ERROR_NOT_MARKET_MANAGED";
                    break;
                case ERROR_CHECK_IN_PROGRESS:
                    errorString = "ERROR_CHECK_IN_PROGRESS";
                    break;
                case ERROR_INVALID_PUBLIC_KEY:
                    errorString = "ERROR_INVALID_PUBLIC_KEY";
                    break;
                case ERROR_MISSING_PERMISSION:
                    errorString = "ERROR_MISSING_PERMISSION";
                    break;
            }

            log(LogLevel.DEBUG, TAG, "applicationError: " + errorString);
            errorMessage = errorString;

            mHandler.post(new Runnable() {
                public void run() {
                    // The error dialog has only a neutral button, which leads to onNeutralClick()
                    // and closes the activity.
                    LicenseDialogFragment dialog =
                            new LicenseDialogFragment.Builder()
                                    .setTitle(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "error.title", ResourceUtil.DefType.string))
                                    .setMessage(errorMessage)
                                    .setNeutralButton(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "error.neutral", ResourceUtil.DefType.string))
                                    .create();
                    dialog.show(getSupportFragmentManager(), "error");
                }
            });
        }

        @Override
        public void allow(int reason) {
            // Unlike the other paths, this calls onLicensed() directly rather than through
            // mHandler, and does so before the progress dialog is dismissed.
            onLicensed();
            mProgressDialogFragment.dismiss();
        }

    }

    private void initPartnerLicensing() {
        log(LogLevel.DEBUG, TAG, "initPartnerLicensing();");
        try {
            // GET_META_DATA is required, or ai.metaData is not filled in.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            // When the application has no meta-data, metaData is null and the NullPointerException
            // caught below leaves partner licensing off.
            String className = ai.metaData.getString(PARTNER_LICENSING_METADATA);

            if (className != null && className.trim().length() > 0) {
                // A reflection failure returns null, so the flag stays false and Google licensing
                // is considered instead.
                mPartnerLicenseManager = instantiate(className, PartnerLicenseManager.class);

                if (mPartnerLicenseManager != null) {
                    mUsesPartnerLicensing = true;
                } else {
                    log(LogLevel.WARNING, TAG, "Failed to instantiate PartnerLicenseManager. mPartnerLicensManager was null.");
                }


            } else {
                log(LogLevel.WARNING, TAG, "Failed to find class name in Manifest!");
            }

        } catch (PackageManager.NameNotFoundException e1) {
            log(LogLevel.ERROR, TAG, "Failed to load meta-data, NameNotFound: " + e1.getMessage(), e1);
        } catch (NullPointerException e2) {
            log(LogLevel.ERROR, TAG, "Failed to load meta-data, NullPointer: " + e2.getMessage(), e2);
        }
    }

    private <T> T instantiate(String className, Class<T> type) {
        T obj = null;

        try {
            // Needs a public no-argument constructor; if the class is not of the requested type,
            // type.cast throws ClassCastException, which is outside the caught exceptions and
            // propagates to the caller.
            obj = type.cast(Class.forName(className).newInstance());
        } catch (InstantiationException | IllegalAccessException |
                ClassNotFoundException e) {

            log(LogLevel.ERROR, TAG, "Exception while instantiating Partner Licensing Class " +
                            "for classname: " + className + ". Exception: " + e.getClass().getSimpleName(),
                    e);

            obj = null;
        }

        return obj;
    }

    /**
     * Retrieves this activity's meta-data
     *
     * @return the meta-data, could be null!
     */
    protected Bundle getMetaData() {
        Bundle bundle = null;

        try {
            // Reads the meta-data of this activity's own manifest entry, not the application's.
            bundle = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return bundle;
    }

    protected boolean isSystemApp() {
        // Read from a boolean resource, so system-app status is fixed at build time rather than
        // detected on the device.
        return ResourceUtil.getResourceBoolean(this, "is_system_app");
    }

    protected void log(LogLevel level, String tag, String message) {
        log(level, tag, message, null);
    }

    protected void log(LogLevel level, String tag, String message, Throwable tr) {
        switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;

            case INFO:
                Log.i(tag, message);
                break;

            case WARNING:
                Log.w(tag, message);
                break;

            case ERROR:
                // Only ERROR uses the throwable; for the other levels tr is dropped.
                if (tr == null) {
                    Log.e(tag, message);
                } else {
                    Log.e(tag, message, tr);
                }
                break;

        }
    }
}
