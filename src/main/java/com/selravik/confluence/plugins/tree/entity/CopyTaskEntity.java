package com.selravik.confluence.plugins.tree.entity;

import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

/**
 * Index on the created column, for queries that filter or sort tasks by creation time.
 */
@Indexes({
        @Index(name = "created", methodNames = {"getCreated"}),
})
public interface CopyTaskEntity extends BaseEntity{

    @StringLength(StringLength.UNLIMITED) // To support 'TEXT' column type
    String getNewParentPath();

    // UNLIMITED maps the path column to a text type, so long parent paths are not cut off at the
    // default string length.
    @StringLength(StringLength.UNLIMITED) // To support 'TEXT' column type
    void setNewParentPath(String newParentPath);
}
