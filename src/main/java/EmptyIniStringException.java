/**
 * Checked exception whose only state is the message passed to Exception's constructor.
 */
public class EmptyIniStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public EmptyIniStringException(String message) {
		super(message);
	}
}
