/*
 * Starts the web app in embedded Jetty, wired by web.xml and annotations, then drives its upload
 * endpoints and filter over real HTTP and checks the result pages and saved files. All tests share
 * the server, the cookie-keeping client signed in once in start, and the home folder. Saved files
 * therefore pile up across tests, and each check finds them by the uploaded name's suffix.
 */
package com.brinofen.cpu.servlet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web app as web.xml joins it, in Jetty on a loopback port, user.home a temporary folder. */
public class UploadWebAppTest {
    private static Server server;
    private static String base;
    private static Path home;
    private static HttpClient client;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("home");
        // Set before the server starts so the web app writes uploads under this temp folder, where
        // saved looks for them.
        System.setProperty("user.home", home.toString());
        // Port 0 lets the system pick a free port, which is read back once the server runs.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Runs annotation scanning before jetty-web.xml, so servlets and filters declared by
        // annotations are registered too.
        Configuration.ClassList.setServerDefault(server).addBefore(
                JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // The web app asks the test classpath first, so it and the tests share one copy of classes
        // such as hiExpDEX.
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The cookie manager keeps the session cookie set by the sign-in call below, so later
        // uploads run in that merchant's session.
        client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        get("/signin?MERC_ID=M001");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends a multipart form with text field REMARK=hello, then file field FILE holding data as
     * fileName. It returns the response whatever its status.
     */
    private static HttpResponse<String> post(String path, String fileName, byte[] data) throws Exception {
        String b = "brinofenBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"REMARK\"\r\n\r\nhello\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"FILE\"; filename=\"" + fileName + "\"\r\n\r\n")
                .getBytes(UTF_8));
        body.write(data);
        body.write(("\r\n--" + b + "--\r\n").getBytes(UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Like post, but requires status 200 and REMARK echoed back as a table row, printing the page
     * if that row is absent.
     */
    private static String upload(String path, String fileName, byte[] data) throws Exception {
        HttpResponse<String> response = post(path, fileName, data);
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains("<td>REMARK</td><td>hello</td>"));
        return response.body();
    }

    private static List<Path> saved(String suffix) throws Exception {
        // Files.walk recurses and throws if the folder does not exist yet. Each call here follows
        // a successful upload in the same test.
        try (Stream<Path> files = Files.walk(home.resolve("data/cap/upload"))) {
            return files.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList());
        }
    }

    @Test
    public void textUploadSavesLinesOrRejectsRowCount() throws Exception {
        // Three lines pass the row-count check: the file is saved once, and its name is reported
        // as FIL_NAME_ALL.
        String page = upload("/CAPWEB/BATCHUPLOAD.upload", "batch.txt", "H1,H2\nr1a,r1b\nr2a\n".getBytes(UTF_8));
        assertTrue(page.contains("<td>UP_LOAD_MSG_CD</td><td>TAM00000</td>"));
        List<Path> files = saved("_batch.txt");
        assertEquals(1, files.size());
        assertTrue(page.contains("<td>FIL_NAME_ALL</td><td>" + files.get(0).getFileName() + "</td>"));
        assertEquals("H1,H2,\nr1a,r1b,\nr2a,\n", Files.readString(files.get(0)));

        // Two lines are expected to be too few (TAM70014) and 5004 too many (TAM70013); neither is
        // saved.
        page = upload("/CAPWEB/BATCHUPLOAD.upload", "short.txt", "a\nb\n".getBytes(UTF_8));
        assertTrue(page.contains("<td>UP_LOAD_MSG_CD</td><td>TAM70014</td>"));
        assertEquals(0, saved("_short.txt").size());

        page = upload("/CAPWEB/BATCHUPLOAD.upload", "long.txt", "x\n".repeat(5004).getBytes(UTF_8));
        assertTrue(page.contains("<td>UP_LOAD_MSG_CD</td><td>TAM70013</td>"));
        assertEquals(0, saved("_long.txt").size());
    }

    @Test
    public void excelUploadEncodesFirstTwoColumnsFromThirdRow() throws Exception {
        // Row 1 lacks NAME, row 3's account is a space, and index 4 is null so no row exists. Rows
        // 0 and 1 stay plain, the first two columns are DES-encoded from row 2 on, and rows 3 and
        // 4 are dropped.
        String[][] rows = {{"ACCT", "NAME", "AMT"}, {"no", null, "amt"}, {"6222001", "Zhang", "10.5"},
                {" ", "skipped", "1"}, null, {"6222002", "Li", "20"}, {"6222003", "Wang", "30"}};
        XSSFWorkbook workbook = new XSSFWorkbook();
        // No text from this sheet appears in the expected output, so only the data sheet is read.
        workbook.createSheet("cover").createRow(0).createCell(0).setCellValue("not read");
        XSSFSheet sheet = workbook.createSheet("data");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == null) {
                continue;
            }
            XSSFRow row = sheet.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
                if (rows[i][j] != null) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
        }
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        workbook.write(xlsx);

        String page = upload("/CAPWEB/EXCELUPLOAD.xupload", "pay.xlsx", xlsx.toByteArray());
        assertTrue(page.contains("<td>UP_LOAD_MSG_CD</td><td>TAM00000</td>"));
        List<Path> files = saved("_pay.i");
        assertEquals(1, files.size());
        assertEquals("ACCT|NAME|AMT|,\r\nno||amt|,\r\n"
                + hiExpDEX.DESENCODE("6222001") + "|" + hiExpDEX.DESENCODE("Zhang") + "|10.5|,\r\n"
                + hiExpDEX.DESENCODE("6222002") + "|" + hiExpDEX.DESENCODE("Li") + "|20|,\r\n"
                + hiExpDEX.DESENCODE("6222003") + "|" + hiExpDEX.DESENCODE("Wang") + "|30|,\r\n",
                Files.readString(files.get(0)));
        // A 7-byte value pads to one 8-byte DES block, giving 16 lowercase hex digits.
        assertTrue(hiExpDEX.DESENCODE("6222001").matches("[0-9a-f]{16}"));
    }

    @Test
    public void failedUploadIsAnError() throws Exception {
        // Uses post rather than upload because both requests should fail with 500: bytes that are
        // not a workbook, and a file one byte over 10 MiB (10,485,761 bytes).
        assertEquals(500, post("/CAPWEB/EXCELUPLOAD.xupload", "bad.xlsx", "not a workbook".getBytes(UTF_8)).statusCode());
        assertEquals(500, post("/CAPWEB/BATCHUPLOAD.upload", "big.txt", new byte[10 * 1024 * 1024 + 1]).statusCode());
    }

    @Test
    public void filterRedirectsFlaggedValueAndPassesCleanOne() throws Exception {
        // The client does not follow redirects by default, so the 302 to error.html for a flagged
        // q value is seen directly.
        HttpResponse<String> response = get("/index.html?q=a;b");
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").get().endsWith("/error.html"));
        assertEquals(200, get("/index.html?q=hello").statusCode());
    }
}
