/*
 * Wraps the "data_exchange" binder service for callers in this process as a lazily created
 * singleton. getInstance starts a background HandlerThread whose message 0 reconnects to the
 * service, retrying every 1000 ms until it succeeds. It then re-sends every listener recorded in
 * mListener with its subscribed cids. The death recipient clears mService and posts that message,
 * so registrations survive a service restart without action from the caller. Each public call
 * first checks the connection and throws RemoteException when it is down. Callback arguments are
 * wrapped into IConnectionCallback binder stubs before being passed across.
 */
package com.pelnelio.dataexchange;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.pelnelio.BBoxManagerBase;

import java.util.HashMap;
import java.util.Map;

/**
 * 远程调用，用于对数据交互层的调用，封装远程调用，方便使用者调用远程接口
 *
 */
public class DataExchangeManager implements BBoxManagerBase {
    private static final String TAG = "DataExchangeManager";
    private static final boolean DBG = true;

    public static final int RESPONSE_STATE_PARAM_ERROR = -1;

    public static final String RESPONSE_MSG_NULL = "Response NULL";
    public static final String RESPONSE_MSG_SERVER_UNAVAILABLE = "SaaS is unavailable";
    public static final String RESPONSE_MSG_PARAM_ERROR = "Parameter error";

    public static final int NETWORK_TYPE_HTTPS = 0;
    public static final int NETWORK_TYPE_HTTP = 1;
    public static final int NETWORK_TYPE_UNKONW = 2;

    /** Setting 属性前缀 **/
    public static final String SETTINGS_HEADER = "persist.setting.net.";

 // 以下 key 用于作为异步方法的调用类型
    public static final String KEY_RESET_DEVICE = "RESET_DEVICE";
    public static final String KEY_PUT_RECOGNITION = "PUT_RECOGNITION";
    public static final String KEY_PUT_RECOGNITION_V2 = "PUT_RECOGNITION_V2";
    public static final String KEY_PUT_DEVICE_ALARM = "PUT_DEVICE_ALARM";
    public static final String KEY_UPLOAD_IMAGE = "UPLOAD_IMAGE";
    public static final String KEY_GET_PERSON_BY_ID = "PERSON_BY_ID"; // 根据人员 ID 获取人员信息
    public static final String KEY_GET_RULE_BY_DEVICE = "GET_RULE_BY_DEVICE"; // 根据设备ID获取权限ID
    public static final String KEY_GET_PERSON_BY_RULE = "GET_PERSON_BY_RULE"; // 根据权限ID获取人员ID
    public static final String KEY_GET_DEFAULT_ADMIN = "GET_DEFAULT_ADMIN"; // 获取默认管理员
    public static final String KEY_POST_TERMINAL_METRIC = "POST_TERMINAL_METRIC"; // 终端度量值上传
    public static final String KEY_POST_PERSON_REISSUE = "POST_PERSON_REISSUE";   // 人员补证、重新下发
    public static final String KEY_UPDATE_DEVICE_NAME = "UPDATE_DEVICE_NAME";   // 用来设置设备的名字

    private static final String SERVICE_DISCONNECTED = "DataExchangeService disconnected. Reconnecting.";
    /**
     * Static and shared with the handler thread and the death recipient. It is null between a
     * binder death and the next successful reconnect.
     */
    private static IDataExchangeManager mService;
    private static DataExchangeManager sInstance;

    /** 是否已经与服务建立连接 **/
    private static boolean isServiceConnection;
    private static HandlerThread mHandlerThread = new HandlerThread ("handler_thread");
    private static Handler mHandler;
    /**
     * The local record of listener registrations, used to replay them after a reconnect. Every
     * access is synchronized on the map itself, because the handler thread iterates it while
     * callers modify it.
     */
    private static Map<IListener, int[]> mListener = new HashMap<> ();

    private static IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient () {

        @Override
        public void binderDied () {
            if (DBG) Log.e (TAG, "binder died");
            mService = null;
            mHandler.sendEmptyMessage (0);
        }
    };

    /**
     * If the first lookup fails, a reconnect is scheduled 1 s later. This requires mHandler to
     * exist already, which is why getInstance creates the handler before calling this constructor.
     */
    private DataExchangeManager () {
        isServiceConnection = false;
        if (!getService ()) {
            mHandler.sendEmptyMessageDelayed (0, 1000);
            isServiceConnection = false;
        } else {
            isServiceConnection = true;
        }
    }

