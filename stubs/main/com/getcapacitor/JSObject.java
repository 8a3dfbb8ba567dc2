// Stand-in for Capacitor's Android runtime (see README): a JSON object for the web page whose put
// returns itself.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (final JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return this;
  }
}
