// Stand-in for the host (Minecraft 1.21.1): the client (headless: options, screens, HUD, renderers, the local player)
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    /** The main render target follows the window's framebuffer size. */
    private final Window window = new Window(854, 480, (width, height) -> {
        mainRenderTarget.width = width;
        mainRenderTarget.height = height;
    });
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final SoundManager soundManager = new SoundManager();
    private final Tutorial tutorial = new Tutorial();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private EntityModelSet entityModels;
    private IntegratedServer singleplayerServer;
    private Entity cameraEntity;
    private float partialTick;
    private final DeltaTracker timer = runsNormally -> partialTick;
    private boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Closes the open screen (its removed() runs) and sizes and initialises the new one. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return entityRenderDispatcher.getItemRenderer();
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public Overlay getOverlay() {
        return null;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    /** Paused while a pausing screen is open over the integrated server. */
    public boolean isPaused() {
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    /** Queued work runs at the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void stop() {
        running = false;
    }

    // ---- the host's side: start, tick, keys and frame -------------------------------------

    /** What a frame drew under one label: how often the label was drawn and the vertices it wrote. */
    public record Drawn(int calls, int vertices) {}

    /** A rendered frame: calls and vertices per label (renderer, layer, hand, HUD layer, screen), vertices per render type. */
    public record Frame(Map<String, Drawn> drawn, Map<String, Integer> byRenderType) {
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder("frame: " + byRenderType.values().stream().mapToInt(Integer::intValue).sum() + " vertices");
            drawn.forEach((label, d) -> out.append("\n  ").append(label).append(": ").append(d.calls()).append(d.calls() == 1 ? " call, " : " calls, ")
                    .append(d.vertices()).append(" vertices"));
            return out.append("\n  by render type: ").append(byRenderType).toString();
        }
    }

    private final Set<InputConstants.Key> tapped = new LinkedHashSet<>();

    public void start(IntegratedServer server, EntityModelSet models) {
        singleplayerServer = server;
        entityModels = models;
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /**
     * One client tick in vanilla's order: the server's entity packets and payloads, queued work, ClientTickEvent.Pre,
     * the open screen, the crosshair target, the key mappings (no screen open), the movement input, the level's
     * entities, ClientTickEvent.Post. Then the player's input, look and own change of motion go to its server copy
     * (players move on the server here), and keys that were only tapped come up.
     */
    public void tick() {
        if (level != null) level.receiveEntities();
        NetworkRegistry.receive(PacketFlow.CLIENTBOUND);
        runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        Vec3 motion = null;
        if (level != null && player != null) {
            pick();
            if (screen == null) handleKeybinds();
            readInput();
            level.tickEntities();
            motion = player.getDeltaMovement();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (motion != null) sendMovement(motion);
        for (InputConstants.Key key : tapped) release(key);
        tapped.clear();
    }

    /** The crosshair target: the nearest pickable entity within 3 blocks (5 in creative), else the block within 4.5 (5). */
    private void pick() {
        Entity viewer = cameraEntity != null ? cameraEntity : player;
        double blockReach = player.isCreative() ? 5.0 : 4.5, entityReach = player.isCreative() ? 5.0 : 3.0;
        Vec3 eye = viewer.getEyePosition(), look = viewer.getViewVector(1.0F), far = eye.add(look.scale(blockReach));
        BlockHitResult block = level.clip(new ClipContext(eye, far, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        double reach = block.getType() == HitResult.Type.MISS ? entityReach : Math.min(entityReach, block.getLocation().distanceTo(eye));
        Vec3 end = eye.add(look.scale(reach));
        Entity target = null;
        Vec3 at = null;
        double best = reach * reach;
        for (Entity e : level.getEntities(viewer, viewer.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable())) {
            Vec3 hit = e.getBoundingBox().contains(eye) ? eye : e.getBoundingBox().clip(eye, end).orElse(null);
            if (hit != null && eye.distanceToSqr(hit) <= best) {
                best = eye.distanceToSqr(hit);
                target = e;
                at = hit;
            }
        }
        hitResult = target != null ? new EntityHitResult(target, at) : block.getType() != HitResult.Type.MISS ? block
                : BlockHitResult.miss(far, Direction.getNearest(look.x, look.y, look.z), BlockPos.containing(far));
    }

    /** Attack and use presses since the last tick; a held use is let go when its key comes up. */
    private void handleKeybinds() {
        ServerPlayer server = NetworkRegistry.serverPlayer.get();
        if (server == null) return;
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) {
                server.releaseUsingItem();
                player.stopUsingItem();
            }
            while (options.keyAttack.consumeClick()) {}
            while (options.keyUse.consumeClick()) {}
            return;
        }
        while (options.keyAttack.consumeClick()) startAttack(server);
        while (options.keyUse.consumeClick()) startUseItem(server);
    }

    /** The attack key: NeoForge's event may take it; else the looked-at entity is attacked on the server, then the arm swings. */
    private void startAttack(ServerPlayer server) {
        var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) {
            if (event.shouldSwingHand()) swing(server, InteractionHand.MAIN_HAND);
            return;
        }
        if (hitResult instanceof EntityHitResult hit) {
            Entity target = server.serverLevel().getEntity(hit.getEntity().getId());
            if (target != null && target != server) server.attack(target);
            player.resetAttackStrengthTicker();
        } else if (hitResult == null || hitResult.getType() == HitResult.Type.MISS) {
            server.resetAttackStrengthTicker();
            player.resetAttackStrengthTicker();
        }
        // a block under the crosshair: the stand-in mines nothing
        swing(server, InteractionHand.MAIN_HAND);
    }

    /** The use key, hand by hand: NeoForge's event may take it; else the held item on the looked-at block, then in the air. */
    private void startUseItem(ServerPlayer server) {
        for (InteractionHand hand : InteractionHand.values()) {
            var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) swing(server, hand);
                return;
            }
            ItemStack stack = server.getItemInHand(hand);
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = server.gameMode.useItemOn(server, server.level(), stack, hand, hit);
                if (result.consumesAction()) {
                    if (result == InteractionResult.SUCCESS) swing(server, hand);
                    return;
                }
                if (result == InteractionResult.FAIL) return;
            }
            if (!stack.isEmpty()) {
                InteractionResult result = server.gameMode.useItem(server, server.level(), stack, hand);
                if (result.consumesAction()) {
                    if (result == InteractionResult.SUCCESS) swing(server, hand);
                    return;
                }
            }
        }
    }

    private void swing(ServerPlayer server, InteractionHand hand) {
        player.swing(hand);
        server.swing(hand);
    }

    /** The keyboard's movement input (sneaking slows it to 0.3), adjusted by MovementInputUpdateEvent; then sprinting. */
    private void readInput() {
        Input input = player.input;
        input.forwardImpulse = (options.keyUp.isDown() ? 1.0F : 0.0F) - (options.keyDown.isDown() ? 1.0F : 0.0F);
        input.leftImpulse = (options.keyLeft.isDown() ? 1.0F : 0.0F) - (options.keyRight.isDown() ? 1.0F : 0.0F);
        input.jumping = options.keyJump.isDown();
        input.shiftKeyDown = options.keyShift.isDown();
        if (input.shiftKeyDown) {
            input.forwardImpulse *= 0.3F;
            input.leftImpulse *= 0.3F;
        }
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, input));
        if (options.keySprint.isDown() && input.forwardImpulse >= 0.8F && !input.shiftKeyDown && !player.isUsingItem()) player.setSprinting(true);
        else if (input.forwardImpulse < 0.8F || player.horizontalCollision) player.setSprinting(false);
        player.setYHeadRot(player.getYRot());
    }

    /** What the movement packets carry to the server: input, look, sneak, sprint, and the client's own change of motion. */
    private void sendMovement(Vec3 mirrored) {
        ServerPlayer server = NetworkRegistry.serverPlayer.get();
        if (server == null) return;
        server.setXxa(player.input.leftImpulse);
        server.setZza(player.input.forwardImpulse);
        server.setJumping(player.input.jumping);
        server.setShiftKeyDown(player.isShiftKeyDown());
        if (server.isSprinting() != player.isSprinting()) server.setSprinting(player.isSprinting());
        server.setYRot(player.getYRot());
        server.setXRot(player.getXRot());
        server.setYHeadRot(player.getYRot());
        if (player.getDeltaMovement() != mirrored) {
            server.setDeltaMovement(player.getDeltaMovement());
            server.hasImpulse = true;
        }
    }

    /** A key mapping by the console's name: vanilla's short names, or a mapping's name or its last part ("throw"); null if none. */
    public KeyMapping key(String name) {
        KeyMapping vanilla = switch (name) {
            case "attack" -> options.keyAttack;
            case "use" -> options.keyUse;
            case "jump" -> options.keyJump;
            case "sneak" -> options.keyShift;
            case "sprint" -> options.keySprint;
            case "forward" -> options.keyUp;
            case "back" -> options.keyDown;
            case "left" -> options.keyLeft;
            case "right" -> options.keyRight;
            default -> null;
        };
        return vanilla != null ? vanilla : KeyMapping.get(name);
    }

    /**
     * The key of a mapping goes down ("press": up again after the next client tick; "hold": until "release") or
     * comes up ("release"), as the keyboard or mouse would: with a screen open a key press goes to the screen.
     */
    public void pressKey(KeyMapping mapping, String mode) {
        InputConstants.Key key = mapping.getKey();
        if (mode.equals("release")) {
            tapped.remove(key);
            release(key);
            return;
        }
        if (screen != null && key.getType() != InputConstants.Type.MOUSE) {
            pressScreenKey(key.getValue());
        } else {
            KeyMapping.click(key);
            KeyMapping.set(key, true);
            if (mode.equals("hold")) tapped.remove(key);
            else tapped.add(key);
        }
        if (key.getType() != InputConstants.Type.MOUSE) NeoForge.EVENT_BUS.post(new InputEvent.Key(key.getValue(), GLFW.GLFW_PRESS));
    }

    private void release(InputConstants.Key key) {
        KeyMapping.set(key, false);
        if (key.getType() != InputConstants.Type.MOUSE) NeoForge.EVENT_BUS.post(new InputEvent.Key(key.getValue(), GLFW.GLFW_RELEASE));
    }

    /** A key press on the open screen: ScreenEvent.KeyPressed.Pre may take it, else the screen handles it. */
    public void pressScreenKey(int keyCode) {
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode)).isCanceled())
            screen.keyPressed(keyCode, 0, 0);
    }

    /** Opens the chat screen, types the line and presses Enter, as a player does. */
    public void typeInChat(String line) {
        ChatScreen chat = new ChatScreen("");
        setScreen(chat);
        chat.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue(line);
        pressScreenKey(GLFW.GLFW_KEY_ENTER);
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    /**
     * Renders one frame with counting buffers: RenderFrameEvent.Pre, the camera (ViewportEvent.ComputeCameraAngles),
     * every entity in view through its renderer (not the camera's own body in first person), the level stage events,
     * the first-person hands, the HUD layers (RenderGuiLayerEvent.Pre may skip one), the open screen
     * (ScreenEvent.Render.Post), RenderFrameEvent.Post.
     */
    public Frame renderFrame(float partialTick) {
        setPartialTick(partialTick);
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        buffers.beginFrame();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        Entity viewer = cameraEntity != null ? cameraEntity : player;
        if (level != null && viewer != null) {
            Camera camera = gameRenderer.getMainCamera();
            camera.setup(viewer, partialTick);
            var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.getYRot(), camera.getXRot(), 0.0F));
            camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
            Matrix4f view = new Matrix4f().rotateZ(angles.getRoll() * Mth.DEG_TO_RAD).rotateX(angles.getPitch() * Mth.DEG_TO_RAD)
                    .rotateY((angles.getYaw() + 180.0F) * Mth.DEG_TO_RAD);
            Matrix4f projection = new Matrix4f().setPerspective(options.fov().get() * Mth.DEG_TO_RAD,
                    (float) window.getScreenWidth() / window.getScreenHeight(), 0.05F, options.renderDistance().get() * 64.0F);
            Vec3 cam = camera.getPosition();
            entityRenderDispatcher.prepare(camera);
            Frustum frustum = new Frustum(view, projection);
            frustum.prepare(cam.x, cam.y, cam.z);
            boolean firstPerson = options.getCameraType().isFirstPerson();
            for (Entity e : level.entitiesForRendering()) {
                if (e == viewer && firstPerson || !entityRenderDispatcher.shouldRender(e, frustum, cam.x, cam.y, cam.z)) continue;
                buffers.push(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " " + entityRenderDispatcher.getRenderer(e).getClass().getSimpleName());
                entityRenderDispatcher.render(e, Mth.lerp(partialTick, e.xOld, e.getX()) - cam.x, Mth.lerp(partialTick, e.yOld, e.getY()) - cam.y,
                        Mth.lerp(partialTick, e.zOld, e.getZ()) - cam.z, Mth.lerp(partialTick, e.yRotO, e.getYRot()), partialTick,
                        new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
                buffers.pop();
            }
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                buffers.push("stage " + stage);
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, view, projection, camera));
                buffers.pop();
            }
            if (firstPerson && viewer == player && !player.isSpectator())
                entityRenderDispatcher.getItemInHandRenderer().renderHandsWithItems(partialTick, new PoseStack(), buffers, player, LightTexture.FULL_BRIGHT);
        }
        GuiGraphics graphics = new GuiGraphics(this, buffers);
        if (!options.hideGui) {
            for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : gui.layers().entrySet()) {
                if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer.getKey())).isCanceled()) continue;
                buffers.push("gui " + layer.getKey());
                layer.getValue().render(graphics, timer);
                buffers.pop();
            }
        }
        if (screen != null) {
            buffers.push("screen " + screen.getClass().getSimpleName());
            screen.render(graphics, -1, -1, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
            buffers.pop();
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        buffers.endFrame();
        Map<String, Drawn> drawn = new LinkedHashMap<>();
        buffers.takeLabels().forEach((label, count) -> drawn.put(label, new Drawn(count[0], count[1])));
        return new Frame(drawn, buffers.takeDrawn());
    }

    public boolean isRunning() {
        return running;
    }
}
