package io.lumine.mythiccrucible.generation.deploy;

import java.io.File;

/**
 * Strategy interface for deploying a built resource pack somewhere.
 * One implementation per {@link DeploymentType}.
 */
public interface PackDeployer extends AutoCloseable {
	/**
	 * Deploys the pack. The returned {@link DeploymentResult} carries the SHA-1
	 * of the pack and, if known, its download URL.
	 *
	 * @param zippedOutput the built pack zip on disk
	 * @return the deployment result, or null if there is nothing to apply
	 */
	DeploymentResult deployPack(File zippedOutput);
}
