/*
 * Describes the stored schema of three ObjectBox entities, Stream, StreamGroup and Subscription,
 * and hands it to a store builder. builder() calls getModel(), which fills one ModelBuilder by
 * calling the three buildEntity methods in turn and serializes it to bytes; builder() then
 * registers each entity's metadata object so the store can map Java objects onto that schema.
 * Every entity and property carries a small local id paired with a fixed 64-bit uid, and those
 * pairs must stay stable for data already on disk to keep mapping to the same fields.
 */
package com.dorsara.player;

import com.dorsara.player.billing.Subscription_;
import com.dorsara.player.entity.StreamGroup_;
import com.dorsara.player.entity.Stream_;

import io.objectbox.BoxStoreBuilder;

public class MyObjectBox {
  /**
   * Returns a new builder on every call; the caller still has to set any options and call build()
   * to open the store.
   */
  public static BoxStoreBuilder builder() {
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
    // These three registrations mirror the three buildEntity calls in getModel, so adding an
    // entity means adding it in both places.
    builder.entity(Stream_.__INSTANCE);
    builder.entity(StreamGroup_.__INSTANCE);
    builder.entity(Subscription_.__INSTANCE);
    return builder;
  }

  private static byte[] getModel() {
    io.objectbox.ModelBuilder modelBuilder = new io.objectbox.ModelBuilder();
    // The last entity id must name the highest entity id in use, here 3 with Subscription's uid,
    // so a new entity would take id 4 and a fresh uid.
    modelBuilder.lastEntityId(3, 2640799003598996269L);
    // Zeros here record that none of the three entities declares an index or a relation.
    modelBuilder.lastIndexId(0, 0L);
    modelBuilder.lastRelationId(0, 0L);
    // Each buildEntity call closes its entity with entityDone before the next one starts on the
    // same ModelBuilder.
    buildEntityStream(modelBuilder);
    buildEntityStreamGroup(modelBuilder);
    buildEntitySubscription(modelBuilder);
    return modelBuilder.build();
  }

  private static void buildEntityStream(io.objectbox.ModelBuilder modelBuilder) {
    io.objectbox.ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Stream");
    // lastPropertyId repeats the id and uid of the final property, drm_license_uri at 18, so both
    // must be updated together when a property is appended.
    entityBuilder.id(1, 8212706000831534117L).lastPropertyId(18, 2096909532776167316L);
    // The second argument is the ObjectBox property type code: 6 long, 9 string, 5 int, 1 boolean;
    // flags(1) marks the entity's id property.
    entityBuilder.property("id", 6).id(1, 3746957768289849512L).flags(1);
    entityBuilder.property("name", 9).id(2, 3917390515472820661L);
    entityBuilder.property("uri", 9).id(3, 5995190785060311207L);
    entityBuilder.property("mode", 5).id(4, 4543145324229963965L);
    entityBuilder.property("offset", 5).id(5, 1193589933698486470L);
    entityBuilder.property("buffering", 5).id(6, 1171801437834885147L);
    entityBuilder.property("bitrate", 5).id(7, 5381280202170211523L);
    entityBuilder.property("type", 5).id(8, 1269470452369017151L);
    entityBuilder.property("steady_enabled", 1).id(9, 7323498082036516962L);
    entityBuilder.property("steady_unsupported", 1).id(10, 3285784506477361370L);
    entityBuilder.property("passphrase", 9).id(11, 4642160586661669349L);
    entityBuilder.property("pbkeylen", 5).id(12, 1617376262584528870L);
    entityBuilder.property("latency", 5).id(13, 1252504586633870290L);
    entityBuilder.property("maxbw", 5).id(14, 4574176639900690130L);
    entityBuilder.property("streamid", 9).id(15, 5600888970190854999L);
    entityBuilder.property("srt_mode", 5).id(16, 8673939042122472942L);
    entityBuilder.property("drm_scheme", 5).id(17, 3165676262208062491L);
    entityBuilder.property("drm_license_uri", 9).id(18, 2096909532776167316L);
    entityBuilder.entityDone();
  }

  private static void buildEntityStreamGroup(io.objectbox.ModelBuilder modelBuilder) {
    io.objectbox.ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("StreamGroup");
    entityBuilder.id(2, 5221793461248516167L).lastPropertyId(5, 2402047597442978888L);
    entityBuilder.property("id", 6).id(1, 772248301951724522L).flags(1);
    entityBuilder.property("name", 9).id(2, 8628017305360367954L);
    entityBuilder.property("rows", 5).id(3, 268631868712541960L);
    entityBuilder.property("cols", 5).id(4, 1313867432358206152L);
    // streamIds is a plain string property of type 9, not a relation, which is why lastRelationId
    // stays 0.
    entityBuilder.property("streamIds", 9).id(5, 2402047597442978888L);
    entityBuilder.entityDone();
  }

  private static void buildEntitySubscription(io.objectbox.ModelBuilder modelBuilder) {
    io.objectbox.ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Subscription");
    entityBuilder.id(3, 2640799003598996269L).lastPropertyId(13, 1210406325892641119L);
    entityBuilder.property("id", 6).id(1, 5994052924593720106L).flags(1);
    entityBuilder.property("purchaseState", 5).id(2, 6554559316052831312L);
    entityBuilder.property("quantity", 5).id(3, 9172438263820946258L);
    // purchaseTime is stored as a long (type 6), the same type as the id.
    entityBuilder.property("purchaseTime", 6).id(4, 7489074256815484148L);
    entityBuilder.property("obfuscatedAccountId", 9).id(5, 4533058995771380445L);
    entityBuilder.property("obfuscatedProfileId", 9).id(6, 1300736842228445286L);
    // flags(2), ObjectBox's non-primitive-type flag, is set on these five string properties only.
    entityBuilder.property("orderId", 9).id(7, 3162059638240676008L).flags(2);
    entityBuilder.property("packageName", 9).id(8, 3389935885522178601L).flags(2);
    entityBuilder.property("productId", 9).id(9, 1835008277095840000L).flags(2);
    entityBuilder.property("purchaseToken", 9).id(10, 5803812810238352816L).flags(2);
    entityBuilder.property("signature", 9).id(11, 1499572767834359971L).flags(2);
    entityBuilder.property("acknowledged", 1).id(12, 849339854412595018L);
    entityBuilder.property("autoRenewing", 1).id(13, 1210406325892641119L);
    entityBuilder.entityDone();
  }
}
