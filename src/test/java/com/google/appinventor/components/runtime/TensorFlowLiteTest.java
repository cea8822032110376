/*
 * Builds TensorFlow Lite models in code and tests two things. The first is TensorFlowLite's load,
 * feed, run and fetch cycle with the events it fires. The second is TensorUtil's conversion of
 * files, images and typed arrays into tensors and back into lists. The model is one subgraph with
 * no operators, holding an input and an output tensor of shape [1,12]. A 2x2 PNG supplies the
 * input, so each expected value can be traced to a pixel channel.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.appinventor.components.runtime.util.YailList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;

@RunWith(RobolectricTestRunner.class)
public class TensorFlowLiteTest {
  /**
   * Shape [1,12] matches the 12 bytes of a 2x2 RGB image, so the image input fits.
   */
  static TensorT tensor(String name) {
    TensorT tensor = new TensorT();
    tensor.setName(name);
    tensor.setShape(new int[]{1, 12});
    return tensor;
  }

  /** A 2x2 PNG: red-ish, black, white, blue. */
  static byte[] png() {
    Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    bitmap.setPixel(0, 0, Color.rgb(200, 10, 30));
    bitmap.setPixel(1, 0, Color.BLACK);
    bitmap.setPixel(0, 1, Color.WHITE);
    bitmap.setPixel(1, 1, Color.rgb(0, 0, 150));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // PNG is lossless, so decoding it gives back these exact channel values.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    return png.toByteArray();
  }

  static Object[] list(YailList list) {
    return list.toArray();
  }

  @Test
  public void loadFeedRunFetch() throws Exception {
    Form form = CoreTest.form();
    TensorFlowLite tflite = new TensorFlowLite(form);
    List<Object[]> events = new ArrayList<Object[]>();
    for (String event : new String[]{"OnError", "ModelFileLoaded", "InferenceCompleted"}) {
      final String name = event;
      EventDispatcher.registerEvent(tflite, event, new gnu.mapping.ProcedureN() {
        public Object applyN(Object[] args) {
          // Events without arguments keep only their name; otherwise the second argument is kept,
          // which for OnError carries the codes -1 and -2 checked below.
          events.add(args.length == 0 ? new Object[]{name} : new Object[]{name, args[1]});
          return null;
        }
      });
    }
    // With no model loaded, a name lookup gives -1.
    assertEquals(-1, tflite.GetInputIndex("in"));
    // Eight bytes that are not a valid model; with the valid model loaded next, three events are
    // expected in all: two OnError, then ModelFileLoaded.
    Files.write(new File(form.getFilesDir(), "none.tflite").toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
    tflite.LoadModelFile("none.tflite");
    SubGraphT graph = new SubGraphT();
    graph.setTensors(new TensorT[]{tensor("in"), tensor("out")});
    graph.setInputs(new int[]{0});
    graph.setOutputs(new int[]{1});
    ModelT model = new ModelT();
    model.setSubgraphs(new SubGraphT[]{graph});
    // Input and output are tensors 0 and 1, yet both lookups return 0, because each tensor is the
    // first entry in its own list.
    Files.write(new File(form.getFilesDir(), "m.tflite").toPath(), model.serializeToBinary());
    tflite.LoadModelFile("m.tflite");
    ReplFormTest.await(() -> events.size() == 3);
    assertEquals(Arrays.asList("OnError", -1, "OnError", -2, "ModelFileLoaded"),
        Arrays.asList(events.get(0)[0], events.get(0)[1], events.get(1)[0], events.get(1)[1],
            events.get(2)[0]));
    assertEquals(0, tflite.GetInputIndex("in"));
    assertEquals(0, tflite.GetOutputIndex("out"));

    TensorUtil util = new TensorUtil(form);
    Files.write(new File(form.getFilesDir(), "p.png").toPath(), png());
    // The 2x2 image becomes 12 bytes in RGB order with alpha dropped: 200,10,30, 0,0,0,
    // 255,255,255, 0,0,150.
    tflite.FeedInputTensor(0, util.CreateTensorFromImage("p.png", 2, 2));
    // Output 0 is declared uint8 with shape [1,12], matching the input's byte count.
    tflite.PrepareOutputTensor(0, "uint8", YailList.makeList(new Object[]{1, 12}));
    tflite.RunInference();
    ReplFormTest.await(() -> events.size() == 4);
    // Asks for 13 of 12 values. Entries are [index, value] sorted by value with indices counted
    // from 1. The first 255 reported is index 7, and 200 at index 1 ranks fourth after the three
    // 255s. 150 at index 12 ranks fifth, and the thirteenth entry is null.
    YailList top = TensorUtil.GetTopNIndexAndValue(tflite.FetchOutputTensor(0), 13);
    assertArrayEquals(new Object[]{7, 255}, list((YailList) top.get(0)));
    assertArrayEquals(new Object[]{1, 200}, list((YailList) top.get(3)));
    assertArrayEquals(new Object[]{12, 150}, list((YailList) top.get(4)));
    assertNull(top.get(12));
  }

  @Test
  public void tensorsFromFilesAndLists() throws Exception {
    Form form = CoreTest.form();
    TensorUtil util = new TensorUtil(form);
    Files.write(new File(form.getFilesDir(), "f.bin").toPath(), new byte[]{4, 5});
    // A file tensor's data is a byte[][] whose first row holds the file's bytes.
    assertArrayEquals(new byte[]{4, 5}, ((byte[][]) util.CreateTensorFromFile("f.bin").data)[0]);
    ByteBuffer rgb = (ByteBuffer) util.CreateTensorFromBase64Image(
        Base64.encodeToString(png(), Base64.DEFAULT), 2, 2).data;
    byte[] bytes = new byte[12];
    // Rewound before reading so the 12 bytes are taken from the start, whatever the buffer's
    // position.
    rgb.rewind();
    rgb.get(bytes);
    // 255 reads back as -1 in signed bytes; the layout is the same as the image tensor above.
    assertArrayEquals(new byte[]{(byte) 200, 10, 30, 0, 0, 0, -1, -1, -1, 0, 0, (byte) 150}, bytes);

    // Each element type keeps its own Java box in the list: Byte, Integer, Long and Float.
    assertArrayEquals(new Object[]{(byte) 1, (byte) 2},
        list(TensorUtil.TensorToYailList(new Tensor(new long[]{2}, new byte[]{1, 2}))));
    assertArrayEquals(new Object[]{3, 4},
        list(TensorUtil.TensorToYailList(new Tensor(new long[]{2}, new int[]{3, 4}))));
    assertArrayEquals(new Object[]{5L},
        list(TensorUtil.TensorToYailList(new Tensor(new long[]{1}, new long[]{5}))));
    assertArrayEquals(new Object[]{0.5f},
        list(TensorUtil.TensorToYailList(new Tensor(new long[]{1}, new float[]{0.5f}))));
  }
}
