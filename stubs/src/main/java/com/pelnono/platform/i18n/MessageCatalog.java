// Stand-in for the host platform's message catalog: a program's messages.properties, with
// {0}, {1}, ... filled the way java.text.MessageFormat does.
package com.pelnono.platform.i18n;

import java.text.MessageFormat;
import java.util.Properties;

public class MessageCatalog {
    private final Properties messages;

    public MessageCatalog(Properties messages) { this.messages = messages; }

    public String getString(String key) {
        String value = messages.getProperty(key);
        if (value == null) {
            System.err.println("Missing message key: " + key);
            return key;
        }
        return value;
    }
    public boolean contains(String key) { return messages.containsKey(key); }
    public String getString(String key, String arg) { return getMessage(key, arg); }
    public String getMessage(String key, Object... args) {
        String value = getString(key);
        return args == null || args.length == 0 ? value : MessageFormat.format(value, args);
    }
}
