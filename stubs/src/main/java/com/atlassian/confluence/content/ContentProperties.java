/* Stand-in for the host API com.atlassian.confluence.content.ContentProperties: the named string properties of one piece of content. */
package com.atlassian.confluence.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentProperties {
    /**
     * Values are held only in memory here, whereas the host stores them with the content.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public synchronized List<ContentProperty> asList() {
        List<ContentProperty> list = new ArrayList<>();
        values.forEach((name, value) -> list.add(new ContentProperty(name, value)));
        return list;
    }

    public synchronized String getStringProperty(String name) {
        return values.get(name);
    }

    public synchronized void setStringProperty(String name, String value) {
        values.put(name, value);
    }
}
