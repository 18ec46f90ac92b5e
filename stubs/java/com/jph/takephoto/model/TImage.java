/*
 * Small stand-in for the TakePhoto library (com.jph.takephoto.model.TImage), which can't be had
 * from a package registry.
 */
package com.jph.takephoto.model;

/**
 * 一张取到的图片。The stand-in does not compress, so the compress path is the original file.
 */
public class TImage {

    private final String originalPath;
    private final String compressPath;

    private TImage(String originalPath, String compressPath) {
        this.originalPath = originalPath;
        this.compressPath = compressPath;
    }

    public static TImage of(String path) {
        return new TImage(path, path);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
