/*
 * Converts strings to and from GZIP-compressed bytes, encoding text as UTF-8 both ways, so
 * decompress(compress(s)) returns s.
 */
package ir.pellavo.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressionHelper
{
    public static byte[] compress(String str) throws IOException
    {
        byte[] bytes;
        // The capacity is the character count, only a starting size; the buffer grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(out);

        gzip.write(str.getBytes("UTF-8"));
        // Closing finishes the GZIP stream and writes its trailer, so it must come before
        // toByteArray.
        gzip.close();

        bytes = out.toByteArray();
        out.close();

        return bytes;
    }

    public static String decompress(byte[] bytes) throws IOException
    {
        String outStr;
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        GZIPInputStream zip = new GZIPInputStream(in, 32);
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] buffer = new byte[32];
        int len;

        // Copies 32-byte chunks until read returns -1 at the end of the stream.
        while((len = zip.read(buffer)) != -1)
            sb.write(buffer, 0, len);

        zip.close();
        in.close();
        outStr = sb.toString("UTF-8");
        return outStr;
    }
}
