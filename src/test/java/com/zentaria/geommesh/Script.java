package com.zentaria.geommesh;

import com.zentaria.host.RunModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Runs a model script through the example host, which starts the plug-in the way the host does. */
public final class Script {
    private Script() {
    }

    /** The host's output for the script's lines. */
    public static String run(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8 keep every write in bytes, and a host exception becomes an assertion
        // failure carrying its cause.
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            new RunModel(out).run(new StringReader(String.join("\n", lines)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The host's output for the head lines followed by more lines. */
    public static String run(String[] head, String... more) {
        String[] all = Arrays.copyOf(head, head.length + more.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return run(all);
    }

    /** What follows the prefix on the line of a shown feature that starts with it (after the indent). */
    public static String shown(String shown, String prefix) {
        // Feature lines are indented two spaces; both the indent and the prefix are cut off.
        for (String line : shown.split("\n")) {
            if (line.startsWith("  " + prefix)) {
                return line.substring(prefix.length() + 2);
            }
        }
        throw new AssertionError("no line '" + prefix + "' in\n" + shown);
    }

    /** The output that the script line gave (up to the next line's echo). */
    public static String after(String output, String line) {
        // Only the first echo of the line counts.
        int start = output.indexOf("> " + line + "\n");
        if (start < 0) {
            throw new AssertionError("no line '" + line + "' in\n" + output);
        }
        start += line.length() + 3;
        // Searching from start-1 also finds an echo that follows at once, so a line with no output
        // gives "". In "> a\nx\n> b", line a gives "x\n".
        int end = output.indexOf("\n> ", start - 1);
        // end + 1 keeps the output's last newline.
        return output.substring(start, end < 0 ? output.length() : end + 1);
    }
}
