/* Stand-in for the host API com.atlassian.confluence.pages.Comment: a comment on a page, with its replies. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;

public class Comment extends ContentEntityObject {
    private ContentEntityObject container;
    private Comment parent;
    private List<Comment> children = new ArrayList<>();

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public Comment getParent() {
        return parent;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    public List<Comment> getChildren() {
        return children;
    }

    @Override
    public Object clone() {
        Comment copy = (Comment) super.clone();
        copy.children = new ArrayList<>();
        return copy;
    }
}
