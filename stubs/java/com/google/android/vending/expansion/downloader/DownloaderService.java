/*
 * Stand-in for the APK expansion downloader library (not served by any registry here): the
 * service base. It asks the licence server, through the licensing stand-in, where the expansion
 * files are; that server always refuses, so the service reports STATE_FAILED_UNLICENSED to its
 * client and, with no URL, has nothing to fetch.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

public abstract class DownloaderService extends Service {
    private int state = IDownloaderClient.STATE_IDLE;
    private int serverResponse = Policy.RETRY;
    private Messenger client;
    private LicenseChecker checker;

    /**
     * Only client updates are handled; the real service also takes pause, continue and abort
     * requests.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
                sendState();
            }
        }
    });

    /** @return the app's licence key, which the licence server's answers are checked with */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (checker == null) {
            setState(IDownloaderClient.STATE_FETCHING_URL);
            checker = new LicenseChecker(this, new Policy() {
                public void processServerResponse(int response) {
                    serverResponse = response;
                }

                public boolean allowAccess() {
                    return serverResponse == Policy.LICENSED;
                }
            }, getPublicKey());
            checker.checkAccess(new LicenseCheckerCallback() {
                public void allow(int reason) {
                    // The refusing server gives no expansion file URL, so there is nothing to fetch.
                    setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
                }

                public void dontAllow(int reason) {
                    setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                }

                public void applicationError(int errorCode) {
                    setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (checker != null) {
            checker.onDestroy();
        }
        super.onDestroy();
    }

    private void setState(int newState) {
        state = newState;
        sendState();
    }

    private void sendState() {
        if (client != null) {
            try {
                client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                client = null;
            }
        }
    }
}
