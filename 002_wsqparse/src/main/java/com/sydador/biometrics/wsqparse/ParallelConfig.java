/*
 * Runs a two-dimensional 9/7 wavelet transform by lifting: forward over all twenty tree nodes when
 * encoding, and inverse over a decode mode's nodes when reconstructing. decompose and reconstruct
 * each hand a LiftingPass to runBands. For each node, runBands lifts every row of the buffer into
 * a transposed scratch array, then lifts every column of that scratch array back into the buffer.
 * Large nodes have their rows and columns split across a fixed thread pool created for that call,
 * sized from the processor limit divided among concurrent calls, which are counted in a shared
 * counter. reconstruct falls back to convolution in WsqSynthesis when the filters are not 9 and 7
 * taps long or node 19 is under 6 samples on a side.
 */
package com.sydador.biometrics.wsqparse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

class ParallelConfig {

    /**
     * Upper bound on threads, shared by all concurrent runBands calls; it is set at class load
     * from the system property or the processor count, and is never below 1.
     */
    private static int maxThreads;
    /**
     * A node needs at least this many samples to be split across threads, and the scratch size
     * divided by it also caps the thread count.
     */
    private static int minPixelsPerThread;

    /**
     * Values below 1 are raised to 1, so every call is allowed at least one thread.
     */
    static void setNumLogicalProcessors(int tc) { maxThreads = Math.max(tc, 1); }
    /**
     * Clamped to 1 as well, which keeps the division in runBands from dividing by zero.
     */
    static void setMinPixelsPerThread(int px) { minPixelsPerThread = Math.max(px, 1); }

    static {
        // A missing or unparsable property keeps the processor count, because parseInt throws
        // before numThreads is reassigned and the exception is swallowed.
        int numThreads = Runtime.getRuntime().availableProcessors();
        try {
            String prop = System.getProperty("wsq.transform.numLogicalProcessors");
            if (prop != null) numThreads = Integer.parseInt(prop);
        } catch (Exception ignored) {}
        maxThreads = Math.max(numThreads, 1);

        // The default is 16383 samples, one less than 128 times 128, so a 128 by 128 node already
        // qualifies for threading.
        int minPx = 128 * 128 - 1;
        try {
            String prop = System.getProperty("wsq.transform.minPixelsPerThread");
            if (prop != null) minPx = Integer.parseInt(prop);
        } catch (Exception ignored) {}
        minPixelsPerThread = Math.max(minPx, 1);
    }

    /**
     * Number of runBands calls in progress across all threads; each call divides maxThreads by it
     * so that simultaneous transforms share the processors.
     */
    private static final AtomicInteger activeWorkers = new AtomicInteger(0);

    /**
     * subbands holds the image row-major with rows width long; width and height appear only in the
     * error messages, while the actual limits come from node 19. Scratch is subbands.length long,
     * so any node fits.
     */
    static void decompose(Token token, float[] subbands, int width, int height) throws WsqException {
        // forwardLift needs lines of 6 samples; node 19 holds the shortest ones.
        if (token.treeNodes[19].width < 6) {
            throw new WsqException(WsqExceptionCode.UNSUPPORTED_IMAGE_WIDTH, "Image width " + width + " is too small to encode");
        }
        if (token.treeNodes[19].height < 6) {
            throw new WsqException(WsqExceptionCode.UNSUPPORTED_IMAGE_HEIGHT, "Image height " + height + " is too small to encode");
        }
        runBands(token, bandIndices, subbands, subbands.length, width, forwardPass);
    }

    /**
     * Nodes are lifted in this order, 0 through 19, each reading the buffer as the previous node
     * left it.
     */
    private static final int[] bandIndices = new int[]{
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
    };

    /**
     * Position arithmetic and lifting kernel for one direction of the transform:
     * forwardPass runs the forward lifting, inversePass the inverse lifting.
     */
    private interface LiftingPass {
        // offsets of the two halves along the columns (uses the vertical flags)
        int columnLowOffset(int k, int height, int stride);
        int columnHighOffset(int k, int height, int stride);
        // offsets of the two halves along the rows (uses the horizontal flags)
        int rowLowOffset(int k, int width, int stride);
        int rowHighOffset(int k, int width, int stride);

