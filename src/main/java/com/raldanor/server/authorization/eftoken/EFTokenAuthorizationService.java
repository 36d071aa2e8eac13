/*
 * Authenticates a request by a token string, sent as the _token request parameter, against token
 * files handled by the Token class. init records the request data; execute then builds a Token
 * from the plugin's properties.conf, loads the file named by the token, and checks that the stored
 * token, user and expiration are present, that the stored token matches, that it has not expired
 * and that the user is allowed. Each failed check marks an error, adds a message and logs it.
 * execute ends by writing a grant or deny XML reply and a SUCCESS or FAILURE code before handing
 * over to the base execute.
 */
package com.raldanor.server.authorization.eftoken;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

class EFTokenAuthorizationService extends AbstractAuthorizationService {
    private static final long serialVersionUID = 1L;

    /**
     * Login form with one text field whose id is _token, the same name as TOKEN, which init reads
     * from the request parameters.
     */
    private static final String DEFAULT_LOGIN =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<ef:login xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" title=\"Login to RaldaNor\">\n" +
            "  <ef:signature id=\"_token\" label=\"EF Token:\" type=\"text\" />\n" +
            "</ef:login>\n";

    final static String USERNAME = "_username";
    final static String TOKEN = "_token";

    /**
     * execute writes either this reply or DENY_XML into stdoutBuffer, so the reply body is fixed
     * and only the code and error messages carry detail.
     */
    private static final String GRANT_XML =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<ef:auth xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n" +
            "  <ef:result>\n" +
            "    <ef:grant/>\n" +
            "  </ef:result>\n" +
            "</ef:auth>\n";
    private static final String DENY_XML =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<ef:auth xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n" +
            "  <ef:result>\n" +
            "    <ef:deny/>\n" +
            "  </ef:result>\n" +
            "</ef:auth>\n";
    static final String EFTOKEN = "eftoken";

    EFTokenAuthorizationService() {
        super(EFTOKEN);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    protected String createDefaultLogin() {
        return DEFAULT_LOGIN;
    }    
    /**
     * The base init runs first, then the agent, the context name and the request's _token
     * parameter are stored; getParameter gives null when the parameter is absent, which execute
     * reports as missing credentials.
     */
    @Override
    public void init(String uri, HttpServletRequest request) {
        super.init(uri, request);
        this.setURI(uri);
        this.setEnv("EF_AGENT", uriToAgent());
        this.setEnv("EF_CONTEXT", EFTOKEN);
        this.setEnv(TOKEN, request.getParameter(TOKEN));
    }
    /**
     * Synchronized, so only one check runs at a time on this instance; isAuthenticated becomes
     * true only when every check in the nested chain passes.
     */
    @Override
    synchronized public AuthorizationService execute() {
        boolean isAuthenticated = false;
        String myToken = this.getProperty(TOKEN);
        if (!Utils.isVoid(myToken)) {
            try {
                // The token configuration is reloaded from properties.conf on every call, so
                // storage, TTL and update settings are read fresh each time.
                final Token tokenAuth = new Token(getTokenEnv());
                if (tokenAuth.isTokenFile(myToken)) {
                    final Properties token  = tokenAuth.readToken(myToken);
                    final String realToken      = token.getProperty(Token.KEY_TOKEN);
                    final String realUser       = token.getProperty(Token.KEY_USER);
                    final String realExpiration = token.getProperty(Token.KEY_EXPIRATION);
                    if (envIsCorrect(realToken, realUser, realExpiration)) {
                        // The file is found by its name, and this also requires the token value
                        // stored inside it to equal the one sent.
                        if (realToken.equals(myToken)) {
                            final long expiration = Long.parseLong(realExpiration);
                            // The expiration is in epoch milliseconds, so a token whose expiration
                            // is 5000 is still valid at 4999 and rejected at 5000.
                            if (System.currentTimeMillis() < expiration) {
                                // user is authenticated. is user also authorized ?
                                if (this.isAllowed(realUser)) {
                                    isAuthenticated = true;
                                    // success (grant)
                                    this.setUser(new User(realUser));
                                    // With automatic update on, every successful login pushes the
                                    // expiration to now plus the TTL.
                                    if (tokenAuth.isAutomaticUpdateEnabled()) {
                                        tokenAuth.updateToken(realToken);
                                    }
                                } else {
                                    // fail (deny)
                                    this.setError(true);
                                    this.addErrorMessage("Invalid user name.", "");
                                    this.getLog().info("Username (" + realUser + ") is not allowed");
                                }
                            } else {
                                this.setError(true);
                                this.addErrorMessage("Your token expired on "      + new Date(expiration),
                                                                             "TokenAuthentication Error");
                                this.getLog().error("Expired token for user: " + realUser);
                            }
                        } else {
                            this.setError(true);
                            this.addErrorMessage("Wrong token",     "TokenAuthentication Error");
                            this.getLog().error("Wrong token for user: " + realUser);
                        }
                    }
                } else {
                    this.setError(true);
                    this.addErrorMessage("Wrong credentials",  "TokenAuthentication Error");
                    this.getLog().error("Wrong credentials: " + myToken);
                }
            } catch (IOException ioe) {
                this.getLog().error("During authentication", ioe);
            }
        } else {
            this.setError(true);
            this.addErrorMessage("Missing credentials", "TokenAuthentication Error");
            this.getLog().error("Missing token: " + myToken);
        }

        // compute output
        stdoutBuffer = new StringBuilder(isAuthenticated ? GRANT_XML : DENY_XML);
        this.setCode(isAuthenticated ? SUCCESS : FAILURE);
        return super.execute();
    }

    /**
     * Checks token, user and expiration in that order and stops at the first void one; the user
     * sees one generic message and only the log names the missing field.
     */
    private boolean envIsCorrect(final String realToken, final String realUser, final String realExpiration) {
        if (Utils.isVoid(realToken)) {
            this.setError(true);
            this.addErrorMessage("Internal Error - Contact your Administrator", "TokenAuthentication Error");
            getLog().error("Missing token in token file");
            return false;
        }
        if (Utils.isVoid(realUser)) {
            this.setError(true);
            this.addErrorMessage("Internal Error - Contact your Administrator", "TokenAuthentication Error");
            getLog().error("Missing user in token file");
            return false;
        }
        if (Utils.isVoid(realExpiration)) {
            this.setError(true);
            this.addErrorMessage("Internal Error - Contact your Administrator", "TokenAuthentication Error");
            getLog().error("Missing expiration in token file for user: " + realUser);
            return false;
        }
        return true;
    }

    /**
     * For an EF_ROOT of /opt/ef on a Unix host this reads
     * /opt/ef/plugins/eftoken/conf/properties.conf.
     */
    private Properties getTokenEnv() throws IOException {
        try (final FileInputStream stream = new FileInputStream(getConfPath(getPluginPath()))) {
            final Properties env = new Properties();
            env.load(stream);
            return env;
        }
    }

    private String getPluginPath() {
        return getProperty("EF_ROOT") + File.separator + "plugins" + File.separator + EFTOKEN;
    }

    private String getConfPath(final String pluginPath) {
        return pluginPath + File.separator + "conf" + File.separator + "properties.conf";
    }
}
