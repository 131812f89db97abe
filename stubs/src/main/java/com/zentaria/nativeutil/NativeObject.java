// Stand-in for the Zentaria host's native object: a kernel result that keeps the record of the call that made it.
package com.zentaria.nativeutil;

import com.zentaria.util.exceptions.FlException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class NativeObject {
    private String record;

    public NativeObject(String record) {
        this.record = record;
    }

    // The record of a call: its name and every argument it received (arrays in full, objects by their records).
    public static String record(String call, Object... args) {
        StringBuilder sb = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            String s = Arrays.deepToString(new Object[] {args[i]});
            sb.append(i > 0 ? ", " : "").append(s, 1, s.length() - 1);
        }
        return sb.append(')').toString();
    }

    // What a stand-in writer writes: a plain text file holding the records of what it was asked to write, one a line.
    public static void writeRecord(String path, String... records) {
        try {
            Files.write(Paths.get(path), (String.join("\n", records) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FlException("Error_writing_file").addParameterPair("file", path);
        }
    }

    // Adds a call that changed this object in place to its record.
    public void addRecord(String call, Object... args) {
        record = record + "." + record(call, args);
    }

    @Override
    public String toString() {
        return record;
    }
}
