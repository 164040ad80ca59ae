package com.selravik.confluence.plugins.tree;

import com.atlassian.confluence.pages.Page;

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

}
