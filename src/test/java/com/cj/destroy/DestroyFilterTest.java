/*
 * Runs the project's web.xml in a real Jetty server to check that a file placed under the webapp's
 * temp folder is served once with no-cache headers and then removed, that a missing file gets 404,
 * and that a symbolic link out of the webapp neither exposes nor deletes its target. start builds
 * a fresh webapp root before each test, and get keeps its last connection in a field so tests can
 * read status and headers afterwards.
 */
package com.cj.destroy;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the project's web.xml in Jetty under the context path /app.
 */
public class DestroyFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private File temp;
    private HttpURLConnection connection;

    @Before
    public void start() throws Exception
    {
        temp = folder.newFolder("webapp", "temp");
        // The context root is the parent "webapp" folder, so a file in temp is reached at
        // /app/temp/<name>.
        WebAppContext context = new WebAppContext(temp.getParent(), "/app");
        context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // Port 0 lets the system choose a free port, which get reads back from the first
        // connector.
        server = new Server(0);
        server.setHandler(context);
        server.start();
    }

    @After
    public void stop() throws Exception
    {
        server.stop();
    }

    private String get(String name) throws Exception
    {
        int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        connection = (HttpURLConnection)new URL("http://localhost:" + port + "/app/temp/" + name).openConnection();
        // Any non-200 status yields "", so callers read the code from connection.
        if (connection.getResponseCode() != 200)
            return "";
        // The "\\A" delimiter makes the whole body one token.
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    @Test
    public void servesEachFileOnceWithNoCacheHeadersAndDeletesIt() throws Exception
    {
        for (String name : new String[] {"a.txt", "b.txt"})
        {
            File file = new File(temp, name);
            Files.write(file.toPath(), ("content of " + name).getBytes("UTF-8"));
            assertEquals("content of " + name, get(name));
            assertEquals("no-cache", connection.getHeaderField("Cache-Control"));
            assertEquals("0", connection.getHeaderField("Expires"));
            assertEquals("No-cache", connection.getHeaderField("Pragma"));
            // The file is deleted once the server has ended the request, just after the client has read it
            for (int i = 0; i < 50 && file.exists(); i++)
                Thread.sleep(100);
            // The wait gives up after 50 × 100 ms = 5 s.
            assertFalse(file.exists());
        }
    }

    @Test
    public void leavesMissingFileToContainerAndRefusesLinkLeadingOutside() throws Exception
    {
        assertEquals("", get("missing.txt"));
        assertEquals(404, connection.getResponseCode());
        File outside = folder.newFile("outside.txt");
        Files.write(outside.toPath(), "secret".getBytes("UTF-8"));
        Files.createSymbolicLink(new File(temp, "link.txt").toPath(), outside.toPath());
        assertFalse(get("link.txt").contains("secret"));
        // The link's target must survive the request.
        assertTrue(outside.exists());
    }
}
