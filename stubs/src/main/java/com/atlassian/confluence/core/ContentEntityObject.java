/* Stand-in for the host API com.atlassian.confluence.core.ContentEntityObject: stored content: title, body, creator, version, status and content properties. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;

public abstract class ContentEntityObject extends EntityObject {
    private String title;
    private String bodyAsString = "";
    private ConfluenceUser creator;
    private int version = 1;
    private String contentStatus = "current";
    private ContentProperties properties = new ContentProperties();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public ContentProperties getProperties() {
        return properties;
    }

    /**
     * Attaches the comment to this content; the comment manager is what saves it among the
     * comments.
     */
    public void addComment(Comment comment) {
        // Only the container is set here; the host's method also adds the comment to this
        // content's own comment list.
        comment.setContainer(this);
    }

    @Override
    public Object clone() {
        ContentEntityObject copy = (ContentEntityObject) super.clone();
        copy.properties = new ContentProperties();
        return copy;
    }
}
