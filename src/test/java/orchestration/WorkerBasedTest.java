package orchestration;

import org.junit.After;
import org.junit.Before;

/**
 * Sets up the shared worker configuration before each test and calls the teardown after it.
 */
public class WorkerBasedTest {
    @Before
    public void setup() {
        TestingUtils.setupWorkersTestConfiguration();
    }

    @After
    public void tearDown() {
        TestingUtils.tearDownWorkersTestConfiguration();
    }
}
