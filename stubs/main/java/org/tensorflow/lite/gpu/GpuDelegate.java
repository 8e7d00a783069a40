/* Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow.lite.gpu): there is no GPU here. */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public GpuDelegate(Options options) {
    }

    public void close() {
    }

    public static class Options {
    }
}
