/*
 * Starts the installed payload jar in the current process through update4j, once the channel
 * policy reports a version for it. The jar is the only classpath entry, and its metadata is read
 * from the file itself.
 */
package com.belvilio.launcher

import java.nio.file.Path

import org.update4j.Configuration
import org.update4j.FileMetadata
import org.update4j.service.DefaultLauncher

object InstalledApplication {
    fun launch(policy: ChannelPolicy, jar: Path) {
        require(policy.payloadVersion(jar) != null) { "No installed application" }
        val thread = Thread.currentThread()
        // The caller's context class loader is saved so the finally block can put it back, even
        // when launch throws.
        val previous = thread.contextClassLoader
        try {
            // Launch the installed payload with the platform class loader as context loader.
            thread.contextClassLoader = ClassLoader.getPlatformClassLoader()
            Configuration.builder()
            .property("default.launcher.main.class", "ui.MainKt")
            .file(FileMetadata.readFrom(jar).uri(jar.toUri()).path(jar).classpath())
            .build().launch(DefaultLauncher())
        } finally { thread.contextClassLoader = previous }
    }
}
