/*
 * Tests licensed copies end to end: each request goes to the REST copy endpoint, the started task
 * is polled until it completes, and the resulting pages are read back from the host's store. The
 * cases cover titles changed by prefix, search and replace or per-page new titles, and replacement
 * of body text. They also cover links to copied pages rewritten in the same or another space, and
 * copied labels, properties, attachments, comments and permissions. Deselected pages and failed
 * copies are covered too.
 */
package com.selravik.confluence.plugins.tree.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostTestCase;
import standin.TestHost;

/**
 * Licensed copies through the REST resource, the task and the page hierarchy service.
 */
class CopyPageTreeTest extends HostTestCase {
    private static final String REST = "/rest/copypagetree/1.0";

    /**
     * The copy endpoint refuses requests without a valid licence, so one with no error is
     * installed once before any test.
     */
    @BeforeAll
    static void licence() {
        host.installLicence(null);
    }

    /**
     * Fails unless the copy is accepted with 200, then returns the final progress map.
     */
    private static Map<String, Object> copy(String request) throws Exception {
        TestHost.Reply reply = host.postJson("eddie", REST + "/copy", request);
        assertEquals(200, reply.status(), reply.body());
        return host.await("eddie", REST + "/copy-progress/" + TestHost.json(reply).get("taskId"));
    }

    @Test
    void copiesTheTreeWithEveryOption() throws Exception {
        // Page 6 is deselected, so only four of the five pages are copied. Title search runs
        // before the prefix, so "Install" becomes "Setup" and then "Copy of Setup".
        Map<String, Object> progress = copy("""
                {"originalPageId": 2, "destinationPageId": 1, "totalPages": 5, "deselectedPageIds": [6],
                 "titleOptions": {"prefix": "Copy of ", "suffix": "", "search": "Install", "replace": "Setup", "changedTitles": []},
                 "contentOptions": {"copyAttachments": true, "copyLabels": true, "copyProperties": true, "copyComments": true,
                                    "copyPermissions": true, "replaceFrom": "version 1", "replaceTo": "version 2"}}""");
        assertEquals("copypagetree.progress.finished", progress.get("status"));
        assertEquals(true, progress.get("isSuccessful"));
        // Gson reads JSON numbers as Double, hence 100.0.
        assertEquals(100.0, progress.get("percentageComplete"));

        Page guide = host.child(1, "Copy of Guide");
        assertEquals(guide.getUrlPath(), progress.get("newParentPath"));
        assertEquals("DOC", guide.getSpaceKey());
        // The link to the original Install page now names its copy's new title and carries the DOC
        // space key, since the copy stays in that space.
        assertTrue(guide.getBodyAsString().contains("<ri:page ri:content-title=\"Copy of Setup\" ri:space-key=\"DOC\" />"), guide.getBodyAsString());
        assertTrue(guide.getBodyAsString().contains("for version 2."));
        assertEquals("[guide]", guide.getLabels().toString());
        assertEquals("eddie", guide.getProperties().getStringProperty("owner"));
        assertEquals(List.of("diagram.txt"), host.attachments(guide));
        List<Comment> comments = guide.getTopLevelComments();
        assertEquals(1, comments.size());
        assertEquals("<p>Nice.</p>", comments.get(0).getBodyAsString());
        // Comments keep their original author and their replies.
        assertEquals("Carl Contributor", comments.get(0).getCreator().getFullName());
        assertEquals("<p>Thanks.</p>", comments.get(0).getChildren().get(0).getBodyAsString());

        assertEquals(List.of("Copy of Setup", "Copy of Configure"), guide.getSortedChildren().stream().map(Page::getTitle).toList());
        Page setup = host.child(guide.getId(), "Copy of Setup");
        // The word Install in the body text is left alone, because search and replace apply only
        // to titles, while version 1 becomes version 2.
        assertEquals("<p>Install version 2.</p>", setup.getBodyAsString(), "text is replaced, titles are not");
        ContentPermission editors = setup.getContentPermissionSet("Edit").iterator().next();
        assertEquals("editors", editors.getGroupName());
        Page advanced = host.child(host.child(guide.getId(), "Copy of Configure").getId(), "Copy of Advanced");
        // A link written without a space key is rewritten to the new title as well.
        assertTrue(advanced.getBodyAsString().contains("<ri:page ri:content-title=\"Copy of Setup\" />"), advanced.getBodyAsString());

        // The originals keep their titles and order.
        assertEquals(List.of("Install", "Configure", "Drafts"), ((Page) host.content(2)).getSortedChildren().stream().map(Page::getTitle).toList());
        String dialog = host.get("eddie", "/plugins/copypagetree/copy-page-tree.action?pageId=" + guide.getId()).body();
        // Four is the five pages of the original tree minus the deselected page 6.
        assertTrue(dialog.contains("<span id=\"total-pages\">4</span>"), "the copies are in the descendants query");
    }

