package com.selravik.confluence.plugins.tree.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.xwork.ParameterSafe;
import com.selravik.confluence.plugins.tree.Util;
import com.selravik.confluence.plugins.tree.action.dto.PageDTO;
import com.selravik.confluence.plugins.tree.licensing.Licensing;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;
import com.selravik.confluence.plugins.tree.services.PagesDAOService;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;

public class TreeDeleteAction extends ConfluenceActionSupport {
       
    private static final String ACTION_RESULT_DENIED = "denied";
    
    private static final String ACTION_RESULT_SUCCESS = "success";
    
    // services
    private ContentPermissionValidator contentPermissionValidator;

    private PageManager pageManager;
    
    private PagesDAOService pagesDAOService;
    
    private UsersService usersService;
    
    private I18nResolver i18nResolver;
    
    private PluginLicenseManager pluginLicenseManager;
    
    private PageDTO currPage;
    
    private String reqContextPath;
    
    public TreeDeleteAction(
            ContentPermissionValidator contentPermissionValidator,
            PageManager pageManager, 
            PagesDAOService pagesDAOService,
            UsersService usersService,
            I18nResolver i18nResolver,
            PluginLicenseManager pluginLicenseManager) {
        this.contentPermissionValidator = contentPermissionValidator;
        this.pageManager = pageManager;
        this.pagesDAOService = pagesDAOService;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
    }
    
    /**
     * Main entry point of the bulk delete action
     * Preconditions:
     *   1.  JavaScript should pass initial parameters (pageId) in URL as GET parameter named pageId
     * Postconditions:
     *   1. Validate user
     *   2. Count tree pages to delete
     *   3. Prepare data structures
     *   4. Render UI
     *   5. If any error -- show error to user
     * @return ACTION_RESULT_DENIED or ACTION_RESULT_SUCCESS
     */
    public String executePreparingDelete() {
        
        // check license info
        String licenseMessage = Licensing.getLicenseMessage(this.usersService, this.i18nResolver, this.pluginLicenseManager);
        // The license error is only recorded; the method does not return here, so the later checks
        // still run.
        if (StringUtils.isNotEmpty(licenseMessage)) {
            this.addActionError("process-tree.error.license", new Object[] {licenseMessage});
        }
        
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        
        // Without a servlet request there is no pageId to read. Unlike the copy action, this
        // message is a literal, not an i18n key.
        if (null == request) {
            addActionError("Request is null");                
            return ACTION_RESULT_DENIED;
        }
        
        // Save the Context Path to reqContextPath variable for later use.
        String contextPath = request.getContextPath();
        // Kept for the rendered view, which runs after this method returns.
        this.setReqContextPath(contextPath);

        // validate pageId param; a missing or non-numeric value is denied with a message
        long pageId;
        try {
            pageId = Long.parseLong(request.getParameter("pageId"));
        } catch (NumberFormatException e) {
            addActionError("Invalid page ID format: " + request.getParameter("pageId"));
            return ACTION_RESULT_DENIED;
        }
        
        Page rootPage = Util.getPage(pageId, this.pageManager);
        
        boolean denied = false;
        // 2. validate page param
        if (rootPage != null) {
            // The user is resolved only once the page exists, because both the permission check
            // and the count need it.
            ConfluenceUser currentUser = this.getAuthenticatedUser();
            // 3. Check authorization on the current page.
            if (!this.doAuthorization(rootPage, currentUser)) {                    
                addActionError("You do not have permission to delete this tree.");
                denied = true;
            }
            
            // return number of pages for delete
            int totalPageCount = this.pagesDAOService.countPagesInSubtree(rootPage, currentUser);
            
            // The numChildren field holds the subtree count for the current user, which the view
            // shows as the number of pages to delete.
            PageDTO pageDTO = new PageDTO.PageDTOBuilder()
                    .withId(rootPage.getId())
                    .withTitle(rootPage.getTitle())
                    .withSpaceKey(rootPage.getSpaceKey())
                    .withSpaceName(rootPage.getSpace().getName())
                    .withNumChildren(totalPageCount)
                    .build();  
            this.setCurrPage(pageDTO);
        } else {
            Locale locale = this.usersService.getUserLocale();
            String errMsg = this.i18nResolver.getText(locale, "copypagetree.error.page.not.found");
            addActionError(errMsg);        
            denied = true;
        }
                    
        // Reached by both a missing page and a failed delete-permission check. In the second case
        // currPage is already set.
        if (denied) {
            return ACTION_RESULT_DENIED;
        }
        
        return ACTION_RESULT_SUCCESS;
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
     * Checks that the page can be deleted by the user and the user belongs to an allowed group.
     * @return true if the page can be deleted and the user is permitted by the allowed groups setting, false otherwise
     */
    private boolean doAuthorization(Page page, ConfluenceUser currentUser) {
        return (this.contentPermissionValidator.canPageBeDeleted(page, currentUser)
                && this.contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(currentUser));
    }
    
    /**
     * Allows the license manager passed to the constructor to be replaced after construction.
     */
    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }
}
