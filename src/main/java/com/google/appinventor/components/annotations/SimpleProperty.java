package com.google.appinventor.components.annotations;

/** Marker for the component model. */
public @interface SimpleProperty {
}
