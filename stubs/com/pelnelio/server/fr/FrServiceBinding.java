// Not a host service: binds the face recognizer stand-in for FaceRecognizerManager's intent.
package com.pelnelio.server.fr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

public final class FrServiceBinding {
    public static final String PACKAGE = "com.pelnelio.server.fr";

    private FrServiceBinding() {
    }

    /** The intent FaceRecognizerManager binds with: package and action com.pelnelio.server.fr. */
    public static Intent intent() {
        return new Intent(PACKAGE).setPackage(PACKAGE);
    }

    /** Binds a new stand-in; onServiceConnected arrives when the main looper idles. */
    public static FaceRecognizerService bind(Application app) {
        FaceRecognizerService service = new FaceRecognizerService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent(),
                new ComponentName(PACKAGE, PACKAGE + ".FaceRecognizerService"), service);
        return service;
    }
}
