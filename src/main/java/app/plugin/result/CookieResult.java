/*
 * Turns a raw map of cookies into a JSObject shaped as {"cookies": {key: value, ...}}.
 */
package app.plugin.result;

import com.getcapacitor.JSObject;

import results.CallResult;

import java.util.Map;
import java.util.Set;

public class CookieResult implements CallResult {
    private final Map cookies;

    public CookieResult(Map cookies) {
        this.cookies = cookies;
    }

    @Override
    public JSObject toJSObject() {
        JSObject cookiesJSObject = new JSObject();
        // The raw map forces casts here: a key or value that is not a String throws
        // ClassCastException.
        for (Map.Entry cookie : (Set<Map.Entry>) cookies.entrySet()) {
            cookiesJSObject.put( (String) cookie.getKey(), (String) cookie.getValue());
        }
        JSObject response = new JSObject();
        response.put("cookies", cookiesJSObject);
        return response;
    }
}
