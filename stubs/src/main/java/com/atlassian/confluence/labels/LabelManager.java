/* Stand-in for the host API com.atlassian.confluence.labels.LabelManager. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

public interface LabelManager {
    void addLabel(ContentEntityObject content, Label label);
}
