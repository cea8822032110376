/*
 * Reports a denied permission for a component call when run on the form.
 */
package com.google.appinventor.components.runtime;

class FormErrorRunnable implements Runnable {

  final Form form; final Component component;
  final String functionName;
  final String permissionName;

  FormErrorRunnable(Form form, Component component, String functionName, String permissionName) {
    this.form = form;
    this.component = component;
    this.functionName = functionName;
    this.permissionName = permissionName;
  }

  @Override
  public void run() {
    // PermissionDenied is asked first; only when it returns false does the form fall back to its
    // general error event, passing the permission's simplified name.
    if (!form.PermissionDenied(
        component, functionName, permissionName)) {
      // 908: permission denied
      form.dispatchErrorOccurredEvent(component, functionName,
          908, Form.simplePermissionName(permissionName));
    }
  }
}
