/* Stand-in for the host API com.atlassian.core.bean.EntityObject: a stored object with an id and its dates; a clone is a new, unsaved object. */
package com.atlassian.core.bean;

import java.util.Date;

public class EntityObject implements Cloneable {
    private long id;
    private Date creationDate;
    private Date lastModificationDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    @Override
    public Object clone() {
        try {
            EntityObject copy = (EntityObject) super.clone();
            copy.id = 0;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
