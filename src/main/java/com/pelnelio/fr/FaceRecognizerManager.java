/*
 * Binds to the face recognizer service, tracks the connection state, and hands out one sub-manager
 * per client id, each built on a binder the service returns. connect() starts a bind through an
 * intent. A failed bind is retried on the event handler every 500 ms; after the retry limit, the
 * disconnect path runs on the main thread. When the binding arrives, the service interface is
 * stored, the version callback wrapper is registered with the shared token, and the client
 * listener is told. disconnect(), a lost binding, or a remote failure in getFaceManager calls
 * onDisconnected on every cached sub-manager and empties the cache; the instance monitor guards
 * connection state and a separate lock guards the cache.
 */
package com.pelnelio.fr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.pelnelio.BBoxManagerBase;
import com.pelnelio.fr.core.FaceRecognizerCallback;

import java.util.HashMap;

public class FaceRecognizerManager implements FaceRecognizerCallback, BBoxManagerBase {
    private static final String LOG_TAG = "FaceRecognizerManager";
    /**
     * Client ids accepted by getFaceManager; each one selects a sub-manager class in
     * createFaceManager, and any other id yields null.
     */
    public static final String FACE_RESOURCE_SERVICE = "resource";
    public static final String FACE_ROBOT_SERVICE = "robot";
    public static final String PERSON_SERVICE = "person";

    public static final String FACE_RECOGNIZER_SERVICE_INTERFACE_NAME = "com.pelnelio.server.fr";
    private static final String FACE_RECOGNIZER_SERVICE_PACKAGE = "com.pelnelio.server.fr";
    private static final String FACE_RECOGNIZER_SERVICE_CLASS = "com.pelnelio.server.fr.FaceRecognizerService";
    /**
     * With a 500 ms interval and a limit of 20, a service that never binds is tried 21 times, with
     * about 10 seconds of delays in total, before the disconnect path runs.
     */
    private static final long FACE_RECOGNIZER_SERVICE_BIND_RETRY_INTERVAL_MS = 500;
    private static final long FACE_RECOGNIZER_SERVICE_BIND_MAX_RETRY = 20;

    /**
     * One binder shared by every instance in the process and sent with each remote call, including
     * registering and unregistering the version callback.
     */
    public final static IBinder token = new Binder();
    private static FaceRecognizerManager sInstance = null;

    /**
     * Receives the version updates forwarded by the wrapper below; it defaults to this instance,
     * whose onVersionUpdated only logs.
     */
    private FaceRecognizerCallback mFaceRecognizerCallback;

    /**
     * Stub registered with the service. It reads mFaceRecognizerCallback at call time, so a
     * callback swapped in after registration still gets later updates.
     */
    private final IFaceRecognitionCallback mFaceRecognitionCallbackWrapper = new IFaceRecognitionCallback.Stub() {
        @Override
        public void onVersionUpdated(String version) throws RemoteException {
            mFaceRecognizerCallback.onVersionUpdated(version);
        }
    };

    private final Context mContext;
    /**
     * Guards mServiceMap only; the connection fields use the instance monitor instead.
     */
    private final Object mFaceRecognizerManagerLock = new Object();
    private final HashMap<String, FaceManagerBase> mServiceMap =
            new HashMap<String, FaceManagerBase>();

    private IFaceRecognizer mService;
    private final Looper mLooper;
    private final Handler mEventHandler;
    /**
     * This is the same object as mEventHandler when the looper is the main looper, so no second
     * handler is built.
     */
    private final Handler mMainThreadEventHandler;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Goes from DISCONNECTED to CONNECTING in connect(), to CONNECTED when a binding arrives, and
     * back to DISCONNECTED on the disconnect path.
     */
    private int mConnectionState;
    /**
     * Consecutive failed bind attempts since the last reset.
     */
    private int mConnectionRetryCount;

    private final Runnable mConnectionRetryRunnable = new Runnable() {
        @Override
        public void run() {
            startFaceRecognizerService();
        }
    };

