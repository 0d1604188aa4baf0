package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class DefaultUserAgentPublisherFactory implements ComponentFactory<UserAgentPublisher> {
    /**
     * The single shared instance; the private constructor keeps it the only one, and the factory
     * holds no state.
     */
    private static final DefaultUserAgentPublisherFactory instance = new DefaultUserAgentPublisherFactory();

    private DefaultUserAgentPublisherFactory() {
    }

    /**
     * Handed to component() so every registration uses the same factory object.
     */
    public static ComponentFactory<UserAgentPublisher> getInstance() {
        return instance;
    }

    @Override
    public UserAgentPublisher create(ComponentContainer container) {
        // Builds the string from every registered LibraryVersion and the shared registrar so each
        // lookup of UserAgentPublisher reads the same storage.
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
