/*
 * A JUnit rule that replaces System.out with an in-memory stream for the length of a test and
 * restores it afterwards. This lets the output printed by UnityPlayer.UnitySendMessage be read
 * back, line by line, in the order it was printed.
 */
package com.nordanix.plugins;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * A rule that catches what UnityPlayer.UnitySendMessage prints during a test:
 * messages() gives each as "gameObject method message".
 */
public class UnityMessages extends ExternalResource {
    private static final String PREFIX = "UnitySendMessage ";
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mOriginal;

    @Override
    protected void before() {
        mOriginal = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(mOut, true));
    }

    @Override
    protected void after() {
        System.setOut(mOriginal);
    }

    public List<String> messages() {
        List<String> messages = new ArrayList<String>();
        // Lines without the prefix are skipped. A line "UnitySendMessage AAds onShown x" becomes
        // "AAds onShown x".
        for (String line : mOut.toString().split("\n")) {
            if (line.startsWith(PREFIX)) {
                messages.add(line.substring(PREFIX.length()));
            }
        }
        return messages;
    }
}
