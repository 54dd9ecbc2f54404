/*
 * Passes an update4j configuration and archive update options straight to the library's update
 * call and returns its result unchanged.
 */
package com.belvilio.launcher;

import org.update4j.Configuration;
import org.update4j.UpdateOptions;
import org.update4j.UpdateResult;

public final class UpdateBridge {

    /**
     * Private, so no instances can be made from outside the class.
     */
    private UpdateBridge() {}

    public static UpdateResult updateWithArchive(Configuration config,
                                                 UpdateOptions.ArchiveUpdateOptions options) {
        return config.update(options);
    }
}
