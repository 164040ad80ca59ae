/*
 * Prepares a page-tree copy. It reads the root page id from the current HTTP request and checks
 * that the user may view that page and is allowed by the allowed-groups setting. It then collects
 * what the view needs to offer the copy. preparingCopy runs the whole flow and stores its results
 * in fields (current page, subtree page count, context path, editable spaces), which the view
 * reads back through the getters. It returns "denied" when there is no request, the page is
 * missing or authorization fails, and "prepare" otherwise.
 */
package com.selravik.confluence.plugins.tree.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;
import com.selravik.confluence.plugins.tree.licensing.Licensing;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;
import com.selravik.confluence.plugins.tree.services.PagesDAOService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for copying the page tree.
 */
public class TreeCopyAction extends ConfluenceActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreeCopyAction.class);

    /**
     * Result names handed back to the action framework by preparingCopy.
     */
    private static final String ACTION_RESULT_DENIED = "denied";
    private static final String ACTION_RESULT_PREPARE = "prepare";

    private ContentPermissionValidator contentPermissionValidator;
    private PageManager               pageManager;
    private PagesDAOService           pagesDAOService;
    private UsersService              usersService;
    private I18nResolver              i18nResolver;
    private PluginLicenseManager      pluginLicenseManager;
    private SpaceManager              spaceManager;

    /**
     * Filled by preparingCopy. When it returns denied early, spaces stays null and totalPages
     * stays 0.
     */
    private Page               currPage;
    private List<Space>        spaces;
    private int                totalPages     = 0;
    private String             reqContextPath;

    /**
     * Used when the framework builds the action: autowireComponent fills the collaborators through
     * the setters at the end of the class.
     */
    public TreeCopyAction() {
        ContainerManager.autowireComponent(this);
    }

    /**
     * Takes every collaborator directly instead of relying on container autowiring.
     */
    public TreeCopyAction(ContentPermissionValidator contentPermissionValidator,
                          PageManager pageManager,
                          PagesDAOService pagesDAOService,
                          UsersService usersService,
                          I18nResolver i18nResolver,
                          PluginLicenseManager pluginLicenseManager,
                          SpaceManager spaceManager) {
        this.contentPermissionValidator = contentPermissionValidator;
        this.pageManager                = pageManager;
        this.pagesDAOService            = pagesDAOService;
        this.usersService               = usersService;
        this.i18nResolver               = i18nResolver;
        this.pluginLicenseManager       = pluginLicenseManager;
        this.spaceManager               = spaceManager;

    }

    /**
     * Checks run in order: license, request presence, page lookup, then authorization. Only when
     * all pass does it load the target spaces and return "prepare".
     */
    public String preparingCopy() {

        String licenseMessage = Licensing.getLicenseMessage(usersService, i18nResolver, pluginLicenseManager);
        // A license problem only adds an action error. The method carries on, so the result name
        // still depends on the checks below.
        if (!licenseMessage.isEmpty()) {
            addActionError("process-tree.error.license", new Object[] { licenseMessage });
        }

        // collect facts about the request ...
        HttpServletRequest request = ServletContextThreadLocal.getRequest();

        // Without a current request there is no pageId to read, so the method stops here with a
        // localized error.
        if (request == null) {
            Locale locale = usersService.getUserLocale();
            String errMsg = i18nResolver.getText(locale, "copypagetree.error.request.is.empty");
            addActionError(errMsg);
            return ACTION_RESULT_DENIED;
        }

        String contextPath = request.getContextPath();

        // saving for further usage on the view layer...
        setReqContextPath(contextPath);

        // setHeader replaces an earlier value of the same name, so after these calls cache-control
        // holds only no-cache.
        HttpServletResponse response = ServletContextThreadLocal.getResponse();
        if (response != null) {
            response.setHeader("cache-control", "max-age=0");
            response.setHeader("cache-control", "no-cache");
            response.setHeader("expires", "0");
            response.setHeader("pragma", "no-cache");
        }

        // decide if we are allowed to do this...

        ConfluenceUser currentUser = getAuthenticatedUser();

        // A missing or non-numeric pageId parameter makes Long.parseLong throw
        // NumberFormatException, so no result name is returned.
        long pageId = Long.parseLong(request.getParameter("pageId"));
        Page rootPage = pageManager.getPage(pageId);
        setCurrPage(rootPage);

        boolean denied = false;
        // The page is looked up before authorization, so an unknown id gives the page-not-found
        // error rather than a permission error.
        if (currPage != null) {
            if (!doAuthorization(currPage.getId(), currentUser)) {
                LOGGER.error("Copy Page Tree: TreeCopyAction invoked for page without view access.  Page id: "
                        + currPage.getId());
                addActionError("You do not have permission to copy this tree.");
                denied = true;
            } else {
                // The subtree is counted only after authorization passes, and the count is taken
                // for the current user.
                int totalPagesToCopy = pagesDAOService.countPagesInSubtree(currPage, currentUser);
                setTotalPages(totalPagesToCopy);
            }
        } else {
            Locale locale = usersService.getUserLocale();
            String errMsg = i18nResolver.getText(locale, "copypagetree.error.page.not.found");
            addActionError(errMsg);
            denied = true;
        }

        if (denied) {
            return ACTION_RESULT_DENIED;
        }

        // Reached only on the success path, so the view gets a space list only when it will render
        // the prepare result.
        List<Space> editableSpaces = getSpacesEditableByUser(currentUser);
        setSpaces(editableSpaces);
        return ACTION_RESULT_PREPARE;

    }

    public void setSpaces(List<Space> spaces) {
        this.spaces = spaces;
    }

    public List<Space> getSpaces() {
        return this.spaces;
    }

    public void setCurrPage(Page currPage) {
        this.currPage = currPage;
    }

    public Page getCurrPage() {
        return currPage;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setReqContextPath(String reqContextPath) {
        this.reqContextPath = reqContextPath;
    }

    /**
     * @return reqContextPath
     */
    public String getReqContextPath() {
        return reqContextPath;
    }

    /**
     * Asks the space manager for the spaces on which the user holds the EDITSPACE permission. When
     * none are available it returns an empty list rather than calling getRange; with 3 available
     * spaces it calls getRange(0, 2).
     */
    private List<Space> getSpacesEditableByUser(User user) {
        SpacesQuery spacesQuery = SpacesQuery.newQuery().forUser(user).withPermission("EDITSPACE").build();
        ListBuilder<Space> spacesBuilder = spaceManager.getSpaces(spacesQuery);
        int availableSize = spacesBuilder.getAvailableSize();

        if (availableSize <= 0) {
            return new ArrayList<Space>();
        } else {
            return spacesBuilder.getRange(0, availableSize - 1);
        }

    }

    /**
     * Both checks must hold. The allowed-groups check runs only when the page can be viewed,
     * because && short-circuits.
     */
    private boolean doAuthorization(long pageId, ConfluenceUser currentUser) {
        return contentPermissionValidator.canPageBeViewedByUser(pageId, currentUser)
                && contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser);
    }

    // --- Dependency Injection ----------------------
    public void setContentPermissionValidator(ContentPermissionValidator contentPermissionValidator) {
        this.contentPermissionValidator = contentPermissionValidator;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setPagesDAOService(PagesDAOService pagesDAOService) {
        this.pagesDAOService = pagesDAOService;
    }

    public void setUsersService(UsersService usersService) {
        this.usersService = usersService;
    }

    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

}
