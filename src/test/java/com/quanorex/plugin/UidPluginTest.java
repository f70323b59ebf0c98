/*
 * Tests UidPlugin against a local HTTP server started through EiacServer.start before each test,
 * plus an extra /page context that returns whatever the field page holds. Tests can rewrite the
 * UidPlugin.properties found on the classpath through configure. The @After method stops the
 * server and writes back the bytes saved in @Before, so each test starts from the shipped
 * configuration.
 */
package com.quanorex.plugin;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import eiac.EiacServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UidPluginTest {

    private HttpServer eiac;
    private String page;
    private File config;
    private byte[] shipped;

    @Before
    public void startEiac() throws Exception {
        eiac = EiacServer.start();
        // /page answers with the reply a test sets, which the stand-in never gives.
        eiac.createContext("/page", exchange -> {
            // page stays null until a test sets it, so every test sets it before pointing the
            // configuration at /page; GBK matches the encoding the tests expect from the server.
            byte[] reply = page.getBytes("GBK");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // toURI into a File works only while the resource is a plain file on disk, not an entry
        // inside a jar.
        config = new File(UidPlugin.class.getClassLoader().getResource("com/quanorex/plugin/UidPlugin.properties").toURI());
        shipped = Files.readAllBytes(config.toPath());
    }

    @After
    public void stopEiac() throws Exception {
        eiac.stop(0);
        // Files.write creates the file if it is missing, which restores the configuration that
        // localFailuresGiveTheirOwnError deletes.
        Files.write(config.toPath(), shipped);
    }

    private void configure(String text) throws IOException {
        // ISO-8859-1 is the encoding Properties.load uses for a stream; the texts written here are
        // ASCII in any case.
        Files.write(config.toPath(), text.getBytes("ISO-8859-1"));
    }

    @Test
    public void goodTokenFillsTheUser() throws Exception {
        // The token and the reply both carry Chinese, so GBK is crossed both ways.
        UidPlugin plugin = new UidPlugin("张三-7f3a9c");
        assertEquals(1, plugin.getAuthorization());
        assertEquals("张三", plugin.getUserName());
        assertEquals("全诺科技", plugin.getCorpName());
        assertEquals("研发部", plugin.getDeptName());
        assertEquals("管理员", plugin.getRole());
        assertEquals("", plugin.getError());

        // A reply longer than the 1024-byte read, with a character across the edge of the first read.
        String dept = "x" + String.join("", Collections.nCopies(600, "研"));
        // The tags before the department take 30 bytes and "x" takes one, so each two-byte GBK
        // character starts at an odd offset 31 + 2k; for k = 496 that is offset 1023, so that
        // character spans bytes 1023 and 1024.
        page = "<authnum>1</authnum><deptname>" + dept + "</deptname>";
        configure("EIACServer=http://localhost:18086/page\nAppKeyword=demoapp\n");
        // The same instance is reused, so the new address takes effect without building another
        // UidPlugin.
        assertEquals(1, plugin.getAuthorization());
        assertEquals(dept, plugin.getDeptName());
    }

    @Test
    public void refusedTokenGivesTheServersError() {
        UidPlugin plugin = new UidPlugin();
        // The server's own error text is passed through unchanged; EiacServer gives this text when
        // the token's row names another AppKeyword.
        plugin.setToken("wang-c84b16");
        assertEquals(0, plugin.getAuthorization());
        assertEquals("Token不属于该应用", plugin.getError());
    }

    @Test
    public void localFailuresGiveTheirOwnError() throws Exception {
        // An empty token is refused with its own message.
        UidPlugin plugin = new UidPlugin("");
        assertEquals(0, plugin.getAuthorization());
        assertEquals("未传递Token", plugin.getError());

        // The configuration is read on every call.
        plugin.setToken("lisi-52e1d0");
        configure("EIACServer=http://localhost:18086/eiac\nAppKeyword=\n");
        // A blank AppKeyword gives a configuration error.
        assertEquals(0, plugin.getAuthorization());
        assertEquals("应用配置无效", plugin.getError());

        // A reply that is no EIAC reply, such as an error page.
        page = "<html>Service Unavailable</html>";
        configure("EIACServer=http://localhost:18086/page\nAppKeyword=demoapp\n");
        // A 200 reply without the expected tags gets the same connection error as a failed
        // request.
        assertEquals(0, plugin.getAuthorization());
        assertEquals("与EIAC服务器连接有误,请联系相关人员", plugin.getError());

        // With the server stopped, the request itself fails.
        eiac.stop(0);
        assertEquals(0, plugin.getAuthorization());
        assertEquals("与EIAC服务器连接有误,请联系相关人员", plugin.getError());

        // Once the file is gone, reading the configuration fails, and the plugin reports this as a
        // separate error.
        config.delete();
        assertEquals(0, plugin.getAuthorization());
        assertEquals("配置文件读取错误", plugin.getError());
    }
}
