/*
 * Tests the copy dialog action and the REST copy endpoint as different users, on a host that
 * starts with no licence installed. The dialog tests check the rendered root, page count, target
 * space list, licence message and each refusal case; the REST test checks that a copy is refused
 * without a valid licence. The two dialog tests carry order 0 and the licence test order 1. That
 * order matters because the licence the last test installs stays on the host shared by the class
 * and would change the licence message the dialog tests expect.
 */
package com.selravik.confluence.plugins.tree.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.upm.api.license.entity.LicenseError;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.HostTestCase;

/**
 * The copy dialog and the REST copy without a valid licence.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TreeCopyActionTest extends HostTestCase {
    /**
     * The page id is appended as is, so an empty suffix exercises the missing parameter case.
     */
    private static final String DIALOG = "/plugins/copypagetree/copy-page-tree.action?pageId=";

    @Test
    @Order(0)
    void dialogShowsTheTreeTheTargetSpacesAndTheLicenceMessage() throws Exception {
        String dialog = host.get("eddie", DIALOG + "2").body();
        assertTrue(dialog.contains("<strong id=\"root-title\">Guide</strong> in Documentation (DOC)"));
        assertTrue(dialog.contains("<span id=\"total-pages\">5</span>"));
        assertTrue(dialog.contains("<li>ARCH: Archive</li>") && dialog.contains("<li>DOC: Documentation</li>"));
        assertTrue(dialog.contains("License problem: Please ask your administrator to acquire a trial license"));

        String forCarl = host.get("carl", DIALOG + "1").body();
        assertTrue(forCarl.contains("<span id=\"total-pages\">13</span>"), "Secret is counted only for those who may view it");
    }

    @Test
    @Order(0)
    void dialogIsDeniedForBadIdsMissingPagesAndPagesTheUserMayNotView() throws Exception {
        assertTrue(host.get("eddie", DIALOG).body().contains("<li>Page ID parameter is required.</li>"));
        assertTrue(host.get("eddie", DIALOG + "abc").body().contains("<li>Invalid page ID format: abc</li>"));
        assertTrue(host.get("eddie", DIALOG + "999").body().contains("<li>The page could not be found.</li>"));
        String secret = host.get("carl", DIALOG + "7").body();
        assertTrue(secret.contains("<li>You do not have permission to copy this tree.</li>"));
        assertFalse(secret.contains("root-title"));
        // The dialog only answers GET; a form post is refused with 405.
        assertEquals(405, host.postForm("eddie", DIALOG + "2", "").status());
    }

    @Test
    @Order(1)
    void unlicensedOrExpiredCopyIsForbidden() throws Exception {
        String request = """
                {"originalPageId": 2, "destinationPageId": 1, "totalPages": 5, "deselectedPageIds": [],
                 "titleOptions": {"prefix": "", "suffix": "", "search": "", "replace": "", "changedTitles": []},
                 "contentOptions": {}}""";
        // With no licence installed, a well-formed request whose totalPages matches the dialog's
        // count of 5 is still refused.
        assertEquals(403, host.postJson("eddie", "/rest/copypagetree/1.0/copy", request).status());

        host.installLicence(LicenseError.EXPIRED);
        assertEquals(403, host.postJson("eddie", "/rest/copypagetree/1.0/copy", request).status());
        assertTrue(host.get("eddie", DIALOG + "2").body().contains("License problem: Please ask your administrator to update "
                + "the license for Copy Page Tree - https://links.vendor.example/cpt/mp .EXPIRED If you have questions"));
        // Page 1 keeps its four children, showing that neither refused request created a copy.
        assertEquals(4, ((Page) host.content(1)).getChildren().size(), "nothing was copied");
    }
}
