/*
 * A callback that receives the permission's name, with true for granted and false for denied.
 */
package com.google.appinventor.components.runtime;

/** Told whether the user granted a permission that was asked. */
public interface PermissionResultHandler {
  void HandlePermissionResponse(String permission, boolean granted);
}
