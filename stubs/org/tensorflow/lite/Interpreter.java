/*
 * Stand-in for the TensorFlow Lite interpreter, whose engine is Android's native library that no
 * JVM here loads. It reads the model with the TFLite schema classes (a file that is no model fails
 * to load), answers input and output indices from the model's own tensor names, and runs as an
 * identity engine: output i gets the values of input i.
 */
package org.tensorflow.lite;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.SubGraph;

public class Interpreter implements AutoCloseable {
  private final SubGraph graph;

  public Interpreter(ByteBuffer model) {
    if (!Model.ModelBufferHasIdentifier(model)) {
      throw new IllegalArgumentException("not a TensorFlow Lite model");
    }
    graph = Model.getRootAsModel(model).subgraphs(0);
  }

  public int getInputIndex(String name) {
    for (int i = 0; i < graph.inputsLength(); i++) {
      if (name.equals(graph.tensors(graph.inputs(i)).name())) {
        return i;
      }
    }
    throw new IllegalArgumentException("no input named " + name);
  }

  public int getOutputIndex(String name) {
    for (int i = 0; i < graph.outputsLength(); i++) {
      if (name.equals(graph.tensors(graph.outputs(i)).name())) {
        return i;
      }
    }
    throw new IllegalArgumentException("no output named " + name);
  }

  /**
   * Unlike the real Interpreter, which rejects empty inputs or outputs and mismatched shapes or
   * types with IllegalArgumentException, this copies only what fits and leaves the rest of an
   * output untouched.
   */
  public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
    for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
      List<Number> values = new ArrayList<Number>();
      flatten(inputs[output.getKey()], values);
      fill(output.getValue(), values, 0);
    }
  }

  private static void flatten(Object data, List<Number> values) {
    if (data instanceof ByteBuffer) {
      ByteBuffer bytes = ((ByteBuffer) data).duplicate();
      bytes.rewind();
      while (bytes.hasRemaining()) {
        values.add(bytes.get());
      }
    } else if (data.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(data); i++) {
        flatten(Array.get(data, i), values);
      }
    } else {
      values.add((Number) data);
    }
  }

  /** Writes values from next on into the array; returns where the next one is. */
  private static int fill(Object array, List<Number> values, int next) {
    Class<?> type = array.getClass().getComponentType();
    for (int i = 0; i < Array.getLength(array) && next < values.size(); i++) {
      if (type.isArray()) {
        next = fill(Array.get(array, i), values, next);
      } else {
        Number value = values.get(next++);
        Array.set(array, i, type == byte.class ? (Object) value.byteValue() : type == int.class
            ? (Object) value.intValue() : type == long.class ? (Object) value.longValue()
            : (Object) value.floatValue());
      }
    }
    return next;
  }

  /**
   * Does nothing here, while the real Interpreter frees its native engine and refuses later calls.
   */
  public void close() {
  }
}
