package com.pelnelio.utils;

/**
 * Image dimension VO
 *
 * @desp Image dimension
 */
public final class ImageDimension {
    /**
     * Max of width
     */
    public static final int MAX_WIDTH = 4096;

    /**
     * Max of height
     */
    public static final int MAX_HEIGHT = 4096;

    /**
     * Min of Width
     */
    public static final int MIN_WIDTH = 320;

    /**
     * Min of Height
     */
    public static final int MIN_HEIGHT = 320;

    /**
     * Min of Width that image process algorithm required
     */
    public static final int MIN_WIDTH_ALGO_REQUIRED = 32;

    /**
     * Min of Height that image process algorithm required
     */
    public static final int MIN_HEIGHT_ALGO_REQUIRED = 32;

    /**
     * Image width
     */
    public int width;

    /**
     * Image height
     */
    public int height;
}
