/*
 * Holds the single process-wide client for the "backscreen" binder service. The binder is looked
 * up lazily on first use, and a monitor stub is registered with it. A death link clears the cached
 * interface so the next call looks it up again. The service's ready notification reaches the
 * monitor, which forwards it to whichever IBackScreenReadyCallback was set last.
 */
package com.pelnelio.backscreen;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * 提供小屏的显示和状态感知
 *
 */
public class BackScreenManager {
	/** 服务名 **/
	public static final String SERVICE_NAME = "backscreen";
	private IBackScreenManager mBackScreenManager = null;
	/**
	 * Created eagerly when the class loads, so getIntance never returns null.
	 */
	private static BackScreenManager sIntance = new BackScreenManager();
	private BackScreenMonitor mMonitor = new BackScreenMonitor();
	private IBackScreenReadyCallback mCallback = null;
    public final static int STATUS_OK = 0;
    public final static int STATUS_ERROR = 1;
	
	public static BackScreenManager getIntance(){
		return sIntance;
	}
	
	private BackScreenManager(){
		
	}
	
	class BackScreenMonitor extends IBackScreenMonitor.Stub{

		@Override
		public void onBackScreenReady() throws RemoteException {
			// The callback may be null or replaced at any time by setBackScreenReadyCallback. A
			// ready event with no callback set is dropped.
			if (mCallback != null) {
				mCallback.onReady();
			}
		}
		
	}

	/**
	 * Returns null when the service is not registered. On success the monitor is registered before
	 * the death link is made. If either step throws RemoteException, the field is reset to null so
	 * a later call tries the whole connection again.
	 */
	private IBackScreenManager getService() {
		if (mBackScreenManager == null) {
			synchronized (this) {
				IBinder b = ServiceManager.getService(SERVICE_NAME);
				if (b != null) {
					mBackScreenManager = IBackScreenManager.Stub.asInterface(b);
					Log.d(SERVICE_NAME, "connect to "+SERVICE_NAME);
					try {
						mBackScreenManager
								.registerBackScreenMonitor(mMonitor);
						b.linkToDeath(new IBinder.DeathRecipient() {

							@Override
							public void binderDied() {
								// Clearing the field here makes the next getService call look the
								// binder up again and re-register the monitor.
								mBackScreenManager = null;
								Log.d(SERVICE_NAME, "disconnect to "+SERVICE_NAME);
							}

						}, 0);
					} catch (RemoteException e) {
						mBackScreenManager = null;
						Log.d(SERVICE_NAME, "disconnect to "+SERVICE_NAME);
						e.printStackTrace();
					}
				}
			}
		}
		return mBackScreenManager;
	}

	/** 测试 **/
	private int testColor(int color) throws RemoteException {
		IBackScreenManager service = getService();
		if (service != null) {
			return service.testColor(color);
		} else {
			throw new RemoteException("loose backscreen service");
		}
	}

    /**
     * Returns the service's status code. It returns -1 when no service is available or when the
     * call throws, because every exception is caught and logged here.
     */
    public int showBackScreen(boolean show) {
        IBackScreenManager service = getService();
		if (service != null) {
			try {
				return service.showBackScreen(show);
			} catch (RemoteException e) {
				e.printStackTrace();
			}catch(Exception e){
				Log.d(SERVICE_NAME, "unexpected error:"+e);
			}
		}
        return -1;
    }
    
    public void setBackScreenReadyCallback(IBackScreenReadyCallback cb){
    	mCallback = cb;
    }
	
}
