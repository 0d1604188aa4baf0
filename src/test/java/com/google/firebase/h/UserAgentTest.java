package com.google.firebase.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

import java.util.Collections;

public class UserAgentTest {

    private static f version(String name, String ver) {
        return new f() {
            @Override public String a() { return name; }
            @Override public String b() { return ver; }
        };
    }

    @Test
    public void publishesEveryRegisteredVersionAsNameSlashVersion() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                c_2.b(),
                Component.intoSet(version("fire-core", "19.3.0"), f.class),
                Component.intoSet(version("fire-android", "30"), f.class));
        String ua = runtime.get(h.class).a();
        assertTrue(ua.equals("fire-core/19.3.0 fire-android/30") || ua.equals("fire-android/30 fire-core/19.3.0"));
    }

    @Test
    public void publishesEmptyStringWhenNothingIsRegistered() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(), c_2.b());
        assertEquals("", runtime.get(h.class).a());
    }
}
