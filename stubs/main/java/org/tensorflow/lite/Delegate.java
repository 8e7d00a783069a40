/* Stand-in for TensorFlow Lite's Delegate interface (org.tensorflow.lite), see Interpreter. */
package org.tensorflow.lite;

public interface Delegate {
}
