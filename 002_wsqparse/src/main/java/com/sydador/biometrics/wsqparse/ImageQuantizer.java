package com.sydador.biometrics.wsqparse;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalizes 8 bit images to floating point values and converts normalized values back to bytes.
 */
abstract class ImageQuantizer {


    static class NormalizedImage {
        private final float[] data;
        private final float mean;
        private final float stdDev;

        private NormalizedImage(float[] data, float mean, float stdDev) {
            this.data = data;
            this.mean = mean;
            this.stdDev = stdDev;
        }

        public float[] getData() {
            return data;
        }

        public float getMean() {
            return mean;
        }

        public float getStdDev() {
            return stdDev;
        }
    }

    private final static int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Maps normalized values in [start, start+n) back to pixels as val*vt + mu. Adding 0.5 before
     * truncation rounds the result. a and b are the normalized values that land on 0 and 255.
     */
    private static void quantizeRange(final float[] f, final int start, final int n, float mu, float vt, byte[] result) {

        final float roundedMean = mu + 0.5f;
        final float a = (0.0f - roundedMean) / vt;
        final float b = (255.0f - roundedMean) / vt;

        for (int i = start + n - 1; i >= start; i--) {

            float val = f[i];

            if (val > b) {
                result[i] = (byte) 0xFF;
                continue;
            }

            // Values below a, and NaN, are skipped and keep the 0 the new array started with.
            if (val >= a) {
                val = val * vt + roundedMean;
                result[i] = (byte) val;
            }
        }
    }

    /**
     * Inputs under 0x100000 values run on the calling thread. Larger inputs use max(min(cores, n /
     * 0x100000), 2) threads, each on its own chunk. For example, 3,000,000 values on 8 cores give
     * 2 threads of 1,500,000.
     */
    static byte[] quantizeToBytes(final float[] f, final int n, final float mu, final float vt) {

        final byte[] result = new byte[n];

        if (n < 0x100000) {
            quantizeRange(f, 0, n, mu, vt, result);
            return result;
        }

        int nthreads = Math.max(Math.min(PROCESSOR_COUNT, n / 0x100000), 2);

        int chunkSize = (n + nthreads - 1) / nthreads;
        int offset = 0;

        final List<Thread> threads = new ArrayList<Thread>(nthreads);
        while (offset != n) {
            final int start = offset;
            final int count = Math.min(n - offset, chunkSize);

            Thread t = new Thread() {
                @Override
                public void run() {
                    quantizeRange(f, start, count, mu, vt, result);
                }
            };
            t.start();
            threads.add(t);
            offset += count;
        }

        // Now block for all the threads to complete
        for (Thread t : threads) {
            try {
                // join makes each thread's writes to result visible before result is returned.
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                quantizeRange(f, 0, n, mu, vt, result);
                return result;
            }
        }

        return result;
    }


    /**
     * Normalizes the image around its mean. The scale is the larger of the distances from the mean
     * to the smallest and to the largest pixel value, divided by 128.
     */
    static final NormalizedImage normalize(byte[] image) {

        if (image == null) {
            throw new IllegalArgumentException("Image cannot be null");
        }


        final float[] normalized = new float[image.length];

        // min and max start at opposite ends of the byte range, so the first pixel sets both.
        int min = 0xFF;
        int max = 0;

        // NOTE: this is using the MEAN - not the median
        long sum = 0;
        for (byte b : image) {
            int i = b & 0xff;
            if (i > max) {
                max = i;
            }
            if (i < min) {
                min = i;
            }
            sum += i;
        }

        // An empty image divides 0 by 0, which gives NaN for the mean and scale along with an
        // empty result.
        float mu = (float) ((double) sum / image.length);
        float belowMean = mu - min;
        float aboveMean = max - mu;

        // Dividing the larger spread by 128 keeps every normalized pixel within [-128, 128]. With
        // mean 100 and pixels from 0 to 255, v = 155/128, about 1.21, and 255 maps to 128.
        final float v;
        if (aboveMean >= belowMean) {
            v = aboveMean / 0x80;
        } else {
            v = belowMean / 0x80;
        }

        // Normalization is constant for each pixel and , we'll do it all once for every possible value
        final float[] normLookup = new float[0x100];
        // A blank image, every pixel at the mean, has no spread (v is 0): its pixels normalize to 0.
        for (int i = normLookup.length - 1; i >= 0; i--) {
            normLookup[i] = v == 0 ? 0 : (i - mu) / v;
        }


        for (int i = image.length - 1; i >= 0; i--) {
            // Masking with 0xff turns the signed byte into its 0 to 255 lookup index.
            normalized[i] = normLookup[image[i] & 0xff];
        }

        return new NormalizedImage(normalized, mu, v);
    }
}
