/* Stand-in for the host API com.atlassian.sal.api.xsrf.XsrfTokenValidator. */
package com.atlassian.sal.api.xsrf;

import jakarta.servlet.http.HttpServletRequest;

public interface XsrfTokenValidator {
    String getXsrfParameterName();

    boolean validateFormEncodedToken(HttpServletRequest request);
}
