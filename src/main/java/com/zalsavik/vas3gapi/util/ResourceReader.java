package com.zalsavik.vas3gapi.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a raw resource of the app by its name. A name with no such resource gives null.
 */
public class ResourceReader {

    public static String readString(Context context, String resourceName) {
        int id = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        if (id == 0)
            return null;
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
