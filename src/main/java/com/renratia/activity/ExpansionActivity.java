/*
 * Base activity that makes sure the APK expansion file is present before the app goes on, and
 * hands that point to subclasses through onReady. When the "uses_apk_expansion" resource flag is
 * on and the main expansion file for the installed version code is missing, it shows a download
 * layout and starts the downloader service. It then shows the service's state and progress. The
 * client stub connects in onResume and disconnects in onStop, and onServiceConnected registers the
 * stub's messenger with the service. onReady is called after licensing when no download is needed,
 * or when the download reports completion.
 */
package com.renratia.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.renratia.licensing.RenraTiaDownloaderService;
import com.renratia.utils.ResourceUtil;
import com.renratia.view.TBProgressBar;

import java.io.File;

public abstract class ExpansionActivity extends LicensingActivity implements IDownloaderClient {

    private static final String EXP_PATH = "/Android/obb/";

    private static final String TAG = "ExpansionActivity";

    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    private TextView downloadingTextView;
    private TBProgressBar downloadingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log(LogLevel.DEBUG, TAG, "ExpansionActvitiy.onCreate()");
        super.onCreate(savedInstanceState);

        // The download layout is set only in this case; otherwise downloadingTextView and
        // downloadingProgress stay null, which is why the callbacks check them before use.
        if (ResourceUtil.getResourceBoolean(this, "uses_apk_expansion") && !expansionFileExists()) {

            setContentView(ResourceUtil.getResourceIdentifier(this, "downloader", ResourceUtil.DefType.layout));

            downloadingTextView = findViewById(ResourceUtil.getResourceIdentifier(this, "downloadingTextView", ResourceUtil.DefType.id));
            downloadingProgress = findViewById(ResourceUtil.getResourceIdentifier(this, "downloadingProgress", ResourceUtil.DefType.id));

            // A font failure only leaves the default typeface in place; the download still starts.
            try {
                Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/vag_rounded_bold.ttf");
                downloadingTextView.setTypeface(customFont);
                downloadingTextView.getPaint().setFlags(downloadingTextView.getPaint().getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
                downloadingTextView.getPaint().setAntiAlias(true);
            } catch (RuntimeException e) {
                log(LogLevel.ERROR, TAG, "Failed to load custom font", e);
            }

            try {
                Intent launchIntent = this.getIntent();
                // The notification intent copies the launch action and categories, so a tap
                // reopens this same activity class; CLEAR_TOP brings back an existing instance
                // instead of stacking a new one.
                Intent intentToLaunchThisActivityFromNotification = new Intent(
                        this, this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity from
                // Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, RenraTiaDownloaderService.class);

                // The stub is created only when a download was actually started, so onResume and
                // onStop skip connecting when it stays null.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService.class);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onLicensed() {
        // With expansion in use and the file missing, licensing alone does not call onReady; the
        // STATE_COMPLETED callback calls it instead.
        if (ResourceUtil.getResourceBoolean(this, "uses_apk_expansion")) {
            if (expansionFileExists()) {
                onReady();
            }
        } else {
            onReady();
        }
    }

    @Override
    protected void onResume() {

        if (null != mDownloaderClientStub) {
            // The stub is connected before super.onResume and disconnected before super.onStop, so
            // it is attached only between these two lifecycle points.
            mDownloaderClientStub.connect(this);
        }

        super.onResume();
    }

    @Override
    protected void onStop() {

        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }

        super.onStop();
    }

    /**
     * Called when the service has been created and is ready for communication

     * @param m The Messenger to communicate with the service
     */
    @Override
    public void onServiceConnected(Messenger m) {

        log(LogLevel.DEBUG, TAG, "onServiceConnected");

        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // The stub's messenger is handed to the new proxy so that the service sends its state and
        // progress back to this activity.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {

        if (downloadingTextView != null) {
            // The status text for every state comes from the library's string lookup, before the
            // switch below.
            downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(this, newState));
        }

        // Only STATE_COMPLETED changes anything; every other state is just logged.
        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
            log(LogLevel.DEBUG, TAG, "STATE_IDLE");
            break;
        case IDownloaderClient.STATE_FETCHING_URL:
            log(LogLevel.DEBUG, TAG, "STATE_FETCHING_URL");
            break;
        case IDownloaderClient.STATE_CONNECTING:
            log(LogLevel.DEBUG, TAG, "STATE_CONNECTING");
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
            log(LogLevel.DEBUG, TAG, "STATE_DOWNLOADING");
            break;

        case IDownloaderClient.STATE_FAILED_CANCELED:
            log(LogLevel.DEBUG, TAG, "STATE_FAILED_CANCELED");
            break;
        case IDownloaderClient.STATE_FAILED:
            log(LogLevel.DEBUG, TAG, "STATE_FAILED");
            break;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            log(LogLevel.DEBUG, TAG, "STATE_FAILED_FETCHING_URL");
            break;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            log(LogLevel.DEBUG, TAG, "STATE_FAILED_UNLICENSED");
            break;

        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_BY_REQUEST");
            break;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_ROAMING");
            break;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_SDCARD_UNAVAILABLE");
            break;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_NEED_CELLULAR_PERMISSION");
            break;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            log(LogLevel.DEBUG, TAG, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
            break;
        case IDownloaderClient.STATE_COMPLETED:
            log(LogLevel.DEBUG, TAG, "STATE_COMPLETED");
            if (downloadingProgress != null) {
                // The bar is set to full before onReady, since the last progress callback may have
                // reported less than 100.
                downloadingProgress.setProgress(100);
            }
            onReady();
            break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // select overall
        float p = (float)progress.mOverallProgress / progress.mOverallTotal * 100f;
        if (downloadingProgress != null) {
            downloadingProgress.setProgress((int)p);
        }
    }

    protected boolean expansionFileExists() {
        boolean fileExists = false;
        // When external storage is not mounted, the result is false, which counts the file as
        // missing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File rootExternalDir = Environment.getExternalStorageDirectory();
            // The directory is the external storage root plus "/Android/obb/" plus this package
            // name.
            File packageObbDir = new File(rootExternalDir.toString() + EXP_PATH + getPackageName());

            try {
                // The name asks for the main expansion file (true) for the installed version code,
                // so after a version change only that version's file counts.
                File xAPKFile = new File(packageObbDir, Helpers.getExpansionAPKFileName(getApplicationContext(), true, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
                if (xAPKFile != null) {
                    log(LogLevel.DEBUG, TAG, "XAPK: Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + " - " + xAPKFile.getAbsolutePath());
                    fileExists = xAPKFile.exists();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return fileExists;
    }

    /**
     * Called on the thread that delivers licensing or download callbacks; subclasses continue app
     * startup from here.
     */
    protected abstract void onReady();
}
