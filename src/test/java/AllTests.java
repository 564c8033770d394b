import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * One JVM boots the MIDlet once, before any test reads or writes its records (they live in the
 * emulator's memory); the tests share it, and the exit that ends it comes last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({RecordsAndTextsTest.class, MenuAndNameTest.class, GameSceneTest.class, StartTest.class})
public class AllTests {

    // Runs once before the first suite class, so every test finds Harness.canvas and Harness.scene
    // already set and shares the one booted MIDlet.
    @BeforeClass
    public static void boot() throws Exception {
        Harness.boot();
    }
}
