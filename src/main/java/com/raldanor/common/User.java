package com.raldanor.common;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.xml.SessionValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The credentials of a user. It keeps track of a credential mapping for every authority the user
 * is bound to, and of the mapping currently in use.
 *
 * <p>
 * The getters for user name, password and domain return the values of the current mapping, if
 * any, otherwise the primary credentials.
 */
public final class User implements Serializable {

    /** The Constant WEBSERVER_HTTP_AUTHORITY. */
    public static final String WEBSERVER_HTTP_AUTHORITY = "http";

    /** The Constant USER_ID. */
    public static final String USER_ID = "user";

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 4140949133758257500L;

    /** The user name. */
    private String username;

    /** The password associated to the user name. */
    private String password;

    /** The user domain. */
    private String domain;

    /** The authority to mapping. */
    private final Map<String, Mapping> authorityToMapping = new ConcurrentHashMap<>();

    /** The current mapping. */
    private Mapping currentMapping;

    /** Session settings for this user. */
    private Map<String, SessionValue> sessionSettings = new ConcurrentHashMap<>();

    /**
     * Not serialized. readObject restores the default SessionValue::new, so a factory given to the
     * constructor is lost once the user is serialized and read back.
     */
    private transient Function<String, SessionValue> sessionValueFactory;

    /**
     * Instantiates a new user.
     *
     * @param username
     *            the user name
     * @param password
     *            the password
     * @param domain
     *            the domain
     */
    public User(String username, String password, String domain) {
        this(username, password, domain, SessionValue::new);
    }

    /**
     * Instantiates a new user with given parameters and session setting factory.
     *
     * @param username
     *            the user name
     * @param password
     *            the password
     * @param domain
     *            the domain
     * @param sessionSettingFactory
     *            the session setting factory
     */
    public User(String username, String password, String domain,
        Function<String, SessionValue> sessionSettingFactory) {
        this.setUsername(username);
        this.setPassword(password);
        this.setDomain(domain);
        this.itsLoginName = username;
        this.sessionSettings = new ConcurrentHashMap<>();
        this.sessionValueFactory = sessionSettingFactory;
    }

    /**
     * Restoring the factory keeps addSessionSetting(String, String) from dereferencing null on a
     * deserialized user.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        this.sessionValueFactory = SessionValue::new;
    }


    /**
     * Instantiates a new user with password and domain set to empty string.
     *
     * @param username
     *            the username
     */
    public User(String username) {
        this(username, "", "");
    }

    /**
     * Creates a new user with same credentials.
     *
     * @return the user
     */
    public User duplicate() {
        // The copy shares the same Mapping instances and current mapping. Session settings are not
        // copied, and the copy gets the default session value factory.
        final User user = new User(username, password, domain);
        // setLoginName ignores null, so a null login name leaves the copy's login name equal to
        // its user name.
        user.setLoginName(itsLoginName);
        user.currentMapping = currentMapping;
        user.authorityToMapping.putAll(authorityToMapping);
        return user;
    }

    /**
     * Creates a new user with same credentials (password is set to empty string).
     *
     * @param username
     *            the username
     * @return the user
     */
    public User duplicate(String username) {
        // A current mapping must be set, because it is dereferenced unconditionally. Every mapping
        // gets the new user name and an empty password but keeps its authority and domain. The
        // login name becomes the new user name, and session settings are not copied.
        final User user = new User(username, "", domain);
        user.currentMapping = currentMapping.duplicate(username);

        for (Mapping m : authorityToMapping.values()) {
            user.authorityToMapping.put(m.authority, m.duplicate(username));
        }

        return user;
    }

    /**
     * Adds a session setting.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void addSessionSetting(String name, String value) {
        addSessionSetting(name, sessionValueFactory.apply(value));
    }

    /**
     * Adds a session setting.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     * @see #addSessionSetting(String, String)
     */
    public void addSessionSetting(String name, SessionValue value) {
        // Names that Utils.isVoid rejects are silently ignored. A null value throws
        // NullPointerException, because ConcurrentHashMap rejects null values.
        if (!Utils.isVoid(name)) {
            sessionSettings.put(name, value);
        }
    }

