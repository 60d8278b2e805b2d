/*
 * Delivers the generated resource pack zip to players. Settings under Generation.Deployment pick a
 * deployment type. load sets the pack URL and SHA-1, may start a self-hosting server, and hooks
 * sending into either Paper's configuration phase or player join. deployPack passes the zip to the
 * configured type's deployer off the main thread, stores the URL and hash it reports, and can
 * resend the pack to everyone online. packURL and hash are shared by the deploy and send tasks,
 * and those two places access them together under this object's lock.
 */
package io.lumine.mythiccrucible.generation.deploy;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Players;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.EnumProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.deploy.v1_21_5.PackDispatcher;
import io.lumine.mythiccrucible.generation.deploy.v1_21_5.PaperConfigurationPackListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class DeploymentManager extends ReloadableModule<MythicCrucible> implements PropertyHolder, PackDispatcher {
	private static final BooleanProp ENABLED = Property.Boolean(Scope.GENERATION, "Enabled", false);
	private static final EnumProp<DeploymentType> DEPLOYMENT_TYPE = Property.Enum(Scope.GENERATION, DeploymentType.class, "Type", DeploymentType.MCPACKS);
	private static final StringProp KEY = Property.String(Scope.GENERATION, "S3.Storage.Key", "resource_pack");
	private static final BooleanProp AUTO_SEND = Property.Boolean(Scope.GENERATION,"AutoSend.Enabled", false);
	private static final BooleanProp SEND_ON_UPDATE = Property.Boolean(Scope.GENERATION,"AutoSend.SendOnUpdate", false);
	private static final BooleanProp SEND_DURING_CONFIGURATION = Property.Boolean(Scope.GENERATION,"AutoSend.DuringConfiguration", false);
	private static final StringProp URL = Property.String(Scope.GENERATION,"AutoSend.PublicURL");
	private static final StringProp PROMPT = Property.String(Scope.GENERATION,"AutoSend.Prompt", "This server requires a resource pack to play!");
	private static final BooleanProp FORCE = Property.Boolean(Scope.GENERATION,"AutoSend.Force", false);

	private final PackGenerationManager packGenerationManager;
	private DeploymentType deploymentType = DeploymentType.SELFHOST;
	private SelfHostingServer selfHostingServer = null;
	@Getter
	private String packURL;
	/**
	 * Set only in updateHash's last branch, where the hash may be fetched from the pack URL plus
	 * ".hash".
	 */
	private String hashURL;
	@Getter
	private String prompt;
	@Getter
	private boolean force;
	private String hashString;
	@Getter
	private byte[] hash;

	private Listener configurationListener;

	public DeploymentManager(MythicCrucible plugin, PackGenerationManager packGenerationManager) {
		super(plugin, false);
		this.packGenerationManager = packGenerationManager;
		load(plugin);
	}

	@Override
	public void load(MythicCrucible plugin) {
		this.deploymentType = DEPLOYMENT_TYPE.get(this);
		this.prompt = PROMPT.get(this);
		this.force = FORCE.get(this);
		// Without a built zip, nothing is hashed, served or subscribed; the type, prompt and force
		// values above are still read.
		if (!this.packGenerationManager.getZippedOutput().exists()) return;
		if (AUTO_SEND.get(this)) {
			// The built-in server runs only when Enabled is on and the type is SELFHOST; its URL
			// is PublicURL plus "/resource_pack.zip".
			if (isEnabled() && this.deploymentType == DeploymentType.SELFHOST) {
				this.packURL = URL.get(this) + "/resource_pack.zip";
				this.selfHostingServer = new SelfHostingServer(this.packGenerationManager.getZippedOutput());
				try {
					this.hash = calculateSHA1(this.packGenerationManager.getZippedOutput());
					this.selfHostingServer.start();
					MythicLogger.log("ResourcePack Server started!");
				} catch (Throwable e) {
					GenerationLog.error("Failed to start resource pack self-host server", e);
				}
			}
			// For types other than enabled self-hosting, this is where the pack URL and hash get
			// set.
			updateHash();
			boolean configPhase = SEND_DURING_CONFIGURATION.get(this);
			// Falls back to PlayerJoinEvent when DuringConfiguration is off or the Paper listener
			// can't be registered, so exactly one of the two send paths is hooked per load.
			if (configPhase && registerConfigurationListener()) {
				MythicLogger.log("ResourcePack will be sent during the configuration phase (Paper 1.21.5+).");
			} else {
				if (configPhase) {
					Log.warn("AutoSend.DuringConfiguration requires Paper 1.21.5 or newer. Falling back to PlayerJoinEvent.");
				}
				Events.subscribe(PlayerJoinEvent.class).handler(e -> {
					sendResourcePack(e.getPlayer());
				}).bindWith(this);
			}
		}
	}

	@Override
	public void unload() {
		// Only a running server is stopped; references are cleared so a later load starts fresh.
		if (this.selfHostingServer != null && this.selfHostingServer.isAlive()) {
			this.selfHostingServer.stop();
			this.selfHostingServer = null;
			MythicLogger.log("ResourcePack Server stopped.");
		}
		if (this.configurationListener != null) {
			HandlerList.unregisterAll(this.configurationListener);
			this.configurationListener = null;
		}
	}

	/**
	 * Registers the Paper 1.21.5+ listener that sends the resource pack during the
	 * configuration phase. Returns {@code true} on success, {@code false} if the server
	 * is not Paper 1.21.5 or newer or the listener failed to register.
	 */
	private boolean registerConfigurationListener() {
		// The version check runs first, so PaperConfigurationPackListener is never constructed on
		// servers older than Paper 1.21.5.
		if (!ServerVersion.isPaper() || !ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_5)) return false;
		try {
			this.configurationListener = new PaperConfigurationPackListener(this);
			Bukkit.getPluginManager().registerEvents(this.configurationListener, this.getPlugin());
			return true;
		} catch (Throwable ex) {
			GenerationLog.error("Failed to register configuration-phase resource pack listener", ex);
			this.configurationListener = null;
			return false;
		}
	}

	/**
	 * Picks the hash source by type. MCPACKS and enabled SELFHOST hash the local zip and leave
	 * packURL as it is. Any other case, such as S3 or SELFHOST with Enabled off, builds the URL as
	 * PublicURL + "/" + Storage.Key + ".zip". It prefers hashing a local zip over fetching the
	 * remote hash file.
	 */
	public void updateHash(){
		if (deploymentType == DeploymentType.MCPACKS) {
			try {
				this.hash = calculateSHA1(this.packGenerationManager.getZippedOutput());
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		} else if (isEnabled() && deploymentType == DeploymentType.SELFHOST) {
			try {
				this.hash = calculateSHA1(this.packGenerationManager.getZippedOutput());
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		} else {
			this.packURL = URL.get(this) + "/" + KEY.get(this) + ".zip";
			this.hashURL = URL.get(this) + "/" + KEY.get(this) + ".zip.hash";

			File localPack = this.packGenerationManager.getZippedOutput();
			if (localPack != null && localPack.exists()) {
				try {
					this.hash = calculateSHA1(localPack);
					return;
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}

			// Runs off the main thread, so hash stays unset or stale until the fetch finishes.
			Schedulers.async().run(() -> {
				try {
					URL url = new URL(this.hashURL);
					try (BufferedReader b = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
						StringBuilder content = new StringBuilder();
						String line;
						while ((line = b.readLine()) != null) {
							// Lines are joined with newlines, and hexToBytes trims, so a one-line
							// file holding 40 hex characters parses.
							content.append(line).append("\n");
						}
						this.hashString = content.toString();
						this.hash = hexToBytes(this.hashString);
					}
				} catch (Throwable ex) {
					GenerationLog.error("Failed to fetch resource pack hash from " + this.hashURL, ex);
					try {
						this.hash = calculateSHA1(this.packGenerationManager.getZippedOutput());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
	}

	public void sendResourcePack(Player player) {
		// Without a URL there is nothing to point the client at, so nothing is sent.
		if (this.packURL == null || this.packURL.isBlank()) return;

		Schedulers.async().run(() -> {
			final String url;
			final byte[] sha1;
			// URL and hash are copied together under the same lock deployPack uses, so a send
			// never pairs one deploy's URL with another deploy's hash.
			synchronized (this) {
				url = this.packURL;
				sha1 = this.hash;
			}
			try {
				// The hex hash is added as a query parameter, so each new hash gives a distinct
				// URL. If this call throws, the pack is sent again with the bare URL.
				player.setResourcePack(url + "?hash=" + bytesToHex(sha1), sha1, this.prompt, this.force);
			} catch (Exception e) {
				GenerationLog.error("Failed to send resource pack to " + player.getName(), e);
				player.setResourcePack(url);
			}
		});
	}

	public boolean isEnabled(){
		return ENABLED.get(this);
	}

	@Override
	public String getPropertyNode() {
		return "Generation.Deployment";
	}

	public void deployPack(File zippedOutput) {
		Schedulers.async().run(() -> {
			// A new deployer is made per call and closed by try-with-resources. A null result
			// leaves URL and hash untouched, and a result without a URL updates only the hash.
			try (PackDeployer deployer = this.deploymentType.create(this)) {
				DeploymentResult result = deployer.deployPack(zippedOutput);
				if (result == null) return;
				synchronized (this) {
					this.hash = result.sha1();
					if (result.downloadUrl() != null) {
						this.packURL = result.downloadUrl();
						MythicLogger.log("ResourcePack deployed: " + this.packURL);
					}
				}
			} catch (Throwable ex) {
				GenerationLog.error("Failed to deploy resource pack " + zippedOutput.getAbsolutePath(), ex);
			}
		}).thenRunDelayedSync(() -> {
			if (SEND_ON_UPDATE.get(this)) {
				for (Player player : Players.all()) {
					sendResourcePack(player);
				}
			}
		}, 40);
	}

	/**
	 * Reads the whole file into memory for a single digest, giving 20 bytes.
	 */
	public byte[] calculateSHA1(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(Files.readAllBytes(file.toPath()));
		return md.digest();
	}

	/**
	 * Writes two lowercase hex digits per byte, so a byte of -1 becomes "ff" and a 20-byte hash
	 * gives 40 characters.
	 */
	public String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}

	/**
	 * Parses each two-digit pair in base 16 and narrows it to a byte, e.g. "ff" gives 255, then
	 * (byte) -1. Input that is not 40 characters after trimming is rejected.
	 */
	public byte[] hexToBytes(String hexString) {
		hexString = hexString.trim();
		if (hexString.length() != 40) {
			throw new IllegalArgumentException("Invalid SHA-1 hex string "+ hexString  + " " + hexString.length());  // SHA-1 should be 40 hex characters long
		}
		byte[] bytes = new byte[20]; // SHA-1 produces a 20-byte hash
		for (int i = 0; i < 20; i++) {
			int index = i * 2;
			int j = Integer.parseInt(hexString.substring(index, index + 2), 16);
			bytes[i] = (byte) j;
		}
		return bytes;
	}
}
