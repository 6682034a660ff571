package by.peltelin.avlog.server;

/**
 * The application a received event came from, as it named itself in its login line
 * <code>LOGIN:&lt;login&gt;#&lt;instance id&gt;</code>.
 */
public class ApplicationInfo {

	private final String login;

	private final String instanceID;

	public ApplicationInfo(String login, String instanceID) {
		this.login = login;
		this.instanceID = instanceID;
	}

	public String getLogin() {
		return login;
	}

	/** @return random hex id of one run of the application */
	public String getInstanceID() {
		return instanceID;
	}
}
