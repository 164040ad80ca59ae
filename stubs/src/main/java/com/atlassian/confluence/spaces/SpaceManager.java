/* Stand-in for the host API com.atlassian.confluence.spaces.SpaceManager. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ListBuilder;

public interface SpaceManager {
    ListBuilder<Space> getSpaces(SpacesQuery query);

    Space getSpace(String key);
}
