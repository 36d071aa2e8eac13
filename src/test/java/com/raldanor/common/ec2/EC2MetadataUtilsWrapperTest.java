/*
 * Serves fixed metadata answers from a local HTTP server, then checks that the instance wrapper,
 * the S3 custom parameters and the region lookup all read their values from it. The server starts
 * once before every test, and the system property that points the SDK at it is set right after.
 * Both are undone after the class. The SDK metadata cache is cleared at each end, so values
 * fetched from another endpoint are not reused and values from this server do not outlive it.
 */
package com.raldanor.common.ec2;

import static org.junit.Assert.assertEquals;

import com.raldanor.common.ec2.usagetracking.S3RequestCustomParameters;
import com.raldanor.common.utils.DefaultSystemProperties;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;

/** The SDK is pointed at a local metadata service through its own endpoint setting. */
public class EC2MetadataUtilsWrapperTest {

    private static final String ENDPOINT = "aws.ec2MetadataServiceEndpoint";

    private static HttpServer server;

    @BeforeClass
    public static void startMetadataService() throws IOException {
        // Keys are the request method and the path, separated by one space; the PUT entry answers
        // the session-token request.
        final Map<String, String> answers = new HashMap<>();
        answers.put("PUT /latest/api/token", "test-token");
        answers.put("GET /latest/meta-data/instance-type", "t3.micro");
        answers.put("GET /latest/meta-data/instance-id", "i-0abc");
        answers.put("GET /latest/dynamic/instance-identity/document",
                "{\"instanceId\":\"i-0abc\",\"instanceType\":\"t3.micro\",\"region\":\"eu-west-1\"}");

        // Port 0 lets the system choose a free port, which is read back below when the endpoint
        // property is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String answer = answers.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // Any request not in the map gets 404 with an empty body, and sending length -1 tells
            // HttpServer there is no body at all.
            final byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ENDPOINT, "http://127.0.0.1:" + server.getAddress().getPort());
        EC2MetadataUtils.clearCache();
    }

    @AfterClass
    public static void stopMetadataService() {
        System.clearProperty(ENDPOINT);
        EC2MetadataUtils.clearCache();
        server.stop(0);
    }

    @Test
    public void readsTheInstanceFromTheMetadataService() {
        final EC2MetadataUtilsWrapper metadata = new EC2MetadataUtilsWrapper();
        assertEquals("t3.micro", metadata.getType());
        assertEquals("i-0abc", metadata.getId());
        assertEquals("eu-west-1", metadata.getPublicRegionId());

        final S3RequestCustomParameters parameters =
                new S3RequestCustomParameters(metadata, new DefaultSystemProperties());
        // The UID is the MD5 hex of the region and the instance id joined by a comma, here
        // "eu-west-1,i-0abc".
        assertEquals(DigestUtils.md5Hex("eu-west-1,i-0abc"), parameters.getEfInstanceUID());
        assertEquals(Region.EU_WEST_1, new RegionWithFallback().getRegion(parameters.getPublicRegionId()));
    }
}
