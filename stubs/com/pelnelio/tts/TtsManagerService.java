// Stands in for the terminal's TTS service, component com.pelnelio.tts/.TtsManagerService.
package com.pelnelio.tts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TtsManagerService extends Service {
    /** The texts given to speak, in order. */
    public final List<String> texts = new CopyOnWriteArrayList<>();

    private final ITTSManager.Stub mBinder = new ITTSManager.Stub() {
        @Override
        public boolean translate(String data) {
            if (data == null || data.isEmpty()) {
                return false;
            }
            texts.add(data);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
