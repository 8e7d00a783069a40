/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow.lite), whose native library does not
 * load on this JVM. It runs "models" that are small text tables of linear weights, one output
 * element each, read from the model buffer it is handed. The format, one statement a line, '#'
 * starting a comment:
 *
 *   input tokens              the first input is an int[]: feature k = how often token id k occurs
 *   input uint8               the first input is a ByteBuffer of RGB bytes
 *   input float LOW HIGH      the first input is a ByteBuffer of RGB floats ranging LOW..HIGH
 *   OUT ELEM BIAS [F:W ...]   output OUT, flat element ELEM = BIAS + sum of W x feature F
 *
 * For pictures the features are the mean of each colour channel scaled to 0..1: 0 red, 1 green,
 * 2 blue. Elements that no line names stay 0; int outputs take the value rounded.
 */
package org.tensorflow.lite;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    private String mInputType = "tokens";
    private float mLow = 0f;
    private float mHigh = 1f;
    private final Map<Integer, Map<Integer, float[]>> mRows = new HashMap<>();

    public Interpreter(ByteBuffer model) {
        this(model, null);
    }

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer copy = model.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            int comment = line.indexOf('#');
            String[] parts = (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            if ("input".equals(parts[0])) {
                mInputType = parts[1];
                if (parts.length > 3) {
                    mLow = Float.parseFloat(parts[2]);
                    mHigh = Float.parseFloat(parts[3]);
                }
                continue;
            }
            // row = {bias, feature, weight, feature, weight, ...}
            float[] row = new float[1 + 2 * (parts.length - 3)];
            row[0] = Float.parseFloat(parts[2]);
            for (int i = 3; i < parts.length; i++) {
                String[] term = parts[i].split(":");
                row[2 * i - 5] = Float.parseFloat(term[0]);
                row[2 * i - 4] = Float.parseFloat(term[1]);
            }
            mRows.computeIfAbsent(Integer.parseInt(parts[0]), k -> new HashMap<>())
                    .put(Integer.parseInt(parts[1]), row);
        }
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        Map<Integer, Float> features = features(inputs[0]);
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            Map<Integer, float[]> rows = mRows.getOrDefault(output.getKey(), Collections.emptyMap());
            List<Object> leaves = new ArrayList<>();
            collectLeaves(output.getValue(), leaves);
            int element = 0;
            for (Object leaf : leaves) {
                for (int i = 0; i < Array.getLength(leaf); i++, element++) {
                    float[] row = rows.get(element);
                    float value = 0f;
                    if (row != null) {
                        value = row[0];
                        for (int t = 1; t < row.length; t += 2) {
                            value += row[t + 1] * features.getOrDefault((int) row[t], 0f);
                        }
                    }
                    if (leaf instanceof int[]) {
                        ((int[]) leaf)[i] = Math.round(value);
                    } else {
                        ((float[]) leaf)[i] = value;
                    }
                }
            }
        }
    }

    private Map<Integer, Float> features(Object input) {
        Map<Integer, Float> features = new HashMap<>();
        if ("tokens".equals(mInputType)) {
            for (int id : (int[]) input) {
                features.merge(id, 1f, Float::sum);
            }
            return features;
        }
        ByteBuffer buffer = (ByteBuffer) input;
        boolean floats = "float".equals(mInputType);
        int values = buffer.capacity() / (floats ? 4 : 1);
        float[] sums = new float[3];
        for (int i = 0; i < values; i++) {
            float value = floats ? (buffer.getFloat(4 * i) - mLow) / (mHigh - mLow)
                    : (buffer.get(i) & 0xFF) / 255f;
            sums[i % 3] += value;
        }
        for (int channel = 0; channel < 3; channel++) {
            features.put(channel, sums[channel] / (values / 3));
        }
        return features;
    }

    private static void collectLeaves(Object array, List<Object> leaves) {
        if (array instanceof float[] || array instanceof int[]) {
            leaves.add(array);
            return;
        }
        for (int i = 0; i < Array.getLength(array); i++) {
            collectLeaves(Array.get(array, i), leaves);
        }
    }

    @Override
    public void close() {
        mRows.clear();
    }

    /** Stand-in for the interpreter's options: the thread count and delegates change nothing here. */
    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
