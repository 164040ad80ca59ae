/*
 * Prepares the delete-page-tree confirmation for a GET request. It parses the pageId request
 * parameter, loads the page, checks delete permission and the allowed-groups setting, and builds a
 * PageDTO holding the subtree page count. executePreparingDelete sets reqContextPath and currPage
 * for the view. It returns "denied" when the request, the parameter, the page lookup or the
 * permission check fails, and "success" otherwise.
 */
package com.selravik.confluence.plugins.tree.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.selravik.confluence.plugins.tree.Util;
import com.selravik.confluence.plugins.tree.action.dto.PageDTO;
import com.selravik.confluence.plugins.tree.licensing.Licensing;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;
import com.selravik.confluence.plugins.tree.services.PagesDAOService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Collaborators arrive through the constructor; pluginLicenseManager alone can be replaced later
 * through its setter.
 */
public class TreeDeleteAction extends ConfluenceActionSupport {


    private static final String ACTION_RESULT_DENIED = "denied";
    private static final String ACTION_RESULT_SUCCESS = "success";
    private ContentPermissionValidator contentPermissionValidator;
    private PageManager pageManager;
    private PagesDAOService pagesDAOService;

    private UsersService usersService;
    private I18nResolver i18nResolver;

    private PluginLicenseManager pluginLicenseManager;
    private PageDTO currPage;
    private String reqContextPath;

    public TreeDeleteAction(
            final ContentPermissionValidator contentPermissionValidator,
            final PageManager pageManager,
            final PagesDAOService pagesDAOService,
            final UsersService usersService,
            final I18nResolver i18nResolver,
            final PluginLicenseManager pluginLicenseManager
    ) {
        this.contentPermissionValidator = contentPermissionValidator;
        this.pageManager = pageManager;
        this.pagesDAOService = pagesDAOService;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @PermittedMethods({HttpMethod.GET})
    public String executePreparingDelete() {

        // StringUtils.isNotEmpty treats null as empty, so a null message adds nothing; a non-empty
        // one only adds an error and processing continues.
        String licenseMessage = Licensing.getLicenseMessage(this.usersService, this.i18nResolver, this.pluginLicenseManager);

        if (StringUtils.isNotEmpty(licenseMessage)) {
            addActionError("process-tree.error.license", new Object[]{licenseMessage});
        }

        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        // This error text is a fixed English string, unlike the localized message the copy action
        // uses for the same case.
        if (request == null) {
            addActionError("Request is null");
            return ACTION_RESULT_DENIED;
        }

        String contextPath = request.getContextPath();
        setReqContextPath(contextPath);

        String pageIdParam = request.getParameter("pageId");
        // A missing or blank pageId is rejected; otherwise the trimmed value must parse as a long,
        // so "  42" becomes 42 and "abc" yields denied.
        if (pageIdParam == null || pageIdParam.trim().isEmpty()) {
            addActionError("Page ID parameter is required.");
            return ACTION_RESULT_DENIED;
        }

        long pageId;
        try {
            pageId = Long.parseLong(pageIdParam.trim());
        } catch (NumberFormatException e) {
            addActionError("Invalid page ID format: " + pageIdParam);
            return ACTION_RESULT_DENIED;
        }

        Page rootPage = Util.getPage(pageId, this.pageManager);
        boolean denied = false;

        if (rootPage != null) {
            // The user is fetched only once the page exists, because both the permission check and
            // the count need it.
            ConfluenceUser currentUser = getAuthenticatedUser();

            // A failed check only sets denied and does not return at once; the count and currPage
            // are still computed before denied is returned below.
            if (!doAuthorization(rootPage, currentUser)) {
                addActionError("You do not have permission to delete this tree.");
                denied = true;
            }

            // The count is taken with the current user passed in and is stored in the DTO as
            // numChildren.
            int totalPageCount = pagesDAOService.countPagesInSubtree(rootPage, currentUser);

            PageDTO pageDTO = new PageDTO.PageDTOBuilder()
                    .withId(rootPage.getId())
                    .withTitle(rootPage.getTitle())
                    .withSpaceKey(rootPage.getSpaceKey())
                    .withSpaceName(rootPage.getSpace().getName())
                    .withNumChildren(totalPageCount)
                    .build();

            setCurrPage(pageDTO);

        } else {
            // A missing page reuses the copy tree's not-found message key, resolved in the user's
            // locale.
            Locale locale = this.usersService.getUserLocale();

            String errMsg = i18nResolver.getText(locale, "copypagetree.error.page.not.found");
            addActionError(errMsg);
            denied = true;
        }

        if (denied) {
            return ACTION_RESULT_DENIED;
        }

        return ACTION_RESULT_SUCCESS;
    }

    @StrutsParameter
    public PageDTO getCurrPage() {
        return currPage;
    }

    @StrutsParameter
    public void setCurrPage(PageDTO currPage) {
        this.currPage = currPage;
    }

    @StrutsParameter
    public String getReqContextPath() {
        return reqContextPath;
    }

    @StrutsParameter
    public void setReqContextPath(String reqContextPath) {
        this.reqContextPath = reqContextPath;
    }

    /**
     * Both delete permission on the page and the allowed-groups setting are required; the groups
     * check runs only if the delete check passes.
     */
    private boolean doAuthorization(Page page, ConfluenceUser currentUser) {
        return contentPermissionValidator.canPageBeDeleted(page, currentUser)
                && contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser);
    }

    /**
     * Replaces the license manager after construction; the next executePreparingDelete call passes
     * the new one to Licensing.getLicenseMessage.
     */
    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }


}
