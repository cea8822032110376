/*
 * Holds a model tensor's data, either as a Java array built from a type name and shape, or as data
 * passed in as it is.
 */
package com.google.appinventor.components.runtime;

import com.google.appinventor.components.runtime.util.YailList;

import java.lang.reflect.Array;

/** A tensor's data: an array of its type and shape, or a buffer. */
public class Tensor {
  final Object data;

  /** Allocates an array of the type (uint8, int32, int64 or float32) and shape. */
  public Tensor(String type, YailList shape) {
    int[] dims = new int[shape.size()];
    for (int i = 0; i < dims.length; i++) {
      // Each shape entry must be a Number, and it is truncated to an int.
      dims[i] = ((Number) shape.get(i)).intValue();
    }
    // uint8 uses Java's signed byte, so 200 is stored as -56; any other type name throws
    // IllegalArgumentException.
    Class<?> element = type.equals("uint8") ? byte.class : type.equals("int32") ? int.class
        : type.equals("int64") ? long.class : type.equals("float32") ? float.class : null;
    if (element == null) {
      throw new IllegalArgumentException("不支持的张量类型：" + type);
    }
    // Example: float32 with shape (1, 224, 224, 3) gives a float[1][224][224][3].
    this.data = Array.newInstance(element, dims);
  }

  public Tensor(long[] shape, Object data) {
    // The shape is not kept; data is stored exactly as given.
    this.data = data;
  }
}