    /**
     * Gets the session settings.
     *
     * @return the session settings
     */
    public synchronized Map<String, SessionValue> getSessionSettings() {
        // Returns a snapshot, so changes to it do not reach this user.
        return new HashMap<>(sessionSettings);
    }

    /**
     * Sets the session settings.
     *
     * @param sessionSettings
     *            the session settings
     */
    public synchronized void setSessionSettings(Map<String, SessionValue> sessionSettings) {
        // The argument is copied, so later changes by the caller are not seen. A null map or null
        // values throw NullPointerException.
        this.sessionSettings = new ConcurrentHashMap<>(sessionSettings);
    }

    /**
     * Removes a session setting.
     *
     * @param name
     *            the name
     */
    public void removeSessionSetting(String name) {
        // A null name throws NullPointerException, because ConcurrentHashMap rejects null keys.
        sessionSettings.remove(name);
    }

    /**
     * Clears down all session settings.
     */
    public void clearSessionSettings() {
        sessionSettings.clear();
    }

    /**
     * Forces using the specified authority. If the authority is not available, the credentials
     * are reset.
     *
     * @param authority
     *            the authority
     */
    public void use(String authority) {
        // A void authority clears the primary credentials and login name as well as the current
        // mapping.
        if (Utils.isVoid(authority)) {
            reset();
        } else if (currentMapping == null || !currentMapping.authority.equals("eftoken")) {
            // Only the first comma-separated token is used, and it is not trimmed. "ldap,http"
            // selects "ldap", but " ldap" looks up a key with a leading space.
            final StringTokenizer st = new StringTokenizer(authority, ",");
            if (st.hasMoreTokens()) {
                authority = st.nextToken();
            }

            this.currentMapping = authorityToMapping.get(authority);
            // An authority with no binding wipes all credentials, so the getters then return null.
            if (this.currentMapping == null)
                reset();
        }
    }

    /**
     * Bindings survive, so use() can later select one again and its values become visible through
     * the getters.
     */
    private void reset() {
        this.currentMapping = null;
        this.domain = null;
        this.password = null;
        this.itsLoginName = null;
        this.username = null;
    }

    /**
     * This method dumps the current user's status, related to his list of
     * valid authorities.
     *
     * @param log
     *            the log
     */
    public void dump(Log log) {
        if (!log.isDebugEnabled())
            return;

        log.debug("BEGIN");
        log.debug("authority2Mappings[" + authorityToMapping + "], username[" + getUsername() + "]");
        log.debug("END");
    }

    /**
     * Adds a valid authority to this user, unless it is already bound.
     *
     * @param authority
     *            the authority
     */
    public void bind(String authority) {
        // The mapping copies the primary credentials as they are now, and later setter calls do
        // not alter it. A null authority throws NullPointerException.
        if (!this.authorityToMapping.containsKey(authority))
            this.authorityToMapping.put(authority, createMapping(authority));
    }

    /**
     * This method tests if this user contains no binding for any authority.
     *
     * @return true, if successful
     */
    public boolean hasNoBindings() {
        return this.authorityToMapping.isEmpty();
    }

    /**
     * Rebinds bindings for one or more authorities with the current cached user name, password and domain.
     *
     * @param authorities
     *            the authorities, each separated by comma
     */
    public void rebind(String authorities) {
        final StringTokenizer st = new StringTokenizer(authorities, ",");
        while (st.hasMoreTokens()) {
            // Tokens are trimmed and existing mappings are overwritten, so "ldap, http" refreshes
            // the keys "ldap" and "http". The current mapping keeps pointing at the old instance
            // until use() runs again.
            final Mapping m = createMapping(st.nextToken().trim());
            this.authorityToMapping.put(m.authority, m);
        }
    }

