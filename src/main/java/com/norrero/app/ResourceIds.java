/*
 * Holds five public static, non-final int fields, each preset to a fixed id constant.
 */
package com.norrero.app;

/**
 * Resource ids.
 */
public abstract class ResourceIds {
    public static int fifthResId = 0x7f080107;
    public static int firstResId = 0x7f080108;
    public static int fourthResId = 0x7f080109;
    public static int secondResId = 0x7f08010a;
    public static int thirdResId = 0x7f08010d;
}
