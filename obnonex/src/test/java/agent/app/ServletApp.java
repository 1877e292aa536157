package agent.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

/**
 * An embedded Jetty web application on a free loopback port, printed as "port N"; it stops when
 * its input ends. Each servlet reads the parameter {@code q}:
 * <ul>
 * <li>{@code /html/*}: writes it into a text/html page, in a session, with a form posting back;</li>
 * <li>{@code /echo/*}: writes it as text ("q=value"), and the id of the session it opens;</li>
 * <li>{@code /redirect}: redirects to it; {@code /header}: sends it as header X-Echo, {@code /cookie} as
 * cookie echo;</li>
 * <li>{@code /login}: BASIC-authenticated (user "user", password "secret"), writes the session id.</li>
 * </ul>
 */
public class ServletApp {

    public static void main(String[] args) throws Exception {
        final Server server = new Server();
        // No port is set, so the connector binds a free one chosen at start.
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // SESSIONS installs the session handler that getSession in the servlets relies on.
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new Html()), "/html/*");
        context.addServlet(new ServletHolder(new Echo()), "/echo/*");
        context.addServlet(new ServletHolder(new Redirect()), "/redirect");
        context.addServlet(new ServletHolder(new Header()), "/header");
        // One Header class serves both paths and chooses its output by servlet path.
        context.addServlet(new ServletHolder(new Header()), "/cookie");
        // Echo is reused here, so behind the constraint it shows the session id after
        // authentication.
        context.addServlet(new ServletHolder(new Echo()), "/login");
        // Only /login has a constraint; every other path is served without authentication.
        context.setSecurityHandler(basicAuthentication("/login"));
        server.setHandler(context);
        server.start();
        // The bound port is known only after start, so this line must follow it.
        System.out.println("port " + connector.getLocalPort());
        // Blocks until standard input ends; closing it is the only way to reach server.stop.
        try (InputStream in = System.in) {
            while (in.read() >= 0) {
            }
        }
        server.stop();
    }

    private static ConstraintSecurityHandler basicAuthentication(String path) {
        final UserStore users = new UserStore();
        users.addUser("user", Credential.getCredential("secret"), new String[]{"user"});
        final HashLoginService realm = new HashLoginService("app");
        realm.setUserStore(users);
        // The role here must match the one given to "user" above, or login succeeds but access is
        // denied.
        final Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        final ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec(path);
        mapping.setConstraint(constraint);
        final ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(realm);
        security.addConstraintMapping(mapping);
        // Jetty itself changes the session id at login unless told not to
        security.setSessionRenewedOnAuthentication(false);
        return security;
    }

    static class Html extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Opens a session so the response carries a session cookie, though the page never uses
            // it.
            req.getSession();
            resp.setContentType("text/html");
            final PrintWriter out = resp.getWriter();
            // A missing q prints as "null".
            out.print("<html><body><p>" + req.getParameter("q") + "</p>");
            // The form posts back to the URI that served the page.
            out.print("<form method=\"post\" action=\"" + req.getRequestURI() + "\"></form></body></html>");
        }
    }

    static class Echo extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String session = req.getSession().getId();
            resp.setContentType("text/plain");
            resp.getWriter().print("q=" + req.getParameter("q") + " session=" + session);
        }
    }

    static class Redirect extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.sendRedirect(req.getParameter("q"));
        }
    }

    static class Header extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (req.getServletPath().equals("/cookie")) {
                resp.addCookie(new Cookie("echo", req.getParameter("q")));
            } else {
                resp.setHeader("X-Echo", req.getParameter("q"));
            }
            // The body is written after the header or cookie, because headers cannot change once
            // the response is committed.
            resp.getWriter().print("header");
        }
    }
}
