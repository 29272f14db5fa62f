/*
 * Offers info and error logging calls whose bodies are empty, so calls have no effect.
 */
package com.dalbetor.virtuespire.util;

public class Logger {

    public static void info(String identifier, String message) {
    }

    public static void error(String identifier, String message) {
    }
}
