package com.sydador.biometrics.wsqparse;

/**
 * Quantisation of the wavelet coefficients, as the WSQ specification sets it out: bin widths from
 * the subband variances and the bit rate, a zero bin 1.2 times as wide, and the inverse rule with
 * the bin center of the quantisation table.
 */
class WaveletDecomposer {

    /* Subbands whose variance is below this are not coded. */
    private static final float VARIANCE_THRESHOLD = 1.01f;

    /* Relative weights of the high-frequency subbands 52..59; the others weigh 1. */
    private static final float[] HIGH_BAND_WEIGHTS = {1.32f, 1.08f, 1.42f, 1.08f, 1.32f, 1.42f, 1.08f, 1.08f};

    /**
     * Turns the coefficients of token.coefficients, packed subband by subband, back into a
     * width x height float image (subbands that were not coded stay 0).
     */
    static float[] dequantize(Token token) {
        int width = token.header.getWidth();
        float[] image = new float[width * token.header.getHeight()];
        QuantizationTable table = token.quantization;
        int index = 0;
        // Only subbands 0..59 hold coefficients.
        for (int k = 0; k < 60; k++) {
            float q = table.qBin[k];
            // A zero bin marks a subband that was not coded. It has no coefficients in the stream,
            // so index does not move; quantize skips the same subbands in the same order.
            if (q == 0.0f) {
                continue;
            }
            float halfZero = table.zBin[k] / 2.0f;
            SubbandGeometry.Region r = token.subbands[k];
            for (int row = 0; row < r.height; row++) {
                int pos = (r.y + row) * width + r.x;
                for (int col = 0; col < r.width; col++) {
                    int c = token.coefficients[index++];
                    // A coefficient of 0 leaves the 0 the array started with. With q 2, binCenter
                    // 0.44 and zBin 2.4, c 3 gives 2 * 2.56 + 1.2 = 6.32.
                    if (c > 0) {
                        image[pos + col] = q * (c - table.binCenter) + halfZero;
                    } else if (c < 0) {
                        image[pos + col] = q * (c + table.binCenter) - halfZero;
                    }
                }
            }
        }
        return image;
    }

