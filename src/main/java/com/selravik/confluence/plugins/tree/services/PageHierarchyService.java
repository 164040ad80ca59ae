/*
 * Declares the page-tree operations: copying the root page, copying the rest of a hierarchy under
 * a new parent, processing links using a CopyPageTreeDTO and built PageCopyOptions, and deleting a
 * hierarchy from its root. The copy and delete methods take options builders rather than built
 * options, and copyHierarchy returns a map from String keys to Long values.
 */
package com.selravik.confluence.plugins.tree.services;

import com.atlassian.confluence.pages.Page;
import com.selravik.confluence.plugins.tree.tasks.CopyPageTreeDTO;
import com.selravik.confluence.plugins.tree.tasks.PageCopyOptions;
import com.selravik.confluence.plugins.tree.tasks.PageDeleteOptions;

import java.util.Map;

public interface PageHierarchyService {
    Map<String, Long> copyHierarchy(PageCopyOptions.Builder defaultCopyOptionsBuilder,
                                    CopyPageTreeDTO copyPageTreeDTO, Page copyRoot, Page newParent);

    Page copyRootPage(PageCopyOptions.Builder pageCopyOptionsBuilder, CopyPageTreeDTO copyPageTreeDTO,
                      Page originalRoot, Page newParent);

    void processLinks(CopyPageTreeDTO copyPageTreeDTO, PageCopyOptions pageCopyOptions);

    void deleteHierarchy(PageDeleteOptions.Builder pageDeleteOptionsBuilder, Page origRoot);
}
