/*
 * Replaces the chat screen with a 60-tick animation in which the boss actor takes the typed
 * command as a panel and presses it flat (variant 6), grips and shatters it (variant 7), or
 * slashes it (any other variant, which becomes 1). Each tick advances age, plays the contact
 * sounds and closes once time runs out or the actor stops being valid. Each render blends age with
 * partialTick, shows the chat screen until time 14, then draws a variant panel around the actor
 * frame. Panel motion is aimed at actor frames sampled at fixed times (28, 32, 34, 36), so the
 * panel meets the palms or the sword tip. Both onClose and removed set finished, which stops
 * rendering and ends hidesWorldBody.
 */
package dev.ascendant.herobrine.client;

import com.mojang.math.Axis;

import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

final class CommandCrushScreen extends Screen {
    /**
     * Total length in ticks; render clamps its time to this value and tick closes the screen when
     * age reaches it.
     */
    private static final int DURATION = 60;
    /**
     * Tick at which the variant 7 panel breaks into shards; the screen shake lasts the 6 ticks
     * that follow.
     */
    private static final int SHATTER = 34;
    /**
     * Depth used for shards, cracks and the gripped panel, well above the 100 of default panels.
     */
    private static final float FRONT = 460f;
    private final ChatScreen source;
    private final String command;
    private final AscendantHerobrine boss;
    private final ClientLevel level;
    private final int variant;
    private final CommandActorRenderer actor;
    private int age;
    private boolean finished;

    CommandCrushScreen(ChatScreen source, String command, AscendantHerobrine boss, int variant) {
        super(Component.empty());
        this.source = source;
        // A blank command falls back to the text of the first EditBox in the chat screen, or to ""
        // if it has none.
        this.command = command.isBlank()
                ? source.children().stream()
                    .filter(EditBox.class::isInstance)
                    .map(EditBox.class::cast)
                    .map(EditBox::getValue)
                    .findFirst()
                    .orElse("")
                : command;
        this.boss = boss;
        // The cast assumes the boss lives in a client level; any other level type throws here.
        this.level = (ClientLevel) boss.level();
        // Only 6 and 7 are kept; every other value, such as 3, becomes the slash variant 1.
        this.variant = variant == 6 || variant == 7 ? variant : 1;
        this.actor = new CommandActorRenderer(boss, this.variant);
    }

    int variant() { return variant; }
    int animationAge() { return age; }
    int bossId() { return boss.getId(); }

    /**
     * True only for the boss itself, and only while the animation is running and the actor is
     * still valid.
     */
    boolean hidesWorldBody(Entity entity) {
        return !finished && age < DURATION && entity == boss && validActor();
    }

    /**
     * Valid means the client is still in the same level with a player, and the boss is alive, not
     * removed and still registered under its id.
     */
    private boolean validActor() {
        return minecraft != null
                && minecraft.level == level
                && minecraft.player != null
                && boss.isAlive()
                && !boss.isRemoved()
                && level.getEntity(boss.getId()) == boss;
    }

    @Override
    protected void init() {
        // The chat screen is drawn directly for the first 14 ticks, so it is laid out to the
        // current size here.
        if (minecraft != null) source.resize(minecraft, width, height);
    }

