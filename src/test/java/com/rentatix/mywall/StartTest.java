/*
 * Checks both ways the app can start: with no saved files it shows the empty dashboard, and with
 * an unreadable profile.json it tells the user to import again.
 */
package com.rentatix.mywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Dashboard {
    @Test
    public void freshInstallShowsEmptyDashboard() {
        launch();
        assertTrue(screen().containsAll(List.of(
                "VPN 未连接", "添加 Clash 订阅后即可连接", "添加订阅", "尚未添加")));
    }

    @Test
    public void corruptSavedProfileAsksForImport() throws Exception {
        // Cut-off JSON, written before restart so the app's start is what reads and fails on it.
        Files.writeString(new File(app.getNoBackupFilesDir(), "profile.json").toPath(), "{\"nodes\":");
        restart();
        launch();
        assertEquals(List.of("MyWall", "保存的订阅无法读取，请重新导入。"), message());
    }
}
