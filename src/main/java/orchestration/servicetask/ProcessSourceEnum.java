/*
 * Lists process sources, each carrying the lowercase string that value() returns.
 */
package orchestration.servicetask;

public enum ProcessSourceEnum {
	  SILVERPOP ("silverpop"), MAILCHIMP ("mailchimp");
	  private final String name;
	  ProcessSourceEnum (String n ) {
	    this.name = n;
	  }
	  
	  public String value() {
		  return this.name;
	  }
	}
