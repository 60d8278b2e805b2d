/*
 * Builds an entity-data update carrying one float view-range value for a single entity and sends
 * it to a single player's connection, using method handles resolved once when the class
 * initializes. The static block collects every handle into locals, and only after the try block
 * does it copy them into the finals. `sendViewRange` then chains them in order: entity handle to
 * numeric id, then value to data entry to packet, then player handle to connection to send. Every
 * handle is used only after the `AVAILABLE` check, because a failed lookup leaves the rest of them
 * null.
 */
package io.lumine.mythiccrucible.items.furniture.culling;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Sends {@code ClientboundSetEntityDataPacket} updates for the display view range
 * entity data field via reflection, so this class does not link against
 * {@code net.minecraft.*} directly. If the reflective lookups fail, the
 * {@link #isAvailable()} flag stays {@code false} and
 * {@link #sendViewRange(Player, Entity, float)} is a no-op.
 */
final class ViewRangePacket {

    /** SynchedEntityData accessor id for the display view range. */
    private static final int DISPLAY_VIEW_RANGE_ID = 17;

    private static final MethodHandle GET_HANDLE_PLAYER;
    private static final MethodHandle GET_CONNECTION;
    private static final MethodHandle SEND_PACKET;
    private static final MethodHandle GET_HANDLE_ENTITY;
    private static final MethodHandle GET_ENTITY_ID;
    private static final Object FLOAT_SERIALIZER;
    private static final MethodHandle DATA_VALUE_CTOR;
    private static final MethodHandle SET_ENTITY_DATA_CTOR;
    private static final boolean AVAILABLE;

    static {
        // Stays false unless every lookup in the try succeeds, because it is set true only as the
        // try block's last statement.
        boolean ok = false;
        // Handles go into locals first because static finals must be assigned exactly once on
        // every path, which assignments split between a try and its catch can't guarantee; the
        // block after the catch assigns each final once either way.
        MethodHandle getHandlePlayer = null;
        MethodHandle getConnection = null;
        MethodHandle sendPacket = null;
        MethodHandle getHandleEntity = null;
        MethodHandle getEntityId = null;
        Object floatSerializer = null;
        MethodHandle dataValueCtor = null;
        MethodHandle setEntityDataCtor = null;
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();

            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
            // `findVirtual` matches the return type exactly, so if the accessor returns any other
            // type the lookup throws and availability stays false.
            getHandlePlayer = lookup.findVirtual(craftPlayerClass, "getHandle",
                    MethodType.methodType(Class.forName("net.minecraft.server.level.ServerPlayer")));

            Class<?> craftEntityClass = Class.forName("org.bukkit.craftbukkit.entity.CraftEntity");
            Class<?> nmsEntityClass = Class.forName("net.minecraft.world.entity.Entity");
            getHandleEntity = lookup.findVirtual(craftEntityClass, "getHandle",
                    MethodType.methodType(nmsEntityClass));
            getEntityId = lookup.findVirtual(nmsEntityClass, "getId",
                    MethodType.methodType(int.class));

            Class<?> serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            // `getField` only finds public fields. The getter and the `send` lookup below both use
            // this field's declared type, so `send` is resolved on whatever class the connection
            // really is.
            Field connectionField = serverPlayerClass.getField("connection");
            getConnection = lookup.unreflectGetter(connectionField);

            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.Packet");
            sendPacket = lookup.findVirtual(connectionField.getType(), "send",
                    MethodType.methodType(void.class, packetClass));

            Class<?> serializersClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializers");
            Field floatField = serializersClass.getField("FLOAT");
            // The serializer is a static field, so it is read with a null receiver, and the same
            // instance is reused for every packet.
            floatSerializer = floatField.get(null);

            Class<?> dataValueClass = Class.forName("net.minecraft.network.syncher.SynchedEntityData$DataValue");
            Class<?> serializerClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializer");
            // The value parameter is typed `Object`, so the float passed later is boxed to `Float`
            // at invoke time.
            dataValueCtor = lookup.findConstructor(dataValueClass,
                    MethodType.methodType(void.class, int.class, serializerClass, Object.class));

            Class<?> packetDataClass = Class.forName("net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket");
            setEntityDataCtor = lookup.findConstructor(packetDataClass,
                    MethodType.methodType(void.class, int.class, List.class));

            ok = true;
        } catch (Throwable t) {
            // Catching `Throwable` also covers missing classes, members and access or linkage
            // errors. The trace prints once, during class initialization, and the remaining
            // handles stay null.
            t.printStackTrace();
        }
        GET_HANDLE_PLAYER = getHandlePlayer;
        GET_CONNECTION = getConnection;
        SEND_PACKET = sendPacket;
        GET_HANDLE_ENTITY = getHandleEntity;
        GET_ENTITY_ID = getEntityId;
        FLOAT_SERIALIZER = floatSerializer;
        DATA_VALUE_CTOR = dataValueCtor;
        SET_ENTITY_DATA_CTOR = setEntityDataCtor;
        AVAILABLE = ok;
    }

    static boolean isAvailable() {
        return AVAILABLE;
    }

    static void sendViewRange(Player player, Entity entity, float viewRange) {
        // Returning early here keeps the null handles of a failed initialization from ever being
        // invoked.
        if (!AVAILABLE) return;
        try {
            // `invoke` (not `invokeExact`) casts the Bukkit `Entity` to the receiver class the
            // handle was found on, so a different implementation throws `ClassCastException`,
            // which the catch below swallows.
            Object nmsEntity = GET_HANDLE_ENTITY.invoke(entity);
            int entityId = (int) GET_ENTITY_ID.invoke(nmsEntity);

            // Each packet carries exactly one entry: the fixed accessor id, the float serializer
            // and the boxed `viewRange` value.
            Object dataValue = DATA_VALUE_CTOR.invoke(DISPLAY_VIEW_RANGE_ID, FLOAT_SERIALIZER, viewRange);
            // The packet is built here and not applied to the entity, so only the player who
            // receives it sees the new range.
            Object packet = SET_ENTITY_DATA_CTOR.invoke(entityId, List.of(dataValue));

            // The packet is sent only to this player's connection; other viewers keep whatever
            // value they already had.
            Object serverPlayer = GET_HANDLE_PLAYER.invoke(player);
            Object connection = GET_CONNECTION.invoke(serverPlayer);
            // Any failure while building or sending is swallowed, so the caller gets no signal
            // that the update was lost.
            SEND_PACKET.invoke(connection, packet);
        } catch (Throwable ignored) {
        }
    }
}
