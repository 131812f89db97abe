// Stand-in for the Zentaria host's logged method call of the model history: the entity, the method and its arguments.
package com.zentaria.model.history;

import com.zentaria.model.dbimodel.PrimitiveModelEntity;

import java.util.Arrays;

public class MethodCall {
    private final PrimitiveModelEntity entity;
    private final String method;
    private final Object[] arguments;

    public MethodCall(PrimitiveModelEntity entity, String method, Object... arguments) {
        this.entity = entity;
        this.method = method;
        this.arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    @Override
    public String toString() {
        return (entity == null ? "" : entity.tag() + ".") + method + Arrays.deepToString(arguments).replace('[', '(').replace(']', ')');
    }
}
