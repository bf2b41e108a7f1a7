/*
 * Tests FileUtils against real files under ./entsoft/enterdoc.war and a local fake OSS server. The
 * tests cover path mapping, charset round trips, OSS key layout, the type and size checks, and an
 * upload that sends a file and its thumbnail and then removes the local copies. localUploadOss
 * works only if the ossEndpoint setting names a free local port, because the test starts the fake
 * server on that port.
 */
package common.utils;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import enterbean.EntSys;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oss.OssServer;

public class FileUtilsTest {
    /**
     * Gives each test a fresh folder, which serves as the fake OSS store so objects uploaded by
     * one run can't satisfy another run's checks.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileWriterThenFileRead() throws Exception {
        String fileName = FileUtils.getBasePath("", "/enterdoc/test/gbk.txt");
        FileUtils.fileWriter(fileName, "GBK", "hello world 你好");
        assertEquals("hello world 你好", FileUtils.fileRead(fileName, "GBK"));
        // Rewriting with a shorter string and reading back only that string shows that fileWriter
        // replaces the file rather than appending to it.
        FileUtils.fileWriter(fileName, "GBK", "abc");
        assertEquals("abc", FileUtils.fileRead(fileName, "GBK"));
    }

    @Test
    public void getBasePath() {
        // The /enterdoc prefix maps to ./entsoft/enterdoc.war, and a null or empty tenant gives
        // the same path.
        assertEquals("./entsoft/enterdoc.war/a/b.xls", FileUtils.getBasePath(null, "/enterdoc/a/b.xls"));
        assertEquals("./entsoft/enterdoc.war/a/enterdoc_list.xls", FileUtils.getBasePath("", "/enterdoc/a/enterdoc_list.xls"));
        // getBasePath creates the parent folder but not the file itself.
        assertFalse(new File("./entsoft/enterdoc.war/a/b.xls").exists());
        assertTrue(new File("./entsoft/enterdoc.war/a").isDirectory());
        // A URL that climbs out of the base folder with .. must be rejected with
        // IllegalArgumentException.
        try {
            FileUtils.getBasePath("", "/enterdoc/../../x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void getOssKey() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // For example, /enterdoc/mail/123.xls for user u1 becomes <edmid>/<today>/u1/123.xls: the
        // URL's folders are dropped and only the file name is kept.
        assertEquals(EntSys.getEdmid() + "/" + today + "/u1/123.xls", FileUtils.getOssKey("/enterdoc/mail/123.xls", "u1"));
    }

    @Test
    public void isOffice() {
        assertEquals("Y", new FileUtils().isOffice("/enterdoc/mail/a.xls"));
        assertEquals("N", new FileUtils().isOffice("/enterdoc/mail/a.txt"));
    }

    @Test
    public void isOverTime() {
        assertEquals("E", new FileUtils().isOverTime("/enterdoc/mail/a.xls"));
    }

    @Test
    public void isSizeOver() throws Exception {
        FileUtils.fileWriter(FileUtils.getBasePath("", "/enterdoc/size/small.xls"), "UTF-8", "small");
        assertEquals("Y", new FileUtils().isSizeOver("", "/enterdoc/size/small.xls"));
        try (RandomAccessFile big = new RandomAccessFile(FileUtils.getBasePath("", "/enterdoc/size/big.xls"), "rw")) {
            // 50 MB plus 900 KB is 53,350,400 bytes, set with setLength rather than written. A
            // file of this size must come back as O, while the small file gives Y.
            big.setLength(50L * 1024 * 1024 + 900 * 1024);
        }
        assertEquals("O", new FileUtils().isSizeOver("", "/enterdoc/size/big.xls"));
        // A file that does not exist gives an empty string rather than Y or O.
        assertEquals("", new FileUtils().isSizeOver("", "/enterdoc/size/none.xls"));
    }

    @Test
    public void changeFileToOss() {
        // A non-Office extension gives N, while an .xls path gives E.
        assertEquals("N", new FileUtils().changeFileToOss("", "u1", "/enterdoc/mail/a.txt"));
        assertEquals("E", new FileUtils().changeFileToOss("", "u1", "/enterdoc/mail/a.xls"));
    }

    @Test
    public void localUploadOss() throws Exception {
        File store = tmp.getRoot();
        // The test starts the fake server on the port taken from ossEndpoint, so the real SDK
        // client sends its requests there.
        HttpServer server = OssServer.start(URI.create(EntSys.getSetting("ossEndpoint")).getPort(), store.getPath());
        try {
            // A blank web URL must upload nothing, which leaves the store empty.
            FileUtils.localUploadOss("", "u1", " ", "", true, true, "enter1");
            assertEquals(0, store.list().length);

            File file = new File(FileUtils.getBasePath("", "/enterdoc/up/123.xls"));
            FileUtils.fileWriter(file.getPath(), "UTF-8", "main file");
            FileUtils.fileWriter(file.getParent() + "/123_thumb.xls", "UTF-8", "thumb");
            // The query string is stripped before the local file is looked up. The
            // <name>_thumb<ext> thumbnail beside the file is uploaded into the same date and user
            // folder as the main key.
            FileUtils.localUploadOss("", "u1", "/enterdoc/up/123.xls?v=1", "", true, true, "enter1");
            String osskey = FileUtils.getOssKey("/enterdoc/up/123.xls", "u1");
            String prefix = osskey.substring(0, osskey.lastIndexOf("/") + 1);
            assertEquals("main file", new String(Files.readAllBytes(new File(store, "enter1/" + osskey).toPath()), "UTF-8"));
            assertEquals("thumb", new String(Files.readAllBytes(new File(store, "enter1/" + prefix + "123_thumb.xls").toPath()), "UTF-8"));
            // With these arguments, both local copies are deleted after the upload.
            assertFalse(file.exists());
            assertFalse(new File(file.getParent(), "123_thumb.xls").exists());

            // A name that ends in a dot has an empty extension, so its thumbnail is looked up as
            // report_thumb, with no dot.
            FileUtils.fileWriter(file.getParent() + "/report.", "UTF-8", "report");
            FileUtils.fileWriter(file.getParent() + "/report_thumb", "UTF-8", "report thumb");
            FileUtils.localUploadOss("", "u1", "/enterdoc/up/report.", "", true, true, "enter1");
            assertTrue(new File(store, "enter1/" + prefix + "report_thumb").isFile());
        } finally {
            server.stop(0);
        }
    }
}
