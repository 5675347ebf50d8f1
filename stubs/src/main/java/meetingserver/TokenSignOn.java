// Stand-in for the application server's single sign-on: a request to another web application (rtc4web)
// that carries a valid token cookie of the sign-in stand-in is seen as made by the signed-in user.
package meetingserver;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class TokenSignOn implements Filter {
    private final MeetingServer ms;

    public TokenSignOn(MeetingServer ms) {
        this.ms = ms;
    }

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final String user = ms.userOf((HttpServletRequest) request);
        if (user != null) {
            final Principal principal = () -> user;
            request = new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getRemoteUser() {
                    return user;
                }

                @Override
                public Principal getUserPrincipal() {
                    return principal;
                }

                @Override
                public String getAuthType() {
                    return HttpServletRequest.FORM_AUTH;
                }
            };
        }
        chain.doFilter(request, response);
    }
}
