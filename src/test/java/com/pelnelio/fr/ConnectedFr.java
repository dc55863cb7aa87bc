/*
 * Builds a FaceRecognizerManager that is already connected to a FaceRecognizerService bound into
 * the Robolectric application. The field initializers bind the service through FrServiceBinding
 * before the manager is created, and the constructor then connects and idles the main looper so
 * the bind completes. image() uses the "resource" manager to allocate a buffer and fill it with a
 * bitmap's BGR bytes.
 */
package com.pelnelio.fr;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.pelnelio.server.fr.FaceRecognizerService;
import com.pelnelio.server.fr.FrServiceBinding;

import org.robolectric.RuntimeEnvironment;

/** Test helper: a FaceRecognizerManager connected to a freshly bound stand-in. */
public final class ConnectedFr {
    public final FaceRecognizerService service = FrServiceBinding.bind(RuntimeEnvironment.getApplication());
    public final FaceRecognizerManager manager = FaceRecognizerManager.createRecognizerManager(
            RuntimeEnvironment.getApplication(), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            });

    public ConnectedFr() {
        manager.connect();
        // Binding completes on the main looper, so the manager is connected only after the looper
        // has been idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) throws FaceNotConnectedException {
        // Unchecked cast: the caller's expected type must match what getFaceManager returns for
        // that name, otherwise a ClassCastException arises at the call site.
        return (T) manager.getFaceManager(name);
    }

    /** An image buffer holding the bitmap (pitch = width). */
    public FaceBufferRef image(android.graphics.Bitmap bitmap) throws Exception {
        FaceResourceManager resource = get("resource");
        // The pitch equals the width, so rows are packed with no padding, which matches the layout
        // FaceImages.write produces.
        FaceBufferRef ref = resource.allocateImageBuffer(bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getWidth(), 0);
        FaceImages.write(bitmap, resource.getSharedMemory(ref));
        return ref;
    }
}