    /**
     * Remove authority bindings for the given authorities.
     *
     * @param authorities the authorities
     */
    public void unbind(String authorities) {
        final StringTokenizer st = new StringTokenizer(authorities, ",");
        while (st.hasMoreTokens()) {
            this.authorityToMapping.remove(st.nextToken().trim());
        }

        // Also removes the whole string as one key, which covers an authority bound with a comma
        // in it, e.g. bind("a,b"). The current mapping is not cleared.
        this.authorityToMapping.remove(authorities);
    }

    /**
     * Tests wether the user is authenticated within the specified authority.
     *
     * @param authority
     *            the authority
     * @return true, if is authenticated
     */
    public boolean isAuthenticated(String authority) {
        if (Utils.isVoid(authority))
            return false;

        // An "eftoken" binding counts as authentication for every non-void authority.
        return this.authorityToMapping.containsKey("eftoken")
            || this.authorityToMapping.containsKey(authority.trim());
    }

    private Mapping createMapping(String authority) {
        return new Mapping(authority, this.username, this.password, this.domain);
    }

    /**
     * Gets the username with respect to the current authority.
     *
     * @return the username
     */
    public String getUsername() {
        // The current mapping's values win even when they are null. There is no per-field
        // fallback, and the same holds for password and domain.
        return this.currentMapping != null
            ? this.currentMapping.username
            : this.username;
    }

    /**
     * Gets the password with respect to the current authority.
     *
     * @return the password
     */
    public String getPassword() {
        return this.currentMapping != null
            ? this.currentMapping.password
            : this.password;
    }

    /**
     * Gets the domain with respect to the current authority.
     *
     * @return the domain
     */
    public String getDomain() {
        return this.currentMapping != null
            ? this.currentMapping.domain
            : this.domain;
    }

    /** To manage the user login chain. */
    private String itsLoginName;

    /**
     * Gets the 'getLoginName'
     *
     * @return the 'getLoginName'
     */
    public String getLoginName() {
        return itsLoginName;
    }

    /**
     * Sets the 'getLoginName'
     *
     * @param loginName
     *            the 'getLoginName'
     */
    public void setLoginName(String loginName) {
        // Null is ignored, so only reset() can clear the login name.
        if (loginName != null) {
            itsLoginName = loginName;
        }
    }

    /**
     * Equality is based on current mapping (if any); when the mappings do not
     * match, looks at primary user name and domain.
     *
     * @param obj
     *            the obj
     * @return true, if successful
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof User) {
            final User u = (User) obj;
            // Compares this user's current mapping with the other user's bound mapping for the
            // same authority, not with the other user's current mapping.
            equals = currentMapping != null && checkMappingEquality(this.currentMapping,
                u.getMapping(this.currentMapping.authority));

            if (!equals) { // Fall back to the primary credentials
                // Only user name and domain are compared, both null-safe. Passwords never affect
                // equality.
                equals = checkStringEquality(this.username, u.username);
                equals &= checkStringEquality(this.domain, u.domain);
            }
        }

        return equals;
    }

    /**
     * Gets the mapping.
     *
     * @param authority
     *            the authority
     * @return the mapping
     */
    private Mapping getMapping(String authority) {
        return this.authorityToMapping.get(authority);
    }

    /**
     * Hash code.
     *
     * @return the int
     */
    @Override
    public int hashCode() {
        int hashCode;

        if (currentMapping != null) {
            hashCode = currentMapping.hashCode();
        } else {
            // HashCodeBuilder requires odd seed values, and 3 and 5 are odd.
            final HashCodeBuilder builder = new HashCodeBuilder(3, 5);
            // Only what equals compares: user name and domain.
            hashCode = builder.append(this.username)
                .append(this.domain)
                .toHashCode();
        }

        return hashCode;
    }

    /**
     * Check mapping equality.
     *
     * @param m1
     *            the m 1
     * @param m2
     *            the m 2
     * @return true, if successful
     */
    private static boolean checkMappingEquality(Mapping m1, Mapping m2) {
        // If the other user has no mapping for the authority, equals falls back to the primary
        // credentials.
        if (m1 == null || m2 == null)
            return false;

        return m1.equals(m2);
    }

