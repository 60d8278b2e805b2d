/*
 * Supplies the pack URL, hash, prompt text and required flag that are sent during configuration.
 */
package io.lumine.mythiccrucible.generation.deploy.v1_21_5;

public interface PackDispatcher {

    String getPackURL();

    byte[] getHash();

    String getPrompt();

    boolean isForce();

}
