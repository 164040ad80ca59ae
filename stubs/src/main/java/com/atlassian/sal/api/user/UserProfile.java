/* Stand-in for the host API com.atlassian.sal.api.user.UserProfile. */
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {
    /**
     * Null when the user has no picture.
     */
    URI getProfilePictureUri();
}
