/*
 * Serves the plugin's admin configuration page: GET renders it, and POST saves the submitted
 * settings and then renders it again. Both paths go through doAuthorization, which redirects
 * anonymous users to login and answers 403 to anyone who isn't an admin. POST checks the XSRF
 * token first. It then builds a Configuration from the request parameters and stores it through
 * ConfigurationDaoService. doGet reads the stored values back to fill the template with license
 * status, allowed-groups validation results and an XSRF token.
 */
package com.selravik.confluence.plugins.tree.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.selravik.confluence.plugins.tree.entity.admin.Configuration;
import com.selravik.confluence.plugins.tree.licensing.Licensing;
import com.selravik.confluence.plugins.tree.services.ConfigurationDaoService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyPageTreeAdminConfigServlet extends HttpServlet {

    private final Logger LOGGER = LoggerFactory.getLogger(CopyPageTreeAdminConfigServlet.class);

    private final ConfigurationDaoService configurationDaoService;
    private final LoginUriProvider loginUriProvider;
    private final PluginLicenseManager pluginLicenseManager;
    private final TemplateRenderer templateRenderer;
    private final UsersService usersService;
    private final I18nResolver i18nResolver;
    private final XsrfTokenAccessor xsrfTokenAccessor;
    private final XsrfTokenValidator xsrfTokenValidator;


    public CopyPageTreeAdminConfigServlet(ConfigurationDaoService configurationDaoService,
                                          LoginUriProvider loginUriProvider,
                                          PluginLicenseManager pluginLicenseManager,
                                          TemplateRenderer templateRenderer,
                                          UsersService usersService,
                                          I18nResolver i18nResolver,
                                          XsrfTokenAccessor xsrfTokenAccessor,
                                          XsrfTokenValidator xsrfTokenValidator) {

        this.configurationDaoService = configurationDaoService;
        this.loginUriProvider = loginUriProvider;
        this.pluginLicenseManager = pluginLicenseManager;
        this.templateRenderer = templateRenderer;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.xsrfTokenValidator = xsrfTokenValidator;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // On false the response has already been answered with a redirect or an error, so nothing
        // more is written.
        if (!doAuthorization(request, response)) {
            return;
        }

        response.setContentType("text/html;charset=utf-8");

        // Build the template data context for the admin configuration page
        Map<String, Object> context = new HashMap<>();

        // Check plugin licensing
        String licenseMsg = Licensing.getLicenseMessage(usersService,
                i18nResolver,
                pluginLicenseManager);

        // An empty license message means the plugin is licensed, and any message is treated as a
        // licensing problem.
        boolean isLicensed = StringUtils.isEmpty(licenseMsg);

        // Validate the configured allowed groups restriction setting
        Configuration configuration = configurationDaoService.get();
        String allowedGroups = configuration.getAllowedGroups();
        String allowedGroupsConfigErrorHtml = configurationDaoService.validateAllowedGroupsConfigSettingAndGetHtmlErrorMsg(allowedGroups);
        // The same rule applies here: the setting counts as valid only when the validator returns
        // no error HTML.
        boolean allowedGroupsConfigIsValid = StringUtils.isEmpty(allowedGroupsConfigErrorHtml);

        try {
            context.put("xsrfParam", xsrfTokenValidator.getXsrfParameterName());
            // The true flag lets the accessor create a token when the request carries none, so the
            // rendered form always has one to send back to doPost.
            context.put("xsrfToken", xsrfTokenAccessor.getXsrfToken(request, response, true));

            context.put("isLicensed", isLicensed);
            context.put("allowedGroupsConfigIsValid", allowedGroupsConfigIsValid);
            context.put("allowedGroupsConfigErrorHtml", allowedGroupsConfigErrorHtml);
            context.put("configuration", configurationDaoService.get());
        }
        catch(Exception e) {
            // Falls back to the exception's class name so the template always gets a non-empty
            // message. The page is still rendered below, with the failed flag set.
            String errorMsg = e.getMessage();
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = e.getClass().getName();
            }
            context.put("failed", true);
            context.put("errorMsg", errorMsg);

            LOGGER.error("Copy Page Tree: Exception putting configuration into context map", e);
        }

        // Render the template
        templateRenderer.render("templates/admin/copypagetree-admin-config.vm", context, response.getWriter());
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // check XSRF tokens
        if (!xsrfTokenValidator.validateFormEncodedToken(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (!doAuthorization(request, response)) {
            return;
        }

        Configuration configuration = Configuration.fromParameters(request.getParameterMap());

        configurationDaoService.update(configuration);

        // Reuses doGet to show the saved values. This runs the authorization check a second time
        // and reads the configuration fresh for the render.
        doGet(request, response);
    }

    /**
     * Returns true only for a signed-in admin. The anonymous check comes first, so a logged-out
     * user is sent to login rather than given a 403.
     */
    private boolean doAuthorization(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean authorized = false;

        if (usersService.isCurrentUserAnonymous()) {
            redirectToLogin(request, response);
        } else if (!isAuthorized()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            authorized = true;
        }

        return authorized;
    }

    private boolean isAuthorized() {
        return usersService.isCurrentUserAdmin();
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        URI requestUriWithoutQueryParams = getUriWithoutQueryParams(request);
        String loginUri = loginUriProvider.getLoginUri(requestUriWithoutQueryParams).toASCIIString();
        response.sendRedirect(loginUri);
    }

    /**
     * getRequestURL leaves out the query string, so after login the user returns to the bare
     * servlet URL.
     */
    private URI getUriWithoutQueryParams(final HttpServletRequest request) {
        final StringBuffer builder = request.getRequestURL();

        return URI.create(builder.toString());
    }
}
