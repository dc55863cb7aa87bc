/*
 * Turns input-device reads (ID cards, passports, QR codes, IC and CPU cards, Wiegand) into pass
 * objects and sends them to a PictureFeatureExtractor as messages, passing any card photo through
 * a single-slot image buffer for face feature extraction. Device callbacks arrive in
 * onDataAvailable. Under a lock, it checks the device status, builds and sends the pass, then
 * blocks in waitForCompletion until signalCompletion or quit releases it, so card reads are
 * handled one after another. The run loop on its own thread keeps calling extract on the
 * extractor. The extractor's overridden extractFeature packs the feature queue and the result of
 * mCard.klone() into a CardParcel. quit stops that loop, and run then releases the queues and
 * device listeners before setting the flag that quited reports.
 */
package com.pelnelio.fr.core;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelnelio.camera.utils.ImageUtils;
import com.pelnelio.device.Device;
import com.pelnelio.device.Device.Input;
import com.pelnelio.device.Device.Output;
import com.pelnelio.device.DeviceManager;
import com.pelnelio.device.input.IDataAvailableListener;
import com.pelnelio.device.input.IDeviceStatusChangeListener;
import com.pelnelio.device.input.devices.BBoxIDCard;
import com.pelnelio.device.input.devices.CpuCardA;
import com.pelnelio.device.input.devices.CpuCardB;
import com.pelnelio.device.input.devices.DeviceBase;
import com.pelnelio.device.input.devices.ForeignerIdCard;
import com.pelnelio.device.input.devices.M1Card;
import com.pelnelio.device.input.devices.Passport;
import com.pelnelio.device.input.devices.Photo;
import com.pelnelio.device.input.devices.QrCode;
import com.pelnelio.device.input.devices.SocialCard;
import com.pelnelio.device.input.devices.WiegandInput;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.callback.FaceCallback;
import com.pelnelio.fr.pass.IcCard;
import com.pelnelio.fr.pass.IdCard;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.fr.pass.Wiegand;
import com.pelnelio.fr.queue.DoubleFaceQueue;
import com.pelnelio.fr.queue.SingleBufferQueue;
import com.pelnelio.utils.MemoryFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CardProcessor implements Runnable, IDataAvailableListener, IDeviceStatusChangeListener {
    
    private static final String LOG_TAG = "CardProcessor";
    
    private FaceRecognizerManager mRecognizer;
    
    private FaceResourceManager mResource;
    
    private SingleBufferQueue mBufferQueue;
    
    private DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> mFeatureQueue;
    
    /**
     * Assigned only for ID cards and passports. The extractor subclass calls klone() on it for
     * every success and failure message, so it must be set before a photo reaches the image queue.
     */
    private Passable mCard;
    
    private PictureFeatureExtractor mFeatureExtractor;
    
    private DeviceManager mDeviceManager;
    
    /**
     * Input types this processor listens to, guarded by its own monitor and copied out by
     * getCardList. Because it is a list, a type reported as attached twice is stored twice.
     */
    private final List<Device.Input> mDeviceList = new ArrayList<Device.Input>();
    
    private final Object mCondition = new Object();
    
    /**
     * Latch behind mCondition: signalCompletion sets it and waitForCompletion consumes and clears
     * it. A signal that arrives before the wait starts is therefore kept, not lost.
     */
    private volatile boolean mCompleted = false;
    
    /**
     * Both quit flags belong to this instance, so a processor made after another one quit still
     * runs.
     */
    private volatile boolean mQuit = false;
    
    /**
     * Set by run only after release has returned, and read through quited.
     */
    private volatile boolean mQuited = false;
    
    /**
     * Called by the device manager for each registered input. mCardLock is held for the whole
     * call, including the wait inside the handlers, so a second read blocks until the first is
     * completed or the processor quits.
     */
    @Override
    public void onDataAvailable(Input type, final Object device) {
        synchronized (mCardLock) {
            if(mQuited || mQuit){
                return;
            }
            // Status 2 is logged as a detected card and only sends 602. Any status other than 1
            // sends 603. Neither case waits for completion.
            if (((DeviceBase) device).getStatus() == 2) {
                Log.d(LOG_TAG, "DEBUG_CARD: card detected");
                sendMessage(602, -1, null);
                return;
            }
            if (((DeviceBase) device).getStatus() != 1) {
                Log.d(LOG_TAG, "DEBUG_CARD: error card");
                sendMessage(603, -1, null);
                return;
            }
            Log.d(LOG_TAG, "DEBUG_CARD: data received");
            switch (type) {
            case IDCARD:
                onIdCardDataAvailable((BBoxIDCard) device);
                break;
            case QRCODE:
                onQrCodeDataAvailable((QrCode) device);
                break;
            case M1_CARD:
                // UID cards are sent as uppercase hex. A null or empty UID returns without sending
                // anything or logging completion.
                byte[] uidByte = ((M1Card) device).getUid();
                String uid = bytesToString(uidByte);
                if(uid == null){
                    return ;
                }
                onIcCardDataAvailable(uid);
                break;
            case FOREIGNER_ID_CARD:
                onIcCardDataAvailable(((ForeignerIdCard) device).getCardNo());
                break;
            case SOCIAL_CARD:
                onIcCardDataAvailable(((SocialCard) device).getCardNo());
                break;
            case CPU_A_CARD:
                byte[] uidAByte = ((CpuCardA) device).getUid();
                String uidA = bytesToString(uidAByte);
                if(uidA == null){
                    return ;
                }
                onIcCardDataAvailable(uidA);
                break;
            case CPU_B_CARD:
                byte[] uidBByte = ((CpuCardB) device).getUid();
                String uidB = bytesToString(uidBByte);
                if(uidB == null){
                    return ;
                }
                onIcCardDataAvailable(uidB);
                break;
            case PASSPORT:
                onPassportDataAvailable((Passport) device);
                break;
            case WIEGAND_INPUT:
                onWiegandDataAvailable((WiegandInput) device);
                break;
            default:
                Log.w(LOG_TAG, "Invalid device type : " + type + "?");
                break;
            }
            Log.d(LOG_TAG, "DEBUG_CARD: data processing complete");
        }
    }
    

    
    /**
     * Hex-encodes bytes two digits each, so {0x0A, 0xFF} gives "0AFF". Masking with 0xFF keeps a
     * negative byte such as 0xFF from sign-extending to "ffffffff", and the padding zero keeps
     * 0x0A from shrinking to "a". Returns null for null or empty input, which callers treat as no
     * card.
     */
    private static String bytesToString(byte[] byteArray) {
        if (byteArray == null || byteArray.length == 0) {
            return null;
        } 
        StringBuilder builder = new StringBuilder();
        
        for (int i = 0; i < byteArray.length; i++) {
            String tempStr = Integer.toHexString(byteArray[i] & 0xFF);

            if(tempStr.length() < 2){
                builder.append(0);
            }

            builder.append(tempStr);
        }
      
        return builder.toString().toUpperCase();
    }

    
    private void sendMessage(int msg, int token, Object obj){
        mFeatureExtractor.sendMessage(msg, token, obj);
    }
    
    /**
     * Used by M1, CPU, foreigner ID and social cards: the id is sent as an IcCard under 601 and
     * the device thread then blocks until completion is signalled.
     */
    private void onIcCardDataAvailable(String cardId) {
        IcCard icCard = new IcCard();
        icCard.setId(cardId);
        sendMessage(601, -1, icCard);
        waitForCompletion();
    }
    
    private void onQrCodeDataAvailable(QrCode qrcode) {
        com.pelnelio.fr.pass.QrCode card = new com.pelnelio.fr.pass.QrCode();
        card.setId(qrcode.getCode());
        sendMessage(601, -1, card);
        waitForCompletion();
    }

    private void onWiegandDataAvailable(WiegandInput wiegand) {
        Wiegand card = Wiegand.from(wiegand);
        sendMessage(601, -1, card);
        waitForCompletion();
    }
    
    /**
     * mCard is replaced before the photo check. Without a photo, 603 is sent and the call returns
     * at once. With a photo, 601 carries mCard.klone(), the photo goes to the image queue, and the
     * call waits.
     */
    private void onIdCardDataAvailable(BBoxIDCard idcard) {
        mCard = IdCard.fromDevice(idcard);
        if (idcard.getPhoto() == null) {
            sendMessage(603, -1, null);
        } else {
            sendMessage(601, -1, mCard.klone());
            sendPhoto(idcard.getPhoto());
            waitForCompletion();
        }
    }

    private void onPassportDataAvailable(Passport card) {
        mCard = com.pelnelio.fr.pass.Passport.fromDevice(card);
        // A passport also needs a non-empty card number before it is forwarded.
        if (card.getPhoto() == null || TextUtils.isEmpty(card.getCardNo())) {
            sendMessage(603, -1, null);
        } else {
            sendMessage(601, -1, mCard.klone());
            sendPhoto(card.getPhoto());
            waitForCompletion();
        }
    }
    
    /**
     * The photo's memory file is closed after the copy. The close still runs when the copy fails,
     * because the overload below catches its own exception.
     */
    private void sendPhoto(Photo photo) {
        if (photo != null) {
            sendPhoto(photo.getMemoryFile().getAddress(), photo.getW(), photo.getH());
            photo.getMemoryFile().close();
        }else{
            sendMessage(209, -1, mCard.klone());
        }
    }
    
    /**
     * Copies w*h*3 bytes, three per pixel, from the photo memory into a dequeued buffer and queues
     * it for the extractor; for example, 102x126 copies 38556 bytes. A FaceIllegalStateException
     * is only logged, so the caller still goes on to wait for completion.
     */
    private void sendPhoto(long photoAddress, int w, int h) {
        try {
            MemoryFile buffer = mBufferQueue.dequeueBuffer(w, h, w);
            long dstAddr = buffer.getAddress();
            long length = w * h * 3;
            ImageUtils.native_memcpy(dstAddr, photoAddress, length);
            mBufferQueue.queueBuffer();
        } catch (FaceIllegalStateException e) {
            Log.e(LOG_TAG, "Failed to send id card image for processing");
        }
    }
    
    /**
     * Builds the image and feature queues on the recognizer's resource manager and registers the
     * device listeners. It then wraps both queues in a PictureFeatureExtractor that posts to
     * handler.
     */
    public CardProcessor(FaceRecognizerManager recognizer, DeviceManager inputDeviceManager, Handler handler)
            throws FaceNotConnectedException {
        this.mRecognizer = recognizer;
        this.mResource = (FaceResourceManager) mRecognizer.getFaceManager("resource");
        this.mBufferQueue = new SingleBufferQueue(mResource);
        this.mFeatureQueue = new DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator>(new FaceFeatureAllocator(mResource));
        initDevice(inputDeviceManager);
        this.mFeatureExtractor = new PictureFeatureExtractor(mRecognizer, mBufferQueue, mFeatureQueue, handler) {
            
            @Override
            public boolean doExtract() throws FaceIllegalStateException {
                // A failed extraction is reported as 209 together with mCard.klone().
                boolean ret = super.doExtract();
                if(!ret) {
                    sendMessage(209, -1, CardProcessor.this.mCard.klone());
                }
                return ret;
            }
            
            @Override
            protected boolean extractFeature(FaceBufferRef imageBufferRef, FaceLandmarksRef landmarksRef,
                    FaceFeatureRef faceFeatureRef, int failMsg, int successMsg, Object obj, FaceContext context) {
                // Only a return of 1 counts as success. Otherwise the feature queue's current
                // buffer is dropped and false is returned without sending successMsg.
                long ret = mRobot.extractFeature(imageBufferRef, landmarksRef, faceFeatureRef);
                mFaceCallback.onDidExtract(context, ret == 1);
                if (ret != 1) {
                    try {
                        CardProcessor.this.mFeatureQueue.dropBuffer();
                    } catch (FaceIllegalStateException e) {
                        Log.e(LOG_TAG, "extractFeature : " + e.getMessage());
                    }
                    return false;
                }

                // The parcel holds the shared feature queue and mCard.klone(), and is sent under
                // successMsg with the context's token.
                CardParcel cardInfo = new CardParcel(CardProcessor.this.mFeatureQueue, CardProcessor.this.mCard.klone());
                sendMessage(successMsg, context.getToken(), cardInfo);
                return true;
            }
            
        };
    }
    
    /**
     * Registers for status changes first. It then registers for data from every reported input
     * except the fingerprint sensor, recording the same types in mDeviceList.
     */
    private synchronized void initDevice(DeviceManager deviceManager) {
        mDeviceManager = deviceManager;
        mDeviceManager.registerDeviceStatusChangeListener(this);
        List<Input> types = mDeviceManager.getInputDevcies();
        Log.d(LOG_TAG, "Input device types:" + ((types == null) ? "no input devices" : types.toString()));
        List<Input> accepted = new ArrayList<Device.Input>();
        synchronized(mDeviceList) {
            for (Input type : types) {
                // Avoid dealing with fingerprint sensor here
                if (type == Input.FINGERPRINT) {
                    continue;
                }
                mDeviceList.add(type);
                accepted.add(type);
            }
        }
        mDeviceManager.registerDataAvailableListener(accepted, this);
    }
    
    /**
     * The while loop guards against spurious wakeups, and an interrupt is printed while the wait
     * resumes. Clearing mCompleted afterwards re-arms the latch for the next card.
     */
    private void waitForCompletion() {
        synchronized (mCondition) {
            while (!mCompleted) {
                try {
                    mCondition.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mCompleted = false;
        }
    }
    
    /**
     * Wakes a device thread blocked in waitForCompletion. quit calls it too, so no device thread
     * is left waiting.
     */
    public void signalCompletion() {
        synchronized (mCondition) {
            mCompleted = true;
            mCondition.notifyAll();
        }
    }
    
    @Override
    public void run() {
        // A FaceIllegalStateException from the extractor ends the loop just as quit does.
        while (!mQuit) {
            try {
                mFeatureExtractor.extract();
            } catch (FaceIllegalStateException e) {
                mQuit = true;
            }
        }
        // Resources are freed on this thread after the last extract call, and only then is mQuited
        // set.
        release();
        mQuited = true;
    }
    
    /**
     * Only sets flags, detaches the consumer handler, quits the queues and wakes any waiter. The
     * resources themselves are freed later by run.
     */
    public void quit() {
        mQuit = true;
        setConsumerHandler(null);
        mBufferQueue.quit();
        mFeatureQueue.quit();
        signalCompletion();
    }
    
    public void setFaceCallback(FaceCallback callback) {
        mFeatureExtractor.setFaceCallback(callback);
    }
    
    public void setConsumerHandler(Handler handler) {
        mFeatureExtractor.setConsumerHandler(handler);
    }
    
    public boolean quited() {
        return mQuited;
    }
    
    private final Object mCardLock = new Object();
    
    /**
     * Called from run once the loop has exited. It detaches this listener from both data and
     * status callbacks.
     */
    private void release() {
        mBufferQueue.destroy();
        mFeatureQueue.destroy();
        mFeatureExtractor.release();
        setFaceCallback(null);
        mDeviceManager.unregisterDataAvailableListener(this);
        mDeviceManager.unregisterDeviceStatusChangeListener(this);
    }
    
    @Override
    public void onDeviceStatusChanged(final Input type, boolean attached) {
        Log.d(LOG_TAG, "onDeviceStatusChanged: type = " + type + ", status = " + attached);
        if (type == Input.FINGERPRINT) {
            return;
        }
        if (attached) {
            mDeviceManager.registerDataAvailableListener(type, this);
        } else {
            mDeviceManager.unregisterDataAvailableListener(type, this);
        }
        synchronized(mDeviceList) {
            if (attached) {
                mDeviceList.add(type);
            } else {
                mDeviceList.remove(type);
            }
        }
    }

    @Override
    public void onDeviceStatusChanged(Output type, boolean attached) {
        Log.d(LOG_TAG, "onDeviceStatusChanged: type = " + type + ", status = " + attached);
    }

    public void disableCard(Input type) {
        mDeviceManager.disableOrEnableInput(type, false);
    }

    public void enableCard(Input type) {
        mDeviceManager.disableOrEnableInput(type, true);
    }

    public void disableAllCards() {
        mDeviceManager.disableOrEnableAllInput(false);
    }
    
    public void enableAllCards() {
        mDeviceManager.disableOrEnableAllInput(true);
    }
    
    /**
     * Returns a snapshot taken under mDeviceList's lock so the caller can iterate it freely. The
     * set also collapses duplicate entries.
     */
    public synchronized Set<Input> getCardList() {
        Set<Input> cardSet = new HashSet<Input>();
        synchronized(mDeviceList) {
            cardSet.addAll(mDeviceList);
        }
        return cardSet;
    }
    
    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }
}
