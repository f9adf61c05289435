// Stand-in for the host platform's name/value pair (download metadata and the like).
package com.pelnono.platform.util;

public class NameValue {
    private final String name;
    private final Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
    public String getName() { return name; }
    public Object getValue() { return value; }
}
