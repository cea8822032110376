package com.google.appinventor.components.runtime;

import com.google.appinventor.components.runtime.util.YailList;

import java.util.Comparator;

/** Orders [index, value] pairs by value, highest first. */
class IndexValueComparator implements Comparator<YailList> {

  @Override
  public int compare(YailList a, YailList b) {
    return Double.compare(((Number) b.get(1)).doubleValue(), ((Number) a.get(1)).doubleValue());
  }
}
