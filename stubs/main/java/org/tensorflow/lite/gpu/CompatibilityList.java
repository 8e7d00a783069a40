/*
 * Stand-in for TensorFlow Lite's GPU compatibility list (org.tensorflow.lite.gpu): this machine
 * has no GPU, so no delegate is supported.
 */
package org.tensorflow.lite.gpu;

public class CompatibilityList {
    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    public GpuDelegate.Options getBestOptionsForThisDevice() {
        return new GpuDelegate.Options();
    }
}
