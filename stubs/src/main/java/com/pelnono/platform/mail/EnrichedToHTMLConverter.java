// Stand-in for the host platform's text/enriched (RFC 1896) to HTML converter: formatting
// commands become HTML tags, unknown commands and <param> text are dropped, "<<" is a "<", a
// single line break is a blank and each further one a <br>.
package com.pelnono.platform.mail;

import java.util.HashMap;
import java.util.Map;

public class EnrichedToHTMLConverter {
    private static final Map<String, String> TAGS = new HashMap<>();
    static {
        String[] pairs = { "bold", "b", "italic", "i", "underline", "u", "fixed", "tt", "smaller", "small",
                "bigger", "big", "center", "center", "excerpt", "blockquote" };
        for (int i = 0; i < pairs.length; i += 2) TAGS.put(pairs[i], pairs[i + 1]);
    }

    public static String enrichedToHTML(String enriched) {
        String text = enriched.replace("\r\n", "\n");
        StringBuilder out = new StringBuilder();
        int param = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<' && !text.startsWith("<<", i)) {
                int end = text.indexOf('>', i);
                if (end < 0) break;
                String command = text.substring(i + 1, end).toLowerCase();
                i = end;
                boolean close = command.startsWith("/");
                String name = close ? command.substring(1) : command;
                if (name.equals("param")) {
                    param += close ? -1 : 1;
                } else if (TAGS.containsKey(name)) {
                    out.append(close ? "</" : "<").append(TAGS.get(name)).append('>');
                }
            } else if (param > 0) {
                continue;
            } else if (c == '<') {
                out.append("&lt;");
                i++;
            } else if (c == '\n') {
                int n = 0;
                while (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    n++;
                    i++;
                }
                out.append(n == 0 ? " " : "<br>".repeat(n));
            } else {
                out.append(c == '&' ? "&amp;" : c == '>' ? "&gt;" : String.valueOf(c));
            }
        }
        return out.toString();
    }
}
