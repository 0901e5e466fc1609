package com.fenrelio.smart;

import android.hardware.SensorManager;

/**
 * SensorManager.getRotationMatrixFromVector for rotation vectors of any length: some devices
 * report more than the four values the platform call accepts, so only the first four are used.
 */
final class RotationMath {

    private RotationMath() {
    }

    static void getRotationMatrixFromVector(float[] rotationMatrix, float[] rotationVector) {
        if (rotationVector.length > 4) {
            float[] truncated = new float[4];
            System.arraycopy(rotationVector, 0, truncated, 0, 4);
            SensorManager.getRotationMatrixFromVector(rotationMatrix, truncated);
        } else {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
        }
    }
}
