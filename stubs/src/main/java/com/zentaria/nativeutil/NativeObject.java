// Stand-in for the Zentaria host's native object: a kernel result that keeps the record of the call that made it.
package com.zentaria.nativeutil;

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

    // Adds a call that changed this object in place to its record.
    public void addRecord(String call, Object... args) {
        record = record + "." + record(call, args);
    }

    @Override
    public String toString() {
        return record;
    }
}
