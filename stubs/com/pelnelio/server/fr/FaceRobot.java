// Stands in for the face recognizer service's "robot" binder (detection, quality, liveness, features, matching).
package com.pelnelio.server.fr;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FacePos;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.IFaceSharedRobot;
import com.pelnelio.fr.MatchResult;

import java.io.IOException;

/**
 * Everything is computed from the pixels: the face is the box of the pixels that differ from the
 * image's top-left colour; the feature is that box resampled to a GRID x GRID grid of luma bytes.
 */
public class FaceRobot extends IFaceSharedRobot.Stub {
    static final int GRID = 16;
    private static final int TOLERANCE = 40;
    private static final int MIN_FACE = 8;

    private final FaceResource mResource;
    private final PersonStore mPersons;

    FaceRobot(FaceResource resource, PersonStore persons) {
        mResource = resource;
        mPersons = persons;
    }

    /** Pixels of one image with its face mask and luma. */
    static final class Frame {
        final int w, h;
        final boolean[] mask;
        final int[] luma;

        Frame(FaceResource.Image image) throws IOException {
            w = image.width;
            h = image.height;
            byte[] bgr = image.pixels();
            mask = new boolean[w * h];
            luma = new int[w * h];
            int b0 = bgr[0] & 0xff, g0 = bgr[1] & 0xff, r0 = bgr[2] & 0xff;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = (y * image.pitch + x) * 3;
                    int b = bgr[i] & 0xff, g = bgr[i + 1] & 0xff, r = bgr[i + 2] & 0xff;
                    int d = Math.max(Math.abs(b - b0), Math.max(Math.abs(g - g0), Math.abs(r - r0)));
                    mask[y * w + x] = d > TOLERANCE;
                    luma[y * w + x] = (299 * r + 587 * g + 114 * b) / 1000;
                }
            }
        }

        boolean inFace(int x, int y) {
            return mask[y * w + x];
        }

        int lumaAt(int x, int y) {
            return luma[y * w + x];
        }

        DetectResult detect() {
            int minX = w, minY = h, maxX = -1, maxY = -1;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (inFace(x, y)) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            if (maxX - minX + 1 < MIN_FACE || maxY - minY + 1 < MIN_FACE) {
                return null;
            }
            DetectResult dr = new DetectResult();
            dr.left = minX;
            dr.top = minY;
            dr.right = maxX + 1;
            dr.bottom = maxY + 1;
            return dr;
        }

        /** [left, top, right, bottom] clamped to the image. */
        int[] box(float left, float top, float right, float bottom) {
            int l = Math.max(0, (int) left), t = Math.max(0, (int) top);
            int r = Math.min(w, (int) Math.ceil(right)), b = Math.min(h, (int) Math.ceil(bottom));
            return r - l < 2 || b - t < 2 ? null : new int[] {l, t, r, b};
        }

        byte[] feature(int[] box) {
            byte[] grid = new byte[GRID * GRID];
            int bw = box[2] - box[0], bh = box[3] - box[1];
            for (int gy = 0; gy < GRID; gy++) {
                for (int gx = 0; gx < GRID; gx++) {
                    int x0 = box[0] + gx * bw / GRID, x1 = Math.max(x0 + 1, box[0] + (gx + 1) * bw / GRID);
                    int y0 = box[1] + gy * bh / GRID, y1 = Math.max(y0 + 1, box[1] + (gy + 1) * bh / GRID);
                    long sum = 0;
                    for (int y = y0; y < y1; y++) {
                        for (int x = x0; x < x1; x++) {
                            sum += lumaAt(x, y);
                        }
                    }
                    grid[gy * GRID + gx] = (byte) (sum / ((x1 - x0) * (y1 - y0)));
                }
            }
            return grid;
        }

        /** Angles from mass asymmetry, blur from edge strength, occlusion from mirror mismatch. */
        FaceQuality quality(int[] box) {
            int l = box[0], t = box[1], r = box[2], b = box[3];
            int total = 0, left = 0, right = 0, top = 0, bottom = 0, diag = 0, mismatch = 0;
            int minL = 255, maxL = 0;
            for (int y = t; y < b; y++) {
                for (int x = l; x < r; x++) {
                    boolean in = inFace(x, y);
                    total += in ? 1 : 0;
                    boolean leftHalf = x - l < (r - l) / 2, topHalf = y - t < (b - t) / 2;
                    if (in) {
                        left += leftHalf ? 1 : 0;
                        right += x - l >= (r - l + 1) / 2 ? 1 : 0;
                        top += topHalf ? 1 : 0;
                        bottom += y - t >= (b - t + 1) / 2 ? 1 : 0;
                        diag += leftHalf == topHalf ? 1 : -1;
                    }
                    mismatch += in != inFace(r - 1 - (x - l), y) ? 1 : 0;
                    minL = Math.min(minL, lumaAt(x, y));
                    maxL = Math.max(maxL, lumaAt(x, y));
                }
            }
            total = Math.max(1, total);
            int contrast = maxL - minL;
            long edgeSum = 0;
            int edges = 0;
            for (int y = t; y < b - 1; y++) {
                for (int x = l; x < r - 1; x++) {
                    int g = Math.max(Math.abs(lumaAt(x + 1, y) - lumaAt(x, y)), Math.abs(lumaAt(x, y + 1) - lumaAt(x, y)));
                    if (contrast > 0 && g > contrast / 4) {
                        edgeSum += g;
                        edges++;
                    }
                }
            }
            FaceQuality q = new FaceQuality();
            q.yawAngle = Math.round(90f * (left - right) / total);
            q.pitchAngle = Math.round(90f * (bottom - top) / total);
            q.rollAngle = Math.round(90f * diag / total);
            q.visLevel = edges == 0 ? 100 : 100f * (1 - (float) edgeSum / edges / contrast);
            q.clearLevel = Math.min(100, 100f * mismatch / total);
            return q;
        }

        /** Liveness: the luma contrast (its standard deviation) of the face box, 0..100. */
        float alive(int[] box) {
            double sum = 0, sq = 0;
            int n = 0;
            for (int y = box[1]; y < box[3]; y++) {
                for (int x = box[0]; x < box[2]; x++) {
                    sum += lumaAt(x, y);
                    sq += lumaAt(x, y) * lumaAt(x, y);
                    n++;
                }
            }
            double mean = sum / n;
            return (float) Math.min(100, Math.sqrt(Math.max(0, sq / n - mean * mean)));
        }
    }

    /** The feature of the face in an image, null when there is none. Used by the person store. */
    static byte[] featureOf(FaceResource.Image image) throws IOException {
        Frame frame = new Frame(image);
        DetectResult dr = frame.detect();
        return dr == null ? null : frame.feature(frame.box(dr.left, dr.top, dr.right, dr.bottom));
    }

    /** 0..100: the squared correlation of two grids (0 when they are anti- or un-correlated). */
    static float similarity(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length || a.length == 0) {
            return 0;
        }
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i] & 0xff;
            mb += b[i] & 0xff;
        }
        ma /= a.length;
        mb /= b.length;
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            double da = (a[i] & 0xff) - ma, db = (b[i] & 0xff) - mb;
            ab += da * db;
            aa += da * da;
            bb += db * db;
        }
        if (aa == 0 || bb == 0 || ab <= 0) {
            return 0;
        }
        double corr = ab / Math.sqrt(aa * bb);
        return (float) (100 * corr * corr);
    }

    private Frame frame(FaceBufferRef ref) throws RemoteException {
        FaceResource.Image image = mResource.image(ref);
        if (image == null) {
            throw new RemoteException("unknown image buffer");
        }
        try {
            return new Frame(image);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /** Landmarks: the box corners, then eyes, nose tip and mouth corners, as x, y pairs. */
    private static FacePos landmarks(int[] box) {
        float l = box[0], t = box[1], w = box[2] - box[0], h = box[3] - box[1];
        FacePos pos = new FacePos();
        pos.points = new float[] {l, t, l + w, t + h,
                l + 0.3f * w, t + 0.38f * h, l + 0.7f * w, t + 0.38f * h, l + 0.5f * w, t + 0.55f * h,
                l + 0.35f * w, t + 0.75f * h, l + 0.65f * w, t + 0.75f * h};
        return pos;
    }

    private int[] boxOf(Frame frame, FaceLandmarksRef lmRef) {
        FacePos pos = lmRef == null ? null : mResource.getFaceLandmarks(lmRef, null);
        return pos == null ? null : frame.box(pos.points[0], pos.points[1], pos.points[2], pos.points[3]);
    }

    @Override
    public DetectResult detectFace(FaceBufferRef imageBuf, IBinder token) throws RemoteException {
        return frame(imageBuf).detect();
    }

    @Override
    public long extractLandmark(FaceBufferRef imageBuf, DetectResult result, FaceLandmarksRef lmRef,
            IBinder token) throws RemoteException {
        int[] box = result == null ? null : frame(imageBuf).box(result.left, result.top, result.right,
                result.bottom);
        if (box == null || lmRef == null) {
            return 0;
        }
        mResource.putLandmarks(lmRef, landmarks(box));
        return 1;
    }

    @Override
    public FaceQuality inspectQuality(FaceBufferRef imageBuf, DetectResult result, FaceLandmarksRef lmRef,
            IBinder token) throws RemoteException {
        Frame frame = frame(imageBuf);
        int[] box = result == null ? null : frame.box(result.left, result.top, result.right, result.bottom);
        return box == null ? null : frame.quality(box);
    }

    @Override
    public int extractFeature(FaceBufferRef imageBuf, FaceLandmarksRef lmRef, FaceFeatureRef featRef,
            IBinder token) throws RemoteException {
        Frame frame = frame(imageBuf);
        int[] box = boxOf(frame, lmRef);
        if (box == null || featRef == null) {
            return 0;
        }
        mResource.putFeature(featRef, frame.feature(box));
        return 1;
    }

    @Override
    public float matchFeature(FaceFeatureRef featRef1, FaceFeatureRef featRef2, IBinder token) {
        return similarity(mResource.getFaceFeature(featRef1, token), mResource.getFaceFeature(featRef2, token));
    }

    @Override
    public MatchResult matchFeatureInN(FaceFeatureRef featRef, int personType, IBinder token) {
        return mPersons.bestMatch(mResource.getFaceFeature(featRef, token), personType);
    }

    @Override
    public GroupMatchResult matchFeatureByGroupInN(FaceFeatureRef featRef, int personType, IBinder token) {
        return mPersons.bestMatchPerGroup(mResource.getFaceFeature(featRef, token), personType);
    }

    @Override
    public MatchResult matchFeatureInAdmin(FaceFeatureRef featRef, IBinder token) {
        return mPersons.bestAdminMatch(mResource.getFaceFeature(featRef, token));
    }

    @Override
    public float detectAlive(FaceBufferRef imageBuf, FaceLandmarksRef lmRef, int type, IBinder token)
            throws RemoteException {
        Frame frame = frame(imageBuf);
        int[] box = boxOf(frame, lmRef);
        return box == null ? 0 : frame.alive(box);
    }

    @Override
    public float getVersion() {
        return 1.0f;
    }
}
