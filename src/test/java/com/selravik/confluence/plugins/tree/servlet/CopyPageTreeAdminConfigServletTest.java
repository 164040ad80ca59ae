/*
 * Tests the admin configuration servlet in a fixed order, because the licence and saved groups
 * persist on the host shared by the class. The first two tests run unlicensed and check access and
 * token rules. The third saves while unlicensed and then installs a licence. The last saves groups
 * under that licence and checks that the copy and delete features are then limited to those
 * groups.
 */
package com.selravik.confluence.plugins.tree.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.HostTestCase;
import standin.TestHost;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CopyPageTreeAdminConfigServletTest extends HostTestCase {
    private static final String ADMIN = "/plugins/servlet/copypagetree/admin";
    /**
     * Reads the anti-forgery token from the hidden atl_token field of a freshly loaded admin page.
     */
    private static String token() throws Exception {
        Matcher matcher = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(host.get("admin", ADMIN).body());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    @Order(1)
    void onlyAnAdminSeesThePage() throws Exception {
        String page = host.get("admin", ADMIN).body();
        assertTrue(page.contains("Not licensed"));
        assertTrue(page.contains("<input name=\"allowedGroups\" value=\"\">"));

        TestHost.Reply anonymous = host.get(null, ADMIN);
        assertEquals(302, anonymous.status());
        // The redirect's os_destination is the full admin URL, URL-encoded, so the user returns
        // there after logging in.
        assertEquals(host.baseUrl() + "/login.action?os_destination="
                + URLEncoder.encode(host.baseUrl() + ADMIN, StandardCharsets.UTF_8), anonymous.location());
        assertEquals(403, host.get("eddie", ADMIN).status());
    }

    @Test
    @Order(2)
    void refusesAPostWithoutTheToken() throws Exception {
        assertEquals(403, host.postForm("admin", ADMIN, "allowedGroups=editors").status());
        // A post is refused with 403 whether the token is missing or wrong.
        assertEquals(403, host.postForm("admin", ADMIN, "atl_token=forged&allowedGroups=editors").status());
    }

    @Test
    @Order(3)
    void dropsAnUnlicensedSave() throws Exception {
        host.postForm("admin", ADMIN, "atl_token=" + token() + "&allowedGroups=editors");
        host.installLicence(null);
        // The save made before the licence was dropped: the field is still empty and carl still
        // sees the copy link.
        assertTrue(host.get("admin", ADMIN).body().contains("<input name=\"allowedGroups\" value=\"\">"));
        assertTrue(host.get("carl", "/pages/viewpage.action?pageId=2").body().contains("copy-page-tree.action"));
    }

    @Test
    @Order(4)
    void licensedSaveRestrictsThePluginToTheGroups() throws Exception {
        // In form encoding + is a space, so the field value decodes to "editors, ghosts"; only the
        // group that does not exist gets a warning.
        String page = host.postForm("admin", ADMIN, "atl_token=" + token() + "&allowedGroups=editors,+ghosts").body();
        assertTrue(page.contains("<input name=\"allowedGroups\" value=\"editors, ghosts\">"));
        assertTrue(page.contains("The group [ghosts] does not exist.<br/>"));
        assertFalse(page.contains("[editors]"));

        // The text page-tree.action matches both the copy and the delete link, so carl now sees
        // neither.
        assertFalse(host.get("carl", "/pages/viewpage.action?pageId=2").body().contains("page-tree.action"));
        assertTrue(host.get("carl", "/plugins/copypagetree/copy-page-tree.action?pageId=2").body()
                .contains("<li>You do not have permission to copy this tree.</li>"));
        assertEquals(403, host.postJson("carl", "/rest/copypagetree/1.0/copy", """
                {"originalPageId": 2, "destinationPageId": 1, "totalPages": 5, "deselectedPageIds": [],
                 "titleOptions": {"prefix": "", "suffix": "", "search": "", "replace": "", "changedTitles": []},
                 "contentOptions": {}}""").status());
        assertEquals(403, host.send("carl", "DELETE", "/rest/copypagetree/1.0/delete/6?totalPages=1", null, null).status());
        // The restriction does not remove the delete link for eddie.
        assertTrue(host.get("eddie", "/pages/viewpage.action?pageId=2").body().contains("delete-page-tree.action"));
    }
}
