/*
 * Exposes REST endpoints that start copy and delete operations on a page tree and report their
 * progress. Each start endpoint first checks the current user's permissions. It then fills an
 * options builder from the request, wraps it in a long-running task and starts it through
 * LongRunningTaskManager. It marks the task PREPARING, hands the task its id only after that, and
 * returns the id as JSON. The progress endpoints look the task up for the same user and turn the
 * ProgressMeter's comma-separated status string into a response map. Collaborators come either
 * through the full constructor or from the no-argument constructor, which assembles them from OSGi
 * services.
 */
package com.selravik.confluence.plugins.tree.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.persistence.ContentPermissionDao;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.persistence.dao.ContentPermissionSetDao;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;
import com.google.common.collect.ImmutableMap;
import com.selravik.confluence.plugins.tree.Util;
import com.selravik.confluence.plugins.tree.licensing.Licensing;
import com.selravik.confluence.plugins.tree.rest.model.NewTitle;
import com.selravik.confluence.plugins.tree.rest.model.Request;
import com.selravik.confluence.plugins.tree.services.ConfigurationDaoService;
import com.selravik.confluence.plugins.tree.services.ConfigurationDaoServiceImpl;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;
import com.selravik.confluence.plugins.tree.services.PageHierarchyService;
import com.selravik.confluence.plugins.tree.services.PageHierarchyServiceImpl;
import com.selravik.confluence.plugins.tree.tasks.CopyPageTreeTask;
import com.selravik.confluence.plugins.tree.tasks.DeletePageTreeTask;
import com.selravik.confluence.plugins.tree.tasks.PageCopyOptions;
import com.selravik.confluence.plugins.tree.tasks.PageDeleteOptions;
import com.selravik.confluence.plugins.tree.tasks.ReplaceContentResolver;
import com.selravik.confluence.plugins.tree.tasks.TaskStatus;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.users.UsersServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  * This is the class that makes the REST endpoints available for the front end to call in javascript
 */
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@AnonymousSiteAccess
public class CopyPageTree
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CopyPageTree.class);
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final LongRunningTaskManager longRunningTaskManager;
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    private final PluginLicenseManager pluginLicenseManager;
    private final UsersService usersService;
    private final ContentPermissionValidator contentPermissionValidator;
    private final PageHierarchyService pageHierarchyService;
    private final I18nResolver i18nResolver;

    // Stores the given collaborators as they are. The no-argument constructor builds the same set
    // of fields itself.
    public CopyPageTree(
            PageManager pageManager,
            SpaceManager spaceManager,
            LongRunningTaskManager longRunningTaskManager,
            TransactionalExecutorFactory transactionalExecutorFactory,
            PluginLicenseManager pluginLicenseManager,
            UsersService usersService,
            ContentPermissionValidator contentPermissionValidator,
            PageHierarchyService pageHierarchyService,
            I18nResolver i18nResolver
    ) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.longRunningTaskManager = longRunningTaskManager;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.pluginLicenseManager = pluginLicenseManager;
        this.usersService = usersService;
        this.contentPermissionValidator = contentPermissionValidator;
        this.pageHierarchyService = pageHierarchyService;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Inject Spring dependencies.
     */
    public CopyPageTree() {

        // Builds the service graph by hand. usersService is created first because
        // ConfigurationDaoServiceImpl and PageHierarchyServiceImpl take it. The validator must
        // exist before PageHierarchyServiceImpl, which receives it. The two permission DAOs are
        // fetched by bean name from the Spring container rather than imported as OSGi services.
        LOGGER.debug("injecting Spring dependencies for REST V2");

        pageManager = OsgiServices.importOsgiService(PageManager.class);
        spaceManager = OsgiServices.importOsgiService(SpaceManager.class);
        longRunningTaskManager = OsgiServices.importOsgiService(LongRunningTaskManager.class);
        transactionalExecutorFactory = OsgiServices.importOsgiService(TransactionalExecutorFactory.class);
        pluginLicenseManager = OsgiServices.importOsgiService(PluginLicenseManager.class);

        usersService = new UsersServiceImpl(
                OsgiServices.importOsgiService(UserManager.class),
                OsgiServices.importOsgiService(UserAccessor.class),
                OsgiServices.importOsgiService(LocaleManager.class),
                OsgiServices.importOsgiService(I18nResolver.class));

        ConfigurationDaoService configurationDaoService =
                new ConfigurationDaoServiceImpl(OsgiServices.importOsgiService(ActiveObjects.class),
                        OsgiServices.importOsgiService(GroupManager.class),
                        usersService,
                        OsgiServices.importOsgiService(I18nResolver.class),
                        OsgiServices.importOsgiService(PluginLicenseManager.class));

        contentPermissionValidator = new ContentPermissionValidator(
                configurationDaoService,
                OsgiServices.importOsgiService(PermissionManager.class),
                OsgiServices.importOsgiService(SpacePermissionManager.class),
                OsgiServices.importOsgiService(GroupManager.class),
                OsgiServices.importOsgiService(PageManager.class));

        pageHierarchyService = new PageHierarchyServiceImpl(
                (ContentPermissionDao) ContainerManager.getComponent("contentPermissionDao"),
                (ContentPermissionSetDao) ContainerManager.getComponent("contentPermissionSetDao"),
                contentPermissionValidator,
                OsgiServices.importOsgiService(PageManager.class),
                OsgiServices.importOsgiService(AttachmentManager.class),
                OsgiServices.importOsgiService(LabelManager.class),
                OsgiServices.importOsgiService(LongRunningTaskManager.class),
                OsgiServices.importOsgiService(CommentManager.class),
                usersService,
                OsgiServices.importOsgiService(I18nResolver.class));

        i18nResolver = OsgiServices.importOsgiService(I18nResolver.class);

        LOGGER.debug("injected Spring dependencies for REST V2");
    }

    // Walks the tree depth first and records id→title for the given page and every descendant, the
    // root included. For a root 1 with children 2 and 3, where 3 has child 4, the map ends with
    // ids 1, 2, 3 and 4. Recursion depth equals tree depth, and getChildren must not return null.
    public void populateSubPages(Page page, Map<Long, String> subPagesMap) {
        subPagesMap.put(page.getId(), page.getTitle());
        List<Page> children = page.getChildren();
        if (children.isEmpty()){
            return;
        }
        for (Page child : children){
            populateSubPages(child, subPagesMap);
        }
    }


    // Starts a copy of the tree under the request's original page into the destination page. It
    // answers 403 if authorization fails, 400 with a localized message if totalPages is not
    // positive, and otherwise 200 with {"taskId": ...}.
    @POST
    @Path("/copy")
    public Response copyPageHierarchy(Request request) {

        LOGGER.debug("executing REST endpoint for copy");

        // titleOptions
        Set<NewTitle> newTitles = request.getTitleOptions().getChangedTitles();
        String prefix = request.getTitleOptions().getPrefix();
        String suffix = request.getTitleOptions().getSuffix();
        String search = request.getTitleOptions().getSearch();
        String replace = request.getTitleOptions().getReplace();

        // contentOptions
        String replaceFrom = request.getContentOptions().getReplaceFrom();
        String replaceTo = request.getContentOptions().getReplaceTo();

        LOGGER.debug("initialized copy options from request.  For example, prefix: {}", prefix);

        // The user read here is the one that authorization checks, that the task is started for,
        // and that the options builder carries.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // Authorization for copy
        if (!doCopyAuthorization(user, request.getOriginalPageId())) {
            LOGGER.info("Copy Page Tree: copying page tree for root page {} is forbidden for this user",
                    request.getOriginalPageId());
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        LOGGER.info("Copy Page Tree: copying page tree for root page {}",
                request.getOriginalPageId());

        // The client supplies the count. Zero or a negative value takes the else branch and
        // returns 400.
        int totalPages = request.getTotalPages();

        if (totalPages > 0) {

            Map<Long, String> subPagesMap = new HashMap<>();
            // If the page is not found, subPagesMap stays empty, so no titles are generated and
            // titleMapping stays empty.
            Page parentPage = pageManager.getPage(request.getOriginalPageId());
            if(parentPage != null) {
                populateSubPages(parentPage, subPagesMap);
            }

            // Generate list of updated titleOptions for the subpages of the selected root page
            if ((prefix != null && !prefix.isEmpty()) ||
                    (suffix != null && !suffix.isEmpty()) ||
                    (search != null && !search.isEmpty()) ||
                    (replace != null && !replace.isEmpty())) {

                for (Map.Entry<Long, String> entry : subPagesMap.entrySet()) {
                    Long pageId = entry.getKey();
                    String pageTitle = entry.getValue();

                    // Apply prefix and suffix if not null
                    String newTitle = (prefix != null ? prefix : "") + pageTitle + (suffix != null ? suffix : "");

                    // Replace search-replace in the title if search and replace are provided
                    if (search != null && !search.isEmpty() && replace != null) {
                        newTitle = newTitle.replace(search, replace);
                    }

                    newTitles.add(new NewTitle(pageId, newTitle));
                }
            }

            Map<Long, String> newTitlesMap = new HashMap<>();
            // Indexes the titles by page id. If several NewTitle entries share an id, whichever
            // the set yields last wins.
            for (NewTitle newTitle : newTitles) {
                newTitlesMap.put(newTitle.getId(), newTitle.getValue());
            }

            // Apply the change to map that has old title to new title mapping
            Map<String, String> titleMapping = new HashMap<>();
            for (Map.Entry<Long, String> entry : subPagesMap.entrySet()) {
                Long pageId = entry.getKey();
                String oldTitle = entry.getValue();

                // Check if there's a corresponding newTitle for the current pageId
                if (newTitlesMap.containsKey(pageId)) {
                    String newTitle = newTitlesMap.get(pageId);
                    titleMapping.put(oldTitle, newTitle);
                }
            }

            // Configuration for a copy task is derived from the request
            PageCopyOptions.Builder optionsBuilder = new PageCopyOptions.Builder()
                    .withCopyAttachments(request.getContentOptions().isCopyAttachments())
                    .withCopyLabels(request.getContentOptions().isCopyLabels())
                    .withCopyProperties(request.getContentOptions().isCopyProperties())
                    .withCopyComments(request.getContentOptions().isCopyComments())
                    .withCopyPermissions(request.getContentOptions().isCopyPermissions())
                    .withReplaceContentResolver(
                            new ReplaceContentResolver(prefix, suffix, search, replace, replaceFrom, replaceTo,
                                                       newTitles, subPagesMap, titleMapping)
                    )
                    .withDeselectedPageIds(request.getDeselectedPageIds())
                    .withTotalNumberOfPages(request.getTotalPages())
                    .withUser(user);

            CopyPageTreeTask copyPageTreeTask = new CopyPageTreeTask(
                    transactionalExecutorFactory,
                    longRunningTaskManager,
                    pageManager,
                    pageHierarchyService,
                    usersService,
                    i18nResolver,
                    optionsBuilder,
                    request.getOriginalPageId(),
                    request.getDestinationPageId());
            // The manager returns only an id, so the task is fetched back by user and id to reach
            // its progress meter.
            LongRunningTaskId taskId = longRunningTaskManager.startLongRunningTask(user, copyPageTreeTask);

            CopyPageTreeTask task = (CopyPageTreeTask) longRunningTaskManager.getLongRunningTask(user, taskId);

            // Initial state that the progress endpoint reports until the task changes it: the
            // PREPARING key, not yet successful.
            task.getProgressMeter().setStatus(TaskStatus.PREPARING.getI18nKey());
            task.getProgressMeter().setCompletedSuccessfully(false);
            // The task waits for its id, so handing it over only now keeps PREPARING from
            // overwriting the progress of a task that is already done.
            copyPageTreeTask.setLongRunningTaskId(taskId);

            // Only the id string is returned. The client polls /copy-progress/{id} with it.
            String taskIdStr = taskId.toString();
            return Response.ok(ImmutableMap.of("taskId", taskIdStr)).build();
        } else {
            // copy not initiated, totalPages was 0
            Locale locale = usersService.getUserLocale();
            String errMsg = i18nResolver.getText(locale, "copypagetree.please.select.at.least.one.page");
            return Response.status(Response.Status.BAD_REQUEST).entity(errMsg).build();
        }
    }

    // Returns 404 when no task with this id exists for the current user. Otherwise it returns the
    // map built by getResponseMapBuilderFromProgressMeter with task type "COPY".
    @GET
    @Path("/copy-progress/{id}")
    public Response getCopyTaskProgress(@PathParam("id") String id) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // The task is looked up per user, so a task id started by another user is not expected to
        // resolve. If the lookup yields nothing, the answer is 404.
        LongRunningTaskId taskId = LongRunningTaskId.valueOf(id);
        CopyPageTreeTask task = (CopyPageTreeTask)longRunningTaskManager.getLongRunningTask(currentUser, taskId);
        if (task == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // "COPY" makes a finished status's second part be read as the new parent path.
        ImmutableMap.Builder<Object, Object> builder = getResponseMapBuilderFromProgressMeter(
                taskId, task.getProgressMeter(), "COPY");
        
        ImmutableMap<Object, Object> responseMap = builder.build();

        return Response.ok(responseMap).build();
    }


    // Starts deletion of the tree rooted at the page id in the path. It answers 403 with a fixed
    // English message if authorization fails, and otherwise 200 with {"taskId": ...}. totalPages
    // comes from the query string and goes to the builder unchecked.
    @DELETE
    @Path("/delete/{id}")
    public Response deletePageHierarchy(@PathParam("id") Long id,
                                        @QueryParam("totalPages") Integer totalPages) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        // Authorization for delete
        if (!doDeleteAuthorization(currentUser, id)) {
            LOGGER.info("Delete Page Tree: deleting page tree for root page {} forbidden for this user", id);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("You do not have permission to delete the pages.")
                    .build();
        }

        LOGGER.info("Delete Page Tree: deleting page tree for root page {}", id);

        // Configuration for a delete task is derived from the request
        PageDeleteOptions.Builder optionsBuilder = new PageDeleteOptions.Builder()
                .withTotalNumberOfPages(totalPages)
                .withUser(currentUser);

        DeletePageTreeTask deletePageTreeTask = new DeletePageTreeTask(
                transactionalExecutorFactory,
                longRunningTaskManager,
                pageManager,
                pageHierarchyService,
                usersService,
                i18nResolver,
                spaceManager,
                optionsBuilder,
                id);
        // Same sequence as the copy: start, fetch back by user and id, set PREPARING and not
        // successful, then pass the id to the task.
        LongRunningTaskId taskId = longRunningTaskManager.startLongRunningTask(currentUser, deletePageTreeTask);

        DeletePageTreeTask task = (DeletePageTreeTask) longRunningTaskManager.getLongRunningTask(currentUser, taskId);
        task.getProgressMeter().setStatus(TaskStatus.PREPARING.getI18nKey());
        task.getProgressMeter().setCompletedSuccessfully(false);
        // Handed over after PREPARING is set, as for the copy: the task waits for its id.
        deletePageTreeTask.setLongRunningTaskId(taskId);
        String taskIdStr = taskId.toString();
        ImmutableMap<Object, Object> responseMap = ImmutableMap.of("taskId", taskIdStr);
        return Response.ok(responseMap).build();
    }


    // Mirrors getCopyTaskProgress: 404 when the user has no such task, and otherwise the progress
    // map with task type "DELETE".
    @GET
    @Path("/delete-progress/{id}")
    public Response getDeleteTaskProgress(@PathParam("id") String id) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        LongRunningTaskId taskId = LongRunningTaskId.valueOf(id);
        DeletePageTreeTask task = (DeletePageTreeTask) longRunningTaskManager.getLongRunningTask(currentUser, taskId);
        if (task == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        ImmutableMap.Builder<Object, Object> responseMapBuilder =
                getResponseMapBuilderFromProgressMeter(taskId, task.getProgressMeter(), "DELETE");

        ImmutableMap<Object, Object> responseMap = responseMapBuilder.build();
        return Response.ok(responseMap).build();
    }

    /**
     * Assemble and return a response map builder with information about the current state of a copy or delete
     * request, based on the ProgressMeter
     * @param taskId id of the long running task
     * @param progress progress meter of the task
     * @param taskType either "COPY" or "DELETE"
     */
    private ImmutableMap.Builder<Object, Object> getResponseMapBuilderFromProgressMeter(
            LongRunningTaskId taskId, ProgressMeter progress, String taskType
    ) {

        // The status is a comma-separated string whose first part is a TaskStatus i18n key. For a
        // finished copy the second part is the new parent path. For a finished delete it is the
        // space home URL. For a failure every later part is an error message. Because of the
        // split, a value containing a comma is cut at it, and an error message with a comma
        // becomes two entries.
        String rawStatus = progress.getStatus();
        // No status means the meter was never set. The exception is not caught here or in the
        // calling endpoints.
        if (rawStatus == null) {
            String msg = "Did not find a status in the ProgressMeter";
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }

        String[] statusParts = rawStatus.split(",");
        String status = statusParts[0];
        String newParentPath = null;
        String spaceHomeUrl = null;
        ArrayList<String> errors = new ArrayList<>();
        // Copy and delete are told apart only by taskType. A failed status is handled the same way
        // for both.
        if ("COPY".equals(taskType) && rawStatus.startsWith(TaskStatus.FINISHED.getI18nKey())) {
            if (statusParts.length >= 2) {
                newParentPath = statusParts[1];
            } else {

                LOGGER.error("Copy Page Tree: copy finished successfully but newParent Path is not set. " +
                        "The UI cannot render a link to the new copy of the root page.");
            }
        } else if ("DELETE".equals(taskType) && rawStatus.startsWith(TaskStatus.FINISHED.getI18nKey())) {
            if (statusParts.length >= 2) {
                spaceHomeUrl = statusParts[1];
            } else {
                LOGGER.error("Copy Page Tree: delete finished successfully but spaceHomeUrl is not set. " +
                        "The UI cannot redirect to the home page");
            }
        } else if (rawStatus.startsWith(TaskStatus.FAILED.getI18nKey())) {
            // Example: "<FAILED key>,Page A not found,No permission" gives errors ["Page A not
            // found", "No permission"]. A bare failed key leaves the list empty.
            if (statusParts.length >= 2) {

                // put the error messages into the error array

                for (int i = 1; i < statusParts.length; i++) {
                    errors.add(statusParts[i]);
                }
            }
        }

        // isCompleted is true when the meter reports success or the status key is FINISHED or
        // FAILED. A FAILED status with the success flag false therefore reports isCompleted true
        // and isSuccessful false.
        boolean isCompletedSuccessfully = progress.isCompletedSuccessfully();
        boolean isCompleted = false;

        if (isCompletedSuccessfully) {
            isCompleted = true;
        }
        // a finished or failed status also counts as completed
        else if (TaskStatus.FINISHED.getI18nKey().equals(status) || TaskStatus.FAILED.getI18nKey().equals(status)) {
            isCompleted = true;
        }
        
        // the task information for displaying copy/delete progress is provided by LongRunningTaskId and ProgressMeter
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
     * Checks whether the subject user is authorized and permitted to perform an copy action on the root page.
     * @param currentUser The user for authorization
     * @param pageId Page ID of the root page which is the target of copying
     */
    private boolean doCopyAuthorization(ConfluenceUser currentUser, Long pageId) {

        // all three authorization types are required before attempting an action

        String licenseMessage = Licensing.getLicenseMessage(usersService, i18nResolver, pluginLicenseManager);
        // All three checks run before the result is combined, even when an earlier one already
        // fails. Copy is allowed only when the license message is empty, the user can view the
        // root page and the allowed-groups setting admits the user.
        boolean canPageBeViewedByUser = contentPermissionValidator.canPageBeViewedByUser(
                pageId, currentUser);  // Confluence permissions check
        boolean isUserPermittedByAllowedGroupsSetting =
                contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser);

        return licenseMessage.isEmpty() &&
                canPageBeViewedByUser &&
                isUserPermittedByAllowedGroupsSetting;
    }

    /**
     * Checks whether the subject user is authorized and permitted to perform an delete action on the root page.
     * @param currentUser The user for authorization
     * @param rootPageId Page ID of the root page which is the target of deletion
     */
    private boolean doDeleteAuthorization(ConfluenceUser currentUser, Long rootPageId) {

        // the root page must exist, be deletable by the user, and the user must be in an allowed group

        Page rootPage = Util.getPage(rootPageId, pageManager);
        // A root page that Util.getPage does not find gives false. Because && short-circuits, the
        // permission checks then never run. Otherwise the user must be able to delete the root
        // page and be admitted by the allowed-groups setting.
        return rootPage != null &&
                contentPermissionValidator.canPageBeDeleted(rootPage, currentUser) &&
                contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser);
    }

}
