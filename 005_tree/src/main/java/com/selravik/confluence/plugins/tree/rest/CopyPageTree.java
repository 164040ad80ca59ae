/*
 * Starts copy and delete runs of a page hierarchy as Confluence long-running tasks and reports
 * their progress as JSON. Each start endpoint checks authorization, builds an options builder,
 * starts a task under the current user, sets its progress meter to PREPARING and only then hands
 * the task its id, returning that id to the caller. The two progress endpoints look the task up
 * again under the same user and turn the meter's comma-separated status string into a response
 * map. PREPARING has to be written before setLongRunningTaskId is called, so that it never
 * overwrites progress the task has already reported.
 */
package com.selravik.confluence.plugins.tree.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.plugins.rest.common.security.AnonymousSiteAccess;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.ImmutableMap;
import com.selravik.confluence.plugins.tree.Util;
import com.selravik.confluence.plugins.tree.licensing.Licensing;
import com.selravik.confluence.plugins.tree.rest.model.NewTitle;
import com.selravik.confluence.plugins.tree.rest.model.Request;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;
import com.selravik.confluence.plugins.tree.services.PageHierarchyService;
import com.selravik.confluence.plugins.tree.tasks.CopyPageTreeTask;
import com.selravik.confluence.plugins.tree.tasks.DeletePageTreeTask;
import com.selravik.confluence.plugins.tree.tasks.PageCopyOptions;
import com.selravik.confluence.plugins.tree.tasks.PageDeleteOptions;
import com.selravik.confluence.plugins.tree.tasks.ReplaceContentResolver;
import com.selravik.confluence.plugins.tree.tasks.TaskStatus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the two start endpoints run their own permission checks; the progress endpoints depend on
 * the task manager finding a task for the requesting user.
 */
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
@AnonymousSiteAccess
public class CopyPageTree {

    private final static Logger LOGGER = LoggerFactory.getLogger(CopyPageTree.class);
    /**
     * Every collaborator is injected once and shared across requests; pluginLicenseManager and
     * contentPermissionValidator serve only the authorization checks, and spaceManager goes only
     * to the delete task.
     */
    private final PageHierarchyService pageHierarchyService;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final LongRunningTaskManager longRunningTaskManager;
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    private final PluginLicenseManager pluginLicenseManager;
    private final ContentPermissionValidator contentPermissionValidator;
    private final UsersService usersService;
    private final I18nResolver i18nResolver;

