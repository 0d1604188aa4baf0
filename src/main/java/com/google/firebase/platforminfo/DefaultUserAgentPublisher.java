/*
 * Builds a user-agent string of library-name/version pairs. The pairs from the injected set are
 * joined once, at construction. The pairs in the global registrar are appended again on every
 * call, after one space. component() registers the publisher with the component framework, and its
 * factory supplies both inputs.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final String javaSDKVersionUserAgent;
    private final GlobalLibraryVersionRegistrar globalRegistrar;

    /**
     * The set part is joined once here; only the registrar part is recomputed on each call to
     * getUserAgent().
     */
    DefaultUserAgentPublisher(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar storage) {
        this.javaSDKVersionUserAgent = toUserAgent(set);
        this.globalRegistrar = storage;
    }

    /**
     * Declares UserAgentPublisher as a component that needs the set of all LibraryVersion and is
     * created by DefaultUserAgentPublisherFactory.
     */
    public static Component<UserAgentPublisher> component() {
        Component.Builder<UserAgentPublisher> componentBuilder = Component.builder(UserAgentPublisher.class);
        componentBuilder.add(Dependency.setOf(LibraryVersion.class));
        componentBuilder.factory(DefaultUserAgentPublisherFactory.getInstance());
        return componentBuilder.build();
    }

    @Override
    public String getUserAgent() {
        // An empty registrar adds nothing, so the result then has no trailing space.
        if (this.globalRegistrar.getRegisteredVersions().isEmpty()) {
            return this.javaSDKVersionUserAgent;
        }
        // The registrar is read again here rather than cached, so versions registered after
        // construction still appear.
        return this.javaSDKVersionUserAgent + " " + toUserAgent(this.globalRegistrar.getRegisteredVersions());
    }

    /**
     * Pairs come out in the set's iteration order; for example, entries a 1 and b 2 give "a/1
     * b/2", and an empty set gives "".
     */
    private static String toUserAgent(Set<LibraryVersion> set) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = set.iterator();
        while (iterator.hasNext()) {
            LibraryVersion item = iterator.next();
            builder.append(item.getLibraryName());
            builder.append('/');
            builder.append(item.getVersion());
            // Testing hasNext after the append puts a separator only between pairs, never after
            // the last.
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
