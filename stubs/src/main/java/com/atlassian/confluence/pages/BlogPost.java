/* Stand-in for the host API com.atlassian.confluence.pages.BlogPost. */
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {
}