        // processes one column
        void liftColumn(float[] buffer, float[] tmp, int index, int pos, int height, int lowLen, int highLen, int offset, int bufWidth);
        // processes one row
        void liftRow(float[] buffer, float[] tmp, int index, int pos, int height, int w0, int w1, int width);
    }

    /**
     * Forward offsets are scaled by the stride because outputs are written transposed. A row's
     * halves land in column-major scratch, where skipping width/2 columns means width/2*height
     * floats; a column's halves land in buffer rows that are bufWidth apart. With a zero flag the
     * low half comes first; otherwise the high half of floor(n/2) samples leads.
     */
    private static final LiftingPass forwardPass = new LiftingPass() {
        public int columnLowOffset(int k, int height, int stride) { return SubbandList.verticalFlags[k] == 0 ? 0 : height / 2 * stride; }
        public int columnHighOffset(int k, int height, int stride) { return SubbandList.verticalFlags[k] == 0 ? (height + 1) / 2 * stride : 0; }
        public int rowLowOffset(int k, int width, int stride) { return SubbandList.horizontalFlags[k] == 0 ? 0 : width / 2 * stride; }
        public int rowHighOffset(int k, int width, int stride) { return SubbandList.horizontalFlags[k] == 0 ? (width + 1) / 2 * stride : 0; }
        public void liftColumn(float[] buffer, float[] tmp, int index, int pos, int height, int lowLen, int highLen, int offset, int bufWidth) {
            forwardLift(tmp, pos, height, buffer, offset + index + lowLen, offset + index + highLen, bufWidth);
        }
        public void liftRow(float[] buffer, float[] tmp, int index, int pos, int height, int w0, int w1, int width) {
            forwardLift(buffer, pos, width, tmp, index + w0, index + w1, height);
        }
    };

    /**
     * Inverse offsets are plain sample counts because they index the input halves, which lie
     * contiguous within one buffer row or one scratch column; the stride argument is ignored.
     */
    private static final LiftingPass inversePass = new LiftingPass() {
        public int columnLowOffset(int k, int height, int stride) { return SubbandList.verticalFlags[k] == 0 ? 0 : height / 2; }
        public int columnHighOffset(int k, int height, int stride) { return SubbandList.verticalFlags[k] == 0 ? (height + 1) / 2 : 0; }
        public int rowLowOffset(int k, int width, int stride) { return SubbandList.horizontalFlags[k] == 0 ? 0 : width / 2; }
        public int rowHighOffset(int k, int width, int stride) { return SubbandList.horizontalFlags[k] == 0 ? (width + 1) / 2 : 0; }
        public void liftColumn(float[] buffer, float[] tmp, int index, int pos, int height, int lowLen, int highLen, int offset, int bufWidth) {
            inverseLift(tmp, pos + lowLen, pos + highLen, height, buffer, offset + index, bufWidth);
        }
        public void liftRow(float[] buffer, float[] tmp, int index, int pos, int height, int w0, int w1, int width) {
            inverseLift(buffer, pos + w0, pos + w1, width, tmp, index, height);
        }
    };

