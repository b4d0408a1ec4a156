// Stand-in for the framework's ConsoleOut: prints to standard output.
package com.adventnet.mfw;

public final class ConsoleOut {

    private ConsoleOut() {
    }

    public static void print(final String message) {
        System.out.print(message);
    }

    public static void println(final String message) {
        System.out.println(message);
    }
}
