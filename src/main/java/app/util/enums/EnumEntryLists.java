package app.util.enums;

import checks.ParameterChecks;

public abstract class EnumEntryLists {
    /**
     * Rejects a null array. The returned list wraps that array without copying it.
     */
    public static final EnumList enumEntries(Enum[] entries) {
        ParameterChecks.checkNotNull(entries, "entries");
        return new EnumEntryList(entries);
    }
}
