/*
 * Checks which plugin links a page view shows for an editor, for a viewer and on a blog post, and
 * that the plugin's section in the admin console is shown only to an administrator.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HostTest extends HostTestCase {

    @Test
    void pageViewShowsThePluginLinksWhoseConditionsPass() throws Exception {
        String forEditor = host.get("eddie", "/pages/viewpage.action?pageId=2").body();
        assertTrue(forEditor.contains("href=\"/plugins/copypagetree/copy-page-tree.action?pageId=2\""));
        assertTrue(forEditor.contains("href=\"/plugins/copypagetree/delete-page-tree.action?pageId=2\""));

        String forViewer = host.get("vera", "/pages/viewpage.action?pageId=2").body();
        assertTrue(forViewer.contains("copy-page-tree.action?pageId=2"));
        assertFalse(forViewer.contains("delete-page-tree.action"));

        String blogPost = host.get("eddie", "/pages/viewpage.action?pageId=20").body();
        // A blog post gets neither link, since the substring matches both.
        assertFalse(blogPost.contains("page-tree.action"));
    }

    @Test
    void adminPageShowsThePluginSectionToAnAdminOnly() throws Exception {
        String console = host.get("admin", "/admin/console.action").body();
        assertTrue(console.contains("id=\"appfire-config-section\""));
        assertTrue(console.contains("href=\"/plugins/servlet/copypagetree/admin\""));
        // A non-admin is refused the whole console with 403.
        assertEquals(403, host.get("eddie", "/admin/console.action").status());
    }
}
