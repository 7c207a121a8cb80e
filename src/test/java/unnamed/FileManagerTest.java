package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.microedition.ImplFactory;

import ru.calravo.mobile.Host;
import ru.calravo.mobile.MainCanvas;

public class FileManagerTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** The length of the frame sending a file of this size as message 5502. */
    private static int frameSize(int fileSize) throws Exception {
        int plain = 4 + 2 + AppConfig.password.getBytes("UTF-8").length + 2 + 4 + 2 + 1 + 4 + fileSize;
        return (plain + 99) / 100 * 128;
    }

    private static void press(int... keys) throws InterruptedException {
        for (int key : keys) Host.press(key);
    }

    @Test
    public void browsesFoldersAndSendsTheChosenFile() throws Exception {
        Host.start();
        // MicroEmulator's phone roots are the folders in ${user.home}/.microemulator/filesystem,
        // looked up on every listing: here a single root r/ holding sub/ with one file
        File sub = new File(home.getRoot(), ".microemulator/filesystem/r/sub");
        sub.mkdirs();
        Files.write(new File(sub, "f.bin").toPath(), new byte[300]);
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        try {
            AppConfig.uin = 4242;
            AppConfig.password = "pw";
            Host.clearDialogs();
            PacketReader.receiveData(new byte[] { 1, 21, 125 });
            assertTrue(MainCanvas.getCurrentScreen() instanceof FileManagerCanvas);

            // into r/ and r/sub/; the right soft key goes back to r/ and lists it again, so
            // the second entry is sub/ once more; ".." leaves sub/ for r/
            press(-5, -2, -5, -7, -2, -5, -5, -2, -5);
            // r/sub/ again: Fire on f.bin sends it
            press(-2, -5);
            assertEquals(frameSize(300), Host.readFrame());

            // key 1 lists the folder again and keeps the selection, now on the new file
            Files.delete(new File(sub, "f.bin").toPath());
            Files.write(new File(sub, "g.bin").toPath(), new byte[700]);
            press('1', -5);
            assertEquals(frameSize(700), Host.readFrame());

            // back through r/, r/sub/, r/ to the roots, then out to the browser
            press(-7, -7, -7, -7);
            assertTrue(MainCanvas.getCurrentScreen() instanceof FileManagerCanvas);
            press(-7);
            assertSame(MainCanvas.defaultScreen, MainCanvas.getCurrentScreen());

            // every file connection and file opened on the way is closed again
            Object files = ImplFactory.getCGFImplementation("file:///");
            Field open = files.getClass().getDeclaredField("openConnection");
            open.setAccessible(true);
            assertEquals(0, ((List) open.get(files)).size());
            for (File fd : new File("/proc/self/fd").listFiles()) {
                assertFalse(fd.getCanonicalPath().startsWith(home.getRoot().getCanonicalPath()));
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
