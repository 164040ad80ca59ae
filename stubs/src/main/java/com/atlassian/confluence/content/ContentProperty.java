/* Stand-in for the host API com.atlassian.confluence.content.ContentProperty. */
package com.atlassian.confluence.content;

public class ContentProperty {
    private final String name;
    /**
     * Only a string value here; the host's class also holds long and date values.
     */
    private final String stringValue;

    public ContentProperty(String name, String stringValue) {
        this.name = name;
        this.stringValue = stringValue;
    }

    public String getName() {
        return name;
    }

    public String getStringValue() {
        return stringValue;
    }
}
