/*
 * Unit tests for ReplaceContentResolver, which computes each copied page's new title and rewrites
 * its body by replacing text, relinking page references and changing the space in links to copied
 * pages.
 */
package com.selravik.confluence.plugins.tree.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selravik.confluence.plugins.tree.rest.model.NewTitle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ReplaceContentResolverTest {

    /**
     * Page 3 has a chosen title of Setup, and the last map renames Install to Setup; the maps are
     * passed as mutable HashMap copies.
     */
    private static ReplaceContentResolver resolver(String prefix, String search, String replace) {
        return new ReplaceContentResolver(prefix, "", search, replace, "version 1", "version 2",
                Set.of(new NewTitle(3L, "Setup")), new HashMap<>(Map.of(2L, "Guide", 3L, "Install")),
                new HashMap<>(Map.of("Install", "Setup")));
    }

    @Test
    void newTitlesReplaceBeforeThePrefixAndAChangedTitleWins() {
        ReplaceContentResolver resolver = resolver("Guide: ", "Guide", "Manual");
        // "Guide" is first searched into "Manual", then the prefix is added; the prefix itself is
        // not searched, so it keeps "Guide".
        assertEquals("Guide: Manual", resolver.resolveNewName("Guide", 2));
        // The chosen title for page 3 is used as is, without the prefix.
        assertEquals("Setup", resolver.resolveNewName("Install", 3));
    }

    @Test
    void bodyLinksToCopiedPagesAreRewrittenAndOnlyTextIsReplaced() {
        String body = resolver("", "", "").resolveNewContentBody("<p title=\"version 1\">Use version 1: "
                + "<ac:link><ri:page ri:content-title=\"Install\" /></ac:link> "
                + "<a href=\"https://wiki.example.com/pages/viewpage.action?pageId=3#top\">a</a> "
                + "<a href=\"https://wiki.example.com/spaces/DOC/pages/3/Install\">b</a> "
                + "<a href=\"https://wiki.example.com/display/DOC/Install\">c</a> "
                + "<a href=\"https://wiki.example.com/display/DOC/Elsewhere\">d</a></p>", "DOC", "ARCH");
        // The attribute keeps version 1 while the text changes, so only text is replaced, not
        // markup.
        assertTrue(body.contains("<p title=\"version 1\">Use version 2: "), body);
        assertTrue(body.contains("<ri:page ri:content-title=\"Setup\" />"), body);
        // The viewpage link by id, the space page link and the display link all become a display
        // link in the new space with the new title, and the #top anchor is dropped.
        assertTrue(body.contains("<a href=\"https://wiki.example.com/display/ARCH/Setup\">a</a>"), body);
        assertTrue(body.contains("<a href=\"https://wiki.example.com/display/ARCH/Setup\">b</a>"), body);
        assertTrue(body.contains("<a href=\"https://wiki.example.com/display/ARCH/Setup\">c</a>"), body);
        // Elsewhere is not a copied page, so its link is left as it was.
        assertTrue(body.contains("<a href=\"https://wiki.example.com/display/DOC/Elsewhere\">d</a>"), body);
    }

    @Test
    void generalLinksChangeOnlyTheSpaceSegmentAndKeepParenthesesInNewTitles() {
        ReplaceContentResolver resolver = new ReplaceContentResolver("", "", "", "", "", "", Set.of(new NewTitle(2L, "DOC Guide (copy)")),
                new HashMap<>(Map.of(2L, "DOC Guide")), new HashMap<>());
        String body = resolver.resolveNewContentBody("<a href=\"https://wiki.example.com/display/DOC/DOC+Guide\">g</a>", "DOC", "ARCH");
        // Only the space segment changes, not the DOC inside the title, and the new title keeps
        // its parentheses unencoded, with + for spaces.
        assertEquals("<a href=\"https://wiki.example.com/display/ARCH/DOC+Guide+(copy)\">g</a>", body);
    }
}
