/*
 * Small stand-in for the TakePhoto library (com.jph.takephoto.model.TResult), which can't be had
 * from a package registry.
 */
package com.jph.takephoto.model;

import java.util.ArrayList;

/**
 * 取图结果
 */
public class TResult {

    private final ArrayList<TImage> images = new ArrayList<TImage>();

    private TResult() {
    }

    /**
     * A result holding the one image; a null image (a failed take) gives an empty list.
     */
    public static TResult of(TImage image) {
        TResult result = new TResult();
        if (image != null) {
            result.images.add(image);
        }
        return result;
    }

    public ArrayList<TImage> getImages() {
        return images;
    }
}
