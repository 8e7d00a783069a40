/*
 * Stand-in for the device's face engine library behind com.samsung.android.media.face.SemFaceNativeApi
 * (its native methods), as a Robolectric shadow: one face a picture, its rectangle the middle half of
 * the picture, its feature the picture's mean colour (0..1 a channel), kept as a small text file
 * "r g b" named by the feature id in the folder given to recognitionSetFaceDir; clustering puts
 * loaded features within DISTANCE of a cluster's first feature into that cluster. The media hub's
 * stand-in groups pictures by the same rule. Methods the app does not call keep Robolectric's
 * default (they do nothing and return 0 or null).
 */
package com.samsung.android.alive.service.host.face;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.samsung.android.media.face.SemFaceNativeApi;
import com.samsung.android.media.face.SemFaceRecognition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Implements(SemFaceNativeApi.class)
public class ShadowSemFaceNativeApi {

    /** Largest distance between two mean colours of one person. */
    public static final double DISTANCE = 0.25;

    private static String sFeatureDir;
    private static float[] sFace;
    private static Rect sFaceRect;
    private static final List<float[]> sLoaded = new ArrayList<>();
    private static final List<Integer> sLoadedIds = new ArrayList<>();
    private static SemFaceRecognition.ClusterInfo sClusterInfo;

    /** Mean colour of a picture, each channel 0..1. */
    public static float[] meanColour(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] mean = new float[3];
        for (int p : pixels) {
            mean[0] += ((p >> 16) & 0xff) / 255f;
            mean[1] += ((p >> 8) & 0xff) / 255f;
            mean[2] += (p & 0xff) / 255f;
        }
        for (int i = 0; i < 3; i++) {
            mean[i] /= pixels.length;
        }
        return mean;
    }

    public static boolean near(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum) <= DISTANCE;
    }

    @Implementation
    protected static int recognitionSetFaceDir(String labModelDir, String nistModelDir) {
        sFeatureDir = labModelDir;
        return 0;
    }

    @Implementation
    protected static int recognitionCreate() {
        sLoaded.clear();
        sLoadedIds.clear();
        return 0;
    }

    /** Returns the number of faces found, as FaceManager reads it. */
    @Implementation
    protected static int recognitionFindFaceOnBitmap(Bitmap bitmap) {
        if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        sFace = meanColour(bitmap);
        sFaceRect = new Rect(bitmap.getWidth() / 4, bitmap.getHeight() / 4,
                bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4);
        return 1;
    }

    @Implementation
    protected static Rect detectionGetFaceRect(int faceNum) {
        return new Rect(sFaceRect);
    }

    @Implementation
    protected static Point[] recognitionFindLandmark(Rect faceRect) {
        return new Point[]{new Point(faceRect.centerX(), faceRect.centerY())};
    }

    /** FaceManager passes the id to store the feature under as the third argument. */
    @Implementation
    protected static int recognitionExtractFeature(Rect faceRect, Point[] landmark, int featureId) {
        try {
            new File(sFeatureDir).mkdirs();
            Files.write(new File(sFeatureDir, String.valueOf(featureId)).toPath(),
                    (sFace[0] + " " + sFace[1] + " " + sFace[2]).getBytes(StandardCharsets.UTF_8));
            return featureId;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int recognitionLoadFeature(int featureId) {
        File file = new File(sFeatureDir, String.valueOf(featureId));
        if (!file.isFile()) {
            return -1;
        }
        try {
            String[] values = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split(" ");
            sLoaded.add(new float[]{Float.parseFloat(values[0]), Float.parseFloat(values[1]),
                    Float.parseFloat(values[2])});
            sLoadedIds.add(featureId);
            return featureId;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Implementation
    protected static int recognitionDoClustering() {
        List<List<Integer>> clusters = new ArrayList<>();
        List<float[]> firsts = new ArrayList<>();
        for (int i = 0; i < sLoaded.size(); i++) {
            int c = 0;
            while (c < firsts.size() && !near(firsts.get(c), sLoaded.get(i))) {
                c++;
            }
            if (c == firsts.size()) {
                firsts.add(sLoaded.get(i));
                clusters.add(new ArrayList<>());
            }
            clusters.get(c).add(sLoadedIds.get(i));
        }
        sClusterInfo = new SemFaceRecognition.ClusterInfo();
        sClusterInfo.numOfCluster = clusters.size();
        sClusterInfo.clusters = new SemFaceRecognition.Cluster[clusters.size()];
        for (int c = 0; c < clusters.size(); c++) {
            SemFaceRecognition.Cluster cluster = new SemFaceRecognition.Cluster();
            cluster.cid = c;
            cluster.members = clusters.get(c).stream().mapToInt(Integer::intValue).toArray();
            cluster.fid = cluster.members;
            cluster.numOfMember = cluster.members.length;
            cluster.numOfFid = cluster.members.length;
            sClusterInfo.clusters[c] = cluster;
        }
        sLoaded.clear();
        sLoadedIds.clear();
        return clusters.size();
    }

    @Implementation
    protected static SemFaceRecognition.ClusterInfo recognitionGetClusterInfo() {
        return sClusterInfo;
    }
}
