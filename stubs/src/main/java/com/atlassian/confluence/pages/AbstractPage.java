/* Stand-in for the host API com.atlassian.confluence.pages.AbstractPage: a page or blog post in a space, with its labels, comments and restrictions. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public abstract class AbstractPage extends ContentEntityObject {
    private Space space;
    private final List<Label> labels = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, ContentPermissionSet> permissionSets = new ConcurrentHashMap<>();

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public long getContentId() {
        return getId();
    }

    public List<Label> getLabels() {
        return labels;
    }

    /**
     * Every saved comment of this page, replies included.
     */
    public List<Comment> getComments() {
        return comments;
    }

    public List<Comment> getTopLevelComments() {
        return comments.stream().filter(comment -> comment.getParent() == null).toList();
    }

    public ContentPermissionSet getContentPermissionSet(String type) {
        return permissionSets.get(type);
    }

    public void addPermission(ContentPermission permission) {
        permissionSets.computeIfAbsent(permission.getType(), type -> new ContentPermissionSet(type, this))
                .addContentPermission(permission);
    }

    /**
     * The pages that the body links to with ri:page elements; a link without a space key points
     * into this page's own space.
     */
    public List<OutgoingLink> getOutgoingLinks() {
        List<OutgoingLink> links = new ArrayList<>();
        // The body is parsed again on every call here, whereas Confluence keeps the links it found
        // when the page was saved.
        for (Element riPage : Jsoup.parse(getBodyAsString()).getElementsByTag("ri:page")) {
            String spaceKey = riPage.hasAttr("ri:space-key") ? riPage.attr("ri:space-key") : getSpaceKey();
            links.add(new OutgoingLink(spaceKey, riPage.attr("ri:content-title")));
        }
        return links;
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }
}
