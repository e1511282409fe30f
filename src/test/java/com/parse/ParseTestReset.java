package com.parse;

/**
 * Robolectric makes a new Application, and so a new Parse.initialize, for every test in one JVM;
 * Parse refuses a second initialisation until it is destroyed, which only its own package may do.
 */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    public static void destroy() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // the command cache of a test without connectivity has no notifier to detach; the
            // rest of destroy is done here
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
