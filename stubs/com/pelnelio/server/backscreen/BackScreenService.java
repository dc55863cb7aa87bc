// Stands in for the terminal's back-screen service ("backscreen" in ServiceManager).
package com.pelnelio.server.backscreen;

import android.os.RemoteException;

import com.pelnelio.backscreen.BackScreenManager;
import com.pelnelio.backscreen.IBackScreenManager;
import com.pelnelio.backscreen.IBackScreenMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackScreenService extends IBackScreenManager.Stub {
    /** Every showBackScreen call, in order: true for show, false for hide. */
    public final List<Boolean> shows = new CopyOnWriteArrayList<>();
    private final List<IBackScreenMonitor> mMonitors = new CopyOnWriteArrayList<>();

    @Override
    public void registerBackScreenMonitor(IBackScreenMonitor monitor) {
        mMonitors.add(monitor);
    }

    @Override
    public int testColor(int color) {
        return BackScreenManager.STATUS_OK;
    }

    /** Records the request; a shown screen is ready, which the monitors are told. */
    @Override
    public int showBackScreen(boolean show) throws RemoteException {
        shows.add(show);
        if (show) {
            for (IBackScreenMonitor monitor : mMonitors) {
                monitor.onBackScreenReady();
            }
        }
        return BackScreenManager.STATUS_OK;
    }
}
