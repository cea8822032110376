/*
 * Wraps a TensorFlow Lite Interpreter as a nonvisible component. LoadModelFile builds the
 * interpreter from a mapped model file, sets modelLoaded and posts ModelFileLoaded to the UI
 * thread. Most functions report OnError with code -1 until that flag is set. Input and output
 * tensors live in two TreeMaps keyed by integer index: FeedInputTensor and PrepareOutputTensor
 * fill them, and the Reset functions clear them. RunInference hands the component to an
 * InferenceThread, and tensorsToArray and tensorsToMap turn those maps into plain data.
 */
package com.google.appinventor.components.runtime;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.runtime.util.FileUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.tensorflow.lite.Interpreter;

public class TensorFlowLite extends AndroidNonvisibleComponent {

  /**
   * Null until LoadModelFile succeeds; each later load closes it and replaces it.
   */
  Interpreter interpreter;

  /**
   * Maps autoboxed Integer indexes to Tensor values; the TreeMap keeps keys in ascending order.
   */
  TreeMap inputTensors = new TreeMap();

  TreeMap outputTensors = new TreeMap();

  /**
   * Gates the feed, fetch, index-lookup and inference functions; true only after an interpreter
   * was built without an exception.
   */
  private boolean modelLoaded = false;

  public TensorFlowLite(ComponentContainer container) {
    super(container.$form());
  }

  // Places each tensor's data at the slot given by its integer key.
  static Object[] tensorsToArray(TreeMap tensors) {
    // The array length is the entry count, so keys are expected to run without gaps from 0; for
    // example, keys 0 and 1 fill a two-slot array.
    Object[] tensorArray = new Object[tensors.size()];
    Iterator entries = tensors.entrySet().iterator();

    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry) entries.next();
      Integer key = (Integer) entry.getKey();
      Tensor value = (Tensor) entry.getValue();
      tensorArray[key] = value.data;
    }

    return tensorArray;
  }

  private void runInferenceInBackground() {
    // Starts a new thread on each call and returns without waiting for it.
    new InferenceThread(this).start();
  }

  static Map tensorsToMap(TreeMap tensors) {
    // Keeps the same Integer keys but swaps each Tensor for its data; a HashMap holds no key
    // order.
    Map tensorMap = new HashMap();
    Iterator entries = tensors.entrySet().iterator();

    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry) entries.next();
      tensorMap.put(entry.getKey(), ((Tensor) entry.getValue()).data);
    }

    return tensorMap;
  }

  @SimpleFunction
  public void FeedInputTensor(int index, Tensor input) {
    if (!this.modelLoaded) {
      OnError("FeedInputTensor", -1, "TensorFlowLite 还未加载模型文件");
      return;
    }
    // A later feed at the same index replaces the earlier tensor.
    this.inputTensors.put(index, input);
  }

  @SimpleFunction
  public Tensor FetchOutputTensor(int index) {
    // Stays null when no model is loaded or no tensor was prepared at that index.
    Tensor tensor = null;
    if (!this.modelLoaded) {
      OnError("FetchOutputTensor", -1, "TensorFlowLite 还未加载模型文件");
    } else {
       tensor = (Tensor) this.outputTensors.get(index);
    }
    return tensor;
  }

  @SimpleFunction
  public int GetInputIndex(String name) {
    int index = -1;
    if (!this.modelLoaded) {
      OnError("GetInputIndex", -1, "TensorFlowLite 还未加载模型文件");
    } else {
      index = this.interpreter.getInputIndex(name);
    }
    return index;
  }

  @SimpleFunction
  public int GetOutputIndex(String name) {
    int index = -1;
    if (!this.modelLoaded) {
      OnError("GetOutputIndex", -1, "TensorFlowLite 还未加载模型文件");
    } else {
      index = this.interpreter.getOutputIndex(name);
    }
    return index;
  }

  @SimpleEvent
  public void InferenceCompleted() {
    EventDispatcher.dispatchEvent(this, "InferenceCompleted");
  }

  @SimpleFunction
  public void LoadModelFile(String modelFile) {
    // Closing and clearing the flag first means a failed load leaves the component unloaded rather
    // than on the old model.
    if (this.interpreter != null) {
      this.interpreter.close();
      this.interpreter = null;
      this.modelLoaded = false;
    }
    try {
      // Any exception from mapping or building is caught below and reported with code -2, leaving
      // interpreter null.
      this.interpreter =
          new Interpreter(FileUtil.mapFile(this.form, modelFile));
      this.modelLoaded = true;
      // The ModelFileLoaded event is raised through a runnable on the UI thread.
      this.form.runOnUiThread(new ModelFileLoadedRunnable(this));
    } catch (Exception e) {
      OnError("LoadModelFile", -2, "TensorFlowLite 加载模型文件失败：" + e.getMessage());
    }
  }

  @SimpleEvent
  public void ModelFileLoaded() {
    EventDispatcher.dispatchEvent(this, "ModelFileLoaded");
  }

  @SimpleEvent
  public void OnError(String caller, int code, String message) {
    this.form.dispatchOnErrorEvent(this, caller, code, message);
  }

  @SimpleFunction
  public void PrepareOutputTensor(int index, String type, YailList shape) {
    // Not gated by modelLoaded, so output slots can be prepared before a model loads; an existing
    // tensor at the index is replaced.
    this.outputTensors.put(index, new Tensor(type, shape));
  }

  @SimpleFunction
  public void ResetInputTensors() {
    this.inputTensors.clear();
  }

  @SimpleFunction
  public void ResetOutputTensors() {
    this.outputTensors.clear();
  }

  @SimpleFunction
  public void RunInference() {
    if (!this.modelLoaded) {
      OnError("RunInference", -1, "TensorFlowLite 还未加载模型文件");
    } else {
      runInferenceInBackground();
    }
  }
}
