package orchestration;

import org.junit.After;
import org.junit.Before;

/**
 * Sets up the shared worker configuration and empties the job queues before each test and calls the teardown after it.
 */
public class WorkerBasedTest {
    @Before
    public void setup() throws Exception {
        TestingUtils.setupWorkersTestConfiguration();
        TestingUtils.purgeQueues();
    }

    @After
    public void tearDown() {
        TestingUtils.tearDownWorkersTestConfiguration();
    }
}
