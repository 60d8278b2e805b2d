package io.lumine.mythiccrucible.generation.deploy;

/**
 * @param downloadUrl download URL of the deployed pack, or null if not known
 * @param sha1 SHA-1 of the deployed pack zip
 */
public record DeploymentResult(String downloadUrl, byte[] sha1) {
	/**
	 * Without a URL, deployPack keeps the current packURL and updates only the hash.
	 */
	public static DeploymentResult of(byte[] sha1) {
		return new DeploymentResult(null, sha1);
	}

	public static DeploymentResult of(String downloadUrl, byte[] sha1) {
		return new DeploymentResult(downloadUrl, sha1);
	}
}
