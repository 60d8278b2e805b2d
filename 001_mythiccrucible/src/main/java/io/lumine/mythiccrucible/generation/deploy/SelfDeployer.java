/*
 * Deploys without uploading anything. It only hashes the pack file through the DeploymentManager
 * and wraps the hash in a DeploymentResult, or logs the error and returns null if hashing fails.
 * Its properties sit directly under Generation.Deployment, and close has nothing to release.
 */
package io.lumine.mythiccrucible.generation.deploy;

import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythiccrucible.generation.GenerationLog;

import java.io.File;

public class SelfDeployer implements PackDeployer, PropertyHolder {

    private final DeploymentManager manager;

    public SelfDeployer(DeploymentManager manager) {
        this.manager = manager;
    }

    @Override
    public DeploymentResult deployPack(File file) {
        try {
            return DeploymentResult.of(manager.calculateSHA1(file));
        } catch (Throwable ex) {
            GenerationLog.error("Failed to calculate resource pack hash " + file.getAbsolutePath(), ex);
            return null;
        }
    }

    @Override
    public void close() {
        // NO-OP
    }

    @Override
    public String getPropertyNode() {
        return "Generation.Deployment";
    }

}
