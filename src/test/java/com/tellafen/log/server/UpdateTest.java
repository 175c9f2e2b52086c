/*
 * Checks that checkUpdate offers a package only after a newer one is placed in the server's
 * "files" folder. The assertions show that a 1.0 package is not offered, that a 2.0 package is
 * offered with its .txt file as the description, and that its download gives the package's bytes.
 */
package com.tellafen.log.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tellafen.log.server.response.CheckUpdateResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class UpdateTest extends ServerTestBase {

    @Test
    public void newerPackageInDataFolderIsOffered() throws Exception {
        assertEquals(0, sm.checkUpdate().getIsUpdate());
        // The server's data root is tmp's root, so its "files" folder lies inside it.
        File files = new File(tmp.getRoot(), "files");
        Files.write(new File(files, "update-1.0.apk").toPath(), new byte[]{1});
        assertEquals(0, sm.checkUpdate().getIsUpdate());
        Files.write(new File(files, "update-2.0.apk").toPath(), new byte[]{4, 5, 6});
        Files.write(new File(files, "update-2.0.txt").toPath(), "新增考勤".getBytes("UTF-8"));
        CheckUpdateResponse r = sm.checkUpdate();
        assertEquals(1, r.getIsUpdate());
        assertEquals(1, r.getForceUpdate());
        assertEquals("新增考勤", r.getDescription());
        List info = sm.getDownloadFileInfo(r.getDownloadURL());
        // Element 1 of the download info is the size, 3 here for the three bytes written.
        assertEquals("3", info.get(1).toString());
        assertArrayEquals(new byte[]{4, 5, 6}, ((InputStream) info.get(0)).readAllBytes());
    }
}
