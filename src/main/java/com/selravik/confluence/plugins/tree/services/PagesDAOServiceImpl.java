/*
 * Counts the pages a copy of a subtree would cover: the root page plus every descendant the user
 * can view. Descendant ids come from an SQL query loaded from a classpath resource and run through
 * a SAL transactional executor. Each returned id is then checked one at a time with
 * ContentPermissionValidator.
 */
package com.selravik.confluence.plugins.tree.services;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.db.JDBCUtils;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
     * The root counts as 1 with no permission check. For example, a root with four descendants,
     * three of which the user can view, gives 4.
     */
    @Override
    public int countPagesInSubtree(@Nonnull Page page, ConfluenceUser currentUser) {
        // Start with the original page itself
        int num = 1;
        // Add the number of viewable descendants
        num += countViewableDescendants(page.getId(), currentUser);

        return num;
    }

    private int countViewableDescendants(final long pageId, final ConfluenceUser currentUser) {

        // The arguments ask SAL for a read-only executor that does not require a new transaction.
        return transactionalExecutorFactory.createExecutor(true, false).execute(connection -> {

            PreparedStatement ps = null;
            ResultSet rs = null;
            InputStream iStream = null;
            int count = 0;

            try {
                // Execute query
                iStream = getClass().getClassLoader().getResourceAsStream("query_all_descendants.sql");
                StringWriter writer = new StringWriter();
                IOUtils.copy(iStream, writer, ENCODING);
                String query = writer.toString();

                ps = connection.prepareStatement(query);
                // The query's single placeholder is the subtree root's id. The first column of
                // each result row is read as a descendant page id.
                ps.setLong(1, pageId);

                rs = ps.executeQuery();

                // Count number of rows
                while (rs.next()) {
                    long childPageId = rs.getLong(1);

                    // Only count the descendants that the user is permitted to view
                    if (contentPermissionValidator.canPageBeViewedByUser(childPageId, currentUser)) {
                        count ++;
                    }
                }
            }
            catch(Exception e) {
                // Any failure, including a missing query resource, is logged and swallowed. The
                // caller gets the count reached so far, or 0 if no row was read, rather than an
                // exception.
                LOGGER.error("Copy Page Tree: Error getting total number of pages to copy. ", e);
            } finally {
                // The result set is closed before its statement. The stream is closed on its own
                // so that a close failure is only logged.
                JDBCUtils.close(rs);
                JDBCUtils.close(ps);
                try {
                    if (iStream != null) {
                        iStream.close();
                    }
                }
                catch (IOException e) {
                    LOGGER.error("Copy Page Tree: Failure closing input stream used to read SQL query", e);
                }
            }

            return count;
        });
    }
}
