/*
 * Holds integer constants, each field's value equal to the number in its own name. Every value
 * here also occurs as an element of some MiscIds array; all but 2130969898 sit in
 * MiscIds.styleable16842839Of127, and 2130969898 is element 4 of styleable16842752Of5.
 */
package app.ids;

/**
 * The class is abstract and has only static fields, so it acts purely as a holder and is never
 * instantiated. The fields are not final, so they are not compile-time constants: each reference
 * is a field read at run time, and an assignment anywhere changes the value for every later
 * reader.
 */
public abstract class AttrIds {
    public static int attr2130969032 = 2130969032;
    public static int attr2130969226 = 2130969226;
    public static int attr2130969382 = 2130969382;
    public static int attr2130969383 = 2130969383;
    public static int attr2130969570 = 2130969570;
    public static int attr2130969614 = 2130969614;
    public static int attr2130969616 = 2130969616;
    public static int attr2130969656 = 2130969656;
    public static int attr2130969725 = 2130969725;
    public static int attr2130969898 = 2130969898;
    public static int attr2130969948 = 2130969948;
    public static int attr2130969949 = 2130969949;
    public static int attr2130968580 = 2130968580;
    public static int attr2130968581 = 2130968581;
    public static int attr2130968583 = 2130968583;
    public static int attr2130968587 = 2130968587;
    public static int attr2130968588 = 2130968588;
    public static int attr2130968602 = 2130968602;
    public static int attr2130968606 = 2130968606;
    public static int attr2130968609 = 2130968609;
    public static int attr2130968610 = 2130968610;
    public static int attr2130968620 = 2130968620;
    public static int attr2130968621 = 2130968621;
    public static int attr2130968622 = 2130968622;
    public static int attr2130968642 = 2130968642;
    public static int attr2130968738 = 2130968738;
    public static int attr2130968767 = 2130968767;
    public static int attr2130968778 = 2130968778;
    public static int attr2130968837 = 2130968837;
    public static int attr2130968839 = 2130968839;
    public static int attr2130968843 = 2130968843;
    public static int attr2130968844 = 2130968844;
    public static int attr2130968845 = 2130968845;
    public static int attr2130968846 = 2130968846;
    public static int attr2130968872 = 2130968872;
    public static int attr2130968896 = 2130968896;
    public static int attr2130968997 = 2130968997;
    public static int attr2130969026 = 2130969026;
}
