// Stand-in for the Zentaria host's process runner: passes a started process's output lines to a handler.
package com.zentaria.util.classes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Consumer;

public class ProcessRunner {
    public interface OutputHandler {
        void out(String line);

        void err(String line);
    }

    private final Process process;
    private final Thread outReader;
    private final Thread errReader;

    public ProcessRunner(Process process, OutputHandler handler) {
        this.process = process;
        this.outReader = reader(process.getInputStream(), handler::out);
        this.errReader = reader(process.getErrorStream(), handler::err);
    }

    private static Thread reader(InputStream in, Consumer<String> sink) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                for (String line; (line = r.readLine()) != null; ) {
                    sink.accept(line);
                }
            } catch (IOException e) {
                // the process ended or was killed
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Waits for the process and for its output to be read; returns its exit code. */
    public int waitFor() throws InterruptedException {
        int code = process.waitFor();
        outReader.join();
        errReader.join();
        return code;
    }

    public void kill() {
        process.destroyForcibly();
    }
}
