/*
 * Tests the delete dialog, the REST delete endpoint and the background task it starts, all against
 * one host shared by the class. The delete helper starts a task and polls its progress until it
 * completes. The count helper reads the page total from the dialog, so a test can compare counts
 * before and after a delete. The two delete tests work on separate subtrees, 30 to 32 and 40 to
 * 43.
 */
package com.selravik.confluence.plugins.tree.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.HostTestCase;
import standin.TestHost;

/**
 * The delete dialog, the REST delete and the task that moves the tree to the trash.
 */
class TreeDeleteActionTest extends HostTestCase {
    private static final String DIALOG = "/plugins/copypagetree/delete-page-tree.action?pageId=";
    private static final String REST = "/rest/copypagetree/1.0";
    /**
     * Fails the test unless the start request returns 200, then returns the final progress map
     * fetched with the task id from the reply.
     */
    private static Map<String, Object> delete(String user, long id, int totalPages) throws Exception {
        TestHost.Reply reply = host.send(user, "DELETE", REST + "/delete/" + id + "?totalPages=" + totalPages, null, null);
        assertEquals(200, reply.status(), reply.body());
        return host.await(user, REST + "/delete-progress/" + TestHost.json(reply).get("taskId"));
    }

    @Test
    void dialogShowsThePageAndCountOrDeniesIt() throws Exception {
        String dialog = host.get("eddie", DIALOG + "2").body();
        assertTrue(dialog.contains("<strong id=\"root-title\">Guide</strong> in Documentation (DOC)"));
        assertTrue(dialog.contains("<span id=\"total-pages\">5</span>"));
        assertTrue(dialog.contains("License problem: Please ask your administrator to acquire a trial license"));

        // An id made only of an encoded space is treated like a missing one.
        assertTrue(host.get("eddie", DIALOG + "%20").body().contains("<li>Page ID parameter is required.</li>"));
        assertTrue(host.get("eddie", DIALOG + "x1").body().contains("<li>Invalid page ID format: x1</li>"));
        assertTrue(host.get("eddie", DIALOG + "999").body().contains("<li>The page could not be found.</li>"));
        assertTrue(host.get("vera", DIALOG + "2").body().contains("<li>You do not have permission to delete this tree.</li>"));
    }

    /**
     * Asserting find() first makes a missing span fail the test with a plain assertion instead of
     * an exception from group().
     */
    private static int count(long id) throws Exception {
        Matcher matcher = Pattern.compile("<span id=\"total-pages\">(\\d+)</span>").matcher(host.get("eddie", DIALOG + id).body());
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void deletesAThreeLevelTree() throws Exception {
        int before = count(1);
        Map<String, Object> progress = delete("eddie", 30, 3);
        assertEquals("copypagetree.progress.finished", progress.get("status"));
        assertEquals(true, progress.get("isSuccessful"));
        assertEquals("/spaces/viewspace.action?key=DOC", progress.get("spaceHomeUrl"));
        for (long id : new long[]{30, 31, 32}) {
            assertEquals("deleted", host.content(id).getContentStatus(), "page " + id);
        }
        assertFalse(((Page) host.content(1)).getChildren().contains((Page) host.content(30)));
        // If page 1's tree counted N pages before, it counts N − 3 after, because pages 30, 31 and
        // 32 are now in the trash.
        assertEquals(before - 3, count(1), "the trashed pages leave the count");
    }

    @Test
    void refusesAUserWhoMayNotDeleteTheRoot() throws Exception {
        TestHost.Reply reply = host.send("vera", "DELETE", REST + "/delete/2?totalPages=5", null, null);
        assertEquals(403, reply.status());
        // The refusal is plain text, not JSON, and page 2 is left untouched.
        assertEquals("You do not have permission to delete the pages.", reply.body());
        assertEquals("current", host.content(2).getContentStatus());
    }

    @Test
    void keepsAProtectedPageAndMovesItUp() throws Exception {
        // totalPages 4 covers 40 to 43, yet page 43 survives the delete and ends up a direct child
        // of page 1.
        delete("eddie", 40, 4);
        for (long id : new long[]{40, 41, 42}) {
            assertEquals("deleted", host.content(id).getContentStatus(), "page " + id);
        }
        Page kept = (Page) host.content(43);
        assertEquals("current", kept.getContentStatus());
        assertSame(host.content(1), kept.getParent());
        assertTrue(((Page) host.content(1)).getChildren().contains(kept));
    }
}
