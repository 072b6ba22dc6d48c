package com.bellevan.exampl.rest;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps the last GET reply per request in the app's private cache directory. A request is known by
 * its endpoint and parameters; the file name is the SHA-256 of that key. RestApi decides, by its
 * cache policy, when to read and when to save.
 */
public class RestCache {

    public static void save(RestApi api, String data) {
        File file = file(api);
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    public static boolean exists(RestApi api) {
        return file(api).isFile();
    }

    /**
     * The saved reply, or null when there is none or it cannot be read.
     */
    public static String get(RestApi api) {
        InputStream in = null;
        try {
            in = new FileInputStream(file(api));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    private static File file(RestApi api) {
        StringBuilder key = new StringBuilder(String.valueOf(api.endpoint));
        for (NameValuePair pair : api.getParameters())
            key.append('\n').append(pair.getName()).append('=').append(pair.getValue());
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : hash)
                name.append(String.format("%02x", b));
            return new File(new File(api.activity.getCacheDir(), "rest_cache"), name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
