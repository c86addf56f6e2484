package orchestration.process;

/**
 * This is a dummy process that only prints a message.
 */
public class ChurnProcess {
	/**
	 * One shared instance is created eagerly when the class loads, so getInstance never returns
	 * null and needs no locking.
	 */
	private static final ChurnProcess INSTANCE = new ChurnProcess();

	public static ChurnProcess getInstance() {
		return INSTANCE;
	}
	
	public void  doSomething(){
		System.out.println("<---------------->");
		System.out.println("Churn Executing");
		System.out.println("<---------------->");
	}
}
