/*
 * Checks the user agent that DefaultUserAgentPublisher, resolved from a ComponentRuntime, builds
 * from registered LibraryVersion entries: each entry appears as name/version, with spaces between
 * entries, and the result is empty when none are registered.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

import java.util.Collections;

public class UserAgentTest {

    @Test
    public void publishesEveryRegisteredVersionAsNameSlashVersion() {
        // Runnable::run runs the executor's tasks on the calling thread.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                DefaultUserAgentPublisher.component(),
                Component.intoSet(LibraryVersion.create("fire-core", "19.3.0"), LibraryVersion.class),
                Component.intoSet(LibraryVersion.create("fire-android", "30"), LibraryVersion.class));
        String ua = runtime.get(UserAgentPublisher.class).getUserAgent();
        // Both orders are accepted because the test does not rely on the order of the set of
        // versions.
        assertTrue(ua.equals("fire-core/19.3.0 fire-android/30") || ua.equals("fire-android/30 fire-core/19.3.0"));
    }

    @Test
    public void publishesEmptyStringWhenNothingIsRegistered() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(), DefaultUserAgentPublisher.component());
        // With no LibraryVersion in the runtime, the publisher returns an empty string.
        assertEquals("", runtime.get(UserAgentPublisher.class).getUserAgent());
    }
}
