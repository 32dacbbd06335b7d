/*
 * Stand-in for ML Kit's InputImage (ML Kit is not served here): it only holds the camera frame and
 * its rotation, for the stand-in FaceDetector.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image mediaImage, int rotationDegrees) {
        return new InputImage(mediaImage, rotationDegrees);
    }
}
