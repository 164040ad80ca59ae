/*
 * Prepares a page-tree delete. It resolves the root page from the request's pageId parameter,
 * checks the delete and allowed-groups permissions, and counts the pages in the subtree for the
 * view. As in the copy step, results live in fields (current page, page count, context path) read
 * back through getters. executePreparingDelete returns "denied" or "success". Unlike the copy step
 * it sets no response headers and collects no target spaces.
 */
package com.selravik.confluence.plugins.tree.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.selravik.confluence.plugins.tree.licensing.Licensing;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;
import com.selravik.confluence.plugins.tree.services.PagesDAOService;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang.StringUtils;

/**
 * Action for deleting the page tree.
 */
public class TreeDeleteAction extends ConfluenceActionSupport {

    /**
     * Result names handed back to the action framework by executePreparingDelete.
     */
    private static final String ACTION_RESULT_DENIED = "denied";
    private static final String ACTION_RESULT_SUCCESS = "success";

    private ContentPermissionValidator contentPermissionValidator;
    private PageManager               pageManager;
    private PagesDAOService           pagesDAOService;
    private UsersService              usersService;
    private I18nResolver              i18nResolver;
    private PluginLicenseManager      pluginLicenseManager;

    /**
     * Stays 0 when the page is not found or the request is missing.
     */
    private int                totalPages     = 0;

    private Page currPage;
    private String reqContextPath;

    /**
     * Used when the framework builds the action: autowireComponent fills the collaborators through
     * the setters at the end of the class.
     */
    public TreeDeleteAction() {
        ContainerManager.autowireComponent(this);
    }

    public TreeDeleteAction(ContentPermissionValidator contentPermissionValidator,
                          PageManager pageManager,
                          PagesDAOService pagesDAOService,
                          UsersService usersService,
                          I18nResolver i18nResolver,
                          PluginLicenseManager pluginLicenseManager) {
        this.contentPermissionValidator = contentPermissionValidator;
        this.pageManager                = pageManager;
        this.pagesDAOService            = pagesDAOService;
        this.usersService               = usersService;
        this.i18nResolver               = i18nResolver;
        this.pluginLicenseManager       = pluginLicenseManager;
    }


    /**
     * Runs the license check, then request presence, page lookup and delete authorization. Any
     * failure after the license check ends in "denied".
     */
    public String executePreparingDelete() {

        String licenseMessage = Licensing.getLicenseMessage(usersService, i18nResolver, pluginLicenseManager);
        // A license message only adds an action error and does not by itself change the result
        // name.
        if (StringUtils.isNotEmpty(licenseMessage)) {
            addActionError("process-tree.error.license", new Object[]{licenseMessage});
        }

        // collect facts about the request ...
        HttpServletRequest request  = ServletContextThreadLocal.getRequest();
        // Unlike the copy step, this error uses a literal text instead of an i18n key.
        if (request == null) {
            addActionError("Request is null");
            return ACTION_RESULT_DENIED;
        }

        String contextPath = request.getContextPath();

        // saving for further usage on the view layer...
        setReqContextPath(contextPath);

        // decide if we are allowed to do this...

        long pageId = Long.parseLong(request.getParameter("pageId"));
        // Long.parseLong above throws NumberFormatException when pageId is missing or not numeric,
        // before any page lookup.
        Page rootPage = pageManager.getPage(pageId);
        setCurrPage(rootPage);

        boolean denied = false;
        if ( rootPage != null ) {

            ConfluenceUser currentUser = getAuthenticatedUser();
            // A failed check only sets denied here. The method still reaches the page count below
            // before returning.
            if (!doAuthorization(rootPage, currentUser)) {
                addActionError("You do not have permission to delete this tree.");
                denied = true;
            }

            // Runs whether or not authorization passed, so totalPages is set even on a denied
            // result.
            int totalPageCount = pagesDAOService.countPagesInSubtree(rootPage, currentUser);
            setTotalPages(totalPageCount);
        } else {
            Locale locale = usersService.getUserLocale();
            // Reuses the copy step's page-not-found message key.
            String errMsg = i18nResolver.getText(locale, "copypagetree.error.page.not.found");
            addActionError(errMsg);
            denied = true;
        }

        if (denied) {
            return ACTION_RESULT_DENIED;
        }

        return ACTION_RESULT_SUCCESS;

    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setCurrPage(Page currPage) {
        this.currPage = currPage;
    }

    public Page getCurrPage() {
        return currPage;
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
     * The page must be deletable by the user and the user must pass the allowed-groups setting.
     * The groups check is skipped when the first check fails.
     */
    private boolean doAuthorization(Page page, ConfluenceUser currentUser) {
        return  contentPermissionValidator.canPageBeDeleted(page, currentUser) &&
               contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser);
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
}
