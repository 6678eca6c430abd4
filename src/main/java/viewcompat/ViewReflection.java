package viewcompat;

import java.lang.reflect.Field;

/**
 * Keeps View members found by reflection, so each is looked up only once.
 */
public final class ViewReflection {
    /** A View field found by reflection, or null until one has been looked up. */
    public static Field cachedField;
}
