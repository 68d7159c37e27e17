package app.util.enums;

import java.util.List;

/** The constants of one enum type, as a list. */
public interface EnumList<E extends Enum<E>> extends List<E> {
}