    @Test
    void relinksCopiesInAnotherSpaceAndNamesPagesWithChangedTitles() throws Exception {
        // Page 10 is in the ARCH space, so links to copied pages gain that space key.
        copy("""
                {"originalPageId": 2, "destinationPageId": 10, "totalPages": 5, "deselectedPageIds": [],
                 "titleOptions": {"prefix": "", "suffix": "", "search": "", "replace": "", "changedTitles": []},
                 "contentOptions": {}}""");
        Page guide = host.child(10, "Guide");
        assertEquals("ARCH", guide.getSpaceKey());
        assertTrue(guide.getBodyAsString().contains("<ri:page ri:content-title=\"Install\" ri:space-key=\"ARCH\" />"), guide.getBodyAsString());
        assertEquals(2, guide.getVersion(), "the relinked body is saved as a new version");
        Page advanced = host.child(host.child(guide.getId(), "Configure").getId(), "Advanced");
        assertTrue(advanced.getBodyAsString().contains("<ri:page ri:content-title=\"Install\" />"), advanced.getBodyAsString());
        // Empty content options copy no labels, comments or attachments.
        assertTrue(guide.getLabels().isEmpty() && guide.getTopLevelComments().isEmpty() && host.attachments(guide).isEmpty());
        // They copy no permissions either: the copied Install page has no edit restriction set.
        assertNull(host.child(guide.getId(), "Install").getContentPermissionSet("Edit"));

        // Pages 4 and 5 get their new titles by id, with no prefix or search applied.
        copy("""
                {"originalPageId": 4, "destinationPageId": 10, "totalPages": 2, "deselectedPageIds": [],
                 "titleOptions": {"changedTitles": [{"id": 4, "value": "Settings"}, {"id": 5, "value": "Expert settings"}]},
                 "contentOptions": {}}""".replace("\"changedTitles\"", "\"prefix\": \"\", \"suffix\": \"\", \"search\": \"\", \"replace\": \"\", \"changedTitles\""));
        assertEquals("Expert settings", host.child(host.child(10, "Settings").getId(), "Expert settings").getTitle());

        // Page 50's tree is copied to check that a non-Latin page title survives the link rewrite.
        copy("""
                {"originalPageId": 50, "destinationPageId": 10, "totalPages": 2, "deselectedPageIds": [],
                 "titleOptions": {"prefix": "", "suffix": "", "search": "", "replace": "", "changedTitles": []},
                 "contentOptions": {}}""");
        String glossary = host.child(10, "Glossary").getBodyAsString();
        assertTrue(glossary.contains("<ri:page ri:content-title=\"Термины\" />"), glossary);
    }

    @Test
    void refusesAnEmptySelectionAndReportsAFailedCopy() throws Exception {
        TestHost.Reply empty = host.postJson("eddie", REST + "/copy", """
                {"originalPageId": 2, "destinationPageId": 1, "totalPages": 0, "deselectedPageIds": [],
                 "titleOptions": {}, "contentOptions": {}}""");
        // A request that selects no pages is refused at once with 400 and a plain text message.
        assertEquals(400, empty.status());
        assertEquals("Please select at least one page to copy.", empty.body());

        // A missing destination is not rejected up front: the copy is accepted and the task then
        // fails.
        Map<String, Object> failed = copy("""
                {"originalPageId": 3, "destinationPageId": 999, "totalPages": 1, "deselectedPageIds": [],
                 "titleOptions": {"prefix": "", "suffix": "", "search": "", "replace": "", "changedTitles": []},
                 "contentOptions": {}}""");
        assertEquals("copypagetree.progress.failed", failed.get("status"));
        assertEquals(false, failed.get("isSuccessful"));
        assertEquals(List.of("Destination page cannot be accessed (is null).  ID: 999"), failed.get("errors"));
        // A failed task reports no new parent path.
        assertFalse(failed.containsKey("newParentPath"));
    }
}
