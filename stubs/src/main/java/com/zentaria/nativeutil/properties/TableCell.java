// Stand-in for the Zentaria host's table cell handed to table cell conditions.
package com.zentaria.nativeutil.properties;

public class TableCell {
    private final String value;

    public TableCell(String value) {
        this.value = value;
    }
}
