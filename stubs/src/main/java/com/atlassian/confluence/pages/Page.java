/* Stand-in for the host API com.atlassian.confluence.pages.Page: a page with its parent and children. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Page extends AbstractPage {
    private Page parent;
    private final List<Page> children = new ArrayList<>();
    private Integer position;

    public Page getParent() {
        return parent;
    }

    public void setParentPage(Page parent) {
        this.parent = parent;
    }

    /**
     * The live list of current children.
     */
    public List<Page> getChildren() {
        return children;
    }

    public List<Page> getSortedChildren() {
        List<Page> sorted = new ArrayList<>(children);
        sorted.sort(Comparator.comparing((Page page) -> page.position == null ? Integer.MAX_VALUE : page.position)
                .thenComparing(Page::getTitle));
        return sorted;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void addChild(Page child) {
        if (!children.contains(child)) {
            children.add(child);
        }
        child.setParentPage(this);
    }

    public void removeChild(Page child) {
        children.remove(child);
    }

    public void severParentChildRelationships() {
        for (Page child : children) {
            child.setParentPage(null);
        }
        children.clear();
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}
