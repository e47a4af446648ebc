/*
 * Writes a version notes file under the deployed war path and checks the version the getversion
 * action takes from it. The file is then deleted, and the same call must return the default label
 * used when no notes exist.
 */
package com.quaralia.dxp.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.core.utils.classpath.ClassPathUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The product version read from the update notes, and the default without them. */
class GetVersionPageTest extends WebActionTest
{
    @Test
    void versionFromTheUpdateNotes() throws Exception {
        Path notes = Paths.get(ClassPathUtil.getDeployWarPath(), "dxp_update", "版本更新说明.txt");
        Files.createDirectories(notes.getParent());
        // For the line "9.4.2trunk", the action is expected to keep the digits and dots and return
        // "9.4.2".
        Files.write(notes, "更新说明\ndxpmanager：9.4.2trunk\n".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("9.4.2", call("getversion", "getVersion").getString("result"));
        }
        finally {
            // Deleted in finally so a failed check can't leave notes that change the default case
            // below.
            Files.delete(notes);
        }
        assertEquals("开发版", call("getversion", "getVersion").getString("result"));
    }
}
