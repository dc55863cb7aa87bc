/*
 * Gives the process one shared client for a system binder service registered as "license", and
 * reconnects to it in the background. The first call to getInstance starts a handler thread whose
 * message 0 retries the lookup every second until it succeeds, and the death recipient clears the
 * proxy and posts that same message when the remote side dies. Each public call first checks the
 * shared static flag and proxy, throwing RemoteException while disconnected, then forwards to the
 * service. licenseUpdated also polls the import status, which turns an asynchronous import into a
 * single boolean result.
 */
package com.pelnelio.license;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.pelnelio.BBoxManagerBase;

import java.util.Map;

public class LicenseManager implements BBoxManagerBase {
    private static final String TAG =
            LicenseManager.class.getName();
    private static final String SERVICE_DISCONNECTED =
            "License Service disconnected. Reconnecting.";

    private static LicenseManager sInstance = null;
    private static ILicenseManager mService;

    /**
     * Set to true once a lookup succeeds. binderDied never resets it, which is why
     * checkServiceConnected also tests mService for null.
     */
    private static boolean mIsServiceConnection;
    // Listener thread and message handler
    private static HandlerThread mHandlerThread = new HandlerThread("handler_thread");
    private static Handler mHandler;

    /**
     * When the remote process dies, nulling mService makes later calls throw at once, and message
     * 0 starts the reconnect loop on the handler thread.
     */
    private static android.os.IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            Log.e(TAG, "License server binder died");
            mService = null;
            mHandler.sendEmptyMessage(0);
        }

    };

    /**
     * Makes the first lookup synchronously and schedules a retry after 1000 ms if it fails.
     * mHandler must already exist here, which getInstance ensures by building it before calling
     * this constructor.
     */
    private LicenseManager() {
        mIsServiceConnection = false;
        if (!getService()) {
            mHandler.sendEmptyMessageDelayed(0,1000);
            mIsServiceConnection = false;
        }else{
            mIsServiceConnection = true;
        }
    }

    /**
     * Returns false when no binder is registered under the name, or when linkToDeath throws
     * because the remote side is already gone. Without the death link, reconnection would never be
     * triggered.
     */
    private static boolean getService(){
        IBinder b = ServiceManager.getService("license");
        if (b == null) {
            return false;
        } else {
            mService = ILicenseManager.Stub.asInterface(b);
            try {
                mService.asBinder().linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * The order matters: start the thread, build the handler on its looper, and only then
     * construct the instance that may post to it.
     */
    public static LicenseManager getInstance() {
        if (null == sInstance) {
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only message 0 is handled. It repeats the lookup every 1000 ms until one
                    // succeeds, then raises the connection flag.
                    switch(msg.what) {
                        case 0 : {
                            if (!getService()) {
                                mHandler.sendEmptyMessageDelayed(0, 1000);
                            } else {
                                mIsServiceConnection = true;
                            }
                            break;
                        }
                        default : break;
                    }
                }
            };
            sInstance = new LicenseManager();
        }
        return sInstance;
    }

    private void checkServiceConnected() throws RemoteException {
        if (!mIsServiceConnection || mService == null) {
            throw new RemoteException(SERVICE_DISCONNECTED);
        }
    }

    /**
     * Notifies the service, then polls getImportStatus up to 10 times, sleeping 300 ms after each
     * poll, so it waits about 3 s at most. For example, if the status becomes 1 on the third poll,
     * the loop ends after 3 polls and about 900 ms and returns true. A status still -1 after 10
     * polls, or any other value, gives false, and an interrupt returns false at once.
     */
    public boolean licenseUpdated(String licensePath) throws RemoteException {
        checkServiceConnected();
        boolean result;
        mService.licenseUpdated(licensePath);
        // Poll the import status until it leaves -1 or the retries run out
        int loop = 10;
        int status = -1;
        while(loop > 0 && status == -1){
            status = getImportStatus(licensePath);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return false;
            }
            loop--;
        }
        if(status == 1){
            result = true;
        }else {
            result = false;
        }
        return result;
    }


    public int getImportStatus(String licensePath) throws RemoteException {
        checkServiceConnected();
        int ret = mService.getImportStatus(licensePath);
        return ret;
    }
    public boolean tryImport(String path) throws RemoteException{
        checkServiceConnected();
        boolean ret = mService.tryImport(path);
        return ret;
    }

    /**
     * Only the disconnected check reaches the caller as an exception. A RemoteException from the
     * call itself is logged and turned into null.
     */
    public Map<String, String> getPurchasedApps() throws RemoteException {
        checkServiceConnected();
        try {
            Map<String, String> purchasedList = mService.getPurchasedApps();
            return purchasedList;
        } catch (RemoteException ex) {
            Log.e(TAG, "get purchased apps list failed!");
            return null;
        }
    }

    /**
     * Handles errors as getPurchasedApps does: a disconnected state throws, and a failed remote
     * call returns null.
     */
    public String getPresentLicense() throws RemoteException {
        checkServiceConnected();
        try {
            String licenseName = mService.getPresentLicense();
            return licenseName;
        } catch (RemoteException ex) {
            Log.e(TAG, "get purchased apps list failed!");
            return null;
        }
    }
    @Override
    public boolean serviceReady(){
        boolean ret = false;
        try{
            checkServiceConnected();
            ret = mService.isInitialImported();
        }catch(Exception e){
            ret = false;
        }
        return ret;
    }
}
