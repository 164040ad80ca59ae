package com.selravik.confluence.plugins.tree;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Miscellaneous utility methods ...
 */
public class Util {

    /**
     * Only the title is URL-encoded; the space key goes in as it is, so the "/" between them stays
     * a path separator. A title like "A/B C" becomes "A%2FB+C", with spaces as "+" (form encoding)
     * rather than "%20".
     */
    public static String getUrlEncodedPath(Page page) throws UnsupportedEncodingException {
        return page.getSpaceKey() + "/" + URLEncoder.encode(page.getTitle(), "UTF-8");
    }

    /**
     * The page with that id, or null when there is none.
     */
    public static Page getPage(long pageId, PageManager pageManager) {
        return pageManager.getPage(pageId);
    }

    /**
     * The analytics event with that name, as handed to AnalyticsHelper.postAnalyticsEvent.
     */
    public static JsonObject buildEvent(String eventName) {
        JsonObject event = new JsonObject();
        event.addProperty("event_type", eventName);
        event.addProperty("time", System.currentTimeMillis());
        return event;
    }

}
