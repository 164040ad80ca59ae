/*
 * Prepares the copy-page-tree form for a GET request. It reads the pageId request parameter, loads
 * that page, and checks that the current user may view it and passes the allowed-groups setting.
 * It then counts the pages in the subtree and collects the spaces the user can edit. preparingCopy
 * is the single entry point: it fills reqContextPath, currPage and spaces through their setters,
 * and the getters expose them afterwards. Any failed step records an action error and returns
 * "denied"; otherwise it returns "prepare".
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
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.selravik.confluence.plugins.tree.Util;
import com.selravik.confluence.plugins.tree.action.dto.PageDTO;
import com.selravik.confluence.plugins.tree.action.dto.SpaceDTO;
import com.selravik.confluence.plugins.tree.licensing.Licensing;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;
import com.selravik.confluence.plugins.tree.services.PagesDAOService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-request state; the collaborators arrive through the constructor and nothing in this
 * class reassigns them.
 */
public class TreeCopyAction extends ConfluenceActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreeCopyAction.class);

    /**
     * Struts result names: DENIED for any failure path, PREPARE when the copy form can be shown.
     */
    private static final String ACTION_RESULT_DENIED = "denied";
    private static final String ACTION_RESULT_PREPARE = "prepare";

    private ContentPermissionValidator contentPermissionValidator;
    private PageManager pageManager;
    private PagesDAOService pagesDAOService;
    private UsersService usersService;
    private I18nResolver i18nResolver;
    private PluginLicenseManager pluginLicenseManager;
    private SpaceManager spaceManager;
    /**
     * currPage and spaces are set only on the authorized path, so they stay null whenever the
     * result is denied.
     */
    private PageDTO currPage;
    private List<SpaceDTO> spaces;
    private String reqContextPath;

    public TreeCopyAction(
            final ContentPermissionValidator contentPermissionValidator,
            final PageManager pageManager,
            final PagesDAOService pagesDAOService,
            final UsersService usersService,
            final I18nResolver i18nResolver,
            final PluginLicenseManager pluginLicenseManager,
            final SpaceManager spaceManager
    ) {
        this.contentPermissionValidator = contentPermissionValidator;
        this.pageManager = pageManager;
        this.pagesDAOService = pagesDAOService;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
        this.spaceManager = spaceManager;
    }

    @PermittedMethods(HttpMethod.GET)
    public String preparingCopy() {

        // A license problem only records an error and the method carries on, so the result can
        // still be prepare while that error is present.
        String licenseMessage = Licensing.getLicenseMessage(this.usersService, this.i18nResolver, this.pluginLicenseManager);
        if (!licenseMessage.isEmpty()) {
            addActionError("process-tree.error.license", new Object[]{licenseMessage});
        }

        // The request comes from the thread-local rather than being injected; without it there is
        // neither a pageId nor a context path, so the action stops with a localized error.
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        if (request == null) {
            Locale locale = usersService.getUserLocale();
            String errMsg = i18nResolver.getText(locale, "copypagetree.error.request.is.empty");
            addActionError(errMsg);
            return ACTION_RESULT_DENIED;
        }
        String contextPath = request.getContextPath();
        setReqContextPath(contextPath);

        HttpServletResponse response = ServletContextThreadLocal.getResponse();
        // Headers are written only when a response is bound to the thread; together they mark the
        // result as not cacheable.
        if(response != null) {
            response.setHeader("cache-control", "max-age=0");
            response.setHeader("cache-control", "no-cache");
            response.setHeader("expires", "0");
            response.setHeader("pragma", "no-cache");
        }

        ConfluenceUser currentUser = getAuthenticatedUser();
        // The raw parameter is trimmed before parsing, so " 123 " parses as 123, while "12a" or a
        // number beyond the long range throws NumberFormatException and yields denied.
        String pageIdParam = request.getParameter("pageId");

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

        // A null from Util.getPage is treated as page not found and gets the localized not-found
        // message.
        Page rootPage = Util.getPage(pageId, this.pageManager);
        boolean denied = false;

        if (rootPage != null) {
            if (!doAuthorization(rootPage.getId(), currentUser)) {
                LOGGER.error("Copy Page Tree: TreeCopyAction invoked for page without view access.  Page id: {}", rootPage.getId());
                addActionError("You do not have permission to copy this tree.");
                denied = true;
            } else {
                // The subtree count is taken with the current user passed in and is stored in the
                // DTO as numChildren.
                int totalPagesToCopy = this.pagesDAOService.countPagesInSubtree(rootPage, currentUser);

                PageDTO pageDTO = new PageDTO.PageDTOBuilder()
                        .withId(rootPage.getId())
                        .withTitle(rootPage.getTitle())
                        .withSpaceKey(rootPage.getSpaceKey())
                        .withSpaceName(rootPage.getSpace().getName())
                        .withNumChildren(totalPagesToCopy)
                        .build();

                setCurrPage(pageDTO);
            }
        } else {
            Locale locale = this.usersService.getUserLocale();
            String errMsg = this.i18nResolver.getText(locale, "copypagetree.error.page.not.found");
            addActionError(errMsg);
            denied = true;
        }

        // Both failure branches set this single flag, so the space query runs only for an existing
        // page the user is authorized for.
        if (denied) {
            return ACTION_RESULT_DENIED;
        }

        List<Space> editableSpaces = getSpacesEditableByUser(currentUser);
        List<SpaceDTO> spaces = createSpaceDTOsFromSpaceObjs(editableSpaces);
        setSpaces(spaces);

        return ACTION_RESULT_PREPARE;
    }

    @StrutsParameter
    public List<SpaceDTO> getSpaces() {
        return this.spaces;
    }

    @StrutsParameter
    public void setSpaces(List<SpaceDTO> spaces) {
        this.spaces = spaces;
    }

    @StrutsParameter
    public PageDTO getCurrPage() {
        return this.currPage;
    }

    @StrutsParameter
    public void setCurrPage(PageDTO currPage) {
        this.currPage = currPage;
    }

    @StrutsParameter
    public String getReqContextPath() {
        return this.reqContextPath;
    }

    @StrutsParameter
    public void setReqContextPath(String reqContextPath) {
        this.reqContextPath = reqContextPath;
    }

    /**
     * Asks the space manager for spaces where the user holds EDITSPACE and requests every
     * available result in one range; with 3 available spaces it asks for indexes 0 to 2. A size of
     * zero or less returns an empty list without calling getRange.
     */
    private List<Space> getSpacesEditableByUser(ConfluenceUser user) {
        SpacesQuery spacesQuery = SpacesQuery.newQuery()
                .forUser(user)
                .withPermission("EDITSPACE")
                .build();

        ListBuilder<Space> spacesBuilder = this.spaceManager.getSpaces(spacesQuery);

        int availableSize = spacesBuilder.getAvailableSize();

        if (availableSize <= 0) {
            return new ArrayList<>();
        }

        return spacesBuilder.getRange(0, availableSize - 1);
    }

    /**
     * Converts each Space to a SpaceDTO carrying only key and name, in input order; null input
     * gives an empty list.
     */
    private List<SpaceDTO> createSpaceDTOsFromSpaceObjs(List<Space> spaces) {

        if (spaces == null) {
            return new ArrayList<>();
        }

        ArrayList<SpaceDTO> spaceDTOs = new ArrayList<>(spaces.size());
        spaces.forEach(space -> {
            SpaceDTO spaceDTO = new SpaceDTO.SpaceDTOBuilder()
                    .withKey(space.getKey())
                    .withName(space.getName())
                    .build();

            spaceDTOs.add(spaceDTO);
        });

        return spaceDTOs;
    }

    /**
     * Both checks must pass; because of short-circuiting, the allowed-groups check runs only when
     * the page can be viewed.
     */
    private boolean doAuthorization(long pageId, ConfluenceUser currentUser) {

        return this.contentPermissionValidator.canPageBeViewedByUser(pageId, currentUser)
                && this.contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser);

    }

}
