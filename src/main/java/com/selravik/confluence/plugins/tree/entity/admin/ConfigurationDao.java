package com.selravik.confluence.plugins.tree.entity.admin;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * Access to configuration
 */
@Preload
public interface ConfigurationDao extends Entity {
    /**
     * @return descriptor, serialized Configuration
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescriptor();

    /**
     * Serialized Configuration
     *
     * @param descrip serialized Configuration
     */
    @StringLength(StringLength.UNLIMITED)
    void setDescriptor(String descrip);
}
