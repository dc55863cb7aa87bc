/*
 * Base for every pass: stores id, name and token, answers false for hasFingerprint, and offers
 * subclasses a converter from a device photo to a bitmap. Subclasses supply the type, the
 * face-photo answer and klone.
 */
package com.pelnelio.fr.pass;

import android.graphics.Bitmap;

import com.pelnelio.camera.utils.ImageUtils;
import com.pelnelio.device.input.devices.Photo;

/**
 * Holds the id, name and token every pass has. No pass carries a fingerprint unless it says so.
 */
public abstract class PassBase implements Passable {

    private String mId;

    private String mName;

    private int mToken;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public int getToken() {
        return mToken;
    }

    @Override
    public void setToken(int token) {
        mToken = token;
    }

    @Override
    public boolean hasFingerprint() {
        return false;
    }

    /**
     * Copies the photo's BGR memory into a new ARGB_8888 bitmap of the photo's size. A null photo
     * gives null.
     */
    protected static Bitmap convertToBitmap(Photo photo) {
        if (photo == null) {
            return null;
        }
        // The bitmap is created at the photo's width and height first, so the native copy, which
        // reads from the photo's memory file address, has a target of exactly that size to fill.
        Bitmap bitmap = Bitmap.createBitmap(photo.getW(), photo.getH(), Bitmap.Config.ARGB_8888);
        ImageUtils.native_saveToBitmap(bitmap, photo.getMemoryFile().getAddress(), photo.getW(), photo.getH());
        return bitmap;
    }
}