    /**
     * maxPosition sizes the scratch array, so it must be at least width*height of every node
     * processed. buffer is row-major with rows bufWidth long; scratch holds each node transposed,
     * with column j starting at j*height.
     */
    private static final void runBands(Token token, int[] subbandIndices, float[] buffer, int maxPosition, int bufWidth, LiftingPass pass)
            throws WsqException {
        float[] tmpBlock = new float[maxPosition];
        ExecutorService executor = null;
        List<Future<?>> futures = null;
        // The finally block balances this increment with a decrement, even when lifting throws.
        int activeCount = activeWorkers.incrementAndGet();
        try {
            int numThreads = 1;
            if (activeCount < maxThreads) {
                // Example: maxThreads 8, a second concurrent call (activeCount 2), scratch of
                // 250000 floats and the default threshold of 16383 give min(15, 4) = 4 threads.
                // Once activeCount reaches maxThreads, the call runs on one thread.
                numThreads = Math.max(Math.min(tmpBlock.length / minPixelsPerThread, maxThreads / activeCount), 1);
            }

            if (numThreads > 1) {
                // A new pool is created per call and shut down in finally; with one thread no pool
                // exists and every node takes the sequential branch.
                executor = Executors.newFixedThreadPool(numThreads);
                futures = new ArrayList<>(numThreads);
            }

            for (int k : subbandIndices) {
                SubbandList.Subband sub = token.treeNodes[k];
                int offset = sub.y * bufWidth + sub.x;
                // Row offsets use the node height as stride, which only the forward pass applies;
                // column offsets use the buffer width.
                int w0 = pass.rowLowOffset(k, sub.width, sub.height);
                int w1 = pass.rowHighOffset(k, sub.width, sub.height);
                int lowLen = pass.columnLowOffset(k, sub.height, bufWidth);
                int highLen = pass.columnHighOffset(k, sub.height, bufWidth);
                // Nodes smaller than the threshold run sequentially even when a pool exists.
                if (executor != null && sub.width * sub.height >= minPixelsPerThread) {
                    // rows, split into blocks of consecutive rows
                    final int blockSize = (sub.height + numThreads - 1) / numThreads;
                    int remaining = sub.height;
                    int lo = offset, hi = 0;
                    while (remaining > 0) {
                        // Each task captures its own block start in the buffer (i0) and its row
                        // range (j0 to j1), since lo and hi keep moving.
                        final int i0 = lo, j0 = hi, j1 = j0 + Math.min(remaining, blockSize);
                        final int h = sub.height, w = sub.width;
                        futures.add(executor.submit(new Runnable() {
                            public void run() {
                                for (int i = j0, pos = i0; i < j1; i++, pos += bufWidth) {
                                    pass.liftRow(buffer, tmpBlock, i, pos, h, w0, w1, w);
                                }
                            }
                        }));
                        int n = j1 - j0;
                        lo += n * bufWidth;
                        hi += n;
                        remaining -= n;
                    }
                    // All row tasks must finish before columns start, because the column pass
                    // reads the scratch values the row pass writes; get also rethrows a task
                    // failure as ExecutionException.
                    for (Future<?> f : futures) f.get();
                    // Cleared so the column pass waits only on its own futures.
                    futures.clear();

                    // columns, split into blocks of consecutive columns
                    final int blockSize2 = (sub.width + numThreads - 1) / numThreads;
                    remaining = sub.width;
                    // Columns are read from scratch, where each column takes sub.height
                    // consecutive floats, so lo advances by n*sub.height.
                    lo = 0;
                    hi = 0;
                    while (remaining > 0) {
                        final int i0 = lo, j0 = hi, j1 = j0 + Math.min(remaining, blockSize2);
                        final int h = sub.height;
                        futures.add(executor.submit(new Runnable() {
                            public void run() {
                                for (int i = j0, pos = i0; i < j1; i++, pos += h) {
                                    pass.liftColumn(buffer, tmpBlock, i, pos, h, lowLen, highLen, offset, bufWidth);
                                }
                            }
                        }));
                        int n = j1 - j0;
                        lo += n * sub.height;
                        hi += n;
                        remaining -= n;
                    }
                    for (Future<?> f : futures) f.get();
                } else {
                    // Sequential path: the same two passes in the same order, with rows stepping
                    // by bufWidth in the buffer and columns by sub.height in scratch.
                    for (int i = 0, pos = offset; i < sub.height; i++, pos += bufWidth) {
                        pass.liftRow(buffer, tmpBlock, i, pos, sub.height, w0, w1, sub.width);
                    }
                    for (int i = 0, pos = 0; i < sub.width; i++, pos += sub.height) {
                        pass.liftColumn(buffer, tmpBlock, i, pos, sub.height, lowLen, highLen, offset, bufWidth);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interruption and a failed task both end the transform with the same code; shutdown
            // in finally does not wait for tasks still running.
            throw new WsqException(WsqExceptionCode.INTERRUPTED_THREAD_ERROR, e);
        } catch (ExecutionException e) {
            throw new WsqException(WsqExceptionCode.INTERRUPTED_THREAD_ERROR, e);
        } finally {
            activeWorkers.decrementAndGet();
            if (executor != null) executor.shutdown();
        }
    }

    // --- lifting kernels ---

    // forwardLift: 9/7 lifting of len consecutive samples; low-pass results go to lowPos,
    // high-pass results to highPos, both advancing by n
    private static final void forwardLift(
            float[] x, int pos, int len,
            float[] y, int lowPos, int highPos, int n) {
        // Five samples are read up front to form the first low and high outputs, with the left
        // edge mirrored by doubling odd0 in even0. In total exactly len samples are read: 5 here,
        // 2 per loop pass, and one more in the even tail.
        float s0 = x[pos++];
        float s1 = x[pos++];
        float s2 = x[pos++];
        float s3 = x[pos++];
        float even = x[pos++];
        // The lifting steps alternate: odd samples are updated from their even neighbours, then
        // even from odd, then odd again, then even again. Finally low outputs are scaled by one
        // factor and high outputs by another.
        float odd0 = s1 + -1.5861343F * (s0 + s2);
        float odd = s3 + -1.5861343F * (s2 + even);
        float even0 = s0 + -0.052980117F * (odd0 + odd0);
        float evenUpd = s2 + -0.052980117F * (odd0 + odd);
        float oddUpd = odd0 + 0.8829111F * (even0 + evenUpd);
        y[lowPos] = (even0 + 0.44350687F * (oddUpd + oddUpd)) * 1.1496044F;
        int lowOut = lowPos + n;
        y[highPos] = oddUpd * 0.8698644F;
        int highOut = highPos + n;
        // The loop makes (len - 5) / 2 passes; len 8 gives 1 pass, reading samples 5 and 6, and
        // the even tail then reads sample 7.
        for (int i = (len - 5) / 2; i > 0; i--) {
            float prevOdd = odd;
            float prevEven = even;
            float prevEvenUpd = evenUpd;
            float prevOddUpd = oddUpd;
            float nextOdd = x[pos++];
            even = x[pos++];
            odd = nextOdd + -1.5861343F * (prevEven + even);
            evenUpd = prevEven + -0.052980117F * (prevOdd + odd);
            oddUpd = prevOdd + 0.8829111F * (prevEvenUpd + evenUpd);
            y[lowOut] = (prevEvenUpd + 0.44350687F * (prevOddUpd + oddUpd)) * 1.1496044F;
            lowOut += n;
            y[highOut] = oddUpd * 0.8698644F;
            highOut += n;
        }
        float lastEvenUpd = evenUpd;
        float lastOddUpd = oddUpd;
        // Even lengths end with one more odd sample, and the right edge is mirrored by doubling
        // even and tailEven. In both branches ceil(len/2) low and floor(len/2) high values come
        // out, such as 4 and 3 for len 7.
        if (len % 2 == 0) { // len is even
            float tailOdd = x[pos] + -1.5861343F * (even + even);
            float tailEven = even + -0.052980117F * (odd + tailOdd);
            float tailOddUpd = odd + 0.8829111F * (lastEvenUpd + tailEven);
            y[lowOut] = (lastEvenUpd + 0.44350687F * (lastOddUpd + tailOddUpd)) * 1.1496044F;
            int nextLow = lowOut + n;
            y[highOut] = tailOddUpd * 0.8698644F;
            int nextHigh = highOut + n;
            float endOddUpd = tailOdd + 0.8829111F * (tailEven + tailEven);
            y[nextLow] = (tailEven + 0.44350687F * (tailOddUpd + endOddUpd)) * 1.1496044F;
            y[nextHigh] = endOddUpd * 0.8698644F;
        } else {
            // Odd length: the last sample is even, and the edge is mirrored by doubling odd.
            float tailEven = even + -0.052980117F * (odd + odd);
            float tailOddUpd = odd + 0.8829111F * (lastEvenUpd + tailEven);
            y[lowOut] = (lastEvenUpd + 0.44350687F * (lastOddUpd + tailOddUpd)) * 1.1496044F;
            int nextLow = lowOut + n;
            y[highOut] = tailOddUpd * 0.8698644F;
            y[nextLow] = (tailEven + 0.44350687F * (tailOddUpd + tailOddUpd)) * 1.1496044F;
        }
    }

    // inverseLift: 9/7 inverse lifting; reads the low-pass half at lowPos and the high-pass
    // half at highPos, writes len interleaved samples starting at p1 with step n
    private static final void inverseLift(float[] x, int lowPos, int highPos, int len, float[] y, int p1, int n) {
        // Undoes forwardLift's scaling, since its two factors multiply to about 1, then runs the
        // lifting steps in reverse order with opposite signs. Three high and three low values are
        // read to produce the first two outputs.
        float high0 = x[highPos++] * 1.1496044F;
        float high1 = x[highPos++] * 1.1496044F;
        float high = x[highPos++] * 1.1496044F;
        float even0 = x[lowPos++] * 0.8698644F - 0.44350687F * (high0 + high0);
        float even1 = x[lowPos++] * 0.8698644F - 0.44350687F * (high0 + high1);
        float even = x[lowPos++] * 0.8698644F - 0.44350687F * (high1 + high);
        float odd0 = high0 - 0.8829111F * (even0 + even1);
        float odd = high1 - 0.8829111F * (even1 + even);
        float out0 = even0 - -0.052980117F * (odd0 + odd0);
        float evenOut = even1 - -0.052980117F * (odd0 + odd);
        y[p1] = out0;
        int pos = p1 + n;
        y[pos] = odd0 - -1.5861343F * (out0 + evenOut);
        pos += n;
        // Each pass reads one low and one high value and writes two interleaved samples; len 8
        // gives 1 pass, for 2 + 2 + 4 = 8 outputs.
        for (int i = (len - 6) / 2; i > 0; i--) {
            float prevEven = even;
            float prevHigh = high;
            float prevOdd = odd;
            float prevEvenOut = evenOut;
            high = x[highPos++] * 1.1496044F;
            even = x[lowPos++] * 0.8698644F - 0.44350687F * (prevHigh + high);
            odd = prevHigh - 0.8829111F * (prevEven + even);
            evenOut = prevEven - -0.052980117F * (prevOdd + odd);
            y[pos] = prevEvenOut;
            pos += n;
            y[pos] = prevOdd - -1.5861343F * (prevEvenOut + evenOut);
            pos += n;
        }
        float lastOdd = odd;
        float lastEvenOut = evenOut;
        // Even length: four more outputs come from values already read, with the right edge
        // mirrored by doubling even and tailEven.
        if (len % 2 == 0) { // len is even
            float tailOdd = high - 0.8829111F * (even + even);
            float tailEven = even - -0.052980117F * (lastOdd + tailOdd);
            y[pos] = lastEvenOut;
            pos += n;
            y[pos] = lastOdd - -1.5861343F * (lastEvenOut + tailEven);
            pos += n;
            y[pos] = tailEven;
            y[pos + n] = tailOdd - -1.5861343F * (tailEven + tailEven);
        } else {
            // Odd length: one extra low value is read, so ceil(len/2) low and floor(len/2) high
            // values are consumed in all, and five more outputs are written.
            float tailEven = x[lowPos] * 0.8698644F - 0.44350687F * (high + high);
            float tailOdd = high - 0.8829111F * (even + tailEven);
            float evenOutNext = even - -0.052980117F * (lastOdd + tailOdd);
            y[pos] = lastEvenOut;
            pos += n;
            y[pos] = lastOdd - -1.5861343F * (lastEvenOut + evenOutNext);
            pos += n;
            float lastEven = tailEven - -0.052980117F * (tailOdd + tailOdd);
            y[pos] = evenOutNext;
            pos += n;
            y[pos] = tailOdd - -1.5861343F * (evenOutNext + lastEven);
            y[pos + n] = lastEven;
        }
    }

    // reconstruct subbands; 9/7 filters with a large enough last subband use the lifting path
    static final void reconstruct(Token token, WsqDecoderJava.DecodeMode decodeMode) throws WsqException {
        // Node 19 being at least 6 on each side meets the six input values inverseLift reads
        // before its loop; otherwise, or for other filter lengths, convolution takes over.
        if (token.transformTable.lowFilterLength == 9 && token.transformTable.highFilterLength == 7
                && token.treeNodes[19].width >= 6 && token.treeNodes[19].height >= 6) {
            // reconstruct subbands
            int[] subbandIndices = decodeMode.getSubbands();
            SubbandList.Subband lastSubband = token.treeNodes[decodeMode.getLastSubband()];
            // Scratch is sized to the decode mode's last node, so every node processed must be no
            // larger than it.
            int maxPosition = lastSubband.width * lastSubband.height;
            // imageData rows are the header width long.
            runBands(token, subbandIndices, token.imageData, maxPosition, token.header.getWidth(), inversePass);
        } else {
            WsqSynthesis.applyFilters(token, token.header.getWidth(), decodeMode);
        }
    }
}
