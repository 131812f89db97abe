// Stand-in for the Zentaria host's table cell handed to table cell conditions (the stand-in draws no table, so makes none).
package com.zentaria.nativeutil.properties;

public class TableCell {
}
