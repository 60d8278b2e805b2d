/*
 * Serves the resource pack over HTTP with NanoHTTPD and answers only the path /resource_pack.zip.
 * The port comes from the Port property under Generation.Deployment.SelfHosting, defaulting to
 * 8080, and is fixed when the object is built. Each request opens the file again and sends its
 * current length, so a regenerated pack is served without a restart. Any other path gets 404, and
 * an IOException while opening the file is logged and answered with 500.
 */
package io.lumine.mythiccrucible.generation.deploy;

import fi.iki.elonen.NanoHTTPD;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.generation.GenerationLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SelfHostingServer extends NanoHTTPD implements PropertyHolder {

    private static final IntProp PORT = Property.Int(Scope.GENERATION, "Port", 8080);

    private final File resourcePackFile;

    public SelfHostingServer(File resourcePackFile) {
        // The super call must come first, so the port is read by passing the node string directly
        // instead of this.
        super(PORT.get("Generation.Deployment.SelfHosting"));
        this.resourcePackFile = resourcePackFile;
        MythicLogger.log("Listening on Port " + PORT.get(this));
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if ("/resource_pack.zip".equals(session.getUri())) {
                // The length is read for each request to match the stream opened for the file's
                // current contents.
                return newFixedLengthResponse(Response.Status.OK, "application/zip", new FileInputStream(resourcePackFile), resourcePackFile.length());
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
        } catch (IOException e) {
            GenerationLog.error("Failed to serve resource pack " + resourcePackFile.getAbsolutePath(), e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Server Error");
        }
    }

    @Override
    public String getPropertyNode() {
        return "Generation.Deployment.SelfHosting";
    }

}
