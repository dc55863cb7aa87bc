// Stands in for the host's face recognizer service (com.pelnelio.server.fr/.FaceRecognizerService).
package com.pelnelio.server.fr;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.fr.IFaceRecognitionCallback;
import com.pelnelio.fr.IFaceRecognizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out the "resource", "robot" and "person" binders and keeps the registered callbacks. */
public class FaceRecognizerService extends IFaceRecognizer.Stub {
    public final FaceResource resource = new FaceResource();
    public final PersonStore persons = new PersonStore(resource);
    public final FaceRobot robot = new FaceRobot(resource, persons);
    private final Map<IBinder, IFaceRecognitionCallback> mCallbacks = new LinkedHashMap<>();

    @Override
    public synchronized void registerOrUpdateFaceRecognitionCallback(IFaceRecognitionCallback callback,
            IBinder token) {
        mCallbacks.put(token, callback);
    }

    @Override
    public synchronized void unregisterFaceRecognitionCallback(IFaceRecognitionCallback callback,
            IBinder token) {
        mCallbacks.remove(token);
    }

    @Override
    public IBinder getService(String name) {
        switch (name) {
            case "resource": return resource;
            case "robot": return robot;
            case "person": return persons;
            default: return null;
        }
    }

    @Override
    public String getVendor() {
        return "pelnelio-stand-in";
    }

    @Override
    public boolean serviceReady() {
        return true;
    }

    public synchronized int callbackCount() {
        return mCallbacks.size();
    }

    /** Tells every registered callback the algorithm version, as the service does on an update. */
    public void announceVersion(String version) throws RemoteException {
        ArrayList<IFaceRecognitionCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mCallbacks.values());
        }
        for (IFaceRecognitionCallback callback : callbacks) {
            callback.onVersionUpdated(version);
        }
    }
}