    public CopyPageTree(PageHierarchyService pageHierarchyService,
                        PageManager pageManager,
                        SpaceManager spaceManager,
                        LongRunningTaskManager longRunningTaskManager,
                        TransactionalExecutorFactory transactionalExecutorFactory,
                        PluginLicenseManager pluginLicenseManager,
                        ContentPermissionValidator contentPermissionValidator,
                        UsersService usersService, I18nResolver i18nResolver) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.pageHierarchyService = pageHierarchyService;
        this.longRunningTaskManager = longRunningTaskManager;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.pluginLicenseManager = pluginLicenseManager;
        this.contentPermissionValidator = contentPermissionValidator;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Returns 200 with a numeric taskId, 403 when authorization fails, or 400 when no pages are
     * selected; the copy itself runs later inside the task.
     */
    @POST
    @Path("/copy")
    public Response copyPageHierarchy(Request request) {
        // These title and content settings are read before any check and then passed as a group to
        // the ReplaceContentResolver below.
        Set<NewTitle> newTitles = request.getTitleOptions().getChangedTitles();
        String prefix = request.getTitleOptions().getPrefix();
        String suffix = request.getTitleOptions().getSuffix();
        String search = request.getTitleOptions().getSearch();
        String replace = request.getTitleOptions().getReplace();
        String replaceFrom = request.getContentOptions().getReplaceFrom();
        String replaceTo = request.getContentOptions().getReplaceTo();

        // The same user is used for authorization, in the copy options and as the owner of the
        // task, so only this user can look the task up later.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // Authorization comes before the page count check, so a forbidden user gets 403 even for
        // an empty selection.
        if (!this.doCopyAuthorization(user, request.getOriginalPageId())) {
            LOGGER.info("Copy Page Tree: copying page tree for root page {} is forbidden for this user", request.getOriginalPageId());
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        LOGGER.info("Copy Page Tree: copying page tree for root page {}", request.getOriginalPageId());

        // A count of 0 or less, for example 0 when every page was deselected, gives 400 with a
        // message in the user's own locale, and no task is started.
        int totalPages = request.getTotalPages();
        if (totalPages <= 0) {
            Locale locale = usersService.getUserLocale();
            String errMsg = i18nResolver.getText(locale, "copypagetree.please.select.at.least.one.page");
            return Response.status(Response.Status.BAD_REQUEST).entity(errMsg).build();
        }

        // The task receives the builder itself rather than a built options object.
        PageCopyOptions.Builder pageCopyOptionsBuilder = new PageCopyOptions.Builder()
                .withCopyAttachments(request.getContentOptions().isCopyAttachments())
                .withCopyLabels(request.getContentOptions().isCopyLabels())
                .withCopyProperties(request.getContentOptions().isCopyProperties())
                .withCopyComments(request.getContentOptions().isCopyComments())
                .withCopyPermissions(request.getContentOptions().isCopyPermissions())
                .withReplaceContentResolver(new ReplaceContentResolver(prefix, suffix, search, replace, replaceFrom, replaceTo, newTitles))
                .withDeselectedPageIds(request.getDeselectedPageIds())
                .withTotalNumberOfPages(request.getTotalPages())
                .withUser(user);

        CopyPageTreeTask copyPageTreeTask = new CopyPageTreeTask(
                transactionalExecutorFactory, longRunningTaskManager, pageManager,
                pageHierarchyService, usersService, i18nResolver, pageCopyOptionsBuilder,
                request.getOriginalPageId(), request.getDestinationPageId());

        // The manager registers the task under this user, and getLongRunningTask is then called
        // with the same user to get it back.
        LongRunningTaskId taskId = longRunningTaskManager.startLongRunningTask(user, copyPageTreeTask);

        // mark the started task as preparing until it reports its own progress
        CopyPageTreeTask task = (CopyPageTreeTask) longRunningTaskManager.getLongRunningTask(user, taskId);
        // completedSuccessfully is set to false together with PREPARING, so a poll made at this
        // point reports isCompleted false and isSuccessful false.
        ProgressMeter progress = task.getProgressMeter();
        progress.setStatus(TaskStatus.PREPARING.getI18nKey());
        progress.setCompletedSuccessfully(false);
        // The task gets its own id only after the manager has started it, so the id is not
        // available while the task is being constructed. The task waits for it, so handing it
        // over only now keeps PREPARING from overwriting the progress of a task that is done.
        copyPageTreeTask.setLongRunningTaskId(taskId);
        // The id goes out as a long; clients send it back as the path segment of the progress
        // endpoints, where LongRunningTaskId.valueOf parses it.
        ImmutableMap<Object, Object> responseMap = ImmutableMap.of("taskId", taskId.asLongTaskId());
        return Response.ok(responseMap).build();
    }

    @GET
    @Path("/copy-progress/{id}")
    public Response getCopyTaskProgress(@PathParam("id") String id) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // The path segment is handed to LongRunningTaskId.valueOf without any check of its own.
        LongRunningTaskId taskId = LongRunningTaskId.valueOf(id);
        CopyPageTreeTask task = ((CopyPageTreeTask) longRunningTaskManager.getLongRunningTask(currentUser, taskId));
        if (task == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        ProgressMeter progress = task.getProgressMeter();

        // create the response
        ImmutableMap.Builder<Object, Object> immutableMapBuilder = getResponseMapBuilderFromProgressMeter(taskId, progress, "COPY");
        ImmutableMap<Object, Object> responseMap = immutableMapBuilder.build();
        return Response.ok(responseMap).build();
    }

    /**
     * Unlike the copy, no page count is checked here; totalPages is passed on as given and is null
     * when the query parameter is missing.
     */
    @DELETE
    @Path("/delete/{id}")
    public Response deletePageHierarchy(@PathParam("id") Long id,
                                        @QueryParam("totalPages") Integer totalPages) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Here the 403 carries a fixed English message, while the copy endpoint returns 403 with
        // no body.
        if (!this.doDeleteAuthorization(currentUser, id)) {
            LOGGER.info("Delete Page Tree: deleting page tree for root page {} forbidden for this user", id);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("You do not have permission to delete the pages.")
                    .build();
        }

        LOGGER.info("Delete Page Tree: deleting page tree for root page {}", id);
        // The builder carries only the page count and the user; the root page id goes to the task
        // separately.
        PageDeleteOptions.Builder pageDeleteOptionsBuilder = new PageDeleteOptions.Builder()
                .withTotalNumberOfPages(totalPages)
                .withUser(currentUser);

        // invoke the task
        DeletePageTreeTask deletePageTreeTask = new DeletePageTreeTask(
                transactionalExecutorFactory, longRunningTaskManager, pageManager,
                pageHierarchyService, usersService, i18nResolver, spaceManager,
                pageDeleteOptionsBuilder, id);

        // As for the copy, the task is registered under the current user, which makes it reachable
        // from delete-progress.
        LongRunningTaskId taskId = longRunningTaskManager.startLongRunningTask(currentUser, deletePageTreeTask);

        // mark the started task as preparing until it reports its own progress
        DeletePageTreeTask task = (DeletePageTreeTask) longRunningTaskManager.getLongRunningTask(currentUser, taskId);
        ProgressMeter progress = task.getProgressMeter();
        progress.setStatus(TaskStatus.PREPARING.getI18nKey());
        progress.setCompletedSuccessfully(false);
        // Handed over after PREPARING is set, as for the copy: the task waits for its id.
        deletePageTreeTask.setLongRunningTaskId(taskId);
        ImmutableMap<Object, Object> responseMap = ImmutableMap.of("taskId", taskId.asLongTaskId());
        return Response.ok(responseMap).build();
    }

