/*
 * Maps each deployment type to a factory; create builds a new PackDeployer for the given manager
 * on every call.
 */
package io.lumine.mythiccrucible.generation.deploy;

import java.util.function.Function;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum DeploymentType {
	MCPACKS(mcPacksAPI -> new MCPacksDeployer(mcPacksAPI)),
	SELFHOST(selfDeployer -> new SelfDeployer(selfDeployer)),
	S3(s3Deployer -> new S3Deployer(s3Deployer));

	private final Function<DeploymentManager, PackDeployer> deployerSupplier;

	public PackDeployer create(DeploymentManager manager) {
		return deployerSupplier.apply(manager);
	}
}
