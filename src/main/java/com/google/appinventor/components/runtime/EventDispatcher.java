package com.google.appinventor.components.runtime;

import gnu.mapping.Procedure;

import java.util.HashMap;
import java.util.Map;

/** Hands a component's events to the handlers that pushed code registered. */
public class EventDispatcher {
  private static final Map<Component, Map<String, Procedure>> handlers =
      new HashMap<Component, Map<String, Procedure>>();

  private EventDispatcher() {
  }

  /** Registers handler for the component's event; pushed code calls it. */
  public static synchronized void registerEvent(Component component, String eventName,
      Procedure handler) {
    Map<String, Procedure> events = handlers.get(component);
    if (events == null) {
      events = new HashMap<String, Procedure>();
      handlers.put(component, events);
    }
    events.put(eventName, handler);
  }

  static synchronized void clearHandlers() {
    handlers.clear();
  }

  /** Runs the handler of the event with its arguments; true when one ran. */
  public static boolean dispatchEvent(Component component, String eventName, Object... args) {
    Procedure handler;
    synchronized (EventDispatcher.class) {
      Map<String, Procedure> events = handlers.get(component);
      handler = events == null ? null : events.get(eventName);
    }
    if (handler == null) {
      return false;
    }
    try {
      handler.applyN(args);
    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
    return true;
  }
}
