/*
 * Starts one embedded Jetty server on a free localhost port, serving the webapp directory at the
 * root, before all tests, and stops it after them. The tests send plain HTTP GETs and check the
 * status or the body. The timeoutStacks test depends on the order of its two requests.
 */
package com.ralviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AsyncControllerTest
{
    private static Server _server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the operating system choose a free port, which get reads back after start.
        _server = new Server(new InetSocketAddress("localhost", 0));
        _server.setHandler(new WebAppContext("src/main/webapp", "/"));
        _server.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        _server.stop();
    }

    private static HttpURLConnection get(String path) throws Exception
    {
        // Only valid after start has bound the port.
        int port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
        return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    }

    private static String body(HttpURLConnection connection) throws Exception
    {
        assertEquals(200, connection.getResponseCode());
        // Using the "\\A" delimiter makes next() return the whole stream as one token.
        return new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
    }

    @Test
    public void indexAnswersGreeting() throws Exception
    {
        assertEquals("hello from index", body(get("/")));
    }

    @Test
    public void timeout200IsEndedBySuspendTimeout() throws Exception
    {
        assertEquals(503, get("/timeout200").getResponseCode());
    }

    @Test
    public void timeoutStacksSleepsOnEveryOtherRequest() throws Exception
    {
        // The first request must get 503 and the second a body.
        assertEquals(503, get("/timeoutStacks").getResponseCode());
        assertTrue(body(get("/timeoutStacks")).startsWith("string returned at "));
    }
}
