/*
 * Stand-in for jacob's Variant, off Windows (see README): the value a stand-in member answered.
 */
package com.jacob.com;

public class Variant {

    final Object value;

    Variant(Object value) {
        this.value = value;
    }

    public int toInt() {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(toString());
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
