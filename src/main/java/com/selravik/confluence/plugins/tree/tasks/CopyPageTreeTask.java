/*
 * Runs a page-tree copy as a Confluence long-running task in two phases: copyHierarchy creates the
 * copies and records original-to-copy mappings in a CopyPageTreeDTO, then relinkHierarchy passes
 * that DTO to PageHierarchyService.processLinks. The copy phase opens a new transaction for the
 * root, and for each child of a separately copied page whose subtree has more than COPY_BATCH_SIZE
 * descendants; smaller subtrees join the enclosing transaction. runInternal first needs the task
 * ID to be set from outside, and it catches an exception from either phase and records it as a
 * FAILED status in a transaction of its own.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.selravik.confluence.plugins.tree.services.PageHierarchyService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyPageTreeTask extends AbstractPageTreeTask
{
    private final static Logger LOGGER =
            LoggerFactory.getLogger(CopyPageTreeTask.class);

    private static final String TASK_NAME = "Copy page tree long-running task";

    /**
     * Child subtrees with more descendants than this are copied in their
     * own separate transaction.
     */
    private static final int COPY_BATCH_SIZE = 100;

    /**
     * runInternal calls withLongRunningTaskId on this builder before building from it; the copy
     * steps are given the builder itself rather than built options.
     */
    private final PageCopyOptions.Builder optionsBuilder;

    /**
     * These are the source root and the existing page that receives its copy, kept as IDs and
     * looked up again inside each transaction.
     */
    private final Long origRootPageId;
    private final Long destParentOfRootPageId;

    public CopyPageTreeTask(TransactionalExecutorFactory transactionalExecutorFactory,
                            LongRunningTaskManager longRunningTaskManager,
                            PageManager pageManager,
                            PageHierarchyService pageHierarchyService,
                            UsersService usersService,
                            I18nResolver i18nResolver,
                            PageCopyOptions.Builder optionsBuilder,
                            Long origRootPageId,
                            Long destParentOfRootPageId)
    {
        super(transactionalExecutorFactory, longRunningTaskManager, pageManager,
                pageHierarchyService,
                usersService, i18nResolver);

        this.optionsBuilder = optionsBuilder;

        this.origRootPageId = origRootPageId;
        this.destParentOfRootPageId = destParentOfRootPageId;
    }

    @Override
    public String getName()
    {
        return TASK_NAME;
    }

    @Override
    protected void runInternal()
    {
        // Blocks until setLongRunningTaskId has been called and throws IllegalStateException after
        // a minute; because this happens before the try, that failure is not recorded on the
        // progress meter.
        waitForLongRunningTaskId();
        PageCopyOptions pageCopyOptions = optionsBuilder
                .withLongRunningTaskId(this.longRunningTaskId)
                .build();

        int totalPages = pageCopyOptions.getTotalNumberOfPages();

        try {
            // Tracks copied page titles and IDs in order to correctly link
            // copied pages.

            CopyPageTreeDTO copyPageTreeDTO = this.copyHierarchy(totalPages);
            // Relinking starts only after copyHierarchy returns normally, so it works from the
            // complete set of mappings.
            this.relinkHierarchy(totalPages, copyPageTreeDTO);
        }
        catch (Exception e)
        {
            LOGGER.error("Copy Page Tree: Failure copying page tree (runInternal)", e);

            // createExecutor(false, true) gives a read-write executor that requires a new
            // transaction, so the failure status is written apart from the transaction that threw.
            this.transactionalExecutorFactory.createExecutor(false, true)
                    .newTransaction()
                    .execute(connection -> {
                        String errMsg;
                        if (!StringUtils.isEmpty(e.getMessage())) {
                            errMsg = e.getMessage();
                        } else {
                            Locale locale = usersService.getUserLocale();
                            errMsg = i18nResolver.getText(locale, "copypagetree.error.saving.page");
                        }

                        // The status is the FAILED i18n key, a comma, then the message, which is
                        // the exception text or, when that is null or empty, the localized
                        // copypagetree.error.saving.page text; a percentage of 100 marks the task
                        // as finished.
                        String failedStatus = TaskStatus.FAILED.getI18nKey() + "," +
                                errMsg;

                        getProgressMeter().setCompletedSuccessfully(false);
                        getProgressMeter().setStatus(failedStatus);
                        getProgressMeter().setPercentage(100);
                        return null;
                    });
        }
    }

    private CopyPageTreeDTO copyHierarchy(int totalPages)
    {
        // Resets the meter for the copy phase to a count of 0 out of totalPages.
        this.getProgressMeter().setStatus(TaskStatus.COPYING.getI18nKey());
        this.getProgressMeter().setCurrentCount(0);
        this.getProgressMeter().setTotalObjects(totalPages);

        Page origRootPage = pageManager.getPage(this.origRootPageId);
        Page destParentOfRootPage = pageManager.getPage(this.destParentOfRootPageId);

        // A missing source or destination page stops the task before any copy is made; the
        // exception reaches runInternal and its text becomes the failure message.
        if (origRootPage == null)
        {
            throw new IllegalStateException("Original page cannot be accessed (is null).  " +
                    "ID: " + origRootPageId);
        }
        if (destParentOfRootPage == null)
        {
            throw new IllegalStateException("Destination page cannot be accessed (is null).  " +
                    "ID: " + destParentOfRootPageId);
        }

        String originalSpaceKey = origRootPage.getSpaceKey();
        String destinationSpaceKey = destParentOfRootPage.getSpaceKey();

        // The DTO takes its space keys from the two pages, and its constructor rejects a null or
        // empty key.
        CopyPageTreeDTO copyPageTreeDTO =
                new CopyPageTreeDTO(originalSpaceKey, destinationSpaceKey);

        // The returned map holds only the root's entry, which is already in the DTO, so it is not
        // kept; all mappings are read from the DTO.
        executeInSeparateTransaction(copyPageTreeDTO,
                this.origRootPageId,
                this.destParentOfRootPageId);

        LOGGER.info("Copy Page Tree: completed copy operation for root page {}",
                this.origRootPageId);

        return copyPageTreeDTO;
    }

    private void relinkHierarchy(final int totalPages,
                                 final CopyPageTreeDTO copyPageTreeDTO)
    {
        // Only the status changes; the count and total left by the copy phase remain on the meter.
        progress.setStatus(TaskStatus.RELINKING.getI18nKey());

        PageCopyOptions options = optionsBuilder.build();

        // createExecutor(false, false) joins an existing transaction when there is one instead of
        // forcing a new one; rethrowing lets the exception leave the executor and reach
        // runInternal, which reports the failure.
        this.transactionalExecutorFactory.createExecutor(false, false)
            .execute(connection -> {
                try {
                    this.pageHierarchyService.processLinks(copyPageTreeDTO,
                            options);
                }
                catch (Exception e)
                {
                    LOGGER.error("Copy Page Tree: Failure relinking hierarchy", e);

                    // rethrow!  should roll back.
                    throw e;
                }

                return null;
            });
    }

    /**
     * Copies one page and its whole subtree under destParentOfRootPageId inside a new transaction,
     * and returns a map holding only that page's space:title key and the ID of its copy. The page
     * is copied first by executeCopyRootPage, then each sorted child either recurses here or is
     * copied by execute, depending on its descendant count, and each mapping is merged into the
     * DTO along the way.
     */
    private Map<String, Long> executeInSeparateTransaction(CopyPageTreeDTO copyPageTreeDTO,
                                                           Long origRootPageId,
                                                           Long destParentOfRootPageId)
    {
        return this.transactionalExecutorFactory
                .createExecutor(false, true).execute(connection -> {
                    Map<String, Long> map = new HashMap<>();

                    LOGGER.info("Copy Page Tree: copying page with ID {}",
                            origRootPageId);

                    // The root copy runs before the try, so its failures are not logged by the
                    // catch below, but they still leave the lambda and fail this transaction.
                    Page newRootPage = this.executeCopyRootPage(copyPageTreeDTO,
                            origRootPageId,
                            destParentOfRootPageId);
                    // Copy the root page then all descendants

                    try
                    {
                        // The original is loaded again to build its map key and walk its children;
                        // if the lookup returns null, only an error is logged and no children are
                        // copied.
                        Page originalPage = pageManager.getPage(origRootPageId);
                        if (originalPage != null)
                        {
                            String mapKey = CopyPageTreeDTO
                                    .getKeyForMapOfOrigPageTitleToNewPageIds(originalPage);
                            map.put(mapKey, newRootPage.getId());
                            copyPageTreeDTO.addOriginalPage(new CopyPageTreeEntry(originalPage));
                            // The root's mapping is already in the DTO by the time any of its
                            // children is copied.
                            copyPageTreeDTO.addMapOfOriginalSpaceKeyAndTitleToNewPageIds(map);

                            for (Page child : originalPage.getSortedChildren())
                            {
                                long childId = child.getId();
                                long destId = newRootPage.getId();

                                // Descendants, not direct children, decide the split: a child with
                                // 150 descendants exceeds 100 and gets its own transaction through
                                // recursion, while one with exactly 100 is copied by execute
                                // inside this transaction.
                                int size = pageManager.getDescendantIds(child).size();

                                if (size > COPY_BATCH_SIZE)
                                {
                                    Map<String, Long> destinationMap =
                                            executeInSeparateTransaction(copyPageTreeDTO,
                                            childId,
                                            destId);

                                    // The recursive call has already put its own entry into the
                                    // DTO, so merging its returned map changes nothing; the rest
                                    // of that subtree's mappings were added inside the recursion.
                                    copyPageTreeDTO.addMapOfOriginalSpaceKeyAndTitleToNewPageIds
                                            (destinationMap);
                                }
                                else
                                {
                                    Map<String, Long> destinationMap =
                                            execute(copyPageTreeDTO,
                                                    childId,
                                                    destId);
                                    copyPageTreeDTO.addMapOfOriginalSpaceKeyAndTitleToNewPageIds
                                            (destinationMap);
                                }
                            }
                        }
                        else
                        {
                            LOGGER.error("Copy Page Tree: Cannot access original root page: " +
                                    origRootPageId);
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Copy Page Tree: Failure copying page tree " +
                                "(executeInSeparateTransaction)", e);

                        // rethrow!  should roll back.
                        throw e;
                    }

                    return map;
                });
    }

    /**
     * Copies a child and all its descendants through PageHierarchyService.copyHierarchy in a
     * transaction that joins the caller's, and returns the service's original-to-copy map for the
     * caller to merge.
     */
    private Map<String, Long> execute(CopyPageTreeDTO copyPageTreeDTO,
                                      Long originalPageId,
                                      Long destinationPageId)
    {
        return this.transactionalExecutorFactory
                .createExecutor(false, false).execute(connection -> {
            try {
                Page newOriginal = pageManager.getPage(originalPageId);
                Page newDest = pageManager.getPage(destinationPageId);

                // Only a page that was found is recorded in originalPages; the lookup result is
                // passed to copyHierarchy either way.
                if (newOriginal != null) {
                    copyPageTreeDTO.addOriginalPage(new CopyPageTreeEntry(newOriginal));
                }

                return pageHierarchyService.copyHierarchy(optionsBuilder,
                        copyPageTreeDTO,
                        newOriginal,
                        newDest);
            }
            catch (Exception e)
            {
                LOGGER.error("Copy Page Tree: Failure copying page tree (execute)", e);

                // rethrow!  should roll back.
                throw e;
            }
        });
    }

    /**
     * Copies just the given page under the destination parent, again joining the caller's
     * transaction, and returns the new Page whose ID then becomes the parent for the copied
     * children.
     */
    private Page executeCopyRootPage(CopyPageTreeDTO copyPageTreeDTO,
                                     Long origRootPageId,
                                     Long destParentOfRootPageId)
    {
        return this.transactionalExecutorFactory
                .createExecutor(false, false).execute(connection -> {
                    try
                    {
                        Page origRootPage = pageManager.getPage(origRootPageId);
                        Page destParentOfRootPage =
                                pageManager.getPage(destParentOfRootPageId);

                        return pageHierarchyService.copyRootPage(optionsBuilder,
                                copyPageTreeDTO,
                                origRootPage,
                                destParentOfRootPage);
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Copy Page Tree: Failure copying root page", e);

                        // rethrow!  should roll back.
                        throw e;
                    }
                });
    }
}
