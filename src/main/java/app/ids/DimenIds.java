/*
 * Holds nine static int fields, each set to the number in its own name; being non-final, they are
 * read at run time rather than inlined into callers.
 */
package app.ids;

public abstract class DimenIds {
    public static int dimen2131165206 = 2131165206;
    public static int dimen2131165207 = 2131165207;
    public static int dimen2131165243 = 2131165243;
    public static int dimen2131165244 = 2131165244;
    public static int dimen2131165245 = 2131165245;
    public static int dimen2131166255 = 2131166255;
    public static int dimen2131166256 = 2131166256;
    public static int dimen2131166258 = 2131166258;
    public static int dimen2131166259 = 2131166259;
}
