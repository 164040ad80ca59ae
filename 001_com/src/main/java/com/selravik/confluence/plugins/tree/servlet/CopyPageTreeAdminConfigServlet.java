/*
 * Serves the admin configuration page: GET renders the .vm template with the stored configuration,
 * the licence state, the allowed-groups validation result and an XSRF token, and POST saves the
 * submitted form and then re-renders through the GET path. Both paths pass through
 * doAuthorization, which sends anonymous users to the login page and refuses non-admins with 403;
 * POST checks the form's XSRF token before that. When authorization fails, a redirect or error has
 * already been sent, so the callers return without writing anything else.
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

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link HttpServlet} implementation for handling the administration
 * configuration of Copy Page Tree.
 */
public class CopyPageTreeAdminConfigServlet extends HttpServlet
{
    private final Logger LOGGER =
            LoggerFactory.getLogger(CopyPageTreeAdminConfigServlet.class);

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
                                          XsrfTokenValidator xsrfTokenValidator)
    {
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
    public void doGet(final HttpServletRequest request,
                      final HttpServletResponse response)
            throws IOException
    {
        // When doAuthorization returns false it has already sent a redirect or a 403, so rendering
        // here would write into a response that is already committed.
        if (!doAuthorization(request, response))
        {
            return; // user was redirected to login or refused
        }

        response.setContentType("text/html;charset=utf-8");
        Map<String, Object> context = new HashMap<>();


        // An empty licence message means the licence is fine and any non-empty text is a problem
        // to show, so isLicensed depends on emptiness alone.
        String licenseMsg = Licensing.getLicenseMessage(usersService, i18nResolver,
                pluginLicenseManager);
        boolean isLicensed = StringUtils.isEmpty(licenseMsg);

        // Retrieve the configuration item.
        Configuration configuration = configurationDaoService.get();

        String allowedGroups = configuration.getAllowedGroups();
        // Uses the same convention: the validator returns ready-made HTML describing what is wrong
        // with the allowed-groups setting, or null or empty text when the setting is valid.
        String allowedGroupsConfigErrorHtml = configurationDaoService
                .validateAllowedGroupsConfigSettingAndGetHtmlErrorMsg(allowedGroups);
        boolean allowedGroupsConfigIsValid = StringUtils.isEmpty(allowedGroupsConfigErrorHtml);

        try {
            // Always include these values so that VM can select the correct
            // option.
            context.put("xsrfParam", xsrfTokenValidator.getXsrfParameterName());
            // The final true lets SAL create a token when the request has none, so the form always
            // carries a value that doPost can validate.
            context.put("xsrfToken", xsrfTokenAccessor.getXsrfToken(request, response, true));
            context.put("isLicensed", isLicensed);
            context.put("allowedGroupsConfigIsValid", allowedGroupsConfigIsValid);
            context.put("allowedGroupsConfigErrorHtml", allowedGroupsConfigErrorHtml);
            context.put("configuration", configurationDaoService.get());
        }
        catch (Exception e)
        {
            // A failure does not stop rendering: the template gets failed=true and a message,
            // which falls back to the class name when getMessage() is null or empty, so a bare
            // NullPointerException shows as "java.lang.NullPointerException".
            String errorMsg = e.getMessage();
            if (StringUtils.isEmpty(errorMsg))
            {
                errorMsg = e.getClass().getName();
            }
            context.put("failed", true);
            context.put("errorMsg", errorMsg);
            LOGGER.error("Copy Page Tree: Exception putting configuration into context map", e);
        }

        templateRenderer.render("templates/admin/copypagetree-admin-config.vm",
                context, response.getWriter());
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // XSRF validation runs before authorization, so a forged or stale form is rejected with
        // 403 before the user checks run and before anything is stored.
        if (!xsrfTokenValidator.validateFormEncodedToken(request))
        {
            response.sendError(403); // HttpServletResponse.SC_FORBIDDEN
            return;
        }

        if (!doAuthorization(request, response))
        {
            return;
        }

        // Every request parameter is turned into a Configuration and stored; the doGet that
        // follows reads it back from the service, so the page shows what get() returns after the
        // update.
        Configuration configuration =
                Configuration.fromParameters(request.getParameterMap());
        configurationDaoService.update(configuration);

        // doGet runs doAuthorization again, and for an admin it passes, so the rendered page
        // becomes the POST response.
        doGet(request, response);
    }

    private boolean doAuthorization(final HttpServletRequest request,
                                    final HttpServletResponse response)
            throws IOException
    {
        boolean authorized = false;
        // Anonymous users are tested first so that a logged-out user is sent to log in rather than
        // getting a 403; only logged-in users reach the admin check.
        if (usersService.isCurrentUserAnonymous())
        {
            redirectToLogin(request, response);
        } else if (!isAuthorized())
        {
            response.sendError(403);
        } else {
            authorized = true;
        }

        return authorized;
    }

    private boolean isAuthorized()
    {
        return usersService.isCurrentUserAdmin();
    }

    private void redirectToLogin(HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException
    {
        URI requestUriWithoutQueryParams = getUriWithoutQueryParams(request);
        String loginUri =
                loginUriProvider.getLoginUri(requestUriWithoutQueryParams).toASCIIString();
        response.sendRedirect(loginUri);
    }

    private URI getUriWithoutQueryParams(HttpServletRequest request)
    {
        // getRequestURL() gives the scheme, host, port and path but not the query string, so the
        // login page is asked to send the user back to the bare servlet URL.
        StringBuffer builder = request.getRequestURL();
        return URI.create(builder.toString());
    }
}
