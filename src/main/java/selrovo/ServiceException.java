package selrovo;

// Error while serving a request (unknown or malformed service request) in the Server base.
public class ServiceException extends Exception {

	public ServiceException(String msg) {
		super(msg);
	}
}
