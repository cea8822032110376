package com.google.appinventor.components.runtime;

/** A component on a screen. */
public interface Component {
}
