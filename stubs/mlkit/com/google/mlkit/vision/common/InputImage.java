/*
 * Stand-in for ML Kit's InputImage (ML Kit is not served here): the stand-in FaceDetector has no
 * model to read a camera frame with, so nothing of the frame is kept.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    public static InputImage fromMediaImage(Image mediaImage, int rotationDegrees) {
        return new InputImage();
    }
}