    /**
     * Sets the bin widths of token.quantization (whose binCenter holds the bit rate) and returns
     * the quantised coefficients of the coded subbands, packed in subband order.
     */
    static int[] quantize(Token token, float[] data, int width, int height) {
        float[] variances = computeVariances(token, data, width, height);
        QuantizationTable table = token.quantization;
        // On entry binCenter holds the bit rate. Only the bin widths are set here.
        double bitRate = table.binCenter;

        double[] prime = new double[60];
        double[] sigma = new double[60];
        double[] area = new double[60];
        boolean[] coded = new boolean[60];
        int codedCount = 0;
        for (int k = 0; k < 60; k++) {
            // Fraction of the image each subband covers: 1/1024 for 0..3, 1/256 for 4..50, 1/16
            // for 51..59.
            area[k] = k < 4 ? 1.0 / 1024.0 : k < 51 ? 1.0 / 256.0 : 1.0 / 16.0;
            sigma[k] = Math.sqrt(variances[k]);
            // The threshold keeps log(variance) above 0 (log 1.01 is about 0.01), so prime stays
            // finite and positive.
            if (variances[k] >= VARIANCE_THRESHOLD) {
                float weight = k < 52 ? 1.0f : HIGH_BAND_WEIGHTS[k - 52];
                // Variance e^2 (about 7.39) at weight 1 gives 10 / 2 = 5.
                prime[k] = k < 4 ? 1.0 : 10.0 / (weight * Math.log(variances[k]));
                coded[k] = true;
                codedCount++;
            }
        }

        // Subbands whose bin would be 5 standard deviations wide or more are dropped, and q is
        // computed again over those that are left.
        double q = 1.0;
        // Each pass that continues drops at least one subband, so there are at most 60 passes. If
        // every subband is dropped, all bins end at 0.
        while (codedCount > 0) {
            double s = 0.0;
            double p = 1.0;
            for (int k = 0; k < 60; k++) {
                if (coded[k]) {
                    s += area[k];
                    p *= Math.pow(sigma[k] / prime[k], area[k]);
                }
            }
            // s is the total area of the coded subbands. q = 2^(bitRate / s - 1) / 2.5, divided by
            // the product of (sigma / prime)^area taken to the power 1 / s.
            q = (Math.pow(2.0, bitRate / s - 1.0) / 2.5) / Math.pow(p, 1.0 / s);
            int dropped = 0;
            for (int k = 0; k < 60; k++) {
                if (coded[k] && prime[k] / q >= 5.0 * sigma[k]) {
                    coded[k] = false;
                    dropped++;
                }
            }
            if (dropped == 0) {
                break;
            }
            codedCount -= dropped;
        }

        int total = 0;
        for (int k = 0; k < 60; k++) {
            double bin = coded[k] ? prime[k] / q : 0.0;
            if (coded[k]) {
                // The Huffman coder writes a coefficient in at most 16 bits, so a bin too narrow
                // for the largest coefficient of its subband is widened until that one fits.
                SubbandGeometry.Region r = token.subbands[k];
                double largest = 0.0;
                for (int row = 0; row < r.height; row++) {
                    for (int col = 0; col < r.width; col++) {
                        largest = Math.max(largest, Math.abs(data[(r.y + row) * width + r.x + col]));
                    }
                }
                // With the bin at least largest / 65534, (|v| - zBin / 2) / bin + 1 stays within
                // 65535.
                bin = Math.max(bin, largest / 65534.0);
                // Only coded subbands add to the length of the coefficient array.
                total += r.width * r.height;
            }
            table.qBin[k] = (float) bin;
            // An uncoded subband gets 0 for both bins, which dequantize reads as "not coded".
            table.zBin[k] = 1.2f * table.qBin[k];
        }

        int[] coefficients = new int[total];
        int index = 0;
        for (int k = 0; k < 60; k++) {
            float bin = table.qBin[k];
            // The same skip as in dequantize, so both walk the coefficients in one order.
            if (bin == 0.0f) {
                continue;
            }
            float halfZero = table.zBin[k] / 2.0f;
            SubbandGeometry.Region r = token.subbands[k];
            for (int row = 0; row < r.height; row++) {
                int pos = (r.y + row) * width + r.x;
                for (int col = 0; col < r.width; col++) {
                    float v = data[pos + col];
                    // Values within plus or minus zBin / 2 stay 0. With bin 2 and zBin / 2 = 1.2,
                    // v 6.32 gives 5.12 / 2 + 1 = 3.56, cut to 3. The negative branch truncates
                    // toward 0 too, so -6.32 gives -3.
                    if (v > halfZero) {
                        coefficients[index] = (int) ((v - halfZero) / bin + 1.0f);
                    } else if (v < -halfZero) {
                        coefficients[index] = (int) ((v + halfZero) / bin - 1.0f);
                    }
                    // The index moves on zero coefficients too, so each sample keeps its slot.
                    index++;
                }
            }
        }
        return coefficients;
    }

