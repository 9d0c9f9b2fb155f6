/*
 * Converts between UTF-8 strings, raw bytes and Base64 text through android.util.Base64 with the
 * DEFAULT flag, and encodes a whole file's bytes.
 */
package ir.pellavo.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class Base64 {

    /**
     * Encodes the string's UTF-8 bytes; with DEFAULT the output is broken into lines.
     */
    public static String encode(String input) throws Exception {

        byte[] bytes = input.getBytes("UTF-8");
        return android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
    }

    public static String encodeBytes(byte[] input) {

        return android.util.Base64.encodeToString(input, android.util.Base64.DEFAULT);
    }

    /**
     * Reads the decoded bytes as UTF-8, so it suits encoded text rather than binary data.
     */
    public static String decode(String encoded) throws Exception {

        byte[] bytes = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
        return new String(bytes, "UTF-8");
    }

    public static byte[] decodeByte(String encoded) throws Exception {

        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }

    /**
     * Makes the same call as decodeByte.
     */
    public static byte[] decodeInBytes(String encoded) throws Exception {
        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }

    /**
     * Sizes the array from file.length() and reads the file into it. Open and read errors are
     * printed rather than thrown, so whatever the array holds still gets encoded.
     */
    public static String imageToBase64(String filePath) throws Exception {

        Log.d("Base64", "file path is " + filePath);
        File file = new File(filePath);
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytes);
            fileInputStream.close();
            for (int i = 0; i < bytes.length; i++) {
                System.out.print((char) bytes[i]);
            }
            System.out.println("Done");


        } catch (Exception e) {

            e.printStackTrace();

        }

        // encode the raw bytes; decoding binary image data as UTF-8 would corrupt it
        return encodeBytes(bytes);
    }

}