    @GET
    @Path("/delete-progress/{id}")
    public Response getDeleteTaskProgress(@PathParam("id") String id) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        LongRunningTaskId taskId = LongRunningTaskId.valueOf(id);
        DeletePageTreeTask task = ((DeletePageTreeTask) longRunningTaskManager.getLongRunningTask(currentUser, taskId));
        if (task == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        ProgressMeter progress = task.getProgressMeter();

        // create the response
        ImmutableMap.Builder<Object, Object> immutableMapBuilder = getResponseMapBuilderFromProgressMeter(taskId, progress, "DELETE");
        ImmutableMap<Object, Object> responseMap = immutableMapBuilder.build();
        return Response.ok(responseMap).build();
    }

    /**
     * The status string holds a status key first, then optional parts, all separated by commas.
     * For example, FINISHED followed by one more part gives newParentPath for COPY or spaceHomeUrl
     * for DELETE, and FAILED followed by two parts gives an errors list of those two.
     */
    private ImmutableMap.Builder<Object, Object> getResponseMapBuilderFromProgressMeter(LongRunningTaskId taskId, ProgressMeter progress, String taskType) {
        String rawStatus = progress.getStatus();
        // The IllegalStateException is not caught here, so a meter that has no status makes the
        // progress request fail rather than return a map.
        if (rawStatus == null) {
            String msg = "Did not find a status in the ProgressMeter";
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        // The string is split at every comma, so each comma-separated piece after the first is
        // treated as its own part.
        String[] statusParts = rawStatus.split(",");
        String status = statusParts[0];
        String newParentPath = null;
        String spaceHomeUrl = null;
        ArrayList<String> errors = new ArrayList<String>();

        // The raw string is matched with startsWith, so a suffix after the key still counts. Only
        // the second part is used, and any parts after it are ignored.
        if ("COPY".equals(taskType) && rawStatus.startsWith(TaskStatus.FINISHED.getI18nKey())) {
            if (statusParts.length >= 2) {
                newParentPath = statusParts[1];
            } else {
                LOGGER.error("Copy Page Tree: copy finished successfully but newParent Path is not set. The UI cannot render a link to the new copy of the root page.");
            }
        } else if("DELETE".equals(taskType) && rawStatus.startsWith(TaskStatus.FINISHED.getI18nKey())) {
            if (statusParts.length >= 2) {
                spaceHomeUrl = statusParts[1];
            } else {
                LOGGER.error("Copy Page Tree: delete finished successfully but spaceHomeUrl is not set. The UI cannot redirect to the home page");
            }
        } else if (rawStatus.startsWith(TaskStatus.FAILED.getI18nKey()) && statusParts.length >= 2) {
            for (int i = 1; i < statusParts.length; i++) {
                errors.add(statusParts[i]);
            }
        }

        // Example: PREPARING with false gives isCompleted false, FINISHED with false gives
        // isCompleted true and isSuccessful false, and true gives both true whatever the status
        // is.
        boolean isCompletedSuccessfully = progress.isCompletedSuccessfully();
        boolean isCompleted = false;
        if (isCompletedSuccessfully) {
            isCompleted = true;
        } else if (TaskStatus.FINISHED.getI18nKey().equals(status) || TaskStatus.FAILED.getI18nKey().equals(status)) {
            isCompleted = true;
        }

        // Guava's ImmutableMap builder rejects null values, which is why the two optional entries
        // below are added only when they are set.
        ImmutableMap.Builder<Object, Object> immutableMapBuilder = ImmutableMap.builder()
                .put("taskId", taskId.toString())
                .put("status", status)
                .put("percentageComplete", progress.getPercentageComplete())
                .put("isCompleted", isCompleted)
                .put("isSuccessful", progress.isCompletedSuccessfully())
                .put("errors", errors);
        if (newParentPath != null) {
            immutableMapBuilder.put("newParentPath", newParentPath);
        }
        if (spaceHomeUrl != null) {
            immutableMapBuilder.put("spaceHomeUrl", spaceHomeUrl);
        }

        return immutableMapBuilder;
    }

    /**
     * An empty license message counts as a valid license. The checks stop at the first one that
     * fails, and copying needs only view permission on the root page plus membership allowed by
     * the group setting.
     */
    private boolean doCopyAuthorization(ConfluenceUser currentUser, Long pageId) {
        String licenseMessage = Licensing.getLicenseMessage(usersService, i18nResolver, pluginLicenseManager);
        return licenseMessage.isEmpty()
                && contentPermissionValidator.canPageBeViewedByUser(pageId, currentUser)
                && contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser);
    }

    /**
     * A root page that Util.getPage cannot return as a Page gives false and therefore 403 before
     * any permission is looked at.
     */
    private boolean doDeleteAuthorization(ConfluenceUser currentUser, Long rootPageId) {
        Page rootPage = Util.getPage(rootPageId, pageManager);
        return rootPage != null
                && contentPermissionValidator.canPageBeDeleted(rootPage, currentUser)
                && contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser);
    }
}
