/*
 * Builds DefaultLicenseManager the way the LEGACY licensing method registers it in a
 * PicoContainer, over a temporary licence directory named by a system property. Each test starts
 * with one signed licence file and a host list that allows only 127.0.0.1. Since the signature
 * cannot be verified, the licence is loaded and listed, but every token, licence and result check
 * is refused. Other tests cover one licence ID found in two files, and the static per-file check
 * with its separate exceptions for unsigned, expired, wrong-component and malformed licences.
 */
package com.raldanor.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldanor.server.pico.LicensingMethod;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.picocontainer.defaults.DefaultPicoContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DefaultLicenseManager as the container builds it with the LEGACY components: it loads the
 * licence files for real and refuses them, since no signature can be verified here.
 */
public class DefaultLicenseManagerTest {

	/**
	 * Text that every refusal caused by the signature must contain.
	 */
	private static final String NOT_VERIFIED = "signature cannot be verified";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;

	@Before
	public void setUp() throws IOException {
		this.dir = this.folder.newFolder("license");
		// Set before build is called, so the manager finds the files written here.
		System.setProperty(LicenseUtil.LICENSE_PATH, this.dir.getAbsolutePath());
		write("a.ef", license("L-1", "signature=\"c2lnbmF0dXJl\""));
		write("license.hostlist", "127.0.0.1\n");
	}

	@After
	public void tearDown() {
		System.clearProperty(LicenseUtil.LICENSE_PATH);
	}

	/**
	 * Builds a one-licence file for the server component with two tokens and a far expiry; extra
	 * adds attributes such as a signature.
	 */
	private static String license(final String id, final String extra) {
		return "<licenses><license id=\"" + id + "\" component=\"server\" edition=\"ENT\""
				+ " tokens=\"2\" expires=\"2099-12-31\" " + extra + "/></licenses>";
	}

	private File write(final String name, final String text) throws IOException {
		final File file = new File(this.dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static DefaultLicenseManager build() {
		final DefaultPicoContainer container = new DefaultPicoContainer();
		LicensingMethod.LEGACY.registerComponents(container);
		return (DefaultLicenseManager) container.getComponentInstance(LicenseManager.class);
	}

	/**
	 * A dynamic proxy answers only the remote host, the remote address and attribute lookups, and
	 * throws for any other method so that an unexpected call fails the test.
	 */
	private static HttpServletRequest request(final String host) {
		return (HttpServletRequest) Proxy.newProxyInstance(
				DefaultLicenseManagerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRemoteHost":
					case "getRemoteAddr":
						return host;
					case "getAttribute":
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	public void loadsLicencesAndHostlistAndRefuses() throws Exception {
		final DefaultLicenseManager manager = build();

		final NodeList licences = manager.getStatus().getElementsByTagName("license");
		assertEquals(1, licences.getLength());
		final Element licence = (Element) licences.item(0);
		assertEquals("L-1", licence.getAttribute("id"));
		// The licence is listed with valid="false" and a reason, and can still be fetched by its
		// ID.
		assertEquals("false", licence.getAttribute("valid"));
		assertTrue(licence.getAttribute("reason").contains(NOT_VERIFIED));
		assertEquals("L-1", manager.getLicense("L-1").id());

		try {
			manager.getToken(request("127.0.0.1"));
			fail("token given");
		} catch (final InvalidLicenseException e) {
			assertTrue(e.getMessage().contains(NOT_VERIFIED));
		}
		try {
			// A host missing from license.hostlist gets InvalidLicenseIpException naming that
			// host, not the signature refusal.
			manager.getToken(request("10.1.2.3"));
			fail("token given to a host not in license.hostlist");
		} catch (final InvalidLicenseIpException e) {
			assertTrue(e.getMessage().contains("10.1.2.3"));
		}
		try {
			manager.checkToken(request("127.0.0.1"));
			fail("token check passed");
		} catch (final InvalidLicenseException e) {
			assertTrue(e.getMessage().contains(NOT_VERIFIED));
		}
		try {
			manager.checkLicense(request("127.0.0.1"));
			fail("licence passed");
		} catch (final LicenseValidationException e) {
			assertTrue(e.getMessage().contains(NOT_VERIFIED));
		}
		try {
			// A request that holds no token is refused for that reason by the result check.
			manager.checkResult(request("127.0.0.1"), null);
			fail("result let through");
		} catch (final NoSuchLicenseException e) {
			assertTrue(e.getMessage().contains("holds no license token"));
		}
		// None of the two tokens was handed out, and a refused ENT licence does not make the
		// installation enterprise.
		assertEquals(0, manager.tokens("L-1"));
		assertTrue(!LicenseUtil.isEnterprise());
	}

	@Test
	public void sameLicenceIdInTwoFilesConflicts() throws Exception {
		final DefaultLicenseManager manager = build();
		// A second file with the same ID "L-1" conflicts with the loaded one, and the table keeps
		// a single entry.
		final File second = write("b.ef", license("L-1", ""));
		try {
			manager.checkLicenseFile(second);
			fail("conflict not seen");
		} catch (final LicenseConflictException e) {
			assertTrue(e.getMessage().contains("L-1"));
		}
		assertEquals(1, manager.getLicenseTable().toArray().length);
	}

	@Test
	public void checkLicenseFileRefusesWithReason() throws Exception {
		final String signed = new File(this.dir, "a.ef").getPath();
		try {
			// The static check reads one file; the component argument may be null, as in the calls
			// below for the unsigned and the malformed file.
			DefaultLicenseManager.checkLicenseFile(signed, "server");
			fail("signed licence passed");
		} catch (final LicenseValidationException e) {
			assertTrue(e.getMessage().contains(NOT_VERIFIED));
		}
		final String unsigned = write("u.ef", license("L-2", "")).getPath();
		try {
			DefaultLicenseManager.checkLicenseFile(unsigned, null);
			fail("unsigned licence passed");
		} catch (final LicenseValidationException e) {
			assertTrue(e.getMessage().contains("is not signed"));
		}
		// Moving the expiry to 2001-12-31 gives ExpiredLicenseException naming that date.
		final String expired = write("x.ef", license("L-3", "").replace("2099", "2001")).getPath();
		try {
			DefaultLicenseManager.checkLicenseFile(expired, "server");
			fail("expired licence passed");
		} catch (final ExpiredLicenseException e) {
			assertTrue(e.getMessage().contains("2001-12-31"));
		}
		try {
			// Asking the signed file for component "other" gives NoSuchLicenseException naming it.
			DefaultLicenseManager.checkLicenseFile(signed, "other");
			fail("licence for another component passed");
		} catch (final NoSuchLicenseException e) {
			assertTrue(e.getMessage().contains("other"));
		}
		// A licence with only an ID and no component attribute is rejected as an invalid
		// attribute.
		final String broken = write("c.ef", "<licenses><license id=\"L-4\"/></licenses>").getPath();
		try {
			DefaultLicenseManager.checkLicenseFile(broken, null);
			fail("licence without component passed");
		} catch (final InvalidLicenseAttributeException e) {
			assertTrue(e.getMessage().contains("component"));
		}
	}
}
