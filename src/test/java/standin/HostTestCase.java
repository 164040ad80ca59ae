package standin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts one stand-in host for the test class and stops it after its tests.
 */
public abstract class HostTestCase {
    /**
     * Static, so all tests of a class share one host and see each other's changes.
     */
    protected static TestHost host;

    @BeforeAll
    static void startHost() throws Exception {
        host = TestHost.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }
}
