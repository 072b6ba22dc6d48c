package com.bellevan.exampl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Loads remote (or local) images into image views through Universal Image Loader, cached in
 * memory and on disk.
 */
public class ImageLoaderUtil {

    /**
     * Called once from the application's onCreate, before any image is shown.
     */
    public static void ConfigureImageLoader(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Shows the image at url (a URL, or a local path as the compose screens leave them) in the
     * view. The progress bar, if any, is shown while it loads and hidden once it is in, failed or
     * was cancelled.
     */
    public static void displayImage(ImageView imageView, final ProgressBar progressBar, String url) {
        String uri = (url != null && url.startsWith("/")) ? "file://" + url : url;
        ImageLoader.getInstance().displayImage(uri, imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                setVisible(progressBar, true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                setVisible(progressBar, false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setVisible(progressBar, false);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                setVisible(progressBar, false);
            }
        });
    }

    /**
     * Drops every cached image, in memory and on disk.
     */
    public static void clearAllCache() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    private static void setVisible(ProgressBar progressBar, boolean visible) {
        if (progressBar != null)
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
