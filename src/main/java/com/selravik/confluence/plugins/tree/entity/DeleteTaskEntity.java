/*
 * Stores delete tasks using only the shared BaseEntity columns, with an index on creation time.
 */
package com.selravik.confluence.plugins.tree.entity;

import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;

@Indexes({
        @Index(name = "created", methodNames = {"getCreated"}),
})
public interface DeleteTaskEntity extends BaseEntity{
}
