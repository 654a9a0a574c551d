package com.sydador.image.utils;

import com.sydador.biometrics.imageparse.ImageParseException;

import java.io.InputStream;

/**
 * Responsible for creating platform-specific PortableImage objects.
 */
public class PortableImageFactory {
    /**
     * The choice of platform is made once, when the class loads, from the java.runtime.name
     * property; if that property is not set, this line throws and the class fails to initialise.
     */
    public static final boolean ANDROID = System.getProperty("java.runtime.name").toLowerCase().startsWith("android");

    /**
     * Creates a new PortableImage instance based on the operating environment.
     */
    public static PortableImage<?> create(int width, int height, PortableImageType portableType) {
        if(ANDROID) {
            return new PortableAndroidImage(width, height, portableType);
        } else {
            return new PortableBufferedImage(width, height, portableType);
        }
    }

    /**
     * Creates a new PortableImage instance based on the operating environment.
     */
    @SuppressWarnings("unchecked")
    public static <T> PortableImage<T> create(int width, int height, PortableImageType portableType, Class<T> clazz) {
        if(ANDROID) {
            return (PortableImage<T>) new PortableAndroidImage(width, height, portableType);
        } else {
            return (PortableImage<T>) new PortableBufferedImage(width, height, portableType);
        }
    }

    /**
     * Creates a new PortableImage instance based on the operating environment.
     *
     * @throws ImageParseException
     */
    public static PortableImage<?> create(InputStream in, int width, int height, ImageFormat format) throws ImageParseException {
        if(ANDROID) {
            return new PortableAndroidImage(in, width, height, format);
        } else {
            return new PortableBufferedImage(in, width, height, format);
        }
    }

    /**
     * Creates a new PortableImage instance based on the operating environment.
     *
     * @throws ImageParseException
     */
    @SuppressWarnings("unchecked")
    public static <T> PortableImage<T> create(InputStream in, int width, int height, ImageFormat format, Class<T> clazz) throws ImageParseException {
        if(ANDROID) {
            return (PortableImage<T>) new PortableAndroidImage(in, width, height, format);
        } else {
            return (PortableImage<T>) new PortableBufferedImage(in, width, height, format);
        }
    }

    /**
     * Creates a new PortableImage instance based on the operating environment.
     *
     * @throws ImageParseException
     */
    public static PortableImage<?> create(InputStream in, int width, int height, ImageFormat format, boolean thumbnail) throws ImageParseException {
        if(ANDROID) {
            return new PortableAndroidImage(in, width, height, format, thumbnail);
        } else {
            return new PortableBufferedImage(in, width, height, format, thumbnail);
        }
    }

    /**
     * Creates a new PortableImage instance based on the operating environment.
     *
     * @throws ImageParseException
     */
    @SuppressWarnings("unchecked")
	public static <T> PortableImage<T> create(InputStream in, int width, int height, ImageFormat format, boolean thumbnail, Class<T> clazz) throws ImageParseException {
        if(ANDROID) {
            return (PortableImage<T>) new PortableAndroidImage(in, width, height, format, thumbnail);
        } else {
            return (PortableImage<T>) new PortableBufferedImage(in, width, height, format, thumbnail);
        }
    }
}
