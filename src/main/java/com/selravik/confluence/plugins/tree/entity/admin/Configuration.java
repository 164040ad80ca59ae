package com.selravik.confluence.plugins.tree.entity.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Descriptors written by other builds may carry extra fields; unknown JSON properties are dropped
 * instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

    private final String allowedGroups;

    /**
     * new empty Configuration
     */
    private Configuration() {
        this(true);
    }

    private Configuration(boolean licensed ) {
        allowedGroups = "";
    }

    /**
     * @param parameters string parameters
     */
    private Configuration(Map<String, ?> parameters) {
        // Stored already HTML-escaped, so callers must not escape allowedGroups again when
        // rendering.
        allowedGroups = getSafeString(parameters, "allowedGroups");
    }
    
    

    /**
     * @return unlciensed configuration
     */
    public static Configuration unlicensed() {
        return new Configuration(false);
    }

    /**
     * @param parameters map
     * @return configuration
     */
    public static Configuration fromParameters(Map<String, ?> parameters) {
        return new Configuration(parameters);
    }

    

    /**
     *
     * @param descriptor serialized configuration
     * @return cfg
     */
    public static Configuration fromDescriptor(String descriptor) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson builds the instance through the private no-arg constructor, then fills
            // allowedGroups from the JSON even though the field is final.
            return mapper.readValue(descriptor, Configuration.class);
        } catch (IOException ex) {
            // A malformed descriptor surfaces as an unchecked exception, so callers are not forced
            // to handle IOException.
            throw new RuntimeException(ex);
        }
    }

    /**
     *
     * @return descriptor of a new empty configuration
     */
    public static String createDescriptor() {
        // The descriptor of an empty configuration serializes allowedGroups as an empty string,
        // not null.
        return new Configuration().toDescriptor();
    }

    /**
     * @param parameters input
     * @param key        key
     * @return first element in parameter string array with specified key
     */
    public static String getParameter(Map<String, ?> parameters, String key) {
        String value = null;
        // Values must be String arrays, as in servlet request parameter maps; any other value type
        // throws ClassCastException.
        String[] values = (String[]) parameters.get(key);
        // A missing key or an empty array yields null rather than an exception.
        if (values != null && values.length > 0) {
            value = values[0];
        }
        return value;
    }

    private static boolean getBoolean(Map<String, ?> parameters, String key) {
        return Boolean.parseBoolean(getParameter(parameters, key));
    }

    /**
     * Return parameter safely escaping the string for reading from HTML
     *
     * @param parameters parameters
     * @param key        key
     * @return safe string or empty
     */
    private static String getSafeString(Map<String, ?> parameters, String key) {
        String value = getParameter(parameters, key);

        if (StringUtils.isEmpty(value)) {
            value = "";
        }
        // Null and empty input both become "", so the result is never null.
        return StringEscapeUtils.escapeHtml4(value != null ? value : "");
    }

    public String getAllowedGroups() {
        return allowedGroups;
    }

    public String toDescriptor() {
        StringWriter out = new StringWriter();
        ObjectMapper om = new ObjectMapper();
        try {
            // Serializes through the public getter, so allowedGroups is the only property in the
            // descriptor.
            om.writeValue(out, this);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return out.toString();
    }
}
