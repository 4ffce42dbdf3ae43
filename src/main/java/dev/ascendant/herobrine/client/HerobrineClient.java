/*
 * Wires up the mod's client side. register attaches mod-bus listeners for entity renderers, model
 * layers, the throw key, client setup, the player-model swap and a posture HUD layer. It also adds
 * game-bus listeners for ticks, chat key presses, GUI layers and living-entity rendering. Throw
 * presses are drained each client tick and forwarded to the server. When Enter submits a chat line
 * whose root is a control command and a live boss is within 64 blocks, normal submission is
 * cancelled and the line is sent as a command attempt for that boss. Only the first register call
 * has any effect.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.client.ArtRocketRenderer;
import dev.ascendant.herobrine.core.client.ClientCombat;
import dev.ascendant.herobrine.core.client.GateBladeRenderer;
import dev.ascendant.herobrine.core.client.JointedArmorModel;
import dev.ascendant.herobrine.core.client.JointedPlayerModel;
import dev.ascendant.herobrine.core.client.LightBeamRenderer;
import dev.ascendant.herobrine.core.client.SkyCrossbowRenderer;
import dev.ascendant.herobrine.core.client.SlashWaveRenderer;
import dev.ascendant.herobrine.core.client.SpiritWeaponRenderer;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.network.ModNetwork;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/** Game-bus client wiring and the small amount of truly client-local control. */
public final class HerobrineClient {
    /**
     * Defaults to V. It is read only through consumeClick in clientTick, so presses made while a
     * screen is open are drained there without sending anything.
     */
    public static final KeyMapping THROW = new KeyMapping("key.herobrine_ascendant.throw",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.herobrine_ascendant");
    /**
     * Roots are matched after isControlCommand strips the slash, lowercases the text and drops any
     * namespace prefix, so entries must be bare lowercase names.
     */
    private static final Set<String> CONTROL_COMMANDS = Set.of("kill", "tp", "teleport",
            "data", "attribute", "effect", "gamemode", "execute", "damage", "function");
    /**
     * Set by the first register call so that repeated calls cannot add every listener twice.
     */
    private static boolean registered;

    private HerobrineClient() {}

    /**
     * Expects the mod event bus; game-bus listeners are attached directly to NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(HerobrineClient::registerRenderers);
        modBus.addListener(HerobrineClient::registerLayers);
        modBus.addListener(HerobrineClient::registerKeys);
        modBus.addListener(HerobrineClient::clientSetup);
        modBus.addListener(HerobrineClient::installJointedModels);
        // The posture bars draw above every other HUD layer.
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAboveAll(HerobrineAscendant.id("posture"), PostureHud::render));
        NeoForge.EVENT_BUS.addListener(HerobrineClient::clientTick);
        NeoForge.EVENT_BUS.addListener(HerobrineClient::keyPressed);
        // Chat is hidden while the command crush screen is open.
        NeoForge.EVENT_BUS.addListener(HerobrineClient::beforeGuiLayer);
        NeoForge.EVENT_BUS.addListener(CommandActorRenderer::captureWorldFrame);
        // Bodies that client effects stand in for are not drawn in-world.
        NeoForge.EVENT_BUS.addListener(HerobrineClient::beforeLiving);
        ClientCombat.register();
        MaskClient.register();
        // These optional listeners depend on enabled() at registration time only, yet clientTick
        // still calls CombatLab.tick and DuelPlaytest.tick every tick regardless.
        if (CombatLab.enabled()) CombatLab.register();
        if (DuelPlaytest.enabled()) DuelPlaytest.register();
        if (ItemPreview.enabled()) ItemPreview.register();
    }

    /**
     * SPIRIT_WEAPON and MASK_SWORD share one renderer class, each getting its own instance from
     * the factory.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HerobrineAscendant.HEROBRINE.get(), AscendantHerobrineRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.CHALLENGER.get(), ChallengerRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.SLASH_WAVE.get(), SlashWaveRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.LIGHT_BEAM.get(), LightBeamRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.GATE_BLADE.get(), GateBladeRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.SPIRIT_WEAPON.get(), SpiritWeaponRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.MASK_SWORD.get(), SpiritWeaponRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.ART_ROCKET.get(), ArtRocketRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.SKY_CROSSBOW.get(), SkyCrossbowRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.RETURNING_BLADE.get(), ReturningBladeRenderer::new);
        // The Assault Pearl renders as a thrown item.
        event.registerEntityRenderer(HerobrineAscendant.ASSAULT_PEARL.get(),
                context -> new ThrownItemRenderer<>(context, 0.85F, true));
        event.registerEntityRenderer(HerobrineAscendant.RIFT_BLADE.get(), RiftBladeRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.ARSENAL_BLADE.get(), ArsenalBladeRenderer::new);
        event.registerEntityRenderer(HerobrineAscendant.PURSUIT_HOOK.get(), PursuitHookRenderer::new);
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        // Herobrine's fishing rod shows as cast during the hook moves; every
        // other holder keeps the previously registered "cast" property.
        event.enqueueWork(() -> {
            var cast = ResourceLocation.withDefaultNamespace("cast");
            var rod = net.minecraft.world.item.Items.FISHING_ROD;
            // The existing property is captured before registering so the replacement can delegate
            // to it. A fresh rod stack is used only to look it up.
            var previous = net.minecraft.client.renderer.item.ItemProperties
                    .getProperty(new net.minecraft.world.item.ItemStack(rod), cast);
            net.minecraft.client.renderer.item.ItemProperties.register(rod, cast, (stack, level, entity, seed) -> {
                if (entity instanceof dev.ascendant.herobrine.entity.AscendantHerobrine boss
                        && entity.getMainHandItem() == stack) {
                    // peek may return null when the boss has no combat state. Because && binds
                    // tighter than ||, HOOK_PULL counts on any tick but HOOK_CAST only from tick
                    // 6.
                    var c = dev.ascendant.herobrine.core.CombatEngine.peek(boss);
                    if (c != null && (c.move == dev.ascendant.herobrine.core.HerobrinePursuitMoves.HOOK_PULL
                            || c.move == dev.ascendant.herobrine.core.HerobrinePursuitMoves.HOOK_CAST
                            && c.tick >= 6)) {
                        return 1.0F;
                    }
                }
                // Non-boss holders, off-hand rods and other moves fall through here, getting 0
                // when nothing was registered before.
                return previous == null ? 0.0F : previous.call(stack, level, entity, seed);
            });
        });
    }

    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(HerobrineModel.LAYER, HerobrineModel::createLayer);
        event.registerLayerDefinition(HerobrineEyesLayer.LAYER, HerobrineEyesLayer::createLayer);
    }

    /**
     * Puts the jointed model on both player renderers (FirstPersonCombat and ClientCombat read it
     * there) and rebuilds their armour layer on jointed armour, which copyPropertiesTo bends with
     * the body. 0.5 and 1.0 are vanilla's inner and outer armour growth.
     */
    private static void installJointedModels(EntityRenderersEvent.AddLayers event) {
        var context = event.getContext();
        // getSkin can yield a renderer that is not a PlayerRenderer, and those skins are skipped.
        for (PlayerSkin.Model skin : PlayerSkin.Model.values()) {
            if (!(event.getSkin(skin) instanceof PlayerRenderer renderer)) continue;
            boolean slim = skin == PlayerSkin.Model.SLIM;
            // Reflection replaces the private model field, so anything reading the renderer's
            // model afterwards gets the jointed model.
            ObfuscationReflectionHelper.setPrivateValue(LivingEntityRenderer.class, renderer, new JointedPlayerModel(
                    context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), "model");
            List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers =
                    ObfuscationReflectionHelper.getPrivateValue(LivingEntityRenderer.class, renderer, "layers");
            // replaceAll keeps the layer order and every non-armour layer, swapping only armour
            // layers for ones built on jointed armour models.
            layers.replaceAll(layer -> layer instanceof HumanoidArmorLayer ? new HumanoidArmorLayer<>(renderer,
                    new JointedArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR), 0.5f),
                    new JointedArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR), 1.0f),
                    context.getModelManager()) : layer);
        }
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(THROW);
    }

    /**
     * Effect and test ticks run before throw input is handled.
     */
    private static void clientTick(ClientTickEvent.Post event) {
        ClientFx.tick();
        CombatLab.tick();
        DuelPlaytest.tick();
        Minecraft mc = Minecraft.getInstance();
        // Every queued click is consumed each tick, even when none is sent, so presses never pile
        // up for later.
        while (THROW.consumeClick()) {
            if (mc.player != null && mc.screen == null) ModNetwork.sendThrow();
        }
    }

    private static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen chat)) return;
        // Only Enter and keypad Enter submit; other keys pass through untouched.
        if (event.getKeyCode() != GLFW.GLFW_KEY_ENTER && event.getKeyCode() != GLFW.GLFW_KEY_KP_ENTER) return;
        // Reads the first EditBox child, falling back to an empty string, which isControlCommand
        // rejects.
        String command = chat.children().stream().filter(EditBox.class::isInstance)
                .map(EditBox.class::cast).map(EditBox::getValue).findFirst().orElse("").strip();
        if (!isControlCommand(command)) return;
        AscendantHerobrine boss = nearestBoss();
        if (boss == null) return;
        // Cancelled before the pending check, so a control command aimed at a nearby boss never
        // reaches normal chat submission, even when it is dropped below.
        event.setCanceled(true);
        if (ClientFx.hasPendingCommand()) return; // a command is already pending
        // The command is captured for the client effect first, then added to chat history and sent
        // with the boss's entity id.
        ClientFx.captureCommand(chat, command);
        Minecraft.getInstance().gui.getChat().addRecentChat(command);
        ModNetwork.sendCommandAttempt(command, boss.getId());
    }

    static boolean isControlCommand(String command) {
        if (!command.startsWith("/")) return false;
        String root = command.substring(1).split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        int namespace = root.indexOf(':');
        if (namespace >= 0) root = root.substring(namespace + 1);
        return CONTROL_COMMANDS.contains(root);
    }

    /** Hides the chat layer while the command crush screen is open. */
    private static void beforeGuiLayer(net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre event) {
        if (Minecraft.getInstance().screen instanceof CommandCrushScreen
                && event.getName().equals(VanillaGuiLayers.CHAT))
            event.setCanceled(true);
    }

    /** Skips rendering of entities whose world body the client effects hide. */
    private static void beforeLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (ClientFx.hidesWorldBody(event.getEntity())) event.setCanceled(true);
    }

    /** The nearest live boss within 64 blocks of the player, if any. */
    public static AscendantHerobrine nearestBoss() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        return mc.level.getEntitiesOfClass(AscendantHerobrine.class,
                        mc.player.getBoundingBox().inflate(64.0),
                        boss -> boss.isAlive() && boss.distanceToSqr(mc.player) <= 64 * 64)
                .stream().min(Comparator.comparingDouble(boss -> boss.distanceToSqr(mc.player)))
                .orElse(null);
    }
}
