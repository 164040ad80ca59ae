/*
 * Holds one admin setting, the allowed groups text, and converts it between a parameter map whose
 * values are String arrays, a JSON descriptor read and written with Jackson, and a default
 * instance with an empty value.
 */
package com.selravik.confluence.plugins.tree.entity.admin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Unknown keys in a descriptor are skipped, so extra JSON fields do not make fromDescriptor fail.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Configuration {

	final private String allowedGroups;
	
	private Configuration() {
		this(true);
	}
	
	/**
	 * The flag is not stored, so unlicensed() and the no-argument constructor both leave
	 * allowedGroups as "".
	 */
	private Configuration(final boolean licensed) {
		allowedGroups = "";
	}
	
	private Configuration(final Map<String, ?> parameters) {
		allowedGroups = getSafeString(parameters, "allowedGroups");
	}
	
	static public Configuration unlicensed() {
		return new Configuration(false);
	}
	
	static public Configuration fromParameters(final Map<String, ?> parameters) {
		return new Configuration(parameters);
	}
	
	static public Configuration fromDescriptor(final String descriptor) {
		final ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(descriptor, Configuration.class);
		} catch (IOException e) {
			// Malformed JSON surfaces to callers as an unchecked RuntimeException wrapping the
			// IOException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The default instance serializes as {"allowedGroups":""}.
	 */
	static public String createDescriptor() {
		return new Configuration().toDescriptor();
	}

	static public String getParameter(final Map<String, ?> parameters, final String key) {
		String value = null;
		// Each map value must be a String array or this cast throws; only the first element is
		// used, and a missing key or empty array gives null.
		final String[] values = (String[]) parameters.get(key);
		if (values != null && values.length > 0) {
			value = values[0];
		}
		return value;
	}
	
	static private boolean getBoolean(final Map<String, ?> parameters, final String key) {
		return Boolean.parseBoolean(getParameter(parameters, key));
	}
	
	static private String getSafeString (final Map<String, ?> parameters, final String key) {
		String value = getParameter(parameters, key);
		if (StringUtils.isEmpty(value)) {
			value = "";
		}
		// The value is HTML-escaped before storage, so "a&b" is kept as "a&amp;b"; null and empty
		// both become "".
		return StringEscapeUtils.escapeHtml4(value != null ? value : "");
	}
	
	public String getAllowedGroups() {
		return allowedGroups;
	}
	
	@SuppressWarnings("deprecation")
	public String toDescriptor() {
		final StringWriter out = new StringWriter();
		final ObjectMapper om = new ObjectMapper();
		try {
			om.writeValue(out, this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toString();
	}
}
