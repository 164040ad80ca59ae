/* Stand-in host: one XSRF token per signed-in user, sent back as the form parameter atl_token. */
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tokens live only in this object's map, keyed by user name; without a signed-in user, lookup
 * returns null and validation returns false.
 */
final class Xsrf implements XsrfTokenAccessor, XsrfTokenValidator {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return null;
        }
        return create ? tokens.computeIfAbsent(user.getName(), name -> UUID.randomUUID().toString()) : tokens.get(user.getName());
    }

    @Override
    public String getXsrfParameterName() {
        return "atl_token";
    }

    @Override
    public boolean validateFormEncodedToken(HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        String expected = user == null ? null : tokens.get(user.getName());
        return expected != null && expected.equals(request.getParameter(getXsrfParameterName()));
    }
}
