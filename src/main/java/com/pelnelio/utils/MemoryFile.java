/*
 * Lets a shared-memory file travel through a Parcel. The sender writes the file descriptor and the
 * length, both read by reflection from the platform MemoryFile. On the receiving side, CREATOR
 * builds an empty, closed instance. It then sets that instance's private descriptor, length and
 * address, mapping the memory through the platform's native_mmap method. getAddress reads the
 * native address of the mapping buffer once and caches it.
 */
package com.pelnelio.utils;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * MemoryFile that can be passed through a Parcel; the receiving side
 * maps the shared memory via reflection on android.os.MemoryFile.
 */
public class MemoryFile extends android.os.MemoryFile implements Parcelable {
    public MemoryFile(String name, int length) throws IOException {
        super(name, length);
    }

    /**
     * Creates and at once closes a one-byte file to satisfy the parent constructor. readFromParcel
     * then overwrites its state.
     */
    public MemoryFile() throws IOException{
        super("t",1);
        close();
    }
    /* Parcelable inteface begin */
    public int describeContents() {
        return 0;
    }

    protected void readFromParcel(Parcel in) {
        FileDescriptor mFd = null;
        ParcelFileDescriptor pfd = in.readFileDescriptor();
        if (pfd != null) {
            mFd = pfd.getFileDescriptor();
        }

        Method nativeMmap = null;
        Class<?> cls = android.os.MemoryFile.class;
        Method[] ms = cls.getDeclaredMethods();
        // Scans all declared methods and keeps the last one named native_mmap.
        for (int i=0; ms!=null && i<ms.length; ++i) {
            if (ms[i].getName().equals("native_mmap")) {
                nativeMmap = ms[i];
            }
        }
        
        int mLength = in.readInt();
        long mAddress = 0;
        // With no descriptor, or a length of zero or less, the fields keep the closed parent's
        // values and the logged address stays 0.
        if (mFd != null && mLength > 0) {
            ReflectUtils.setField("android.os.MemoryFile", this, "mFD", mFd);

            ReflectUtils.setField("android.os.MemoryFile", this, "mLength", mLength);

            mAddress = (Long)ReflectUtils.invokeMethod(null, nativeMmap, mFd, mLength, 3);

            ReflectUtils.setField("android.os.MemoryFile", this, "mAddress", mAddress);
        }

        android.util.Log.d("MemoryFile", "mFd:" + mFd + " mLength:" + mLength + " mAddress:" + mAddress);
    }

    public static final Parcelable.Creator<MemoryFile> CREATOR = new Parcelable.Creator<MemoryFile> () {
        public MemoryFile createFromParcel(Parcel in) {
            MemoryFile memFile = null;
            try {
                memFile = new MemoryFile();
                memFile.readFromParcel(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            
            return memFile;
        }

        public MemoryFile[] newArray(int size) {
            return new MemoryFile[size];
        }
    };

    /**
     * Writes the descriptor before the length, the same order readFromParcel reads them in.
     */
    public void writeToParcel(Parcel dest, int flags) {
        FileDescriptor mFd = (FileDescriptor)ReflectUtils.invoke("android.os.MemoryFile", this, "getFileDescriptor");
        dest.writeFileDescriptor(mFd);
        
        int mLength = (Integer)ReflectUtils.getField("android.os.MemoryFile", this, "mLength");
        dest.writeInt(mLength);
    }
    /* Parcelable inteface end */

    private long mMemoryAddr = -1;
    public long getAddress() {
        // A value of -1 means not yet read; the first call fetches the address field of the
        // mapping buffer.
        if(mMemoryAddr == -1){
            mMemoryAddr =  (Long)ReflectUtils.getField("java.nio.Buffer", ReflectUtils.getField("android.os.MemoryFile", this, "mMapping"), "address");
        }
        return mMemoryAddr;
    }
}
