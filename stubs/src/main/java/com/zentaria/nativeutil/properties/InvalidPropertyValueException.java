// Stand-in for the Zentaria host's invalid property value error.
package com.zentaria.nativeutil.properties;

import com.zentaria.util.exceptions.FlException;

public class InvalidPropertyValueException extends FlException {
    public InvalidPropertyValueException(FlException cause) {
        super(cause);
    }
}
