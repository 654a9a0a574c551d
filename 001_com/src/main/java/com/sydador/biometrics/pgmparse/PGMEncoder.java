/*
 * Writes a gray image as binary PGM: a P5 header with width, height and a fixed maximum of 255,
 * then the pixel bytes unchanged. The stream is flushed, then closed even if a write throws.
 */
package com.sydador.biometrics.pgmparse;

import com.sydador.biometrics.wsqparse.RawImage;
import com.sydador.utils.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class PGMEncoder {

    public static void encode(OutputStream os, RawImage bitmap, String... comments) throws IOException  {
        try {
            String header = "P5\n" + bitmap.getWidth() + " " + bitmap.getHeight() + "\n255\n";
            os.write(header.getBytes(Charset.defaultCharset()));
            os.write(bitmap.getPixels());
            os.flush();
        } finally {
            IOUtils.closeQuietly(os);
        }
    }
}
