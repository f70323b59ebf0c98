package com.quanorex.plugin;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import eiac.EiacServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UidPluginTest {

    private HttpServer eiac;

    @Before
    public void startEiac() throws Exception {
        eiac = EiacServer.start();
    }

    @After
    public void stopEiac() {
        eiac.stop(0);
    }

    @Test
    public void goodTokenFillsTheUser() {
        // The token and the reply both carry Chinese, so GBK is crossed both ways.
        UidPlugin plugin = new UidPlugin("张三-7f3a9c");
        assertEquals(1, plugin.getAuthorization());
        assertEquals("张三", plugin.getUserName());
        assertEquals("全诺科技", plugin.getCorpName());
        assertEquals("研发部", plugin.getDeptName());
        assertEquals("管理员", plugin.getRole());
        assertEquals("", plugin.getError());
    }

    @Test
    public void refusedTokenGivesTheServersError() {
        UidPlugin plugin = new UidPlugin();
        plugin.setToken("wang-c84b16");
        assertEquals(0, plugin.getAuthorization());
        assertEquals("Token不属于该应用", plugin.getError());
    }

    @Test
    public void localFailuresGiveTheirOwnError() throws Exception {
        UidPlugin plugin = new UidPlugin("");
        assertEquals(0, plugin.getAuthorization());
        assertEquals("未传递Token", plugin.getError());

        // The configuration is read on every call.
        plugin.setToken("lisi-52e1d0");
        File config = new File(UidPlugin.class.getClassLoader().getResource("com/quanorex/plugin/UidPlugin.properties").toURI());
        byte[] shipped = Files.readAllBytes(config.toPath());
        try {
            Files.write(config.toPath(), "EIACServer=http://localhost:18086/eiac\nAppKeyword=\n".getBytes("ISO-8859-1"));
            assertEquals(0, plugin.getAuthorization());
            assertEquals("应用配置无效", plugin.getError());
            config.delete();
            assertEquals(0, plugin.getAuthorization());
            assertEquals("配置文件读取错误", plugin.getError());
        } finally {
            Files.write(config.toPath(), shipped);
        }

        eiac.stop(0);
        assertEquals(0, plugin.getAuthorization());
        assertEquals("与EIAC服务器连接有误,请联系相关人员", plugin.getError());
    }
}
