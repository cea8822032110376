package com.google.appinventor.components.annotations;

/** Marks a property that the designer sets. */
public @interface DesignerProperty {
  String defaultValue() default "";

  String editorType() default "string";
}
