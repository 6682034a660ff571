/*
 * Carries an array of directory names as certificate path parameters, handing it out as-is and
 * copying it only in clone.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import java.security.cert.CertPathParameters;

@Deprecated
public class DirectoryCertPathParameters implements CertPathParameters {
	
	private String[] directories;

	public DirectoryCertPathParameters(String[] directories) {
		super();
		this.directories = directories;
	}
	
	public String[] getDirectories() {
		return directories;
	}

	/**
	 * Copies the array so the clone can change independently; a null array throws
	 * NullPointerException here.
	 */
	@Override
	public DirectoryCertPathParameters clone() {
		return new DirectoryCertPathParameters(directories.clone());
	}
}
