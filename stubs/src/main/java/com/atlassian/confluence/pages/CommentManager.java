/* Stand-in for the host API com.atlassian.confluence.pages.CommentManager. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public interface CommentManager {
    Comment addCommentToObject(ContentEntityObject content, Comment parent, String body);
}
