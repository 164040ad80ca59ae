/*
 * Counts how many pages a tree copy would include: the root plus every descendant the current user
 * may view. Descendant ids come from SQL loaded from the classpath resource
 * query_all_descendants.sql. That SQL runs inside an executor from TransactionalExecutorFactory.
 * Each returned id is then checked on its own through
 * ContentPermissionValidator.canPageBeViewedByUser. Errors are logged, not thrown.
 */
package com.selravik.confluence.plugins.tree.services;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.db.JDBCUtils;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagesDAOServiceImpl implements PagesDAOService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PagesDAOServiceImpl.class);
    private static final String ENCODING = "UTF-8";
    private TransactionalExecutorFactory transactionalExecutorFactory;
    private ContentPermissionValidator contentPermissionValidator;

    public PagesDAOServiceImpl(TransactionalExecutorFactory transactionalExecutorFactory,
                               ContentPermissionValidator contentPermissionValidator) {
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.contentPermissionValidator = contentPermissionValidator;
    }

    /**
     * Original Root can only be a page, not blog or other content.
     * Descendants are counted only if viewable by the current user.
     *
     * @param originalRoot
     * @param currentUser
     * @return number of pages to be copied, including original (root) page
     */
    public int countPagesInSubtree(@Nonnull final Page originalRoot, ConfluenceUser currentUser) {
        // The root counts as one without a permission check. For example, a root with four
        // descendants of which three are viewable gives 1 + 3 = 4.
        int pageCount = 1;

        pageCount += countViewableDescendants(originalRoot.getId(), currentUser);
        return pageCount;
    }

    /**
     * Does it count only if has permission to
     * view the page.
     * @param pageId
     * @param currentUser
     * @return
     */
    private int countViewableDescendants(final long pageId, ConfluenceUser currentUser) {
        // createExecutor(true, false) requests a read-only executor that does not require a new
        // transaction. The connection it supplies is used only inside this callback.
        return transactionalExecutorFactory
                .createExecutor(true, false)
                .execute(connection -> {

                    //CHECKSTYLE:OFF
                    int count = 0;
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    InputStream iStream = null;
                    try {

                        // The SQL text is read through the class loader on every call and decoded
                        // as UTF-8.
                        iStream = getClass().getClassLoader().getResourceAsStream("query_all_descendants.sql");
                        StringWriter writer = new StringWriter();
                        IOUtils.copy(iStream, writer, ENCODING);
                        String query = writer.toString();
                        ps = connection.prepareStatement(query);

                        // The query takes one parameter, the root page id. Each row carries one
                        // descendant id in its first column.
                        ps.setLong(1, pageId);
                        rs = ps.executeQuery();
                        while (rs.next()) {

                            long childPageId = rs.getLong(1);

                            // Each row loads and checks its own page, so the cost grows with the
                            // number of descendants.
                            if (contentPermissionValidator.canPageBeViewedByUser(childPageId, currentUser)) {
                                count++;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception is logged and the count reached so far is returned, so the
                        // caller sees a smaller total rather than an error.
                        LOGGER.error("Copy Page Tree: Error getting total number of pages to copy. ", e);
                    } finally {
                        // The result set is closed before its statement. The stream is closed
                        // last, and a failure to close it is only logged.
                        JDBCUtils.close(rs);
                        JDBCUtils.close(ps);
                        try {
                            if (iStream != null) {
                                iStream.close();
                            }
                        } catch (IOException e) {
                            LOGGER.error("Copy Page Tree: Failure closing input stream used to read SQL query", e);
                        }
                    }
                    //CHECKSTYLE:ON
                    return count;
                });
    }
}
