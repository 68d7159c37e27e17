/*
 * Wraps a non-null enum constant array in an EnumEntryList, after a Kotlin null check on the
 * argument.
 */
package app.util.enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public abstract class EnumEntryLists {
    public static final EnumEntries enumEntries(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        return new EnumEntryList(entries);
    }
}