    /**
     * Check string equality.
     *
     * @param v1
     *            the v 1
     * @param v2
     *            the v 2
     * @return true, if successful
     */
    private static boolean checkStringEquality(String v1, String v2) {
        if (v1 == null)
            return v2 == null;
        else if (v2 == null)
            return false;
        else
            return v1.equals(v2);
    }

    /**
     * Returns just the user name.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        // Returns the primary user name, not the current mapping's. It is null after reset().
        return username;
    }

    /**
     * This method handles possible compatibility issues for old serialized sessions.
     *
     * @param is
     *            the is
     * @return the user
     * @throws ClassNotFoundException
     *             the class not found exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public static User readUser(ObjectInputStream is) throws ClassNotFoundException, IOException {
        // Read users through this method rather than readObject alone, so mappings with a null
        // authority are repaired before Mapping.equals dereferences it.
        final User user = (User) is.readObject();
        user.fixCompatibilityForSvn31346();
        return user;
    }

    /**
     * Tries to check compatibility issue of mappings without authorities.
     *
     */
    private void fixCompatibilityForSvn31346() {
        // A mapping without an authority takes the key it is stored under.
        for (Map.Entry<String, Mapping> e : authorityToMapping.entrySet()) {
            final Mapping m = e.getValue();
            if (m.authority == null) {
                m.authority = e.getKey();
            }
        }
        // A current mapping that is not one of the stored instances is matched on user name and
        // domain only. The first match in the map's unspecified iteration order wins.
        if (currentMapping != null && currentMapping.authority == null) {
            for (Mapping m : authorityToMapping.values()) {
                if (currentMapping.equalsBeforeSvn31346(m)) {
                    currentMapping.authority = m.authority;
                    break;
                }
            }
        }
    }

    Function<String, SessionValue> getSessionValueFactory() {
        return sessionValueFactory;
    }

    /**
     * The setters change only the primary credentials. Existing mappings and the current mapping
     * keep their values.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * A mapping is an authority-based credential. It is part of the User class.
     */
    public static class Mapping implements Serializable {
        /** The Constant serialVersionUID. */
        private static final long serialVersionUID = 604753058755855773L;

        /** The authority. */
        String authority;

        /** The username. */
        final String username;

        /** The domain. */
        final String domain;

        /** The password. */
        final String password;

        /**
         * Instantiates a mapping with given parameters.
         *
         * @param authority the  authority
         * @param username the username
         * @param password the password
         * @param domain the domain
         */
        Mapping(String authority, String username, String password, String domain) {
            // authority is not final so that fixCompatibilityForSvn31346 can fill it in.
            this.authority = authority;
            this.username = username;
            this.password = password;
            this.domain = domain;
        }

        @Override
        public boolean equals(Object obj) {
            // Passwords are ignored. This side's authority and user name must be non-null, while
            // domains may both be null.
            if (obj instanceof Mapping) {
                final Mapping other = (Mapping) obj;
                return this.authority.equals(other.authority)
                    && this.username.equals(other.username)
                    && checkStringEquality(this.domain, other.domain);
            }
            return false;
        }

        /**
         * Ignores authority, so it can match a mapping whose authority is still null.
         */
        private boolean equalsBeforeSvn31346(Mapping other) {
            return this.username.equals(other.username)
                && checkStringEquality(this.domain, other.domain);
        }

        @Override
        public int hashCode() {
            // Hashes the concatenation, e.g. user "bob" and authority "ldap" hash "bobldap". A
            // null user name gives -1.
            return this.username != null ? (this.username + this.authority).hashCode() : -1;
        }

        private Mapping duplicate(String newUsername) {
            // The password is emptied, while authority and domain are kept.
            return new Mapping(this.authority, newUsername, "", this.domain);
        }
    }
}
