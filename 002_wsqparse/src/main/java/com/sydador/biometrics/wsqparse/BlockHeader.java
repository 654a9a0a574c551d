/*
 * Holds a block header: writeTo emits the SOB marker, a 16-bit length and one type byte, while
 * readFrom reads only the length and the type, so its caller must already have consumed the
 * marker.
 */
package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class BlockHeader {
    final int type;
    final int length;

    /**
     * The value 3 matches the bytes writeTo emits after the marker: two for the length and one for
     * the type.
     */
    BlockHeader(int type) {
        this.length = 3;
        this.type = type;
    }

    private BlockHeader(int type, int length) {
        this.length = length;
        this.type = type;
    }

    final void writeTo(DataOutput output) throws IOException {
        //  Write the SOB marker.
        output.writeShort(WsqMarker.SOB_WSQ.code);
        //  Write length.
        output.writeShort(length);
        //  Write table/block identifier.
        output.writeByte(type & 0xff);
    }

    final static BlockHeader readFrom(DataInput input) throws IOException {
        int len = input.readUnsignedShort();
        int type = input.readUnsignedByte();
        return new BlockHeader(type, len);
    }
}
