// Stands in for the terminal's data exchange service ("data_exchange" in ServiceManager).
package com.pelnelio.server.dataexchange;

import android.os.RemoteException;

import com.pelnelio.dataexchange.IConnectionCallback;
import com.pelnelio.dataexchange.IDataExchangeManager;
import com.pelnelio.dataexchange.IListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataExchangeService extends IDataExchangeManager.Stub {
    public static final int CMD_TEST_CONNECTION = 1;
    public static final int CMD_ACTIVATE_DEVICE = 2;
    public static final int CMD_CONFIRM = 3;

    private final Map<Integer, List<IListener>> mListeners = new ConcurrentHashMap<>();
    private final List<DeathRecipient> mDeathRecipients = new CopyOnWriteArrayList<>();
    public volatile boolean nettyConnected;

    @Override
    public void registerListener(IListener listener, int[] cids) {
        for (int cid : cids) {
            mListeners.computeIfAbsent(cid, k -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    @Override
    public void unregisterCallback(IListener listener) {
        for (List<IListener> list : mListeners.values()) {
            list.remove(listener);
        }
    }

    /** A message with this cid arrived: every listener subscribed to it gets it. */
    public void deliver(int cid, String data) throws RemoteException {
        for (IListener listener : mListeners.getOrDefault(cid, new ArrayList<IListener>())) {
            listener.onMessage(cid, data);
        }
    }

    /** Opens a TCP connection to ip:port on a thread and answers through cb. */
    @Override
    public boolean testConnection(final String ip, final String port, final IConnectionCallback cb,
            final int requestId) {
        if (cb == null) {
            return false;
        }
        new Thread(() -> {
            try {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
                } catch (IOException | RuntimeException e) {
                    cb.onFailure(CMD_TEST_CONNECTION, requestId, null);
                    return;
                }
                cb.onResponse(CMD_TEST_CONNECTION, requestId, ip + ":" + port, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }).start();
        return true;
    }

    @Override
    public boolean activateDevice(Map map, IConnectionCallback cb, int requestId) throws RemoteException {
        return answer(CMD_ACTIVATE_DEVICE, map == null || map.isEmpty() ? null : map.toString(), cb, requestId);
    }

    @Override
    public boolean receiverCmdConfirm(String json, IConnectionCallback cb, int requestId) throws RemoteException {
        return answer(CMD_CONFIRM, json == null || json.isEmpty() ? null : json, cb, requestId);
    }

    /** onResponse with the data, or onFailure when there is none. */
    private boolean answer(int cmdId, String data, IConnectionCallback cb, int requestId) throws RemoteException {
        if (cb == null) {
            return false;
        }
        if (data == null) {
            cb.onFailure(cmdId, requestId, null);
        } else {
            cb.onResponse(cmdId, requestId, data, null);
        }
        return true;
    }

    @Override
    public boolean isNettyConnected() {
        return nettyConnected;
    }

    @Override
    public boolean serviceReady() {
        return true;
    }

    /**
     * Unlike android.os.Binder, whose linkToDeath on a local object does nothing, this stub keeps
     * each recipient so that die() can later call binderDied on it.
     */
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        mDeathRecipients.add(recipient);
    }

    /** The service process dies: every linked recipient is told. */
    public void die() {
        for (DeathRecipient recipient : mDeathRecipients) {
            recipient.binderDied();
        }
        mDeathRecipients.clear();
    }
}