    /**
     * 获取数据交互服务的远程调用实例并监听其死亡
     * 
     * @return 是否获取成功
     */
    private static boolean getService () {
        // Returns false when the service is not registered or when linkToDeath throws. In the
        // second case mService has already been assigned.
        IBinder b = ServiceManager.getService ("data_exchange");
        if (b == null) {
            return false;
        }
        mService = IDataExchangeManager.Stub.asInterface (b);
        try {
            mService.asBinder ().linkToDeath (mDeathRecipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace ();

            return false;
        }
        return true;
    }

    private void checkServiceConnected () throws RemoteException {
        // Both the flag and the interface must be set. Before the first connection, or after a
        // death not yet recovered, this throws RemoteException with SERVICE_DISCONNECTED.
        if (!(isServiceConnection && mService != null)) {
            throw new RemoteException (SERVICE_DISCONNECTED);
        }
    }

    // 单例模式
    public static synchronized DataExchangeManager getInstance () {
        if (sInstance == null) {
            // The method is synchronized and this branch runs only while sInstance is null, so the
            // thread is started once.
            mHandlerThread.start ();
            mHandler = new Handler (mHandlerThread.getLooper ()) {

                public void handleMessage (Message msg) {
                    switch (msg.what) {
                        case 0:
                            // A failed lookup re-posts this same message after 1000 ms, so retries
                            // continue with no upper limit until the service returns.
                            if (!getService ()) {
                                Log.e (TAG, "Service restarting");
                                mHandler.sendEmptyMessageDelayed (0, 1000);
                            } else {
                                isServiceConnection = true;
                                // 连接并恢复监听
                                synchronized (mListener) {
                                    for (IListener listener : mListener.keySet ()) {
                                        try {
                                            int [] cids = mListener.get (listener);
                                            // This only builds a log line. For example, cids {3,
                                            // 7} produce ",3,7".
                                            String tmp = "";
                                            for (int i : cids) {
                                                tmp += ("," + i);
                                            }
                                            Log.e (TAG, "server connection: listener = " + listener + " ,cids = " + tmp);
                                            // A RemoteException for one listener is logged, and
                                            // the loop continues with the next listener.
                                            mService.registerListener (listener, mListener.get (listener));
                                        } catch (RemoteException e) {
                                            e.printStackTrace ();
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            sInstance = new DataExchangeManager ();
        }
        return sInstance;
    }

    private synchronized IConnectionCallback createCallback (final Callback cb) {
        // A null callback gives a null IConnectionCallback, which the service receives as is.
        if (cb == null) {
            return null;
        }

        // Each call creates a new stub that forwards onFailure and onResponse unchanged to cb.
        // These calls arrive on binder threads, not the caller's thread.
        return new IConnectionCallback.Stub () {

            @Override
            public void onFailure (int cmdId, int requestCode, String hashKey) throws RemoteException {
                cb.onFailure (cmdId, requestCode, hashKey);
            }

            @Override
            public void onResponse (int cmdId, int requestCode, String data, String hashKey) throws RemoteException {
                cb.onResponse (cmdId, requestCode, data, hashKey);
            }
        };
    }

    /**
     * 注册设备报文监听
     * 
     * @param listener 注册监听
     * @param cids 注册监听时同时订阅报文
     * @throws RemoteException 远程调用异常
     */
    public void registerListener (IListener listener, int [] cids) throws RemoteException {
        checkServiceConnected ();
        synchronized (mListener) {
            // Duplicates are found with equals. A repeat registration returns early, keeping the
            // original cids and skipping the remote call.
            for (IListener item : mListener.keySet ()) {
                if (item.equals (listener)) {
                    Log.w (TAG, "Re-register listener, ignore!");
                    return;
                }
            }
            // The cids array is stored as passed. The same array is sent again on every reconnect.
            mListener.put (listener, cids);
        }
        mService.registerListener (listener, cids);
    }

    /**
     * 注销设备报文监听
     * 
     * @param listener 需要注销的监听
     * @throws RemoteException 远程调用异常
     */
    public void unregisterCallback (IListener listener) throws RemoteException {
        checkServiceConnected ();
        synchronized (mListener) {
            // The local record is removed before the remote call. A listener whose remote
            // unregister fails is therefore no longer restored on reconnect.
            mListener.remove (listener);
        }
        mService.unregisterCallback (listener);
    }

    /**
     * 测试给定的服务器地址和端口号是否可用。
     *
     * @param ip                      服务器地址IP
     * @param port                    端口号
     * @param cb                      回调方法，测试成功或者失败都会回调
     * @param requestId               请求Id，标识当前请求
     * @throws RemoteException
     */
    public boolean testConnection(String ip, String port, final Callback cb, int requestId) throws RemoteException {
        checkServiceConnected ();
        return mService.testConnection(ip, port, createCallback(cb), requestId);
    }

    /**
     * 设备激活
     *
     * @param map   指定激活时用到的一些参数
     * @param cb    回调方法，激活成功或者失败都会回调
     * @throws RemoteException
     */
    public boolean activateDevice(Map<String, String> map, final Callback cb, int requestId) throws RemoteException {
        checkServiceConnected ();
        return mService.activateDevice(map, createCallback(cb), requestId);
    }

    /**
     * 回复服务器已经收到报文。
     *
     * @param json      要回复的内容
     * @param cb        回调方法，回复成功或者失败都会回调
     * @throws RemoteException
     */
    public boolean receiverCmdConfirm(String json, final Callback cb, int requestId) throws RemoteException {
        checkServiceConnected ();
        return mService.receiverCmdConfirm(json, createCallback(cb), requestId);
    }

    /**
     * 获取 Netty连接是否成功
     * @throws RemoteException
     */
    public boolean isNettyConnected() throws RemoteException {
        checkServiceConnected ();
        return mService.isNettyConnected();
    }

    @Override
    public boolean serviceReady () {
        // Any failure, including a disconnected service, is reported as false instead of being
        // thrown.
        try {
            checkServiceConnected ();
            return mService.serviceReady ();
        } catch (Exception e) {
            return false;
        }
    }
}
