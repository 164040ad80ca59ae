/* Stand-in for the host API com.atlassian.struts.httpmethod.HttpMethod. */
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
