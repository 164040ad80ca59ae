/*
 * Builds the license warning text shown to users from the plugin's license state. With no license
 * it returns a trial-license prompt, and with a license that carries an error it returns an update
 * prompt naming that error. A license without an error gives an empty string.
 */
package com.selravik.confluence.plugins.tree.licensing;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Locale;

import net.calriro.plugins.conf.users.UsersService;

public class Licensing {


    public static String getLicenseMessage(UsersService usersService, I18nResolver i18nResolver, PluginLicenseManager licenseManager){
        String pacLink = "Copy Page Tree - https://links.vendor.example/cpt/mp";
        StringBuilder licenseMessage = new StringBuilder();


        Option<PluginLicense> licenseOption = licenseManager.getLicense();
        // Iterating the Option visits the license if one is present. A license with an error
        // returns at once, so reaching the end of the loop means the license has no error.
        if (licenseOption.isDefined()) {
            for (PluginLicense license : licenseManager.getLicense()) {
                if (license.getError().isDefined()) {
                    Locale locale = usersService.getUserLocale();
                    String errMsg = i18nResolver.getText(locale, "copypagetree.please.ask.your.administrator.to.update.the.license.for");
                    licenseMessage.append(errMsg + " " + pacLink + " .");

                    // The error's name is appended right after the reference text and period.
                    // Error kinds other than these four add no name but still get the questions
                    // sentence.
                    if (license.getError().get() == LicenseError.EXPIRED) {
                        licenseMessage.append("EXPIRED");
                    } else if (license.getError().get() == LicenseError.TYPE_MISMATCH) {
                        licenseMessage.append("TYPE_MISMATCH");
                    } else if (license.getError().get() == LicenseError.USER_MISMATCH) {
                        licenseMessage.append("USER_MISMATCH");
                    } else if (license.getError().get() == LicenseError.VERSION_MISMATCH) {
                        licenseMessage.append("VERSION_MISMATCH");
                    }
                    String ifYouHaveQuestionsMsg = i18nResolver.getText(locale, "copypagetree.if.you.have.questions.about.the.error.message");
                    licenseMessage.append(" " + ifYouHaveQuestionsMsg + " https://links.vendor.example/cpt/support/p2");
                    return licenseMessage.toString();
                }

            }
        } else {
            // With no license at all, only the localized trial prompt and the fixed reference text
            // are returned.
            Locale locale = usersService.getUserLocale();
            String errMsg = i18nResolver.getText(locale, "copypagetree.please.ask.your.administrator.to.acquire.a.trial.license.for");
            licenseMessage.append(errMsg + " " + pacLink);
            return licenseMessage.toString();
        }
        return "";
    }
}