    /**
     * Computes the variance of each intermediate frequency band.<br/>
     * <br/>
     * <b>PREREQUISITES :</b> {@link Token#initialize(Token, int, int)} and
     * {@link ParallelConfig#decompose(Token, float[], int, int)}<br/>
     * <br/>
     * @param pixels Pixel data on which the variances must be computed.
     * @param w Width of the frame.
     * @param h Height of the frame.
     * @param token The token holding the subbands.
     * @return the variances of the 60 subbands.
     */
    private static final float[] computeVariances(Token token, float[] pixels, int w, int h) {
        float[] variances = new float[60];
        // Each variance divides by n-1. Because the arithmetic is float, a window of one or zero
        // samples yields infinity or NaN rather than an exception.
        float v_sum2 = 0.0f;
        float v_sum1 = 0.0f;
        int v_pix_off = 0;
        int v_pix_idx = 0;
        float f_var_sum = 0.0f;

        // Compute the variances for the 4 upper bands, using the central region of each band.
        for (int v_bnd_idx = 0; v_bnd_idx < 4; v_bnd_idx++) { // For each of the 4 upper subbands.
            // Compute the offset to the first pixel of the subband.
            v_pix_off = token.subbands[v_bnd_idx].y * w + token.subbands[v_bnd_idx].x;

            v_sum1 = 0.0f;
            v_sum2 = 0.0f;

            // Only a central window of the band is measured: it starts at 1/8 of the width and
            // covers 3/4 of it, and starts at 9/32 of the height and covers 7/16 of it. For a
            // 32x32 band that is columns 4..27 and rows 9..22, so 24x14 samples.
            int v_x_start = token.subbands[v_bnd_idx].width / 8;
            int v_y_start = 9 * token.subbands[v_bnd_idx].height / 32;
            int v_x_count = 3 * token.subbands[v_bnd_idx].width / 4;
            int v_y_count = 7 * token.subbands[v_bnd_idx].height / 16;

            v_pix_idx = v_pix_off + (v_y_start * w + v_x_start);

            // Variance is (sum of squares - sum^2 / n) / (n - 1). Samples 1, 2 and 3 give (14 - 36
            // / 3) / 2 = 1.
            for (int v_y = 0; v_y < v_y_count; v_y++) {
                for (int v_x = 0; v_x < v_x_count; v_x++) {
                    v_sum1 += pixels[v_pix_idx];
                    v_sum2 += pixels[v_pix_idx] * pixels[v_pix_idx];
                    v_pix_idx++;
                }

                // This skips the rest of the image row so the index lands on the window's first
                // column in the next row.
                v_pix_idx += w - v_x_count;
            }

            // Compute the variance.
            variances[v_bnd_idx] =
                    (v_sum2 - ((v_sum1 * v_sum1) / (v_x_count * v_y_count))) /
                            ((v_x_count * v_y_count) - 1.0f);

            // The sum of the first four variances decides below whether every band is measured in
            // full or only over its central window.
            f_var_sum += variances[v_bnd_idx];
        }

        // Below this sum, all 60 bands are recomputed over their whole area, which overwrites the
        // central-window values just stored for bands 0..3. At or above it, bands 0..3 keep their
        // central-window variances and only bands 4..59 are computed.
        if (f_var_sum < 20000.0) {
            // Compute the variance of each of the 60 subbands.
            for (int v_bnd_idx = 0; v_bnd_idx < 60; v_bnd_idx++) { // For each of the 60 subbands.
                // Compute the offset to the first pixel of the subband.
                v_pix_off = token.subbands[v_bnd_idx].y * w + token.subbands[v_bnd_idx].x;

                // The sum of pixel values for this subband.
                v_sum1 = 0.0f;

                // The sum of squared pixel values for this subband.
                v_sum2 = 0.0f;

                // Here the window is the whole band, so the full loop gives n = width * height.
                for (int v_y = 0; v_y < token.subbands[v_bnd_idx].height; v_y++) {
                    for (int v_x = 0; v_x < token.subbands[v_bnd_idx].width; v_x++) {
                        v_sum1 += pixels[v_pix_off];
                        v_sum2 += pixels[v_pix_off] * pixels[v_pix_off];
                        v_pix_off++;
                    }

                    // This moves to the band's first column in the next image row, since the band
                    // is a rectangle inside the full-width coefficient array.
                    v_pix_off += w - token.subbands[v_bnd_idx].width;
                }

                // Compute the variance.
                variances[v_bnd_idx] =
                        (float) ((v_sum2 - ((v_sum1 * v_sum1) / (token.subbands[v_bnd_idx].width * token.subbands[v_bnd_idx].height))) /
                                ((token.subbands[v_bnd_idx].width * token.subbands[v_bnd_idx].height) - 1.0));
            }
        } else {
            // Compute the variance of each of the remaining subbands, using the central region of each band.
            for (int v_bnd_idx = 4; v_bnd_idx < 60; v_bnd_idx++) { // For subbands 4 to 59.
                // Compute the offset to the first pixel of the subband.
                v_pix_off = token.subbands[v_bnd_idx].y * w + token.subbands[v_bnd_idx].x;

                // The sum of pixel values for this subband.
                v_sum1 = 0.0f;

                // The sum of squared pixel values for this subband.
                v_sum2 = 0.0f;

                // The same central window as for bands 0..3. A band narrower than 2 gives an
                // x_count of 0, so its window is empty.
                int v_x_start = token.subbands[v_bnd_idx].width / 8;
                int v_y_start = 9 * token.subbands[v_bnd_idx].height / 32;
                int v_x_count = 3 * token.subbands[v_bnd_idx].width / 4;
                int v_y_count = 7 * token.subbands[v_bnd_idx].height / 16;

                v_pix_idx = v_pix_off + (v_y_start * w + v_x_start);

                for (int v_y = 0; v_y < v_y_count; v_y++) {
                    for (int v_x = 0; v_x < v_x_count; v_x++) {
                        v_sum1 += pixels[v_pix_idx];
                        v_sum2 += pixels[v_pix_idx] * pixels[v_pix_idx];
                        v_pix_idx++;
                    }

                    v_pix_idx += w - v_x_count;
                }

                // Compute the variance.
                variances[v_bnd_idx] =
                        (float) ((v_sum2 - ((v_sum1 * v_sum1) / (v_x_count * v_y_count))) /
                                ((v_x_count * v_y_count) - 1.0));
            }
        }
        return variances;
    }
}
