/*
 * Logs through a java.util.logging logger per category, prefixing each message with the current
 * thread's stack of context strings. A level set with setInstanceLevel replaces the JUL level
 * check for that instance only; otherwise the JUL logger decides. debug maps to FINE, info to
 * INFO, warn and warning to WARNING, and error to SEVERE.
 */
package com.belvenix.log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * <code>Logger</code> is the framework's logging category, written over java.util.logging.
 * A message is prefixed with the thread's context (see {@link #pushContext}).
 */
public class Logger {

    public static final int OFF = Integer.MAX_VALUE;

    public static Logger global = new Logger("global");
    public static Logger download = new Logger("download");
    public static Logger timing = new Logger("timing");
    public static Logger validation = new Logger("Validation");

    /**
     * Holds each thread's context stack; null until observeThread or pushContext runs on that
     * thread.
     */
    private static ThreadLocal context = new ThreadLocal();

    private java.util.logging.Logger log;
    /**
     * Null leaves the level check to the JUL logger's configuration.
     */
    private Level instanceLevel = null;

    public Logger(String category) {
        log = java.util.logging.Logger.getLogger(category);
    }

    public Logger(String category, String subCategory) {
        this(category + "." + subCategory);
    }

    /** Starts a fresh context stack for the current thread. */
    public static void observeThread() {
        context.set(new ArrayList());
    }

    public static void pushContext(String ctx) {
        List stack = (List)context.get();
        if (stack == null) {
            stack = new ArrayList();
            context.set(stack);
        }
        // Entries stay on the thread until popped or until observeThread replaces the stack, so
        // each push needs a matching pop.
        stack.add(ctx);
    }

    public static void popContext() {
        List stack = (List)context.get();
        if (stack != null && !stack.isEmpty()) stack.remove(stack.size() - 1);
    }

    public void setInstanceLevel(int level) {
        // Level's constructor is protected, hence the anonymous subclass; OFF maps to Level.OFF.
        instanceLevel = level == OFF ? Level.OFF : new Level("custom", level) {};
    }

    private boolean isEnabled(Level level) {
        // Compares raw values, e.g. setInstanceLevel(800), INFO's value, enables info, warn and
        // error but not debug at FINE (500).
        if (instanceLevel != null) return level.intValue() >= instanceLevel.intValue();
        return log.isLoggable(level);
    }

    private void log(Level level, Object message, Throwable t) {
        if (!isEnabled(level)) return;
        List stack = (List)context.get();
        String text = String.valueOf(message);
        // The stack prints through List.toString, e.g. a context of a and b gives "[a, b]
        // message".
        if (stack != null && !stack.isEmpty()) text = stack + " " + text;
        log.log(level, text, t);
    }

    public boolean isDebugEnabled() { return isEnabled(Level.FINE); }

    public void debug(Object message) { log(Level.FINE, message, null); }
    public void debug(String message, String detail) { log(Level.FINE, message + ": " + detail, null); }
    public void debug(String message, Throwable t) { log(Level.FINE, message, t); }
    public void info(String message) { log(Level.INFO, message, null); }
    public void info(String message, String detail) { log(Level.INFO, message + ": " + detail, null); }
    public void warn(Object message) { log(Level.WARNING, message, null); }
    public void warn(String message, String detail) { log(Level.WARNING, message + ": " + detail, null); }
    public void warn(String message, Throwable t) { log(Level.WARNING, message, t); }
    public void warning(String message) { log(Level.WARNING, message, null); }
    public void error(String message) { log(Level.SEVERE, message, null); }
    public void error(String message, Throwable t) { log(Level.SEVERE, message, t); }
}
