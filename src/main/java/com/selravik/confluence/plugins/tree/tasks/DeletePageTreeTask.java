/*
 * Runs as a long-running task that deletes a page together with all of its descendants and reports
 * through a progress meter. runInternal waits for the task id, stamps it into the shared delete
 * options builder, records the space URL, and deletes inside a transaction through execute. Large
 * trees are removed one child subtree at a time before the root. On success the final status is
 * written to the task that the manager holds under this id for the current user. On failure a
 * FAILED status carrying an error message is set on this task's own meter.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.selravik.confluence.plugins.tree.services.PageHierarchyService;

import java.util.Iterator;
import java.util.Locale;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePageTreeTask extends AbstractPageTreeTask
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DeletePageTreeTask.class);
	/**
	 * Returned by getName.
	 */
	private static final String TASK_NAME = "Delete page tree long-running task";

	private final SpaceManager spaceManager;
	/**
	 * Shared by every deleteHierarchy call in the recursion, and it carries the task id once that
	 * id is known.
	 */
	private final PageDeleteOptions.Builder optionsBuilder;
	private final Long rootPageId;

	public DeletePageTreeTask(
			TransactionalExecutorFactory transactionalExecutorFactory,
			LongRunningTaskManager longRunningTaskManager,
			PageManager pageManager,
			PageHierarchyService pageHierarchyService,
			UsersService usersService,
			I18nResolver i18nResolver,
			SpaceManager spaceManager,
			PageDeleteOptions.Builder optionsBuilder,
			Long rootPageId)
	{
		super(transactionalExecutorFactory, longRunningTaskManager, pageManager, pageHierarchyService, usersService, i18nResolver);
		this.spaceManager = spaceManager;
		this.optionsBuilder = optionsBuilder;
		this.rootPageId = rootPageId;
	}

	@Override
	protected void runInternal()
	{
		getProgressMeter().setStatus(TaskStatus.DELETING.getI18nKey());
		// This call comes before longRunningTaskId is read, which happens both for the options
		// builder and for the task lookup at the end.
		waitForLongRunningTaskId();
		optionsBuilder.withLongRunningTaskId(longRunningTaskId);
		try
		{
			Page rootPage = pageManager.getPage(rootPageId);
			// The space URL is looked up while the root still exists, before it is deleted; a root
			// that is already gone gives a status with no space URL.
			String spaceHomeUrl = getSpaceHomeUrl(rootPageId);
			if (rootPage != null)
			{
				execute(rootPage.getId());
			}

			// The status is the message key, optionally followed by a comma and the space URL
			// path; for example, a path "/x" gives "copypagetree.progress.finished,/x".
			String status = TaskStatus.FINISHED.getI18nKey();
			if (!StringUtils.isEmpty(spaceHomeUrl))
			{
				status += "," + spaceHomeUrl;
			}
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
			// Progress is set on the instance the task manager holds for the current user and this
			// id. The cast requires that instance to be a DeletePageTreeTask.
			DeletePageTreeTask task = (DeletePageTreeTask) longRunningTaskManager.getLongRunningTask(currentUser, longRunningTaskId);
			task.getProgressMeter().setPercentage(100);
			task.getProgressMeter().setStatus(status);
			task.getProgressMeter().setCompletedSuccessfully(true);
		}
		catch (Exception e)
		{
			LOGGER.error("Copy Page Tree: Failure deleting page tree (runInternal)", e);
			String errMsg;
			// The exception's own message is preferred, and the localised generic delete error is
			// used only when that message is empty.
			if (!StringUtils.isEmpty(e.getMessage()))
			{
				errMsg = e.getMessage();
			}
			else
			{
				Locale locale = usersService.getUserLocale();
				errMsg = i18nResolver.getText(locale, "copypagetree.error.deleting.page");
			}
			// Uses the same "key,detail" format as the success status.
			getProgressMeter().setStatus(TaskStatus.FAILED.getI18nKey() + "," + errMsg);
			getProgressMeter().setCompletedSuccessfully(false);
			getProgressMeter().setPercentage(100);
		}
	}

	private void execute(Long rootPageId)
	{
		// createExecutor(false, false) asks for a writable transaction that does not force a new
		// one, so the recursive calls made from inside run in the surrounding transaction.
		transactionalExecutorFactory.createExecutor(false, false).execute(connection -> {
			Page rootPage = pageManager.getPage(rootPageId);
			if (rootPage != null)
			{
				// The descendant count decides whether the tree is small enough, at BATCH_SIZE
				// descendants or fewer, to delete in one deleteHierarchy call.
				long size = pageManager.getDescendantIds(rootPage).size();
				// Large hierarchies are removed child subtree by child subtree before the root itself
				if (size > BATCH_SIZE)
				{
					Iterator<Page> childrenIterator = rootPage.getChildren().iterator();
					while (childrenIterator.hasNext())
					{
						Page child = childrenIterator.next();
						// Removing the child through the iterator detaches it from the root's
						// children while iterating, before its subtree is deleted recursively.
						childrenIterator.remove();
						execute(child.getId());
					}
					// The root is deleted last, once its large child subtrees are gone.
					pageHierarchyService.deleteHierarchy(optionsBuilder, rootPage);
				}
				else
				{
					pageHierarchyService.deleteHierarchy(optionsBuilder, rootPage);
				}
			}

			// The transaction result is not used.
			return null;
		});
	}

	@Override
	public String getName()
	{
		return TASK_NAME;
	}

	/**
	 * Returns an empty string, with a warning, when the page or its space cannot be found.
	 * runInternal treats an empty string as having no URL to report.
	 */
	private String getSpaceHomeUrl(long pageId)
	{
		Page page = pageManager.getPage(pageId);
		if (page == null)
		{
			LOGGER.warn("Copy Page Tree: Page with [id={}] not found", pageId);
			return "";
		}
		Space space = spaceManager.getSpace(page.getSpaceKey());
		if (space == null)
		{
			LOGGER.warn("Copy Page Tree: Space with [key={}] not found", page.getSpaceKey());
			return "";
		}
		return space.getUrlPath();
	}
}
