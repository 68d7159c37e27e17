/*
 * Holds static int fields whose values match the numbers in their names, listed in ascending order
 * with gaps, for example no field for 2131558401 or 2131558404.
 */
package app.ids;

public abstract class LayoutIds {
    public static int layout2131558400 = 2131558400;
    public static int layout2131558402 = 2131558402;
    public static int layout2131558403 = 2131558403;
    public static int layout2131558405 = 2131558405;
    public static int layout2131558411 = 2131558411;
    public static int layout2131558412 = 2131558412;
    public static int layout2131558413 = 2131558413;
    public static int layout2131558414 = 2131558414;
    public static int layout2131558415 = 2131558415;
    public static int layout2131558416 = 2131558416;
    public static int layout2131558417 = 2131558417;
    public static int layout2131558418 = 2131558418;
    public static int layout2131558419 = 2131558419;
    public static int layout2131558421 = 2131558421;
    public static int layout2131558422 = 2131558422;
    public static int layout2131558423 = 2131558423;
    public static int layout2131558427 = 2131558427;
    /**
     * The last field jumps well past the rest of the run, but like the others its value is simply
     * the number in its name.
     */
    public static int layout2131558548 = 2131558548;
}
