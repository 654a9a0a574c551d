/*
 * Enumerates the two-byte segment markers of a WSQ stream, each starting with 0xFF, and maps raw
 * 16-bit values back to them. Named sets group the markers allowed at a given point of parsing.
 * readExpected reads one marker and rejects both unknown codes and known codes outside the allowed
 * set, each with its own exception code.
 */
package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum WsqMarker {
    /**
     * Start of image
     */
    SOI_WSQ(0xFFA0),

    /**
     * End of image
     */
    EOI_WSQ(0xFFA1),

    /**
     * Start of frame
     */
    SOF_WSQ(0xFFA2),

    /**
     * Start of block
     */
    SOB_WSQ(0xFFA3),

    /**
     * Tables - discrete wavelet decomposition trees
     */
    DTT_WSQ(0xFFA4),

    /**
     * Tables - quantization parameters
     */
    DQT_WSQ(0xFFA5),

    /**
     * Tables - Huffman table specifications
     */
    DHT_WSQ(0xFFA6),

    /**
     * Tables - Defines the restart interval for the scanned data.
     */
    DRT_WSQ(0xFFA7),

    /**
     * comment segment
     */
    COM_WSQ(0xFFA8),

    // Restart marker values.

    /**
     * restart marker
     */
    RST_0_WSQ(0xFFB0),

    /**
     * restart marker
     */
    RST_1_WSQ(0xFFB1),

    /**
     * restart marker
     */
    RST_2_WSQ(0xFFB2),

    /**
     * restart marker
     */
    RST_3_WSQ(0xFFB3),

    /**
     * restart marker
     */
    RST_4_WSQ(0xFFB4),

    /**
     * restart marker
     */
    RST_5_WSQ(0xFFB5),

    /**
     * restart marker
     */
    RST_6_WSQ(0xFFB6),

    /**
     * restart marker
     */
    RST_7_WSQ(0xFFB7);

    /**
     * The full 16-bit value as read or written big-endian in the stream; for example, 0xFFA6
     * precedes a Huffman table segment.
     */
    final int code;

    static EnumSet<WsqMarker> soiSet = EnumSet.of(
            SOI_WSQ
    );

    /**
     * Table, frame and comment markers; neither SOB nor EOI is in this set.
     */
    static EnumSet<WsqMarker> headerSet = EnumSet.of(
            DTT_WSQ,
            DQT_WSQ,
            DHT_WSQ,
            SOF_WSQ,
            COM_WSQ
    );

    /**
     * The Huffman block decoder reads markers from this set, handling table and comment segments
     * until SOB starts a block or EOI ends the image. SOF, DRT and the restart markers raise an
     * exception here.
     */
    static EnumSet<WsqMarker> blockSet = EnumSet.of(
            DTT_WSQ,
            DQT_WSQ,
            DHT_WSQ,
            SOB_WSQ,
            COM_WSQ,
            EOI_WSQ
    );

    static EnumSet<WsqMarker> allMarkers = EnumSet.allOf(WsqMarker.class);

    static EnumSet<WsqMarker> restartMarkers = EnumSet.of(
            RST_0_WSQ,
            RST_1_WSQ,
            RST_2_WSQ,
            RST_3_WSQ,
            RST_4_WSQ,
            RST_5_WSQ,
            RST_6_WSQ,
            RST_7_WSQ
    );

    /**
     * Reverse index from code to constant, built once at class initialisation and wrapped
     * read-only.
     */
    private static final Map<Integer, WsqMarker> byCode;

    static {
        Map<Integer, WsqMarker> temp = new HashMap<Integer, WsqMarker>(WsqMarker.values().length);
        for (WsqMarker m : WsqMarker.values()) {
            temp.put(m.code, m);
        }
        byCode = Collections.unmodifiableMap(temp);
    }

    /**
     * Throws for any value that is not one of the listed codes, such as 0xFFA9, so callers never
     * receive null.
     */
    static WsqMarker fromCode(int code) throws WsqException {
        WsqMarker result = byCode.get(code);
        if (result == null) {
            throw new WsqException(WsqExceptionCode.MISSING_MARKER, "Unknown WSQ Marker value: " + Integer.toHexString(code));
        }
        return result;
    }

    private WsqMarker(int code) {
        this.code = code;
    }

    /**
     * Maps each marker to the exception code that reports it as out of place, so errors name the
     * specific marker found.
     */
    static WsqExceptionCode toUnexpectedExceptionCode(WsqMarker m) {
        switch (m) {
            case SOI_WSQ:
                return WsqExceptionCode.UNEXPECTED_SOI_MARKER;
            case EOI_WSQ:
                return WsqExceptionCode.UNEXPECTED_EOI_MARKER;
            case SOF_WSQ:
                return WsqExceptionCode.UNEXPECTED_SOF_MARKER;
            case SOB_WSQ:
                return WsqExceptionCode.UNEXPECTED_SOB_MARKER;
            case DTT_WSQ:
                return WsqExceptionCode.UNEXPECTED_DTT_MARKER;
            case DQT_WSQ:
                return WsqExceptionCode.UNEXPECTED_DQT_MARKER;
            case DHT_WSQ:
                return WsqExceptionCode.UNEXPECTED_DHT_MARKER;
            case DRT_WSQ:
                return WsqExceptionCode.UNEXPECTED_DRT_MARKER;
            case COM_WSQ:
                return WsqExceptionCode.UNEXPECTED_COM_MARKER;
            case RST_0_WSQ:
                return WsqExceptionCode.UNEXPECTED_RST_0_MARKER;
            case RST_1_WSQ:
                return WsqExceptionCode.UNEXPECTED_RST_1_MARKER;
            case RST_2_WSQ:
                return WsqExceptionCode.UNEXPECTED_RST_2_MARKER;
            case RST_3_WSQ:
                return WsqExceptionCode.UNEXPECTED_RST_3_MARKER;
            case RST_4_WSQ:
                return WsqExceptionCode.UNEXPECTED_RST_4_MARKER;
            case RST_5_WSQ:
                return WsqExceptionCode.UNEXPECTED_RST_5_MARKER;
            case RST_6_WSQ:
                return WsqExceptionCode.UNEXPECTED_RST_6_MARKER;
            case RST_7_WSQ:
                return WsqExceptionCode.UNEXPECTED_RST_7_MARKER;
            default:
                return WsqExceptionCode.NO_EXCEPTION;
        }
    }

    /**
     * Consumes exactly two bytes. An unknown code fails in fromCode with MISSING_MARKER, while a
     * known marker outside included fails with that marker's own code; for example, reading 0xFFA2
     * against blockSet raises UNEXPECTED_SOF_MARKER.
     */
    static WsqMarker readExpected(DataInput input, EnumSet<WsqMarker> included) throws IOException, WsqException {
        int code = input.readUnsignedShort();
        WsqMarker found = fromCode(code);
        if (!included.contains(found)) {
            WsqExceptionCode exCode = toUnexpectedExceptionCode(found);
            throw new WsqException(exCode, "Found marker " + Integer.toHexString(code) + " when expecting one of " + included.toString());
        }
        return found;
    }
}