    /**
     * Posted to the main-thread handler after the last failed retry, so the client learns of the
     * failure through the same onServiceDisconnected path as a lost connection.
     */
    private final Runnable mConnectionRetryFailedRunnable = new Runnable() {
        @Override
        public void run() {
            mServiceConnectionListener.onServiceDisconnected(new ComponentName(FACE_RECOGNIZER_SERVICE_PACKAGE,
                    FACE_RECOGNIZER_SERVICE_CLASS));
        }
    };

    private final ServiceConnection mServiceConnectionListener =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Service reference and state change together under the instance lock, the
                    // same lock that connect(), disconnect() and isConnected() take.
                    synchronized (FaceRecognizerManager.this) {
                        mService = IFaceRecognizer.Stub.asInterface(service);
                        mConnectionState = STATE_CONNECTED;
                    }

                    // Registration runs outside the lock. If it fails, the binding is still kept
                    // and the client is still notified; only version updates stay away.
                    try {
                        mService.registerOrUpdateFaceRecognitionCallback(mFaceRecognitionCallbackWrapper,
                                token);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Failed to register recognizer callback");
                    }

                    mServiceConnectionListenerClient.onServiceConnected(name, service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // No service is bound yet when binding failed after the last retry
                    if (mService != null) {
                        try {
                            mService.unregisterFaceRecognitionCallback(mFaceRecognitionCallbackWrapper,
                                    token);
                        } catch (RemoteException e) {
                            Log.e(LOG_TAG, "Failed to unregister recognizer callback");
                        }
                    }

                    // Returning here turns repeat calls into no-ops, so sub-managers are torn down
                    // and the client is told at most once per connection. After the retries give
                    // up, the state is still CONNECTING, so that case passes through and the
                    // client is notified.
                    synchronized (FaceRecognizerManager.this) {
                        if (mConnectionState == STATE_DISCONNECTED) {
                            return;
                        }
                        mService = null;
                        mConnectionState = STATE_DISCONNECTED;
                    }
                    // Managers holding the dead service's binders are dropped.
                    tearDownFaceRecognizerManagers();

                    if (mServiceConnectionListenerClient != null) {
                        mServiceConnectionListenerClient.onServiceDisconnected(name);
                    }
                }
            };

    private final ServiceConnection mServiceConnectionListenerClient;

    /**
     * Returns one process-wide instance, and the context, listener and looper of the first
     * successful call are kept. If construction threw IllegalArgumentException the result is null
     * and the next call tries again.
     */
    public static synchronized FaceRecognizerManager getInstance(Context context,
                                                                 ServiceConnection listener, Looper looper) {
        if (sInstance == null) {
            sInstance = createRecognizerManager(context, listener, looper);
        }
        return sInstance;
    }

    /**
     * Builds a new, unshared instance on each call, turning an IllegalArgumentException from the
     * constructor into a null result.
     */
    public static FaceRecognizerManager createRecognizerManager(
            Context context, ServiceConnection listener, Looper looper) {
        try {
            return new FaceRecognizerManager(context, listener, looper);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Passes a null looper, so the main looper is used.
     */
    public static FaceRecognizerManager createRecognizerManager(
            Context context, ServiceConnection listener) {
        return createRecognizerManager(context, listener, null);
    }

    /**
     * With no looper given, the main looper is used. Bind retries run on that looper, while the
     * give-up notice always runs on the main looper.
     */
    private FaceRecognizerManager(Context context, ServiceConnection listener, Looper looper) {
        mContext = context;
        mServiceConnectionListenerClient = listener;
        mFaceRecognizerCallback = this;

        if (looper == null) {
            mLooper = Looper.getMainLooper();
        } else {
            mLooper = looper;
        }
        mEventHandler = new Handler(mLooper);

        if (mLooper == Looper.getMainLooper()) {
            mMainThreadEventHandler = mEventHandler;
        } else {
            mMainThreadEventHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Wraps an already bound service: the state starts as CONNECTED and there is no client
     * listener. As a result disconnect() skips unbinding, no client is notified, and connect()
     * throws until disconnect() has run.
     */
    public FaceRecognizerManager(Context context, IFaceRecognizer service, Looper looper) {
        mContext = context;
        if (looper == null) {
            mLooper = Looper.getMainLooper();
        } else {
            mLooper = looper;
        }
        mEventHandler = new Handler(mLooper);

        if (mLooper == Looper.getMainLooper()) {
            mMainThreadEventHandler = mEventHandler;
        } else {
            mMainThreadEventHandler = new Handler(Looper.getMainLooper());
        }
        mService = service;
        mConnectionState = STATE_CONNECTED;
        mServiceConnectionListenerClient = null;
        mFaceRecognizerCallback = this;
    }

    /**
     * Initiates connection to the face recognizer service.
     *
     * @throws IllegalStateException if it is already connected or in the process of connection.
     */
    public void connect() throws IllegalStateException {
        // The first bind attempt runs while holding the lock; later attempts come from
        // mEventHandler without it.
        synchronized (this) {
            if (mConnectionState != STATE_DISCONNECTED) {
                throw new IllegalStateException("already connected or connecting");
            }
            mConnectionState = STATE_CONNECTING;
            startFaceRecognizerService();
        }
    }

    /**
     * Disconnects from the service.
     */
    public void disconnect() {
        synchronized (this) {
            if (mConnectionState == STATE_DISCONNECTED) {
                return;
            }
            // Pending retry and give-up runnables are removed first, so a queued one cannot rebind
            // or report after this call.
            mEventHandler.removeCallbacks(mConnectionRetryRunnable);
            mMainThreadEventHandler.removeCallbacks(mConnectionRetryFailedRunnable);
            mConnectionRetryCount = 0;
            // The disconnect path below clears the map again, and by then it is already empty.
            tearDownFaceRecognizerManagers();
            // An instance built from a service never bound, so it has nothing to unbind.
            if (mServiceConnectionListenerClient != null) {
                mContext.unbindService(mServiceConnectionListener);
            }
            // An unbind brings no onServiceDisconnected: take the disconnect path here.
            mServiceConnectionListener.onServiceDisconnected(new ComponentName(FACE_RECOGNIZER_SERVICE_PACKAGE,
                    FACE_RECOGNIZER_SERVICE_CLASS));
        }
    }

    /**
     * Returns if the controller is currently connected to a recognizer.
     */
    public boolean isConnected() {
        synchronized (this) {
            // Tests the service reference rather than mConnectionState; the connection callbacks
            // change both together under this lock.
            return mService != null;
        }
    }

    /**
     * Returns if the controller is currently trying to connect to a recognizer.
     */
    public boolean isConnecting() {
        synchronized (this) {
            return mConnectionState == STATE_CONNECTING;
        }
    }

    /**
     * Binds with auto-create, by package and action rather than by class name, as the current user
     * or this process's own user.
     */
    private void startFaceRecognizerService() {
        Intent intent = new Intent();
        intent.setPackage(FACE_RECOGNIZER_SERVICE_PACKAGE);
        intent.setAction("com.pelnelio.server.fr");
        boolean success = mContext.bindServiceAsUser(intent, mServiceConnectionListener,
                Context.BIND_AUTO_CREATE, UserHandle.CURRENT_OR_SELF);
        // The counter is reset by a successful bind, by giving up, or by disconnect().
        if (!success) {
            ++mConnectionRetryCount;
            // Example: if every attempt fails, counts 1 to 20 each schedule a retry 500 ms later;
            // the 21st failure exceeds the limit, resets the count and posts the give-up runnable.
            if (mConnectionRetryCount > FACE_RECOGNIZER_SERVICE_BIND_MAX_RETRY) {
                Log.w(LOG_TAG, "cannot bind to fr server after max retry");
                mConnectionRetryCount = 0;
                mMainThreadEventHandler.post(mConnectionRetryFailedRunnable);
            } else {
                mEventHandler.postDelayed(mConnectionRetryRunnable,
                        FACE_RECOGNIZER_SERVICE_BIND_RETRY_INTERVAL_MS);
            }
        } else {
            mConnectionRetryCount = 0;
        }
    }

    /**
     * Calls onDisconnected on every cached sub-manager before clearing, so the next getFaceManager
     * builds fresh ones on the new binding.
     */
    private void tearDownFaceRecognizerManagers() {
        synchronized (mFaceRecognizerManagerLock) {
            for (FaceManagerBase manager: mServiceMap.values()) {
                manager.onDisconnected();
            }
            mServiceMap.clear();
        }
    }

    /**
     * A RemoteException goes to the caller here and does not trigger a disconnect.
     */
    public String getVendor() throws RemoteException {
        return mService.getVendor();
    }

    /**
     * Only one callback is held, so a new one replaces the previous one without notice.
     */
    public void registerOrUpdateFaceRecognizerCallback(FaceRecognizerCallback callback) {
        mFaceRecognizerCallback = callback;
    }

    /**
     * The check is by identity: only the callback currently held can be removed, and removing it
     * brings back this instance's logging handler.
     */
    public void unregisterFaceRecognitionCallback(FaceRecognizerCallback callback) {
        if (mFaceRecognizerCallback != callback) {
            throw new IllegalArgumentException("Try to unregister unregistered callback?");
        }
        mFaceRecognizerCallback = this;
    }

    /**
     * Returns the cached sub-manager for clientId, or asks the service for a binder and builds
     * one. Throws IllegalStateException when not connected, and returns null for an unknown id, a
     * null binder or a remote failure.
     */
    public Object getFaceManager(String clientId) throws FaceNotConnectedException {
        FaceManagerBase manager;
        RemoteException remoteException = null;
        // Read once before taking the map lock; the rest of the call uses this reference.
        IFaceRecognizer service = getFaceRecognizerOrThrow();
        synchronized(mFaceRecognizerManagerLock) {
            manager = mServiceMap.get(clientId);
            if (manager == null) {
                try {
                    IBinder faceService = service.getService(clientId);
                    if (faceService == null) {
                        Log.w(LOG_TAG,
                                "getFaceRecognizerManager could not get binder for server:" +
                                        clientId);
                        return null;
                    }
                    manager = createFaceManager(clientId, faceService);
                    if (manager != null) {
                        mServiceMap.put(clientId, manager);
                    } else {
                        Log.w(LOG_TAG,
                                "getFaceRecognizerManager could not create manager for server:" +
                                        clientId);
                        return null;
                    }
                } catch (RemoteException ex) {
                    remoteException = ex;
                }
            }
        }
        if (remoteException != null) {
            // This disconnects the whole manager, outside the map lock because disconnect() takes
            // the instance lock first. manager is still null, so the method returns null.
            handleRemoteException(remoteException);
        }
        return manager;
    }

    private FaceManagerBase createFaceManager(String clientId,
                                              IBinder faceService) throws FaceNotConnectedException {
        FaceManagerBase manager = null;
        // Any id other than the three constants leaves manager null.
        switch (clientId) {
            case FACE_RESOURCE_SERVICE:
                manager = new FaceResourceManager(faceService, mContext);
                break;
            case FACE_ROBOT_SERVICE:
                manager = new FaceRobotManager(faceService, mContext, mLooper);
                break;
            case PERSON_SERVICE:
                manager = new PersonManager(faceService, mContext);
                break;
        }
        return manager;
    }

    /**
     * The exception is not inspected; any remote failure leads to a full disconnect.
     */
    private void handleRemoteException(RemoteException ex) {
        disconnect();
    }

    private IFaceRecognizer getFaceRecognizerOrThrow() {
        if (mService == null) {
            throw new IllegalStateException("not connected");
        }
        return mService;
    }

    @Override
    public void onVersionUpdated(String version) {
        Log.d(LOG_TAG, "onVersionUpdated, version = " + version);
    }

    @Override
    public boolean serviceReady() {
        try {
            return mService != null && mService.serviceReady();
        } catch (RemoteException ex) {
            return false;
        }
    }
}
