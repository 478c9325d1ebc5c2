// Stand-in for Firebase's snapshot (com.firebase.client.DataSnapshot): the value at a location at
// the time of an event. Objects read as Map<String, Object> (or List when the keys are array
// indices), and getValue(Class) / getValue(GenericTypeIndicator) map them with Jackson.
package com.firebase.client;

public class DataSnapshot {

    private final Firebase ref;
    private final Object value;

    DataSnapshot(Firebase ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    /** The value: null, String, Boolean, Long, Double, Map or List. */
    public Object getValue() {
        return InMemoryDatabase.export(value);
    }

    /** The value mapped to the class, or null when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        Object plain = InMemoryDatabase.export(value);
        if (plain == null) {
            return null;
        }
        if (valueType.isInstance(plain)) {
            return (T) plain;
        }
        return InMemoryDatabase.MAPPER.convertValue(plain, valueType);
    }

    /** The value mapped to the indicated type, or null when there is none. */
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        Object plain = InMemoryDatabase.export(value);
        if (plain == null) {
            return null;
        }
        return InMemoryDatabase.MAPPER.convertValue(plain,
                InMemoryDatabase.MAPPER.getTypeFactory().constructType(typeIndicator.getType()));
    }

    /** The location of this snapshot. */
    public Firebase getRef() {
        return ref;
    }

    /** The last key of the location. */
    public String getKey() {
        return ref.getKey();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
