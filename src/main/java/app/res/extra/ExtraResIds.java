/*
 * Holds one static int field set to 2131558462.
 */
package app.res.extra;

public abstract class ExtraResIds {
    public static int extraLayoutId = 2131558462;
}