    @Override
    public void tick() {
        // Checked before age advances, so a lost boss or level change closes the screen at once.
        if (!validActor()) {
            onClose();
            return;
        }
        age++;
        // Contact sound at tick 28: a sweep for the slash (volume 0.85, pitch 0.7), otherwise an
        // anvil at volume 0.55 with pitch 0.5 for the grip and 0.6 for the press.
        if (age == 28 && minecraft.player != null) {
            minecraft.player.playSound(variant == 1
                    ? SoundEvents.PLAYER_ATTACK_SWEEP
                    : SoundEvents.ANVIL_LAND,
                    variant == 1 ? 0.85F : 0.55F,
                    variant == 1 ? 0.7F : variant == 7 ? 0.5F : 0.6F);
        }
        if (age == SHATTER && variant == 7 && minecraft.player != null) {
            minecraft.player.playSound(SoundEvents.GLASS_BREAK, 1.0F, 0.75F);
        }
        if (age >= DURATION) onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!validActor() || finished) return;
        // Fractional tick time: age 10 with partialTick 0.4 gives 10.4, capped at 60.
        float time = Mth.clamp(age + partialTick, 0f, DURATION);
        CommandActorRenderer.Frame frame = actor.frame(time, width, height);
        // Shake applies only to variant 7 and falls linearly from 2.6 pixels to 0 over 6 ticks; at
        // time 37 it is (1 - 3/6) * 2.6 = 1.3.
        float shake = variant == 7 && time >= SHATTER && time < SHATTER + 6
                ? (1f - (time - SHATTER) / 6f) * 2.6f : 0f;
        graphics.pose().pushPose();
        if (shake > 0f) {
            graphics.pose().translate(
                    (float) Math.sin(time * 37f) * shake,
                    (float) Math.cos(time * 41f) * shake, 0f);
        }
        if (time < 14f) {
            // Off-screen mouse coordinates keep hover highlights off.
            source.render(graphics, -1000, -1000, partialTick);
        } else if (variant == 6) {
            renderPressPanel(graphics, time, frame);
        } else if (variant == 7) {
            // The grip panel is drawn before the actor until time 28 and after it from then on, so
            // once held it sits over the hand.
            if (time < 28f) renderGripPanel(graphics, time, frame);
        } else {
            renderSlashPanel(graphics, time, frame);
        }
        actor.render(graphics, frame);
        if (variant == 7 && time >= 28f) {
            renderGripPanel(graphics, time, frame);
        }
        graphics.pose().popPose();
    }

    /**
     * The panel rises from the bottom to the right palm's tick-28 pose over ticks 14 to 28,
     * narrows and flattens under squeeze over ticks 28 to 34, and is replaced by shards from
     * SHATTER on.
     */
    private void renderGripPanel(GuiGraphics graphics, float time, CommandActorRenderer.Frame frame) {
        if (time >= SHATTER) { renderShards(graphics, time - SHATTER); return; }
        CommandActorRenderer.Frame grip = actor.frame(28, width, height);
        float lift = smooth(Mth.clamp((time - 14) / 14f, 0f, 1f));
        float squeeze = smooth(Mth.clamp((time - 28) / 6f, 0f, 1f));
        // Before contact the panel is aimed at a frozen tick-28 frame; after contact it follows
        // the live palm.
        float x = time < 28 ? Mth.lerp(lift, width / 2f, grip.rightPalm().x) : frame.rightPalm().x;
        float y = time < 28 ? Mth.lerp(lift, height - 8f, grip.rightPalm().y) : frame.rightPalm().y;
        // With width 400 the panel goes from 396 to 120 pixels while lifting, then to 54 at full
        // squeeze.
        float panelWidth = Mth.lerp(lift, width - 4f, width * 0.30f) * (1f - squeeze * 0.55f);
        float shudder = squeeze * 1.4f * (float) Math.sin(time * 5.1f);
        float z = time >= 28 ? FRONT : 100f;
        drawPanel(graphics, x + shudder, y, panelWidth, 1f - squeeze * 0.30f, 0f, 1f, true, z);
        if (squeeze > 0f) {
            // Seeded from the command hash, so each frame redraws the same cracks instead of new
            // random ones; the shards use a different seed offset.
            Random random = new Random(command.hashCode() * 31L + 7L);
            for (int i = 0; i < 6; i++) {
                float angle = (float) (random.nextFloat() * Math.PI * 2.0);
                float radius = (0.25f + random.nextFloat() * 0.5f) * panelWidth * squeeze;
                float mx = x + (float) Math.cos(angle) * radius * 0.5f + (random.nextFloat() - 0.5f) * 8f;
                // Vertical spread is scaled down (0.12 to the bend, 0.25 to the end), so the
                // cracks stay along the flat panel.
                float my = y + (float) Math.sin(angle) * radius * 0.12f;
                // Each crack bends once at a jittered midpoint.
                line(graphics, x, y, mx, my,
                        0xe0ffffff, 0.5f, FRONT + 5);
                line(graphics, mx, my,
                        x + (float) Math.cos(angle) * radius,
                        y + (float) Math.sin(angle) * radius * 0.25f,
                        0xb0ffffff, 0.5f, FRONT + 5);
            }
        }
    }

    /**
     * age here counts ticks since SHATTER; nothing is drawn after 18 of them, and every piece
     * starts from the palm position frozen at SHATTER.
     */
    private void renderShards(GuiGraphics graphics, float age) {
        if (minecraft == null || age > 18f) return;
        Vector3f origin = actor.frame(SHATTER, width, height).rightPalm();
        // Fully opaque until 8 ticks after the break, then eased to 0 at 18.
        float fade = 1f - smooth(Mth.clamp((age - 8f) / 10f, 0f, 1f));
        // A fixed seed replays the same draws every frame, so each shard keeps its path; adding or
        // reordering draws changes every later shard and glyph.
        Random random = new Random(command.hashCode() * 31L + 11L);
        float panelWidth = width * 0.30f;
        float scale = 0.45f;
        for (int i = 0; i < 36; i++) {
            float px = (random.nextFloat() - 0.5f) * panelWidth * scale;
            float py = (random.nextFloat() - 0.5f) * 7f;
            // Aiming from a point 2 pixels below the centre tilts most shards upward, and vy adds
            // a further upward kick.
            float angle = (float) Math.atan2(py - 2f, px);
            float speed = 1.4f + random.nextFloat() * 4.2f;
            float vx = (float) Math.cos(angle) * speed;
            float vy = (float) Math.sin(angle) * speed - 1.3f;
            float w = 4f + random.nextFloat() * 16f;
            float h = 3f + random.nextFloat() * 8f;
            float rotation = (random.nextFloat() - 0.5f) * 0.5f;
            // Position is start plus velocity times age plus 0.16 * age² of fall; vy = -3 at age
            // 10 gives -30 + 16 = -14.
            piece(graphics, origin.x + px + vx * age,
                    origin.y + py + vy * age + 0.16f * age * age,
                    rotation * age, fade, w, h, null);
        }
        // Glyph text is clipped to twice the shrunken panel width, and never less than 20 pixels.
        String visible = minecraft.font.plainSubstrByWidth(command,
                (int) Math.max(20f, panelWidth * scale * 2f));
        float cursor = -minecraft.font.width(visible) / 2f;
        for (int i = 0; i < visible.length(); i++) {
            char value = visible.charAt(i);
            float px = cursor * 0.55f;
            float glyph = minecraft.font.width(String.valueOf(value));
            cursor += glyph;
            // Spaces still advance the cursor but spawn no piece and take no random draws.
            if (value == ' ') continue;
            // The fixed -2 makes each glyph fly up and outward on its own side of the centre.
            float angle = (float) Math.atan2(-2.0, px);
            float speed = 0.9f + random.nextFloat() * 2.4f;
            float vx = (float) Math.cos(angle) * speed + (random.nextFloat() - 0.5f) * 1.0f;
            float vy = (float) Math.sin(angle) * speed - 1.6f;
            piece(graphics, origin.x + px + vx * age,
                    origin.y + vy * age + 0.20f * age * age,
                    (random.nextFloat() - 0.5f) * 0.7f * age, fade, glyph, 8f,
                    String.valueOf(value));
        }
        // A 10-spoke burst shows for the first 4 ticks; the inner radius grows 8 pixels per tick
        // while the spokes shorten.
        if (age < 4f) {
            for (int i = 0; i < 10; i++) {
                float a = (float) (Math.PI * 2.0 * i / 10.0 + 0.3f);
                float r1 = 6f + age * 8f;
                float r2 = r1 + 20f - age * 3f;
                line(graphics, origin.x + (float) Math.cos(a) * r1,
                        origin.y + (float) Math.sin(a) * r1,
                        origin.x + (float) Math.cos(a) * r2,
                        origin.y + (float) Math.sin(a) * r2,
                        0xf0ffffff, 0.7f, FRONT + 5);
            }
        }
    }

    /**
     * With no glyph it draws a dark slab with a light top edge; with a glyph it draws that
     * character at 1.5× scale.
     */
    private void piece(GuiGraphics graphics, float x, float y, float angle,
            float opacity, float width, float height, String glyph) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, FRONT);
        graphics.pose().mulPose(Axis.ZP.rotation(angle));
        if (glyph == null) {
            graphics.fill(-Math.round(width / 2f), -Math.round(height / 2f),
                    Math.round(width / 2f), Math.round(height / 2f),
                    (Mth.clamp((int) (200f * opacity), 0, 255) << 24) | 0x101010);
            graphics.fill(-Math.round(width / 2f), -Math.round(height / 2f),
                    Math.round(width / 2f), -Math.round(height / 2f) + 1,
                    (Mth.clamp((int) (150f * opacity), 0, 255) << 24) | 0xffffff);
        } else {
            graphics.pose().scale(1.5F, 1.5F, 1f);
            graphics.drawString(minecraft.font, glyph,
                    -Math.round(width / 2f), -4,
                    (Mth.clamp((int) (255f * opacity), 0, 255) << 24) | 0xffffff, false);
        }
        graphics.pose().popPose();
    }

    /**
     * Lift over ticks 14 to 28, press over 28 to 38, fade on release over 38 to 45; nothing is
     * drawn from 45 on.
     */
    private void renderPressPanel(GuiGraphics graphics, float time, CommandActorRenderer.Frame frame) {
        if (time >= 45) return;
        // The panel lifts toward the palms' contact pose, then follows the
        // live palms while it is pressed flat.
        CommandActorRenderer.Frame contact = actor.frame(28, width, height);
        float lift = smooth(Mth.clamp((time - 14) / 14f, 0f, 1f));
        float press = smooth(Mth.clamp((time - 28) / 10f, 0f, 1f));
        float release = smooth(Mth.clamp((time - 38) / 7f, 0f, 1f));
        // The vertical scale falls from 1 to 0.015 as the press completes.
        float compression = 1f - press * 0.985f;
        float frameX = (frame.leftPalm().x + frame.rightPalm().x) * 0.5f;
        float frameY = (frame.leftPalm().y + frame.rightPalm().y) * 0.5f;
        float contactX = (contact.leftPalm().x + contact.rightPalm().x) * 0.5f;
        float contactY = (contact.leftPalm().y + contact.rightPalm().y) * 0.5f;
        float x = time < 28 ? Mth.lerp(lift, width / 2f, contactX) : frameX;
        float y = time < 28 ? Mth.lerp(lift, height - 14f, contactY) : frameY;
        // This local width shadows the screen width, which is read as this.width.
        float width = Mth.lerp(lift, this.width - 4f, this.width * 0.80f);
        width *= 1f - press * 0.12f;
        float alpha = 1f - release;
        // Offset by the squashed half-height so the panel's top edge stays
        // at the palms.
        drawPanel(graphics, x, y + 7f * compression, width, compression, 0f, alpha, true);
        if (time >= 28 && time <= 38) {
            // sin(press * π) is 0 at both ends of the press and peaks at its midpoint.
            float force = (float) Math.sin(press * Math.PI);
            contactRipple(graphics, frame.leftPalm(), force);
            contactRipple(graphics, frame.rightPalm(), force);
        }
    }

    /**
     * Lift over ticks 14 to 28, cut over 28 to 36, fade over 36 to 45; nothing is drawn from 45
     * on.
     */
    private void renderSlashPanel(GuiGraphics graphics, float time, CommandActorRenderer.Frame frame) {
        if (time >= 45) return;
        // The panel tilts along the sword tip's sweep between the sampled
        // frames so the cut runs through it.
        CommandActorRenderer.Frame guide0 = actor.frame(28, width, height);
        CommandActorRenderer.Frame guide1 = actor.frame(32, width, height);
        CommandActorRenderer.Frame guide2 = actor.frame(36, width, height);
        float lift = smooth(Mth.clamp((time - 14) / 14f, 0f, 1f));
        float cut = smooth(Mth.clamp((time - 28) / 8f, 0f, 1f));
        float release = smooth(Mth.clamp((time - 36) / 9f, 0f, 1f));
        float angle = (float) Math.atan2(guide2.swordTip().y - guide0.swordTip().y,
                guide2.swordTip().x - guide0.swordTip().x);
        // Folding the angle into [-π/2, π/2] keeps the panel from turning upside down: 2.8 becomes
        // about -0.34.
        if (angle > Math.PI / 2.0) angle -= (float) Math.PI;
        if (angle < -Math.PI / 2.0) angle += (float) Math.PI;
        float x = Mth.lerp(lift, width / 2f, guide1.swordTip().x);
        float y = Mth.lerp(lift, height - 8f, guide1.swordTip().y);
        float width = Mth.lerp(lift, this.width - 4f, this.width * 0.78f);
        float alpha = (1f - release) * 1f;
        // The whole panel fades as cut grows, while two 7-pixel halves part by up to 13 pixels
        // above and below the cut line.
        if (cut < 1f) drawPanel(graphics, x, y, width, 1f, angle * lift, alpha * (1f - cut), true);
        if (cut > 0f) {
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 120f);
            graphics.pose().mulPose(Axis.ZP.rotation(angle));
            int color = Mth.clamp((int) (190f * cut * alpha), 0, 255) << 24;
            int half = Math.round(width / 2f);
            int offset = Math.round(cut * 13f);
            graphics.fill(-half, -7 - offset, half, -offset, color);
            graphics.fill(-half, offset, half, 7 + offset, color);
            graphics.pose().popPose();
        }
        // Trail of 12 segments sampled from tick 28 to the current time, capped at 36.
        if (time >= 28 && time <= 38) {
            float limit = Math.min(time, 36f);
            Vector3f last = guide0.swordTip();
            for (int i = 1; i <= 12; i++) {
                float t = i / 12f;
                float sample = Mth.lerp(t, 28f, limit);
                Vector3f point = actor.frame(sample, this.width, height).swordTip();
                line(graphics, last.x, last.y, point.x, point.y, 0xcde9ffff, 0.7f);
                last = point;
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, float x, float y, float width,
            float scaleY, float angle, float opacity, boolean text) {
        drawPanel(graphics, x, y, width, scaleY, angle, opacity, text, 100f);
    }

    /**
     * Builds a 14-pixel-tall bar as wide as the screen minus 4, then scales it on x to the
     * requested width, so text squeezes with it; Math.max keeps the divisor at least 1 on tiny
     * screens.
     */
    private void drawPanel(GuiGraphics graphics, float x, float y, float width,
            float scaleY, float angle, float opacity, boolean text, float z) {
        // Near-invisible panels are skipped altogether.
        if (minecraft == null || opacity <= 0.01f) return;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, z);
        graphics.pose().mulPose(Axis.ZP.rotation(angle));
        graphics.pose().scale(width / Math.max(1f, this.width - 4f), scaleY, 1f);
        int half = (this.width - 4) / 2;
        int alpha = Mth.clamp((int) (180f * opacity), 0, 255) << 24;
        graphics.fill(-half, -7, half, 7, alpha);
        if (text) {
            // Text is clipped to the screen width minus 12 before the scale is applied.
            String visible = minecraft.font.plainSubstrByWidth(command, this.width - 12);
            int textAlpha = Mth.clamp((int) (255f * opacity), 0, 255) << 24;
            graphics.drawString(minecraft.font, visible, -half + 2, -4,
                    textAlpha | 0xffffff, false);
        }
        graphics.pose().popPose();
    }

    /**
     * Draws a 12-pixel horizontal flash just below a palm, with alpha scaled by force.
     */
    private static void contactRipple(GuiGraphics graphics, Vector3f point, float force) {
        int alpha = Mth.clamp((int) (180f * force), 0, 255) << 24;
        line(graphics, point.x - 6f, point.y + 1f,
                point.x + 6f, point.y + 1f, alpha | 0xcbffff, 0.6f);
    }

    private static void line(GuiGraphics graphics, float x1, float y1,
            float x2, float y2, int color, float thickness) {
        line(graphics, x1, y1, x2, y2, color, thickness, 390f);
    }

    /**
     * Draws a 2-unit-tall fill rotated along the segment and scaled on y by thickness, so 0.7
     * gives 1.4 pixels; segments shorter than 0.01 are skipped.
     */
    private static void line(GuiGraphics graphics, float x1, float y1,
            float x2, float y2, int color, float thickness, float z) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 0.01f) return;
        graphics.pose().pushPose();
        graphics.pose().translate(x1, y1, z);
        graphics.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        graphics.pose().scale(1f, thickness, 1f);
        graphics.fill(0, -1, Math.max(1, (int) Math.ceil(length)), 1, color);
        graphics.pose().popPose();
    }

    /**
     * The current screen is cleared only if it is still this one, so a screen opened meanwhile
     * stays open.
     */
    @Override public void onClose() {
        finished = true;
        if (minecraft != null && minecraft.screen == this) {
            minecraft.setScreen(null);
        }
    }

    /**
     * Replacement by another screen also ends the animation, so hidesWorldBody stops hiding the
     * boss.
     */
    @Override public void removed() { finished = true; }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Smoothstep easing: 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    private static float smooth(float t) { return t * t * (3f - 2f * t); }
}
