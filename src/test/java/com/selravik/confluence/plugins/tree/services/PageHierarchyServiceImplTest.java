/*
 * Checks that resetAttributeValue rewrites only the named attribute of a tag and throws when that
 * attribute is absent.
 */
package com.selravik.confluence.plugins.tree.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PageHierarchyServiceImplTest {

    @Test
    void relinkingResetsOnlyTheNamedAttribute() {
        // The new value is inserted exactly as given, so the already escaped &amp; is not escaped
        // again, and the space key is untouched.
        assertEquals("<ri:page ri:content-title=\"B &amp; C\" ri:space-key=\"DOC\" />",
                PageHierarchyServiceImpl.resetAttributeValue("<ri:page ri:content-title=\"A\" ri:space-key=\"DOC\" />",
                        "ri:content-title", "B &amp; C"));
        assertThrows(IllegalStateException.class,
                () -> PageHierarchyServiceImpl.resetAttributeValue("<ri:page ri:space-key=\"DOC\" />", "ri:content-title", "B"));
    }
}
