package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The frame header follows SOF: length, black point, white point, height, width, then mean and
 * rScale as exponent/mantissa pairs, then filter id and software number. The length 17 counts its
 * own 2 bytes plus the 15 after it. readHeader expects the marker consumed and skips the length
 * unchecked.
 */
class WsqHeaderIo {
    /**
     * @param input input
     * @return image header information
     * @throws java.io.IOException exception
     */
    static WsqHeader readHeader(DataInput input) throws IOException {
        /* Frame Header length */
        input.readUnsignedShort();

        /* 8 bit */
        short p = (short) input.readUnsignedByte();
        /* 8 bit */
        short r = (short) input.readUnsignedByte();
        /* 16 bit */
        int h = input.readUnsignedShort();
        /* 16 bit */
        int w = input.readUnsignedShort();


        /* exponent of the mean */
        final int mExp = input.readUnsignedByte();
        /* mantissa of the mean */
        final int mMan = input.readUnsignedShort();
        /* Compute floating point mean */
        float m = MathUtil.divideByPowerOfTen(mMan, mExp);

        /* exponent of the standard deviation */
        final int rExp = input.readUnsignedByte();
        /* mantissa of the standard deviation (as an un-signed integer) */
        final int rMan = input.readUnsignedShort();
        /* Compute floating point standard deviation */
        float rScale = MathUtil.divideByPowerOfTen(rMan, rExp);

        /* 8 bit wavelet filter identifier */
        short dW = (short) input.readUnsignedByte();
        /* 16 bit software implementation number */
        int swImpNum = input.readUnsignedShort();

        // Fields are returned as read, with no range checks. For example, mantissa 12340 with
        // exponent 2 gives a mean of 123.4.
        return new WsqHeader(p, r, h, w, m, rScale, dW, swImpNum);
    }

    /**
     * @param wsqImage output
     * @param width    output width
     * @param height   output height
     * @param mean     mean
     * @param stdDev   standard deviation
     * @throws IOException exception
     */
    final static void writeHeader(DataOutput wsqImage, int width,
                                  int height, float mean, float stdDev) throws IOException {

        //  Write the SOF marker.
        wsqImage.writeShort(WsqMarker.SOF_WSQ.code);
        //  Write the header length.
        wsqImage.writeShort(17);
        //  Write black point.
        wsqImage.writeByte(0);
        //  Write white point.
        wsqImage.writeByte(255);
        //  Write height.
        wsqImage.writeShort(height);
        //  Write width.
        wsqImage.writeShort(width);
        //  Write mean
        int mShift = 0;
        int mScale = 0;

        float mMean = mean;
        // For a positive value below 0xFFFF, multiplies by 10 until it reaches 0xFFFF. For
        // example, 123.4 runs three times, reaching 123400. A zero mean writes exponent 0 and
        // mantissa 0.
        if (mMean != 0) {
            while (mMean < 0xFFFF) {
                mShift++;
                mMean *= 10;
            }
            // Steps back one power of ten so the mantissa fits 16 bits: 123400 / 10 gives 12340
            // with exponent 2.
            mShift--;
            mScale = (int) Math.round(mMean / 10.0);
        }
        wsqImage.writeByte(mShift & 0xff);
        wsqImage.writeShort(mScale);
        //  Write std dev
        int rShift = 0;
        int rScale = 0;
        float mStdDev = stdDev;
        // Same scaling as the mean, giving the rScale pair that readHeader divides back.
        if (mStdDev != 0) {
            while (mStdDev < 0xFFFF) {
                rShift++;
                mStdDev *= 10;
            }
            rShift--;
            rScale = (int) Math.round(mStdDev / 10.0);
        }
        // writeByte keeps only the low 8 bits, so no mask is needed.
        wsqImage.writeByte(rShift);
        wsqImage.writeShort(rScale);
        //  Write wavelet filter.
        wsqImage.writeByte(2);
        //  Write software implementation number
        wsqImage.writeShort(WsqEncoderJava.SOFTWARE_IMPLEMENTATION_NUMBER);
    }
}
