/*
 * Keeps the shared state for an image annotation flow: fixed image file paths under the app's
 * external files directory, and a map of drawn paths with their paints that callers set and read.
 * The exists checks report which images are on disk. clearAnnotationsCache deletes the captured,
 * drawn and annotated images and then empties the path map. Every path is built once when the
 * class is first loaded, so the application context must be ready before any member here is
 * touched.
 */
package com.bellevan.exampl.util;

import android.graphics.Paint;
import android.graphics.Path;

import com.bellevan.exampl.ExamplApplication;

import java.io.File;
import java.util.LinkedHashMap;

public class AnnotationUtils {

    /**
     * Holds the caller's own map, not a copy, so changes made by either side are seen by both;
     * being a LinkedHashMap, it keeps entries in insertion order.
     */
    private static LinkedHashMap<Path, Paint> mPathPaints;
    public static final String CACHE_DIR = ExamplApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath();
    /**
     * Starts empty and, unlike the other paths, is not final.
     */
    public static String VIDEO_RECORD_FILE_OUTPUT = "";
    public static final String VIDEO_THUMBNAIL = CACHE_DIR + "/my_video_thumbnail.jpg";
    public static final String IMAGE_CAPTURED_FILE_OUTPUT = CACHE_DIR + "/my_captured_image.jpg";
    public static final String IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED = CACHE_DIR + "/my_captured_image_annotated.jpg";
    public static final String IMAGE_CAPTURED_FILE_OUTPUT_DRAWN = CACHE_DIR + "/my_drawn_image.jpg";
    public static final String IMAGE_CAPTURED_FILE_OUTPUT_PROFILE_PIC = CACHE_DIR + "/my_profile_pic.jpg";


    public static void setPaths(LinkedHashMap<Path, Paint> pathPaints) {
        mPathPaints = pathPaints;
    }

    public static LinkedHashMap<Path, Paint> getPaths() {
        return mPathPaints;
    }

    /**
     * Only these three images are removed; the profile picture and video thumbnail stay, and a
     * failed delete is ignored.
     */
    public static void clearAnnotationsCache() {
        File file = new File(IMAGE_CAPTURED_FILE_OUTPUT);
        if (file.exists())
            file.delete();

        file = new File(IMAGE_CAPTURED_FILE_OUTPUT_DRAWN);
        if (file.exists())
            file.delete();

        file = new File(IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED);
        if (file.exists())
            file.delete();

        // Empties the shared map in place, so any code still holding that map sees it empty.
        clearPaths();
    }


    public static boolean isCapturedPhotoAvailable() {
        File file = new File(IMAGE_CAPTURED_FILE_OUTPUT);
        return file.exists();
    }

    public static boolean isAnnotationFileAvailable() {
        File file = new File(IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED);
        return file.exists();
    }

    public static boolean isDrawnFileAvailable() {
        File file = new File(IMAGE_CAPTURED_FILE_OUTPUT_DRAWN);
        return file.exists();
    }

    public static void clearPaths() {
        if (mPathPaints != null)
            mPathPaints.clear();
    }

    public static boolean arePathsAvailable() {
        // Returns false both when no map was ever set and when the map is empty.
        if (mPathPaints != null && mPathPaints.size() > 0)
            return true;

        return false;
    }
}
