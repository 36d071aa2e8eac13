/*
 * Runs login for a named authorization service that delegates to an external process, and decides
 * the result from the process's XML reply. toNode parses the login form (from a configured or
 * default file, else createDefaultLogin), caches it, and records the ef:option ids that init later
 * copies from request parameters into the environment. update drains the process's stdout and
 * stderr into shared buffers, and isAuthorized then evaluates them once: stderr output fails the
 * login, otherwise ef:auth's result and optional user mapping set the code. Messages gather in
 * errorPairs until addErrors writes them into a login document and empties the list.
 */
package com.raldanor.server.authorization;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.io.LimitExceededException;
import com.raldanor.common.io.LimitedReader;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.timing.Traced;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class to implement Authorization Services
 */
public abstract class AbstractAuthorizationService extends BaseService
		implements AuthorizationService {
	/** success */
	protected final static int SUCCESS = 0;
	/** failure */
	protected final static int FAILURE = 1;
	
	/** ef:login */
	protected final static String EF_LOGIN = "ef:login";
	/** <b>ef:login</b> attribute */
	protected final static String LOGIN_TITLE = "title";
	
	/**
	 * Prefix of every class property key: getClassProperty joins it with the service name and a
	 * suffix, so a service named "pam" reads "authorization.pam.bin", "authorization.pam.login"
	 * and "authorization.pam.runAsUser".
	 */
	private final static String AUTHORIZATION = "authorization.";
	private final static String BIN = ".bin";
	private final static String LOGIN = ".login";
	private final static String RUN_AS_USER = ".runAsUser";
	private final static String USER_MAPPING_TAG = "ef:user-mapping";

	/**
	 * Stdout that does not begin with this prefix is not parsed; isAuthorized keeps it as an error
	 * message instead.
	 */
	private final static String XML_START = "<?xml";

	/**
	 * Tags of the XML reply read by isAuthorized; YES and NO are compared case-insensitively with
	 * the trimmed text of ef:result.
	 */
	private final static String EF_AUTH = "ef:auth";
	private final static String EF_RESULT = "ef:result";
	private final static String EF_GRANT_AUTHENTICATION = "ef:grant";
	private final static String EF_DENY_AUTHENTICATION = "ef:deny";
	private final static String EF_ERROR = "ef:error";
	private final static String EF_MESSAGE = "ef:message";
	private final static String YES = "YES";
	private final static String NO = "NO";

	private final String name;

	/**
	 * Resolved again on each createLoginReader call; null means no file was found and the default
	 * login is used.
	 */
	private String loginFile;
	/**
	 * Pending messages; addErrors moves them into a document as ef:error elements and clears the
	 * list, so each message is rendered once.
	 */
	private final List<ErrorPair> errorPairs;
	/**
	 * Set on the first isAuthorized call so the output is evaluated once; later calls just compare
	 * the stored code with SUCCESS.
	 */
	private boolean isProcessed;
	/**
	 * Parsed process reply; stays null until isAuthorized gets well-formed XML output.
	 */
	private Document document;

	/**
	 * Filled by parseOptionIDs while toNode parses the login document; init reads only these ids
	 * from the request, so nothing is copied if toNode has not run yet.
	 */
	private final List<String> optionIDs;
	/**
	 * Cached root of the login document; null means toNode must parse again.
	 */
	private Node loginNode;

	/**
	 * @param name
	 *            the AuthorizationService name
	 */
	public AbstractAuthorizationService(final String name) {
		this.name = name;
		errorPairs = new ArrayList<ErrorPair>();
		optionIDs = new ArrayList<String>();
		// Starts at FAILURE, so a service whose output never sets SUCCESS is not authorized.
		setCode(FAILURE);
		setAttribute("AVOID_CHMOD", Boolean.TRUE); 
	}

	//
	// local methods
	//
	private void createLoginFile() {
		// Lookup order: the expanded authorization.<name>.login property, then
		// ${EF_ROOT}/plugins/<name>/etc/<name>.login, then ${EF_ROOT}/etc/<name>.login, else null.
		loginFile = Utils.expand(getClassProperty(LOGIN));
		if (!Utils.isVoid(loginFile)) {
			loginFile = loginFile.replace('/', File.separatorChar);
		} else {
			loginFile = Utils.expand("${EF_ROOT}/plugins/" + name() + "/etc/"
					+ name() + LOGIN);
			// A miss here logs a warning through isRegularFile even when the second location then
			// succeeds.
			if (!isRegularFile(loginFile)) {
				loginFile = Utils.expand("${EF_ROOT}/etc/" + name() + LOGIN);
				if (!isRegularFile(loginFile)) {
					loginFile = null;
				} else if (getLog().isDebugEnabled()) {
					getLog().debug(
							"Property (" + AUTHORIZATION + name() + LOGIN
									+ ") not set. "
									+ "Using default login file (" + loginFile
									+ ")");
				}
			} else if (getLog().isDebugEnabled()) {
				getLog().debug(
						"Property (" + AUTHORIZATION + name() + LOGIN
								+ ") not set. " + "Using default login file ("
								+ loginFile + ")");
			}
		}
	}

	/**
	 * True only for an existing path that is not a directory; a void path returns false without
	 * logging.
	 */
	private boolean isRegularFile(final String loginFile) {
		boolean isRegularFile = false;
		if (!Utils.isVoid(loginFile)) {
			final File file = new File(loginFile);
			if (file.exists()) {
				if (file.isFile()) {
					isRegularFile = true;
				} else {
					if (getLog().isWarnEnabled()) {
						getLog().warn(
								"login file (" + file.getAbsolutePath()
										+ ") is a directory");
					}
				}
			} else {
				if (getLog().isWarnEnabled()) {
					getLog().warn(
							"login file (" + file.getAbsolutePath()
									+ ") doesn't exist");
				}
			}
		}
		return isRegularFile;
	}

	//
	// public methods
	//
	public String name() {
		return name;
	}

	/**
	 * Exports roots, session id, client address and the allowed option values as environment
	 * entries for the process.
	 */
	public void init(final String uri, final HttpServletRequest request) {
		setEnv("EF_ROOT", Utils.getEfRoot());
		setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());
		setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
		setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());

		// getSession(false) never creates a session, so EF_SESSION is set only when the request
		// already has one.
		if (request.getSession(false) != null) {
			setEnv("EF_SESSION", request.getSession(false).getId());
		}

		final String remoteAddr = request.getRemoteAddr();
		setEnv("REMOTE_HOST", remoteAddr);
		setEnv("REMOTE_ADDR", remoteAddr);

		// Option values run after the fixed entries above, which is why allowedOption rejects ids
		// starting with EF_; missing parameters are skipped, present ones are trimmed.
		for (final String optionID : optionIDs) {
			final String value = request.getParameter(optionID);
			if (value != null) {
				setEnv(optionID, value.trim());
			}
		}
		setEnv("EF_STREAM_SCRIPTS", "false");
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Decision chain: any stderr fails; no stdout keeps the current code; non-XML stdout becomes
	 * an error message; otherwise the parsed ef:auth element decides.
	 */
	public final boolean isAuthorized() {
		if (isProcessed) {
			return exitCode() == SUCCESS;
		}

		// Marked before evaluation, so failing paths are cached too.
		this.isProcessed = true;

		// Any stderr content fails the login, even when stdout would grant it.
		if (isThereApplicationStderr()) {
			if (getLog().isWarnEnabled()) {
				getLog().warn("Error content:" + stderrBuffer);
			}
			addErrorMessage(
					"The authentication process failed, the username or password is wrong.",
					this + ".isAuthorized");
			setCode(FAILURE);
			return false;
		}
		if (!isThereStdout()) {
			return exitCode() == SUCCESS;
		}

		if (!stdoutBuffer.toString().startsWith(XML_START)) {
			if (getLog().isErrorEnabled()) {
				getLog().error(
						"Input is not XML, it does not start with ("
								+ XML_START + ")");
			}
			// The raw output becomes an error message, but the code is left as it was.
			addErrorMessage(stdoutBuffer.toString(), this + ".isAuthorized");
			return exitCode() == SUCCESS;

		}

		try {
			final DocParser parser = getParser();
			this.document = parser
					.parse(new InputSource(new StringReader(stdoutBuffer
							.toString())));

			// Only the first ef:auth element in the reply is examined.
			NodeList list = document.getElementsByTagName(EF_AUTH);
			if (list == null || list.getLength() == 0) {
				setCode(FAILURE);
				addErrorMessage("No authentication XML response from the process",
						this + ".update");
				return exitCode() == SUCCESS;

			}
			boolean success;
			final Element authNode = (Element) list.item(0);
			success = parseEfAuthResult(authNode);
			if (!success) {
				setCode(FAILURE);
				// Each ef:error must carry an ef:message with a text child, whose value becomes an
				// error message.
				addErrorsFromList(authNode.getElementsByTagName(EF_ERROR));
				return success;
			} else {
				// A grant counts only if the user mapping is also accepted.
				success = parseEfAuthUserMapping(authNode);
				setCode(success ? SUCCESS : FAILURE);
			}

		} catch (final IOException ioe) {
			if (getLog().isWarnEnabled()) {
				getLog().warn("During login result parsing --- ", ioe);
				getLog().warn(
						"input is (" + stdoutBuffer.toString() + ")");
			}
			addErrorMessage(ioe.getMessage(), this + ".isAuthorized");
			setCode(FAILURE);
		} catch (final SAXException sax) {
			if (getLog().isWarnEnabled()) {
				getLog().warn("During login result parsing --- ", sax);
				getLog().warn(
						"input is (" + stdoutBuffer.toString() + ")");
			}

			addErrorMessage(sax.getMessage(), this + ".isAuthorized");
			setCode(FAILURE);
		}
		return exitCode() == SUCCESS;
	}

	// control authorization result
	boolean parseEfAuthResult(final Element authNode) {
		// getElementsByTagName searches all descendants, so nested ef:result, ef:grant and ef:deny
		// elements also count.
		NodeList list = authNode.getElementsByTagName(EF_RESULT);
		if (list.getLength() == 0) {
			getLog().error("No <" + EF_RESULT + "> node.");
			return false;
		}

		final Node resultNode = list.item(0);

		if (!resultNode.hasChildNodes()) {
			getLog().error("Empty <" + EF_RESULT + "> node");
			return false;
		}
		final Element resultElement = (Element) resultNode;
		boolean isGrant = false;
		boolean isDeny = false;
		boolean isYes = false;
		boolean isNo = false;

		list = resultElement.getElementsByTagName(EF_GRANT_AUTHENTICATION);
		if (list.getLength() > 0)
			isGrant = true;
		list = resultElement.getElementsByTagName(EF_DENY_AUTHENTICATION);
		if (list.getLength() > 0)
			isDeny = true;

		// Only the first child's value is read; for <ef:result>yes</ef:result> it is "yes", but if
		// the first child is an element its value is null and only ef:grant or ef:deny elements
		// decide.
		String strValue = resultNode.getFirstChild().getNodeValue();
		if (strValue != null) {
			isYes = strValue.trim().equalsIgnoreCase(YES);
			if (!isYes)
				isNo = strValue.trim().equalsIgnoreCase(NO);
		}
		// Grants only with a positive sign and no negative one; e.g. text "YES" plus an ef:deny
		// element falls through, logs the contradiction and returns false, while a lone ef:deny
		// returns false silently.
		if (!isDeny && !isNo && (isGrant || isYes)) return true;
		if ((isDeny || isNo) && (isGrant || isYes)) {
			getLog().error(
					"Contradictory authentication result, it grants and denies");
		}

		return false;
	}

	// apply user mapping
	boolean parseEfAuthUserMapping(final Element authNode) {

		// When LicenseUtil.isElements() holds, any mapping is ignored and the login user is kept.
		if (LicenseUtil.isElements()) {
			return true;
		}

		final NodeList nlist = authNode.getElementsByTagName(USER_MAPPING_TAG);
		Element userElement = null;
		String effectiveUID = "";

		// No ef:user-mapping means the login user stays as is and the mapping step succeeds.
		if (nlist.getLength() == 0) {
			return true;
		}

		userElement = (Element) nlist.item(0);
		if (userElement == null) {
			return true;
		}

		// getAttribute yields an empty string when "name" is absent, which the void check then
		// rejects.
		effectiveUID = userElement.getAttribute("name");
		if (Utils.isVoid(effectiveUID) || !isAllowed(effectiveUID)) {

			getLog().error(
					"User mapping specified an invalid username: ("
							+ effectiveUID + ")");
			return false;
		}

		// Exact, case-sensitive match: "root" is refused, "Root" passes this check.
		if (effectiveUID.equals("root")) {
			getLog().error("User mapping to user (root) is NOT allowed");
			addErrorMessage(
					"User mapping - User root is NOT allowed to authenticate into RaldaNor",
					this + ".update");
			return false;
		}

		if (getLog().isDebugEnabled()) {
			getLog().debug("User mapping to (" + effectiveUID + ")");
		}

		// Without a user a new one is made with a placeholder password; otherwise the username
		// becomes the mapped id and the original name is kept as the login name.
		if (this.getUser() == null) {
			setUser(new User(effectiveUID, "xxxxxx", ""));
		} else {
			final String loginName = this.getUser().getUsername();
			this.getUser().setUsername(effectiveUID);
			getLog().debug(
					"loginName (" + loginName + "), effectiveUID ("
							+ effectiveUID + ")");
			this.getUser().setLoginName(loginName);
		}

		return true;

	}

	private void addErrorsFromList(final NodeList list) {
		final int length = list.getLength();
		for (int i = 0; i < length; i++) {
			final Element errorNode = (Element) list.item(i);
			final Node messageNode = errorNode.getElementsByTagName(EF_MESSAGE)
					.item(0);
			addErrorMessage(messageNode.getFirstChild().getNodeValue(), this
					+ ".update");
		}
	}

	//
	// PLUGGABLES!!! - Some of the following methods should be overridden
	//
	/**
	 * Checks if authorization is local or remote. When authorization is local
	 * there is no application and bin should be void. This command can be
	 * overridden by providing a local authorization implementation.
	 * 
	 * @return if authorization is local or remote
	 */
	public boolean isLocal() {
		// Local when bin() is void; in this class createDefaultBin returns null, so without the
		// .bin property the service counts as local.
		return Utils.isVoid(bin());
	}

	/**
	 * Execute the AuthorizationService. This command returns always this.
	 * This command can be overridden by providing a local authorization
	 * implementation.
	 */
	public AuthorizationService execute() {
		return this;
	}

	/**
	 * Return which user runs the authorization code and which determined which
	 * user should access the application command.
	 * 
	 * @return the authorization user
	 */
	public String userRunningAuthorization() {

		String user = getClassProperty(RUN_AS_USER);

		// && binds tighter than ||: falls back when the property is unset, or when it is "*" and
		// EF_USER is void; with EF_ADMIN "admin,ops" the result is "admin".
		if (Utils.isVoid(user) || user.equals("*") && Utils.isVoid(getProperty("EF_USER"))) {
			// fall back to the first user listed in EF_ADMIN
			final StringTokenizer ef_admins = new StringTokenizer(
					Utils.getProperty("EF_ADMIN"), ",");
			user = ef_admins.nextToken();
			return user;
		}
		if (user.equals("*")) {
			// "*" means the end user
			return getProperty("EF_USER");
		}
		return user;
	}

	/**
	 * Returns a named property.
	 * 
	 * @param key
	 * @return property
	 */
	public String getProperty(final String key) {
		// COMMAND is built by createCommandScript on every lookup instead of being stored; this
		// class returns an empty string.
		if (key.equals("COMMAND")) {
			return createCommandScript();
		}
		return super.getProperty(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isReuseable() {
		return false;
	}

	protected String getClassProperty(final String key) {
		return Utils.getProperty(AUTHORIZATION + name + key);
	}

	protected String bin() {
		// A set value is normalised to end in a separator, so "/opt/auth" becomes "/opt/auth/" on
		// Unix.
		String bin = Utils.expand(getClassProperty(BIN));
		if (!Utils.isVoid(bin)) {
			bin = bin.replace('/', File.separatorChar);
			if (!bin.endsWith(File.separator)) {
				bin += File.separator;
			}
		} else {
			// Null in this class unless a subclass overrides createDefaultBin.
			bin = createDefaultBin();
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"Property (" + AUTHORIZATION + name() + BIN
								+ ") not set. "
								+ "Using default binary directory (" + bin
								+ ")");
			}
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"bin is (" + bin + ")");
		}
		return bin;
	}

	protected String createDefaultBin() {
		return null;
	}

	protected String uriToAgent() {
		return Utils.uriToAgent(URI());
	}

	/**
	 * Besides storing the user, exports password and domain to the environment; a null user flags
	 * an error and records a message.
	 */
	protected void setUser(final User user) {
		super.setUser(user);
		if (user != null) {
			setEnv("_password", user.getPassword());
			setEnv("_domain", user.getDomain());
		} else {
			setError(true);
			addErrorMessage("Unable to determine the EF_USER", this
					+ ".setUser");
		}
	}

	protected String createCommandScript() {
		return "";
	}

	/**
	 * Parses the login document once and caches its root; pending errors are added into it and
	 * option ids collected during the parse.
	 */
	public Node toNode() {

		if (loginNode == null) {
			final DocParser parser = getParser();
			try {
				final Document document = parser
						.parse(new InputSource(createLoginReader()));

				if (!errorPairs.isEmpty()) {
					addErrors(document, errorPairs);
				}
				parseOptionIDs(document);

				loginNode = document.getDocumentElement();
				// A root with no children counts as a missing login file and is routed to the
				// fallback below.
				if (!loginNode.hasChildNodes()) {
					loginNode = null;
					throw new FileNotFoundException(
							"Authority login file not found or is empty");
				}
			} catch (final Exception exception) {
				if (getLog().isErrorEnabled()) {
					getLog().error("parsing login file --- ", exception);
				}
				setError(true);
				// loginNode is still null here, so the next call tries to parse again.
				return emptyLoginWithError(exception);
			}
		}

		return loginNode;
	}

	/**
	 * With cacheNode false the root is returned but the cache is dropped, so the next toNode
	 * re-reads the login source and collects option ids again.
	 */
	protected Node toNode(final boolean cacheNode) {
		final Node loginN = toNode();
		if (!cacheNode) {
			loginNode = null;
		}
		return loginN;
	}

	/**
	 * Builds a bare ef:login titled "Login" that carries the exception message plus any pending
	 * errors.
	 */
	protected Node emptyLoginWithError(final Exception exception) {
		final DocParser parser = getParser();
		final Document document = parser.newDocument();
		
		final Element efLoginElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LOGIN);
		efLoginElem.setAttribute(LOGIN_TITLE, "Login");
		document.appendChild(efLoginElem);
		
		addErrorMessage(exception.getMessage(), "");
		addErrors(document, errorPairs);

		return document.getDocumentElement();

	}

	protected Reader createLoginReader() {
		createLoginFile();

		try {
			if (!Utils.isVoid(loginFile)) {
				// FileReader decodes with the platform default charset.
				return new FileReader(loginFile);
			} else if (getLog().isDebugEnabled()) {
				getLog().debug(
						"login file is undefined, going to use default credentials");
			}

		} catch (final FileNotFoundException fnfe) {
			if (getLog().isWarnEnabled()) {
				getLog().warn(
						"couldn't load login file <" + loginFile + ">", fnfe);
			}
		}
		// Reached both when no file was found and when opening it failed.
		final String defaultLogin = createDefaultLogin();
		if (getLog().isDebugEnabled()) {
			getLog().debug("default login (" + defaultLogin + ")");
		}
		return new StringReader(defaultLogin);
	}

	/**
	 * Must return login XML text; toNode parses it when no login file can be read.
	 */
	protected abstract String createDefaultLogin();
	

	/**
	 * Collects ids of ef:option elements whose parent is not itself an ef:option, keeping only
	 * those allowedOption accepts.
	 */
	private void parseOptionIDs(final Document document) {
		final String OPTION_TAG = "ef:option";
		final String ID = "id";

		final NodeList nloption = document.getElementsByTagName(OPTION_TAG);
		Element optionE = null;
		Node currentN = null;
		Node parentN = null;
		final int length = nloption.getLength();
		for (int i = 0; i < length; i++) {
			currentN = nloption.item(i);
			parentN = currentN.getParentNode();
			if (!parentN.getNodeName().trim().equals(OPTION_TAG)
					&& currentN.getNodeType() == Node.ELEMENT_NODE) {
				optionE = (Element) currentN;
				if (allowedOption(optionE.getAttribute(ID))) {
					optionIDs.add(optionE.getAttribute(ID));
				}
			}
		}
	}

	/**
	 * Rejects void ids, ids starting with EF_, and HOME and PATH, so request parameters cannot
	 * replace those environment entries.
	 */
	protected boolean allowedOption(final String optionID) {
		if (Utils.isVoid(optionID) || optionID.startsWith("EF_")
				|| optionID.equals("HOME") || optionID.equals("PATH")) {
			return false;
		}
		return true;
	}

	/**
	 * Appends one ef:error-group to the root; each pair becomes an ef:error of type "auth" for
	 * this service's URI with a fixed title and the pair's message.
	 */
	private void addErrors(final Document document, final List<ErrorPair> errors) {
		final Element errorGroup = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error-group");

		for (final ErrorPair ep : errors) {
			Element serviceError = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");
			serviceError.setAttribute("type", "auth");
			serviceError.setAttribute("service", URI());

			// appends title

			Element child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
			child.appendChild(document.createTextNode("Authentication Error"));
			serviceError.appendChild(child);

			// append message

			child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
			child.appendChild(document.createTextNode(ep.msg));
			serviceError.appendChild(child);

			errorGroup.appendChild(serviceError);
		}

		errors.clear();

		document.getDocumentElement().appendChild(errorGroup);
	}

	protected void addErrorMessage(final String message, final String command) {
		errorPairs.add(new ErrorPair(message, command));
	}

	// others
	protected boolean isAllowed(final String word) {
		if (!Utils.isVoid(word)) {
			final char c = word.charAt(0);
			return Character.isLetterOrDigit(c);
		}
		return false;
	}

	/**
	 * Hook called by update before stdout is read; this class writes nothing to the process.
	 */
	protected void writeUserData(final Process process) throws IOException {
	}

	/**
	 * Reads the output of the authorization process.
	 * @param process
	 */
	public void update(final Process process) {
		// Standard error is drained on a thread of its own while standard output is read here, so
		// the process never blocks on a full pipe.
		final Thread errors = new Thread(() -> {
			try {
				if (process.getErrorStream() != null) {
					// The filtered stderr is drained twice: first into profileStderrBuffer, then,
					// after setReadPreceding(false), the rest into stderrBuffer, which
					// isAuthorized logs on failure.
					final RaldaNorFilterReader errorStream = new RaldaNorFilterReader(
							new InputStreamReader(process.getErrorStream()),
							getProperty("unique_id"), true);

					try {

						profileStderrBuffer = new StringBuilder();
						drainTo(errorStream, profileStderrBuffer);

						errorStream.setReadPreceding(false);
						stderrBuffer = new StringBuilder();
						drainTo(errorStream, stderrBuffer);

					} finally {
						errorStream.close();
					}
				}
			} catch (final IOException e) {
				if (getLog().isErrorEnabled()) {
					getLog().error("reading process", e);
				}
				addErrorMessage(e.getMessage(), this + ".update");
			}
		});
		errors.start();
		try {
			// User data is written first; the process is waited for once its stdout is read.
			writeUserData(process);
			// LimitedReader raises LimitExceededException when output goes past its limit; the
			// catch below turns that into a byte-limit message.
			final LimitedReader limitedReader = new LimitedReader(new InputStreamReader(
					process.getInputStream(), Utils.getPlatformCharset()));
							
			final BufferedReader std = new RaldaNorFilterReader(limitedReader,
					getUniqueID());
			try {
				stdoutBuffer = new StringBuilder();
				drainTo(std, stdoutBuffer);
			} finally {
				std.close();
			}
			// Waited for only after stdout is fully read; the exit code is only logged, not stored
			// with setCode.
			waitFor(process);
		} catch (final IOException ioe) {
			if (ioe instanceof LimitExceededException) {
				if (getLog().isInfoEnabled()) {
					getLog().info("was authenticating ("
							+ getUser().getUsername() + ") on service ("
							+ URI() + ")", ioe);
				}
				addErrorMessage("Byte limit exceeded during execution", this
						+ ".update");
			} else {
				if (getLog().isWarnEnabled()) {
					getLog().warn("caught exception while updating from STDOUT",
							ioe);
				}
				addErrorMessage(ioe.getMessage(), this + ".update");
			}
		} catch (final InterruptedException ie) {
			if (getLog().isErrorEnabled()) {
				getLog().error("interrupted while updating from STDOUT", ie);
			}
			addErrorMessage(ie.getMessage(), this + ".update");
		}

		try {
			// Joining ensures both stderr buffers are complete before the process is destroyed and
			// the buffers are logged.
			errors.join();
		} catch (final InterruptedException ie) {
			addErrorMessage(ie.getMessage(), this + ".update");
		}

		process.destroy();
		dumpStreamBuffers();
	}

	private void dumpStreamBuffers() {
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"stdoutBuffer (" + stdoutBuffer + ")");
			getLog().debug(
					"profileStderrBuffer (" + profileStderrBuffer + ")");
			getLog().debug(
					"stderrBuffer (" + stderrBuffer + ")");
		}
	}

	@Traced
	private void waitFor(final Process process) throws InterruptedException {
		// Blocks until the process ends; the code is only written to the debug log.
		final int code = process.waitFor();
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"exit code (" + code + ")");
		}

	}

	/**
	 * 
	 *         An ErrorPair is a tuple composed by a <b>message</b> and a
	 * <b>command</b> associated.
	 * 
	 */
	private static class ErrorPair implements Serializable {
		/**
		 * msg is the text addErrors writes into ef:message; cmd holds the source label passed to
		 * addErrorMessage.
		 */
		private final String msg;
		private final String cmd;

		/**
		 * 
		 * @param msg
		 *            the message
		 * @param cmd
		 *            the command
		 */
		ErrorPair(final String msg, final String cmd) {
			this.msg = msg;
			this.cmd = cmd;
		}
	}

}
