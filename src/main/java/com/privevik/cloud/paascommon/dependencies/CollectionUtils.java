package com.privevik.cloud.paascommon.dependencies;

import java.util.Collection;

public abstract class CollectionUtils {

    /**
     * Return {@code true} if the supplied Collection is {@code null} or empty.
     * Otherwise, return {@code false}.
     * @param collection the Collection to check
     * @return whether the given Collection is empty
     */
    public static boolean isEmpty(Collection collection) {
        // The null test comes first, and || short-circuits, so isEmpty is never called on null.
        return (collection == null || collection.isEmpty());
    }
}
