/*
 * Keeps one process-wide binding to a text-to-speech service and passes text to it. initialize
 * stores the application context, then starts and binds the service. The connection callback sets
 * the remote interface. translate uses that interface only while it is set, and returns false
 * otherwise. Every read or write of the interface is guarded by the single instance's monitor. On
 * disconnect the interface is cleared and the service is started and bound again. exit clears the
 * interface and unbinds.
 */
package com.pelnelio.tts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.utils.Log;

public class TTSManager {

    private static final String TAG = TTSManager.class.getSimpleName();
    private static final TTSManager sInstance = new TTSManager();
    private Context mContext = null;
    private ITTSManager mManager = null;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (sInstance) {
                mManager = ITTSManager.Stub.asInterface(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (sInstance) {
                mManager = null;
                Log.e(TAG, "TTS service disconnect, reconnect again");
                startTtsService();
            }
        }
    };

    private TTSManager() {
    }

    public final static TTSManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        if (context == null) {
            return;
        }
        // startTtsService uses this context, so initialize must run before any binding happens.
        mContext = context.getApplicationContext();
        startTtsService();
    }

    private void startTtsService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.pelnelio.tts", "com.pelnelio.tts.TtsManagerService"));
        mContext.startService(intent);
        // Starting the service as well as binding it keeps it running after an unbind.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean translate(String data) {
        synchronized (sInstance) {
            if (mManager != null) {
                try {
                    return mManager.translate(data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        // Before the connection callback arrives, or after exit, text is dropped and false is
        // returned.
        return false;
    }

    public void exit() {
        synchronized (sInstance) {
            if (mContext != null) {
                mManager = null;
                mContext.unbindService(mServiceConnection);
            }
        }
    }
}
