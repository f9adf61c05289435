// Stand-in for the host platform's error for an element that holds no valid item.
package com.pelnono.platform.xml;

public class InvalidElementException extends Exception {
    public InvalidElementException(String message) { super(message); }
}
