/*
 * Holds static int fields, each equal to the number in its own name, grouped in an abstract holder
 * class that is never instantiated.
 */
package app.ids;

/**
 * The fields are plain static, not final, so every reference compiles to a field read, and an
 * assignment to one is seen by every later reader.
 */
public abstract class IdIds {
    public static int id2131362348 = 2131362348;
    public static int id2131362349 = 2131362349;
    public static int id2131362364 = 2131362364;
    public static int id2131362365 = 2131362365;
    public static int id2131362366 = 2131362366;
    public static int id2131362369 = 2131362369;
    /**
     * Declaration order is not numeric: the six fields above hold larger values than every field
     * from here on, so nothing should rely on position.
     */
    public static int id2131361846 = 2131361846;
    public static int id2131361847 = 2131361847;
    public static int id2131361848 = 2131361848;
    public static int id2131361851 = 2131361851;
    public static int id2131361852 = 2131361852;
    public static int id2131361854 = 2131361854;
    public static int id2131361858 = 2131361858;
    public static int id2131361860 = 2131361860;
    public static int id2131361861 = 2131361861;
    public static int id2131361869 = 2131361869;
    public static int id2131361907 = 2131361907;
    public static int id2131361936 = 2131361936;
    public static int id2131361937 = 2131361937;
    public static int id2131361946 = 2131361946;
    public static int id2131361947 = 2131361947;
    public static int id2131361953 = 2131361953;
    public static int id2131362081 = 2131362081;
    public static int id2131362152 = 2131362152;
    public static int id2131362234 = 2131362234;
    public static int id2131362269 = 2131362269;
    public static int id2131362270 = 2131362270;
    public static int id2131362271 = 2131362271;
    public static int id2131362288 = 2131362288;
    public static int id2131362301 = 2131362301;
    public static int id2131362306 = 2131362306;
    public static int id2131362325 = 2131362325;
}
