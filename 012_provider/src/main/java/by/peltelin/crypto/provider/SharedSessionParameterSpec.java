package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Lets several services work in one token session. The first service given this spec opens the
 * session and stores its id here; the next ones use that session. The inner spec is passed on to
 * the service.
 */
public class SharedSessionParameterSpec implements AlgorithmParameterSpec {

	private long sessionId;

	private final AlgorithmParameterSpec inner;

	public SharedSessionParameterSpec(AlgorithmParameterSpec inner) {
		this.inner = inner;
	}

	public boolean isSessionValid() {
		return sessionId != 0;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public AlgorithmParameterSpec getInner() {
		return inner;
	}
}
