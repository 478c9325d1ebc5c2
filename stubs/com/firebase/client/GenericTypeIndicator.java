// Stand-in for Firebase's generic type capture (com.firebase.client.GenericTypeIndicator): an
// anonymous subclass names the type that DataSnapshot.getValue maps to.
package com.firebase.client;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {

    protected GenericTypeIndicator() {
    }

    /** The type argument of the subclass. */
    final Type getType() {
        Type superType = getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType)) {
            throw new IllegalStateException("GenericTypeIndicator needs a type argument");
        }
        return ((ParameterizedType) superType).getActualTypeArguments()[0];
    }
}
