// Stand-in for the Zentaria host's manager of a model's binary data (size expression resources).
package com.zentaria.nativemph.binary;

public class BinaryManager {
}
