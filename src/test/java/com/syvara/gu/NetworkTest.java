/*
 * Checks that downloads and posts report to native through passDownloadedResult as body, request
 * id and status, against a local HttpServer. serve() starts the server and records each request,
 * and result(n) waits for the nth report and formats it. Post values and files are collected per
 * id until startPost sends them, either urlencoded or as multipart.
 */
package com.syvara.gu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import com.sun.net.httpserver.HttpServer;
import host.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    HttpServer server;
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    volatile String request;

    /** Answers "got", a 404 for /missing, a 201 for /created; keeps the last request's method, type, body. */
    String serve() throws Exception {
        Host.prepare();
        // Port 0 asks for any free port, and the returned URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The body is decoded as ISO-8859-1, so each byte maps to one char and binary parts
            // compare exactly.
            request = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(x.getRequestBody().readAllBytes(), "ISO-8859-1");
            String path = x.getRequestURI().getPath();
            x.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/created") ? 201 : 200, 3);
            x.getResponseBody().write("got".getBytes());
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Formats report n as body text, id and status, for example "got 1601 200".
     */
    static String result(int n) throws InterruptedException {
        Object[] c = NativeLib.await("passDownloadedResult", n, 5000).get(n - 1);
        return new String((byte[]) c[0]) + " " + c[1] + " " + c[2];
    }

    @Test
    public void downloadPassesTheBodyToNative() throws Exception {
        String url = serve();
        Network.startDownload(url + "/a", 1601);
        assertEquals("got 1601 200", result(1));
        server.stop(0);
    }

    @Test
    public void postsSendTheirFormAndFailuresPass399() throws Exception {
        String url = serve();
        // Values that share id 1602 make one post; the space in "x y" is encoded as +.
        Network.setPostValue("a", "1", 1602);
        Network.setPostValue("b", "x y", 1602);
        Network.startPost(url, 1602);
        assertEquals("got 1602 200", result(1));
        assertEquals("POST application/x-www-form-urlencoded;charset=UTF-8\na=1&b=x+y", request);

        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up");
        Files.write(f.toPath(), new byte[] {0, 13, 10, -1});
        Network.setPostValue("k", "Zo\u00eb", 1603);
        // Adding a file under id 1603 switches the post to multipart.
        Network.setPostFile("f", f.getPath(), 1603);
        Network.startPost(url, 1603);
        assertEquals("got 1603 200", result(2));
        // The boundary is the text from the first '=', which is in "boundary=", up to the newline
        // that ends the header line.
        String b = request.substring(request.indexOf('=') + 1, request.indexOf('\n')), d = "\r\nContent-Disposition: form-data; name=\"";
        assertEquals("POST multipart/form-data;boundary=" + b + "\n--" + b + d + "k\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nZo\u00c3\u00ab\r\n--" + b + d
                + "f\";filename=\"f\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n\0\r\n\u00ff\r\n--" + b + "--\r\n", request);
        // A file on its own is still sent as multipart.
        Network.setPostFile("f", f.getPath(), 1607);
        Network.startPost(url, 1607);
        assertEquals("got 1607 200", result(3));
        assertTrue(request, request.startsWith("POST multipart/form-data;boundary=") && request.contains(d + "f\";filename=\"f\""));

        // A 404 passes an empty body with status 399, a 201 keeps its status with an empty body,
        // and an unreachable server also gives 399.
        Network.startDownload(url + "/missing", 1604);
        assertEquals(" 1604 399", result(4));
        Network.startDownload(url + "/created", 1606);
        assertEquals(" 1606 201", result(5));
        server.stop(0);
        Network.startDownload(url, 1605);
        assertEquals(" 1605 399", result(6));
        assertEquals(6, NativeLib.calls("passDownloadedResult").size());
    }
}
