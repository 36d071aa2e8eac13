/*
 * Wraps an incoming servlet request so that a service run sees a validated SDF path and the
 * parameters supplied through the web-service call. The constructor resolves the path and throws
 * InvalidSDF when it is null, invalid or cannot be checked. Parameters added here sit in a local
 * map that overrides the wrapped request's parameters by name. Attachment parameters also get
 * cid.name.<id> and cid.filename.<id> attributes that link an attachment id to the parameter name
 * and value. A session set through setSession replaces the container session for both getSession
 * forms.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class WSHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private static final String CID_PREFIX = "cid:";

	private static final String UUID_PREFIX = "uuid:";

	private static final String CID_NAME_PREFIX = "cid.name.";

	private static final String CID_FILENAME_PREFIX = "cid.filename.";

	private final String pathTranslated;

	// name of service parameter as in SDF

	private final Map<String, String[]> parameters;

	/**
	 * Stays null until setSession receives a non-null session; once set, it cannot be cleared.
	 */
	private HttpSession session;

	// ==============================================================

	public WSHttpServletRequestWrapper(final HttpServletRequest request,
			final String sdfURL)
			throws RaldaNorInternalException, InvalidSDF {
		super(request);

		pathTranslated = WSUtils.retrievePathSDF(request, sdfURL);
		// An IOException during validation is logged and treated as invalid, so it also ends in
		// InvalidSDF.
		if ((pathTranslated == null) || !isValidSdfPath(pathTranslated)) {
			throw new InvalidSDF(sdfURL);
		}

		parameters = new HashMap<String, String[]>();
	}

	// ==============================================================

	@Override
	public String getPathTranslated() {
		return pathTranslated;
	}

	private boolean isValidSdfPath(final String sdfPath) {
		try {
			return WSUtils.isValidSdfPath(Paths.get(sdfPath));
		} catch (final IOException ioe) {
			getLog().error(String.format("Error validating sdf path (%s): %s",
					sdfPath, ioe.getMessage()));
			return false;
		}
	}

	// ==============================================================

	@Override
	public Enumeration<String> getParameterNames() {
		// Built from the merged map, so locally added names are listed along with the wrapped
		// request's names.
		return Collections.enumeration(getParameterMap().keySet());
	}

	@Override
	public String[] getParameterValues(final String key) {
		return getParameterMap().get(key);
	}

	private HttpServletRequest request() {
		return (HttpServletRequest) super.getRequest();
	}

	@Override
	public String getParameter(final String name) {
		// Local values take precedence; a name added with a null value returns null here without
		// falling back to the wrapped request.
		final String[] values = parameters.get(name);
		if (values == null) {
			return request().getParameter(name);
		}
		return values[0];
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A fresh copy on each call, so the wrapped request's map is never modified; local entries
		// replace same-named ones.
		final Map<String, String[]> map = new HashMap<String, String[]>(
				request().getParameterMap());
		map.putAll(parameters);
		return map;
	}

	// ==============================================================

	void addParameter(final String name, final String value) {
		addParameter(name, new String[] { value });
	}

	void addParameter(final String name, final String[] values) {
		// Replaces any earlier entry with the same name; values are not merged.
		parameters.put(name, values);
	}

	/**
	 * Method used to add all <code>options</code> to the request.
	 * 
	 * @param options
	 */
	void addParameters(final OptionValue[] options) {
		// Example: an attachment option "doc" with values {"a.pdf", "b.pdf"} becomes parameters
		// doc_1 and doc_2, with cid.name.0=doc_1, cid.filename.0=a.pdf, cid.name.1=doc_2 and
		// cid.filename.1=b.pdf. A single value keeps the plain id, and the counter runs across all
		// options.
		if ((options == null) || (options.length <= 0)) {
			return;
		}

		int nrAttach = 0;
		for (int i = 0; i < options.length; i++) {
			String[] optValues;
			if ((options[i].getValues() != null)
					&& (options[i].getValues().length > 0)) {
				optValues = options[i].getValues();
			} else {
				optValues = new String[] { "" };
			}

			// check if this option is an attachment

			if (options[i].isAttachment()) {
				for (int j = 0; j < optValues.length; j++) {
					String optId;
					if (optValues.length > 1) {
						optId = options[i].getId() + "_" + (j + 1);
					} else {
						optId = options[i].getId();
					}

					addParameter(optId, optValues[j]);

					final String cid = "" + (nrAttach);
					setAttribute(CID_NAME_PREFIX + cid, optId);
					setAttribute(CID_FILENAME_PREFIX + cid, optValues[j]);
					nrAttach++;
				}
			} else {
				addParameter(options[i].getId(), optValues);
			}
		}
	}

	/**
	 * Utility method used to add to the request
	 * all the parameters (<code>paramNames</code>)
	 * with the related value (<code>paramValues</code>). If a parameter is an attachment
	 * the relative field in <code>paramAttach</code> is set to the
	 * value TRUE, cid:CID_ID or uuid:UUID.
	 * 
	 * @param paramNames
	 * @param paramValues
	 * @param paramAttach
	 */
	void addParameters(final String[] paramNames,
			String[] paramValues,
			String[] paramAttach) {
		// A null paramValues becomes an array of nulls, so each name maps to {null}; paramAttach
		// may be shorter than paramNames.
		if (paramNames == null) {
			return;
		}
		if (paramValues == null) {
			paramValues = new String[paramNames.length];
		}
		if (paramAttach == null) {
			paramAttach = new String[paramNames.length];
		}

		int nrAttach = 0;
		for (int i = 0; i < paramNames.length; i++) {
			addParameter(paramNames[i], paramValues[i]);

			if (i < paramAttach.length && paramAttach[i] != null) {
				String cid = "";
				boolean setAttach = false;
				// Example: names [a, b] with attach ["cid:7", "true"] give ids 7 and 1, because
				// the counter rises for every attachment, including prefixed ones. Values that
				// match none of the three forms add no attributes.
				if (Utils.isTrue(paramAttach[i])) {
					cid = "" + (nrAttach);
					setAttach = true;
				} else {
					if (paramAttach[i].startsWith(CID_PREFIX)) {
						cid = paramAttach[i].substring(CID_PREFIX.length());
						setAttach = true;
					} else if (paramAttach[i].startsWith(UUID_PREFIX)) {
						cid = paramAttach[i].substring(UUID_PREFIX.length());
						setAttach = true;
					}
				}
				if (setAttach) {
					nrAttach++;

					// the parameter is an attachment, so its name and value
					// are also forwarded as attributes.
					setAttribute(CID_NAME_PREFIX + cid, paramNames[i]);
					setAttribute(CID_FILENAME_PREFIX + cid, paramValues[i]);
				}
			}
		}
	}

	@Override
	public HttpSession getSession() {
		// Falls back to the wrapped request's session, which may create one, until setSession is
		// called.
		if (session == null) {
			return super.getSession();
		}
		return session;
	}

	@Override
	public HttpSession getSession(final boolean create) {
		if (session == null) {
			return super.getSession(create);
		}
		return session;
	}

	void setSession(final HttpSession session) {
		// Null is ignored, so a replacement session set earlier stays in place.
		if (session != null) {
			this.session = session;
		}
	}

	private Log getLog() {
		return LogFactory.getLog(getClass());
	}
}
