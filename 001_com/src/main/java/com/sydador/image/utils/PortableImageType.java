/*
 * Lists the image colour types, each with its BufferedImage type id and bit depth, plus an
 * id-to-type map filled once when the enum loads.
 */
package com.sydador.image.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines image color types
 */
public enum PortableImageType
{
    TYPE_INT_RGB (1, 24),
    TYPE_INT_ARGB (2, 32),
    TYPE_INT_ARGB_PRE (3, 32),
    TYPE_INT_BGR (4, 24),
    TYPE_3BYTE_BGR (5, 24),
    TYPE_4BYTE_ABGR (6, 32),
    TYPE_4BYTE_ABGR_PRE (7, 32),
    TYPE_USHORT_565_RGB (8, 16),
    TYPE_USHORT_555_RGB (9, 16),
    TYPE_BYTE_GRAY (10, 8);

    private int id;
    private final int bpp;

    private static Map<Integer, PortableImageType> reverseMap = new HashMap<Integer,PortableImageType>();
    static {
        for (PortableImageType type : values()) {
            reverseMap.put(type.getId(), type);
        }
    }

    private PortableImageType(int id, int bpp) {
        this.id = id;
        this.bpp = bpp;
    }

    /** The id as defined in BufferedImage */
    public int getId() {
        return id;
    }

    /**
     *
     * @return the number of bits per pixel
     */
    public int getBitsPerPixel() {
        return bpp;
    }

    /**
     * Returns null for any id not listed, such as TYPE_CUSTOM (0) or TYPE_BYTE_BINARY; setImage
     * then leaves bitsPerPixel null.
     */
    public static PortableImageType fromId(Integer id) {
        return reverseMap.get(id);
    }
}
