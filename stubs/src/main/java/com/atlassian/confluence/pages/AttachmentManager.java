/* Stand-in for the host API com.atlassian.confluence.pages.AttachmentManager. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public interface AttachmentManager {
    void copyAttachments(ContentEntityObject source, ContentEntityObject destination);
}
