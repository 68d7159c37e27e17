/*
 * Wraps one string and returns it as a JSObject with a single "result" key.
 */
package app.plugin.result;

import com.getcapacitor.JSObject;

import results.CallResult;

import org.json.JSONObject;

public class StringResult implements CallResult {
    private final String value;

    public StringResult(String value) {
        this.value = value;
    }

    @Override
    public JSObject toJSObject() {
        JSObject response = new JSObject();
        // A null value becomes JSONObject.NULL, so the key still appears, holding JSON null.
        response.put("result", value == null ? JSONObject.NULL : value);
        return response;
    }
}
