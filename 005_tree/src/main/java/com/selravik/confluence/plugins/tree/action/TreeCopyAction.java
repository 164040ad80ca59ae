/*
 * Prepares the first phase of a bulk page-tree copy for display. preparingCopy checks the license,
 * reads the numeric pageId request parameter, loads that root page, and requires the user to be
 * able to view it and to pass the allowed-groups setting. It then counts the pages in the root's
 * subtree and collects the spaces where the user holds EDITSPACE permission as copy targets. The
 * results are stored in the currPage, spaces and reqContextPath fields, which the rendered view
 * reads through the annotated getters. The method returns "denied" with action errors on any
 * failure, otherwise "prepare".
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
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;
import com.atlassian.xwork.ParameterSafe;
import com.selravik.confluence.plugins.tree.Util;
import com.selravik.confluence.plugins.tree.action.dto.PageDTO;
import com.selravik.confluence.plugins.tree.action.dto.SpaceDTO;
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
 * Action class control phases of bulk copy pages
 * Phase 1: preparingCopy: set initial parameters and rendering UI
 */
public class TreeCopyAction extends ConfluenceActionSupport {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TreeCopyAction.class);
    
    /**
     * Result name returned on every failure path; it must match a result configured for this
     * action.
     */
    private static final String ACTION_RESULT_DENIED = "denied";
    
    /**
     * Result name returned only when the root page was found, authorization passed and the target
     * spaces were collected.
     */
    private static final String ACTION_RESULT_PREPARE = "prepare";
    
    // services
    private ContentPermissionValidator contentPermissionValidator;

    private PageManager pageManager;
    
    private PagesDAOService pagesDAOService;
    
    private UsersService usersService;
    
    private I18nResolver i18nResolver;
    
    private PluginLicenseManager pluginLicenseManager;
    
    private SpaceManager spaceManager;
    
    /**
     * Stays null unless authorization succeeds, so a view rendered for the denied result cannot
     * rely on it.
     */
    private PageDTO currPage;
    
    /**
     * Only spaces the user can edit, as plain key/name DTOs rather than Space entities.
     */
    private List<SpaceDTO> spaces;
    
    private int totalPages = 0;
    
    private String reqContextPath;
    
    /**
     * All services arrive through this constructor, and preparingCopy uses them without null
     * checks.
     */
    public TreeCopyAction(
            ContentPermissionValidator contentPermissionValidator,
            PageManager pageManager, 
            PagesDAOService pagesDAOService,
            UsersService usersService,
            I18nResolver i18nResolver,
            PluginLicenseManager pluginLicenseManager,
            SpaceManager spaceManager) {
        this.contentPermissionValidator = contentPermissionValidator;
        this.pageManager = pageManager;
        this.pagesDAOService = pagesDAOService;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
        this.spaceManager = spaceManager;
    }
    
    /**
     * Main entry point of the bulk copy action
     * Preconditions:
     *   1.  JavaScript should pass initial parameters (pageId) in URL as GET parameter named pageId
     * Postconditions:
     *   1. Validate user
     *   2. Count tree pages to copy
     *   3. Prepare data structures
     *   4. Render UI
     *   5. If any error -- show error to user 
     *   
     * @return ACTION_RESULT_DENIED or ACTION_RESULT_PREPARE
     */
    public String preparingCopy() {
        
        // check license info
        String licenseMessage = Licensing.getLicenseMessage(this.usersService, this.i18nResolver, this.pluginLicenseManager);
        // A non-empty license message records an error, but the action does not return here, so a
        // page can still be prepared alongside that error.
        if (!licenseMessage.isEmpty()) {
            addActionError("process-tree.error.license", new Object[] {licenseMessage});
        }
        
        // get http request/response
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        
        // Without a request there is no pageId to read, so the action stops before any page
        // lookup.
        if (null == request) {
            Locale locale = this.usersService.getUserLocale();
            String errMsg = this.i18nResolver.getText(locale, "copypagetree.error.request.is.empty");
            addActionError(errMsg);                
            return ACTION_RESULT_DENIED;
        }
        
        // Save the Context Path to reqContextPath variable for later use.
        String contextPath = request.getContextPath();
        // Stored before any validation, so the view has the context path even when the result is
        // denied.
        this.setReqContextPath(contextPath);

        HttpServletResponse response = ServletContextThreadLocal.getResponse();
        // The cache headers are set only when a response is bound to the current thread; a missing
        // response is not treated as an error.
        if (null != response) {
            // disable caching of the response
            response.setHeader("cache-control", "max-age=0");
            response.setHeader("cache-control", "no-cache");
            response.setHeader("expires", "0");
            response.setHeader("pragma", "no-cache");
        }
        
        // user validation
        ConfluenceUser currentUser = this.getAuthenticatedUser();
        
        // validate pageId param; a missing or non-numeric value is denied with a message
        long pageId;
        try {
            // Long.parseLong throws NumberFormatException both for a missing parameter (null) and
            // for text such as "12a", so both cases end in the denied result.
            pageId = Long.parseLong(request.getParameter("pageId"));
        } catch (NumberFormatException e) {
            addActionError("Invalid page ID format: " + request.getParameter("pageId"));
            return ACTION_RESULT_DENIED;
        }
        
        // A null result means no page with this id exists and leads to the page-not-found message
        // below.
        Page rootPage = Util.getPage(pageId, this.pageManager);
        
        // Both failure branches set this flag instead of returning, so there is one denied exit
        // for them.
        boolean denied = false;
        // 2. validate page param
        if (rootPage != null) {
            // 3. Check authorization on the page.
            if (this.doAuthorization(rootPage.getId(), currentUser)) {
                // prepare first page for loading
                int totalPagesToCopy = this.pagesDAOService.countPagesInSubtree(rootPage, currentUser);
                // The subtree count goes into numChildren, so the view receives the total number
                // of pages to copy, not just direct children.
                PageDTO pageDTO = new PageDTO.PageDTOBuilder()
                        .withId(rootPage.getId())
                        .withTitle(rootPage.getTitle())
                        .withSpaceKey(rootPage.getSpaceKey())
                        .withSpaceName(rootPage.getSpace().getName())
                        .withNumChildren(totalPagesToCopy)
                        .build();    
                this.setCurrPage(pageDTO);
            } else {                    
                // This branch is also reached when the user can view the page but fails the
                // allowed-groups check.
                LOGGER.error("Copy Page Tree: TreeCopyAction invoked for page without view access.  Page id: " + rootPage.getId());
                addActionError("You do not have permission to copy this tree.");
                denied = true;
            }                
        } else {
            Locale locale = this.usersService.getUserLocale();
            String errMsg = this.i18nResolver.getText(locale, "copypagetree.error.page.not.found");
            addActionError(errMsg);        
            denied = true;
        }
                    
        if (denied) {
            return ACTION_RESULT_DENIED;
        }
        
        // collect the spaces the user can copy into
        
        List<Space> editableSpaces = this.getSpacesEditableByUser(currentUser);
        // Turns the editable spaces into DTOs, giving the view only each space's key and name.
        List<SpaceDTO> spaces = this.createSpaceDTOsFromSpaceObjs(editableSpaces);
        this.setSpaces(spaces);
                    
        return ACTION_RESULT_PREPARE;
    }
    
    /**
     * The getters and setters here are marked ParameterSafe for XWork, so the view can read these
     * objects.
     */
    @ParameterSafe
    public List<SpaceDTO> getSpaces() {
        return spaces;
    }

    @ParameterSafe
    public void setSpaces(List<SpaceDTO> spaces) {
        this.spaces = spaces;
    }
    
    @ParameterSafe
    public PageDTO getCurrPage() {
        return currPage;
    }

    @ParameterSafe
    public void setCurrPage(PageDTO currPage) {
        this.currPage = currPage;
    }
    
    @ParameterSafe
    public String getReqContextPath() {
        return reqContextPath;
    }

    @ParameterSafe
    public void setReqContextPath(String reqContextPath) {
        this.reqContextPath = reqContextPath;
    }
    
    /**
     * Searches spaces for this user with the EDITSPACE permission and returns them as a list, or
     * an empty list when there are none.
     */
    private List<Space> getSpacesEditableByUser(User user) {
        // get all available (editable) folders for specific user
        SpacesQuery spacesQuery = SpacesQuery.newQuery()
            .forUser(user)
            .withPermission("EDITSPACE")
            .build();
        ListBuilder<Space> spacesBuilder = this.spaceManager.getSpaces(spacesQuery);
        // get from ListBuilder
        int availableSize = spacesBuilder.getAvailableSize();
        // An empty result returns early, so getRange is never called with a negative end index.
        if (availableSize <= 0) {
            return new ArrayList<Space>();
        }
        // The whole available range is requested; for example, 5 available spaces gives
        // getRange(0, 4).
        return spacesBuilder.getRange(0, availableSize - 1);
    }
    
    private List<SpaceDTO> createSpaceDTOsFromSpaceObjs(List<Space> spaces) {
    	// A null input gives an empty list, so callers can always iterate the result.
    	if (null == spaces) {
    		return new ArrayList<SpaceDTO>();
		}
    	
        // The capacity is set to the input size because exactly one DTO is added per space.
        ArrayList<SpaceDTO> spaceDTOs = new ArrayList<SpaceDTO>(spaces.size());        
        spaces.forEach((space) -> {                
                SpaceDTO spaceDTO = new SpaceDTO.SpaceDTOBuilder()
                        .withKey(space.getKey())
                        .withName(space.getName())
                        .build();
                spaceDTOs.add(spaceDTO);
        });
        return spaceDTOs;
    }
    
    /**
     * Checks that the user can view the page and belongs to an allowed group.
     * @return true if current user can view the page and is permitted by the allowed groups setting, false otherwise
     */
    private boolean doAuthorization(long pageId, ConfluenceUser currentUser) {
        // The && short-circuits, so the allowed-groups setting is checked only after the view
        // permission passes.
        return (this.contentPermissionValidator.canPageBeViewedByUser(pageId, currentUser)
                && this.contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser));
    }
}
