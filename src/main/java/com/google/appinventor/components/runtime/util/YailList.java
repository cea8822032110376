/*
 * Wraps an Object array in a Kawa FVector; because the constructor is private, the factories are
 * the only way to build one.
 */
package com.google.appinventor.components.runtime.util;

import gnu.lists.FVector;

import java.util.List;

/** A list that Java reads as a java.util.List and Kawa as a vector. */
public class YailList extends FVector<Object> {

  private YailList(Object[] items) {
    super(items);
  }

  public static YailList makeList(Object[] items) {
    return new YailList(items);
  }

  public static YailList makeList(List items) {
    // The List is first copied with toArray, so later changes to the List are not seen.
    return new YailList(items.toArray());
  }

  public static YailList makeEmptyList() {
    return new YailList(new Object[0]);
  }
}
