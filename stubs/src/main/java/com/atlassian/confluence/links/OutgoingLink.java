/* Stand-in for the host API com.atlassian.confluence.links.OutgoingLink: a link from a page's body to another page. */
package com.atlassian.confluence.links;

public class OutgoingLink {
    private final String destinationSpaceKey;
    private final String destinationPageTitle;

    public OutgoingLink(String destinationSpaceKey, String destinationPageTitle) {
        this.destinationSpaceKey = destinationSpaceKey;
        this.destinationPageTitle = destinationPageTitle;
    }

    @Override
    public String toString() {
        return destinationSpaceKey + ":" + destinationPageTitle;
    }
}
