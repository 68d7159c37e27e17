/*
 * Holds six static int fields, each equal to the number in its own name.
 */
package app.ids;

public abstract class StringIds {
    public static int string2131951620 = 2131951620;
    public static int string2131952104 = 2131952104;
    public static int string2131952256 = 2131952256;
    public static int string2131952268 = 2131952268;
    public static int string2131952269 = 2131952269;
    public static int string2131952494 = 2131952494;
}
