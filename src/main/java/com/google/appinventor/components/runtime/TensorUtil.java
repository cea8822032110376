/*
 * Converts between Tensor objects and App Inventor values. The CreateTensor functions build
 * tensors from an image file, a base64-encoded image, or raw file bytes. Images are decoded to
 * bitmaps, then packed by bitmapToByteBuffer as shape {1, height, width, 3} RGB bytes.
 * TensorToYailList turns a one-dimensional primitive array into a list, and GetTopNIndexAndValue
 * ranks elements with IndexValueComparator. External paths require READ_EXTERNAL_STORAGE to be
 * asserted before reading.
 */
package com.google.appinventor.components.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.runtime.util.FileUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TensorUtil extends AndroidNonvisibleComponent {

  public TensorUtil(ComponentContainer container) {
    super(container.$form());
  }

  @SimpleFunction
  public static YailList GetTopNIndexAndValue(Tensor tensor, int topN) {
    Object array;
    // Buffer-backed data is read through its backing array.
    if (tensor.data instanceof Buffer) {
        array = ((Buffer) tensor.data).array();
    } else {
        array = tensor.data;
    }
    int len = Array.getLength(array);
    // Unwrap a leading batch dimension of size one.
    if (len == 1) {
        // For example, float[1][1001] becomes float[1001] with len 1001.
        array = Array.get(array, 0);
        len = Array.getLength(array);
    }

    YailList[] pairs = new YailList[len];
    for (int i = 0; i < len; i++) {
        Object obj = Array.get(array, i);
        // Bytes are read as unsigned values.
        if (obj.getClass() == Byte.class) {
            // For example, the byte -1 becomes 255.
            obj = ((Byte) obj).byteValue() & 255;
        }
        // Pairs of 1-based index and value.
        pairs[i] = YailList.makeList(new Object[]{i + 1, obj});
    }
    // After sorting with IndexValueComparator, only the first topN pairs are kept.
    Arrays.sort(pairs,new IndexValueComparator());
    return YailList.makeList(Arrays.copyOf(pairs,topN));
  }

  @SimpleFunction
  public static YailList TensorToYailList(Tensor tensor) {
    // Stays null for any array class other than the four matched below, such as double[] or nested
    // arrays.
    YailList result = null;
    if (tensor != null && tensor.data != null) {
      Object array = tensor.data instanceof Buffer ? ((Buffer) tensor.data).array() : tensor.data;

      // Only exact one-dimensional classes match; for example, float[1][10] is not float[].
      if (array.getClass() == byte[].class) {
        result = YailList.makeList(boxed(array));
      } else if (array.getClass() == int[].class) {
        result = YailList.makeList(boxed(array));
      } else if (array.getClass() == long[].class) {
        result = YailList.makeList(boxed(array));
      } else if (array.getClass() == float[].class) {
        result = YailList.makeList(boxed(array));
      }
    } else {
      return YailList.makeEmptyList();
    }
    return result;
  }

  // The numbers of a primitive array, boxed.
  private static Object[] boxed(Object array) {
    Object[] numbers = new Object[Array.getLength(array)];
    for (int i = 0; i < numbers.length; i++) {
      // Array.get boxes each element; for example, int[]{3, 4} yields Integer 3 and Integer 4.
      numbers[i] = Array.get(array, i);
    }
    return numbers;
  }

  private Tensor createTensorFromBytes(byte[] bytes, int width, int height) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    // Dimensions are ordered batch, height, width, channels.
    long[] dim = {1L, height, width, 3L};
    return new Tensor(dim, bitmapToByteBuffer(bitmap, width, height, 3));
  }

  // Writes the RGB bytes of each pixel into a direct buffer.
  private static ByteBuffer bitmapToByteBuffer(Bitmap bitmap, int width, int height, int channel) {
    if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
      // A filter value of false scales without bilinear filtering.
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
    }
    // Capacity is one byte per channel per pixel; for example, 224 by 224 by 3 gives 150528 bytes.
    ByteBuffer buffer = ByteBuffer.allocateDirect((width * height) * channel);
    // The order only affects multi-byte access; the single-byte puts below are unaffected.
    buffer.order(ByteOrder.nativeOrder());

    int[] pixels = new int[width * height];
    // The stride is the bitmap width, which equals width after scaling.
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, width, height);
    for (int pixel : pixels) {
      // Pixels are ARGB ints, so bits 16 to 23 hold red, 8 to 15 green and 0 to 7 blue, and alpha
      // is dropped; for example, 0xFF336699 writes 0x33, 0x66, 0x99.
      buffer.put((byte) ((pixel >> 16) & 255));
      buffer.put((byte) ((pixel >> 8) & 255));
      buffer.put((byte) ((pixel >> 0) & 255));
    }
    return buffer;
  }

  @SimpleFunction
  public Tensor CreateTensorFromBase64Image(String base64, int width, int height) {
    return createTensorFromBytes(Base64.decode(base64, Base64.DEFAULT), width, height);
  }

  @SimpleFunction
  @UsesPermissions
  public Tensor CreateTensorFromFile(String path) throws IOException {
    if (MediaUtil.isExternalFile(path)) {
          // The permission is asserted only for external paths; asset and private files skip this
          // check.
          this.form.assertPermission("android.permission.READ_EXTERNAL_STORAGE");
    }
    byte[] file = FileUtil.readFile(form, path);
    // The whole file becomes one row; for example, a 100-byte file gives shape {1, 100} with data
    // byte[1][100].
    return new Tensor(new long[]{1, file.length}, new byte[][]{file});
  }

  @SimpleFunction
  @UsesPermissions
  public Tensor CreateTensorFromImage(String path, int width, int height) throws IOException {
    if (MediaUtil.isExternalFile(path)) {
          this.form.assertPermission("android.permission.READ_EXTERNAL_STORAGE");
    }
    long[] dim = {1, height, width,3};
    // The bitmap keeps its own size here; bitmapToByteBuffer scales it when it differs from width
    // and height.
    Bitmap bitmap = MediaUtil.getBitmapDrawable(this.form, path).getBitmap();
    return new Tensor(dim, bitmapToByteBuffer(bitmap, width, height, 3));
  }

}
