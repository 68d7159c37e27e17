/*
 * Has a single abstract method, so implementations can be lambdas.
 */
package results;

import com.getcapacitor.JSObject;

/** A plugin call's result, turned into the object the call resolves with. */
public interface CallResult {
    JSObject toJSObject();
}
