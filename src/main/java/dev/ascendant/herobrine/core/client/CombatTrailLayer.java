/*
 * Draws fading quad ribbons behind a weapon blade while a combat move plays on a humanoid model.
 * Each render call samples the blade's root and tip in world space from the held item's
 * transforms. Samples go into a per-entity Trail in a shared weak map; the trail is reset when the
 * move, position or time jumps, and old samples age out after a lifetime that depends on the
 * style. The remaining samples are turned back into the layer's local space and drawn as plain,
 * breathing-style or flame quads. bladeTravel reads the same map to report the latest tip
 * displacement.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Fading, additive weapon trails drawn behind combat swings. */
public final class CombatTrailLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Root and tip are world positions; time is on the tickCount-plus-partial-tick clock that
     * render uses.
     */
    private record Sample(Vec3 root, Vec3 tip, float time) { }
    /**
     * Visual style picked from the move id by breath(); NONE uses the plain two-tone ribbon drawn
     * through vertex().
     */
    private enum Breath { NONE, SUN, THUNDER, WATER, MIRAGE, CALM, FLAME, HINOKAMI }

    /**
     * Per-entity trail state. The observed fields hold the combatant's state from the previous
     * frame and feed next frame's link and reset tests; probe serves only the hinokami motion
     * test.
     */
    private static final class Trail {
        final Deque<Sample> samples = new ArrayDeque<>();
        int key = -1;
        float last = -100;
        Vec3 at = Vec3.ZERO;
        boolean water, three, battou;
        Breath breath = Breath.NONE;
        Move observedMove;
        float observedChanged = -100, seen = -100;
        int observedTick;
        Sample probe;
        Vec3 probePosition = Vec3.ZERO, rawPosition = Vec3.ZERO;
    }

    /**
     * Static, so every layer instance shares it; weak keys let an entry go once its entity is no
     * longer referenced elsewhere.
     */
    private static final Map<LivingEntity, Trail> TRAILS = new WeakHashMap<>();
    /**
     * Default sample lifetime in ticks for styles without their own value in render.
     */
    private static final float LIFE = 2.5f;
    /**
     * Returns the tip displacement between the two newest samples. It returns null when there are
     * fewer than two samples, when the newest is more than 3 ticks behind tickCount, when the
     * times do not increase, or when the move is under about 0.003 blocks (squared length 1e-5).
     * For example, tips at x=0 and x=0.2 give (0.2,0,0).
     */
    static Vec3 bladeTravel(LivingEntity e) {
    Trail t = TRAILS.get(e);
    if (t==null||t.samples.size()<2) return null; var it=t.samples.descendingIterator(); Sample newest=it.next(), previous=it.next();
    if (e.tickCount-newest.time>3||newest.time<=previous.time) return null; Vec3 v=newest.tip.subtract(previous.tip); return v.lengthSqr()>1e-5?v:null;
}

public CombatTrailLayer(RenderLayerParent<T, M> p) { super(p); }

    @Override public void render(PoseStack s, MultiBufferSource bs, int l,
                                 T e, float walk, float speed, float p, float age, float yaw, float pitch) {
        // The combat lab's clean frame draws no trails.
        if (Boolean.getBoolean("herobrine.combatlab")
            && Boolean.getBoolean("herobrine.combatlab.clean")) return;

        Combatant c = CombatEngine.peek(e);
        Trail t = TRAILS.get(e);
    // With no move running, an existing trail is still drawn so it can fade out; without one there
    // is nothing to do.
    if (c==null || c.move==null) { if (t==null) return; }
    // Dropping the entry on invisibility means an old trail cannot show up again later.
    if (e.isInvisible()) { TRAILS.remove(e); return; }
        float now = e.tickCount + p;
        Vec3 center = CombatFootwork.renderOrigin(e,p);
        // localT undoes the facing and scale of the rig's model matrix, so samples stored in world
        // space stay fixed in the world as the entity turns or moves.
        float facing = CombatFootwork.renderFacing(e,p); Matrix4f model = Rig.modelMatrix(facing, CombatEngine.build(e).scale()*e.getScale()); Matrix4f localT = new Matrix4f(model).invert();
        // Id prefixes pick the style flags. glisten covers supported footwork moves from tick 0 to
        // cancelFrom: attacks, and gestures other than _load and _finish, with _recover gestures
        // only up to tick 3.
        Move m = c==null ? null : c.move; boolean water = m!=null && m.id.startsWith("hb_anime_water"),
            three = m!=null && m.id.startsWith("hb_three_"), hWheel = m!=null&&m.id.startsWith("hb_kimetsu_hinokami_"), glide=CombatFootwork.supports(m),
            glisten = glide && c.tick>=0&&c.tick<=m.cancelFrom && (m.kind==Move.Kind.ATTACK ||
                    m.kind==Move.Kind.GESTURE && !m.id.endsWith("_load") && !m.id.endsWith("_finish") &&
                    (!m.id.endsWith("_recover") || c.tick<=3));
        // Samples are taken only for weapon strikes with a weapon in hand and no Arts entry,
        // inside one of the windows. For example, an attack with hitFrom 5 and hitTo 8 samples
        // from tick 4 to tick 9.
        boolean active = m!=null && Arts.of(m)==null && m.striker==Striker.WEAPON &&
            !CombatEngine.weaponForMove(e,m).isEmpty() &&
            (glisten ||
            (water && c.tick>=1 && c.tick<=m.cancelFrom) ||
            (three && m.kind==Move.Kind.GESTURE && c.tick>=3 && c.tick<=15) ||
            (m.kind==Move.Kind.ATTACK && c.tick>=m.hitFrom-1 && c.tick<=m.hitTo+1));
        if (active) {
            if (t==null){ t=new Trail(); TRAILS.put(e,t); }
            // A linked move continues the existing trail across a combo: a new connected footwork
            // move at tick 2 or earlier, after the previous move reached within 2 ticks of its
            // cancelFrom, with the last frame and the last sample both under 1.5 ticks old.
            Sample previousSample=t.samples.peekLast(); boolean linked=glide&&t.observedMove!=m&&
                CombatFootwork.connected(t.observedMove,m)&&c.tick<=2&&
                t.observedTick>=t.observedMove.cancelFrom-2&&now>=t.seen&&now-t.seen<=1.5f&&
                previousSample!=null&&now-previousSample.time<=1.5f;
            t.water=water; t.three=three;
            // The key packs the move's netId with changedAt modulo 64, so a restart of the same
            // move counts as new. For example, netId 3 and changedAt 130 give 192+2=194.
            t.breath=breath(m.id); t.battou=m.id.startsWith("hb_battou_"); int key=m.netId()*64+(int)(c.changedAt%64);
    // For footwork moves, a different move, a restart, or the tick falling back by more than one
    // starts a new series.
    boolean series=glide&&(t.observedMove!=m||t.observedChanged!=c.changedAt||c.tick<t.observedTick-1);
    // The trail is cleared on a new key or series that is not linked, on a jump of the center over
    // 2 blocks (squared 4), or when time runs backwards. Footwork moves also clear after a gap
    // over 1.5 ticks or a raw position jump over 2 blocks.
    if (((t.key!=key||series)&&!linked)||center.distanceToSqr(t.at)>4||now<t.last||(glide&&(now-t.seen>1.5f||e.position().distanceToSqr(t.rawPosition)>4))){t.samples.clear();t.probe=null;}
    t.key=key;
            // Nothing is sampled during hitstop, and at most one sample is taken per 0.1 tick, so
            // high frame rates do not stack near-duplicate samples.
            if (c.hitstop==0 && now-t.last>=0.1f) {
                Sample sample=blade(e,m,center,model,now); Sample last=t.samples.peekLast();
                // For hinokami, slip is the tip's travel minus the body's travel since the probe.
                // A sample is added only when slip per tick exceeds 0.045 blocks (0.002025 =
                // 0.045²), or when the trail is empty. The probe advances with every sample,
                // whether it was added or not.
                if(hWheel){if(sample!=null){float dt=t.probe==null?0:now-t.probe.time;Vec3 slip=t.probe==null?Vec3.ZERO:sample.tip.subtract(t.probe.tip).subtract(center.subtract(t.probePosition));
                        if(last==null||(dt>0&&dt<=1.5f&&slip.lengthSqr()>0.002025f*dt*dt))t.samples.addLast(sample);t.probe=sample;t.probePosition=center;}}
                else if(sample!=null&&(last==null||sample.root.distanceToSqr(last.root)>1e-5||sample.tip.distanceToSqr(last.tip)>1e-5))t.samples.addLast(sample);
                // The oldest samples are dropped beyond 64 for hinokami and 40 otherwise.
                t.last=now; while(t.samples.size()>(hWheel?64:40))t.samples.removeFirst();
            }
        }
        if (t==null) return;
        // Updated even when inactive, so next frame's link and reset tests compare against this
        // frame.
        t.at=center; t.observedMove=m; t.observedChanged=c==null? -100 : c.changedAt; t.observedTick=c==null? -1 : c.tick; t.seen=now; t.rawPosition=e.position();
        // Lifetime in ticks; styles with no entry fall back to water 4, battou 4.5 or LIFE.
        float life = switch(t.breath){case SUN,FLAME->4.8f;case THUNDER->2.2f;case WATER->5.5f;case MIRAGE->4.0f;case CALM->1.8f;case HINOKAMI->6.5f;default->t.water?4:t.battou?4.5f:LIFE;};
        while (!t.samples.isEmpty() && now-t.samples.peekFirst().time()>life) t.samples.removeFirst();
        // A segment needs two samples. The entry is removed only when it is both inactive and
        // empty.
        if (t.samples.size()<2) { if (!active && t.samples.isEmpty()) TRAILS.remove(e); return; }
        boolean heavy = m != null && m.heavy;
        VertexConsumer out = bs.getBuffer(TrailType.TRAIL);
        // For hinokami, the length of the unit up vector after localT is the inverse model scale;
        // it is used to size the flame offsets. Flame edges are worked out once per frame and
        // indexed by slot in iteration order.
        Matrix4f pose = s.last().pose(); Vector3f heatUpward=t.breath==Breath.HINOKAMI?localT.transformDirection(new Vector3f(0,1,0)):null;float heatScale=heatUpward==null?1:heatUpward.length();if(heatUpward!=null)heatUpward.normalize();Vector3f[] heatOuter=t.breath==Breath.HINOKAMI?flameEdges(t.samples.toArray(Sample[]::new),center,localT,heatScale):null;Sample prev = null; int slot=-1; for (Sample sample : t.samples) {
            slot++;
            if (prev != null) {
                // fade falls linearly from 1 to 0 over life, and the alpha below squares it. At
                // half life, 0.5² × 75 ≈ 18.
                float fade = 1.0f - Mth.clamp((now-sample.time())/life, 0, 1);
                int alpha = (int)(fade*fade*(t.water?165:heavy?95:75));
                Vector3f r0 = local(prev.root, center, localT);
                Vector3f t0 = local(prev.tip, center, localT);
                Vector3f t1 = local(sample.tip, center, localT);
                Vector3f r1 = local(sample.root, center, localT);
                // Hinokami segments draw only between connected samples. tipFlick fires when a
                // segment crosses a third-of-a-tick boundary and rootFlare when it crosses a whole
                // tick, so these accents come at intervals.
                if(t.breath==Breath.HINOKAMI){float gap=sample.time-prev.time;
                    if(flameConnected(prev,sample)){float velocity=(float)sample.tip.distanceTo(prev.tip)/gap;
                        danceRibbon(out,pose,r0,t0,t1,r1,fade,now-sample.time,sample.time,velocity,(int)(sample.time*3)!=(int)(prev.time*3),(int)sample.time!=(int)prev.time,heatUpward,heatScale,heatOuter[slot-1],heatOuter[slot]);}prev=sample;continue;}
                if(t.breath!=Breath.NONE){breathingRibbon(out,pose,r0,t0,t1,r1,fade,sample.time,t.breath);prev=sample;continue;}
                // Root ends are pulled 65% toward the tip (25% for water), and the root vertices
                // get a third of the alpha, so the band fades toward the hilt.
                r0.lerp(t0, t.water?0.25f:0.65f); r1.lerp(t1, t.water?0.25f:0.65f);
                vertex(out,pose,r0,alpha/3,t); vertex(out,pose,t0,alpha,t);
                vertex(out,pose,t1,alpha,t); vertex(out,pose,r1,alpha/3,t);
            }
            prev = sample;
        }
    }
    /**
     * Order matters: within hb_flow_ the thunder keywords are checked first, so an id holding both
     * "thunder" and "tide" maps to THUNDER. Unmatched hb_flow_ ids map to FLAME, non-kimetsu ids
     * to NONE, and unmatched kimetsu ids to SUN.
     */
    private static Breath breath(String id){if(id.startsWith("hb_flow_")){if(id.contains("thunder")||id.contains("thorn")||id.contains("needle"))return Breath.THUNDER;if(id.contains("shadow")||id.contains("swallow")||id.contains("viper"))return Breath.MIRAGE;if(id.contains("tide")||id.contains("river")||id.contains("dragon"))return Breath.WATER;if(id.contains("reed")||id.contains("hinge")||id.contains("loom"))return Breath.CALM;return Breath.FLAME;}if(id.startsWith("hb_flash_quickdraw_")||id.startsWith("hb_flash_needle_"))return Breath.THUNDER;if(id.startsWith("hb_flash_zigzag_")||id.startsWith("hb_flash_wheelback_"))return Breath.MIRAGE;if(id.startsWith("hb_flash_crosscut_")||id.startsWith("hb_flash_falling_star_"))return Breath.FLAME;if(id.startsWith("hb_flash_rising_spiral_"))return Breath.WATER;if(id.startsWith("hb_flash_flowing_counter_"))return Breath.CALM;if(!id.startsWith("hb_kimetsu_"))return Breath.NONE;
        if(id.startsWith("hb_kimetsu_hinokami_"))return Breath.HINOKAMI;if(id.startsWith("hb_kimetsu_thunderclap_")||id.startsWith("hb_kimetsu_sixfold_"))return Breath.THUNDER;if(id.startsWith("hb_kimetsu_water_wheel_")||id.startsWith("hb_kimetsu_flowing_dragon_"))return Breath.WATER;if(id.startsWith("hb_kimetsu_sun_halo_"))return Breath.MIRAGE;if(id.startsWith("hb_kimetsu_dead_calm_"))return Breath.CALM;if(id.startsWith("hb_kimetsu_flame_tiger_")||id.startsWith("hb_kimetsu_rengoku_"))return Breath.FLAME;return Breath.SUN;}
    /**
     * Three bands span the blade: red from 48 to 70%, gold from 70 to 91%, white from 91% to the
     * tip. Intensity maps a speed of 0.05 to 0.70 blocks per tick onto 0 to 1; for example, 0.375
     * gives 0.5.
     */
    private static void danceRibbon(VertexConsumer c,Matrix4f p,Vector3f r0,Vector3f t0,Vector3f t1,Vector3f r1,float k,float phase,float time,float speed,boolean tipFlick,boolean rootFlare,Vector3f up,float scale,Vector3f outer0,Vector3f outer1){
        float intensity=Mth.clamp((speed-0.05f)/0.65f,0,1);float age=k*(0.35f+0.65f*k);int alpha=(int)(age*(165+85*intensity));
        int[] red={255,35+(int)(25*k),5},gold={255,112+(int)(42*intensity),12},white={255,248,207};
        Vector3f ir0=new Vector3f(r0).lerp(t0,0.48f),ir1=new Vector3f(r1).lerp(t1,0.48f),midr0=new Vector3f(r0).lerp(t0,0.70f),midr1=new Vector3f(r1).lerp(t1,0.70f),or0=new Vector3f(r0).lerp(t0,0.91f),or1=new Vector3f(r1).lerp(t1,0.91f);
        quad(c,p,ir0,midr0,midr1,ir1,red,alpha/4,alpha);quad(c,p,midr0,or0,or1,midr1,gold,alpha,alpha);quad(c,p,or0,t0,t1,or1,white,alpha,(int)(age*255));
        // Flame tongues and embers only once the blade moves fast enough.
        Vector3f sweep=new Vector3f(t1).sub(t0),blade=new Vector3f(t0).sub(r0),wake=new Vector3f(t1).sub(r1);
        // Slow segments and zero-length vectors stop here, so normalize is never given a zero
        // vector.
        if(intensity<0.10f||sweep.lengthSquared()<1e-6f||blade.lengthSquared()<1e-6f||wake.lengthSquared()<1e-6f)return;
        sweep.normalize();blade.normalize();wake.normalize();
        // front points against the sweep, across the blade at the newer sample.
        Vector3f front=flameWake(sweep,wake);
        // The flame band runs gold from the tip edge to 57% of the way out, then red fading almost
        // to nothing at the outer flame edge.
        Vector3f b0=new Vector3f(t0).lerp(outer0,0.57f),b1=new Vector3f(t1).lerp(outer1,0.57f);
        quad(c,p,t0,b0,b1,t1,gold,alpha*4/5,alpha*3/4);quad(c,p,b0,outer0,outer1,b1,red,alpha*3/4,alpha/10);
        if(tipFlick){Vector3f d=new Vector3f(t0).lerp(t1,.5f);float n=scale*(0.23f+0.18f*intensity);flameCurl(c,p,d,wake,front,n,.055f+.012f*(float)Math.sin(time*3.7f),alpha,gold,white);}
        if(rootFlare&&intensity>.35f){Vector3f d=new Vector3f(t1).fma(0.08f*scale,wake);flameCurl(c,p,d,wake,front,scale*(.18f+intensity*.09f),-.044f,alpha*2/3,red,gold);
            // Two ember filaments drift forward and upward as the segment ages (phase).
            for(int i=0;i<2;i++){float flow=.04f+phase*(.025f+.007f*i);Vector3f dd=new Vector3f(t1).fma(scale*(.06f+.055f*i),wake).fma(scale*flow,front).fma(scale*phase*(.019f+.006f*i),up);
                Vector3f tail=new Vector3f(dd).fma(-scale*(.055f+.025f*intensity),front).fma(-scale*.026f,up);int ha=(int)(alpha*.85f);
                filament(c,p,tail,dd,wake,scale*.008f,ha,gold);filament(c,p,new Vector3f(dd).fma(-scale*.013f,front),dd,wake,scale*.012f,ha,white);}}
    }
    /**
     * Removes the blade component from sweep and negates the rest; this assumes blade is unit
     * length. It returns a zero vector when the two are nearly parallel.
     */
    private static Vector3f flameWake(Vector3f sweep,Vector3f blade){Vector3f f=new Vector3f(sweep).fma(-sweep.dot(blade),blade);return f.lengthSquared()<1e-5f?new Vector3f():f.normalize().negate();}
    /**
     * Samples connect when the later one is up to 1.25 ticks newer and the tip moved at most 2.5
     * blocks (6.25 = 2.5²).
     */
    private static boolean flameConnected(Sample earlier,Sample later){float gap=later.time-earlier.time;return gap>0&&gap<=1.25f&&later.tip.distanceToSqr(earlier.tip)<=6.25;}
    /**
     * Tip velocity comes from a difference across connected neighbours. At a break or an end the
     * sample stands in for its own neighbour, and a zero gap gives zero sweep. When the blade or
     * the motion is degenerate, the edge is the tip itself.
     */
    private static Vector3f[] flameEdges(Sample[] samples,Vec3 center,Matrix4f toLocal,float scale){
        Vector3f[]edges=new Vector3f[samples.length];for(int i=0;i<samples.length;i++){Sample q=samples[i],pr=i>0&&flameConnected(samples[i-1],q)?samples[i-1]:q,nx=i+1<samples.length&&flameConnected(q,samples[i+1])?samples[i+1]:q;
            float gap=nx.time-pr.time;Vec3 sweep=gap>0?nx.tip.subtract(pr.tip).scale(1/gap):Vec3.ZERO;float intensity=Mth.clamp(((float)sweep.length()-0.05f)/0.65f,0,1);
            Vector3f tip=local(q.tip,center,toLocal),blade=new Vector3f(tip).sub(local(q.root,center,toLocal)),move=toLocal.transformDirection(new Vector3f((float)sweep.x,(float)sweep.y,(float)sweep.z));
            if(blade.lengthSquared()<1e-6f||move.lengthSquared()<1e-6f)edges[i]=tip;else{blade.normalize();move.normalize();edges[i]=flameEdge(tip,blade,flameWake(move,blade),q.time,intensity,scale);}
        }return edges;
    }
    /**
     * height swings between about 0 and 1. At intensity 1 and height 1 the edge sits 0.32×scale
     * out along the blade and 0.095×scale toward the front.
     */
    private static Vector3f flameEdge(Vector3f tip,Vector3f blade,Vector3f front,float time,float intensity,float scale){float height=.5f+.34f*(float)Math.sin(time*3.9f)+.16f*(float)Math.sin(time*8.1f);return new Vector3f(tip).fma(scale*(.09f+intensity*(.10f+.13f*height)),blade).fma(scale*(.02f+intensity*.075f*height),front);}
    /**
     * Four steps along a cubic Bézier from root through h1 and h2 to the tip, bent along front by
     * a sine that peaks midway. Width narrows quadratically to zero, alpha falls from a to 0 at
     * the last end, and a hot core is drawn at 27% width and ¾ alpha.
     */
    private static void flameCurl(VertexConsumer c,Matrix4f p,Vector3f root,Vector3f wake,Vector3f front,float size,float bend,int a,int[]outer,int[]hot){
        Vector3f h1=new Vector3f(root).fma(size*.66f,wake).fma(size*.10f,front),h2=new Vector3f(root).fma(size*.86f,wake).fma(size*.40f,front),tip=new Vector3f(root).fma(size*.5f,wake).fma(size*.73f,front);Vector3f prev=root;float wide=size*.17f;
        for(int i=1;i<=4;i++){float k=i*.25f,u=1-k;Vector3f q=new Vector3f(root).mul(u*u*u).fma(3*u*u*k,h1).fma(3*u*k*k,h2).fma(k*k*k,tip).fma(size*bend*(float)Math.sin(k*Math.PI),front);
            float narrow=size*.17f*(1-k)*(1-k);int a0=a*(6-i)/5,a1=i==4?0:a*(5-i)/5;flameStrip(c,p,prev,q,front,wide,narrow,outer,a0,a1);flameStrip(c,p,prev,q,front,wide*.27f,narrow*.27f,hot,a0*3/4,a1*3/4);prev=q;wide=narrow;}
    }
    /**
     * A tapered quad: half-width r0 at r and r1 at q, measured along front.
     */
    private static void flameStrip(VertexConsumer c,Matrix4f p,Vector3f r,Vector3f q,Vector3f front,float r0,float r1,int[]color,int a0,int a1){
        Vector3f x0=new Vector3f(r).fma(-r0,front),x1=new Vector3f(r).fma(r0,front),y1=new Vector3f(q).fma(r1,front),y0=new Vector3f(q).fma(-r1,front);
        c.addVertex(p,x0.x,x0.y,x0.z).setColor(color[0],color[1],color[2],a0);c.addVertex(p,x1.x,x1.y,x1.z).setColor(color[0],color[1],color[2],a0);c.addVertex(p,y1.x,y1.y,y1.z).setColor(color[0],color[1],color[2],a1);c.addVertex(p,y0.x,y0.y,y0.z).setColor(color[0],color[1],color[2],a1);
    }

    /**
     * Alpha is k² × 175 (100 for CALM). A core band runs from 43% to the tip and a white edge from
     * 92%. CALM uses the default core colour and gets no extra accent.
     */
    private static void breathingRibbon(VertexConsumer c,Matrix4f p,Vector3f r0,Vector3f t0,Vector3f t1,Vector3f r1,float k,float time,Breath b){
        int alpha=(int)(k*k*(b==Breath.CALM?100:175));
        int[] core=switch(b){case SUN->new int[]{255,58,12};case THUNDER->new int[]{255,220,44};case WATER->new int[]{26,116,240};case MIRAGE->new int[]{208,142,230};case FLAME->new int[]{255,121,15};default->new int[]{155,229,246};};
        int[] white={255,(b==Breath.SUN||b==Breath.FLAME)?228:255,205};
        Vector3f ir0=new Vector3f(r0).lerp(t0,.43f),ir1=new Vector3f(r1).lerp(t1,.43f);
        quad(c,p,ir0,t0,t1,ir1,core,alpha/3,alpha);
        Vector3f jr0=new Vector3f(r0).lerp(t0,.92f),jr1=new Vector3f(r1).lerp(t1,.92f);quad(c,p,jr0,t0,t1,jr1,white,alpha,alpha);
        Vector3f bl=new Vector3f(t1).sub(t0);if(bl.lengthSquared()<1e-5f)return;
        // side is the sweep with its blade component removed; near-parallel motion skips the
        // accents.
        Vector3f blade=new Vector3f(t1).sub(r1).normalize();Vector3f side=new Vector3f(bl).normalize();side.fma(-side.dot(blade),blade);if(side.lengthSquared()<.01f)return;side.normalize();
        if(b==Breath.SUN||b==Breath.FLAME){float n=.055f+.055f*(float)Math.sin(time*17);Vector3f mr=new Vector3f(t0).lerp(t1,.48f).fma(-n,side).fma(.025f,blade);
            quad(c,p,jr0,t0,mr,jr1,core,alpha/4,alpha);}
        else if(b==Breath.THUNDER){Vector3f start=new Vector3f(t0).fma(.025f,blade),end=new Vector3f(t1).fma(.025f,blade),kink=new Vector3f(start).lerp(end,.48f).fma(.045f*((int)(time*13)%2==0?1:-1),blade);int[] spark={255,251,181};filament(c,p,start,kink,side,.012f,alpha,spark);filament(c,p,kink,end,side,.012f,alpha,spark);}
        else if(b==Breath.WATER||b==Breath.MIRAGE){Vector3f a=new Vector3f(r0).lerp(t0,.73f),bb=new Vector3f(r1).lerp(t1,.73f);filament(c,p,a,bb,blade,.013f,alpha,b==Breath.WATER?new int[]{133,236,255}:new int[]{255,199,220});}
    }

    /**
     * A quad of width 2r along side, running from a to b at one alpha.
     */
    private static void filament(VertexConsumer c,Matrix4f p,Vector3f a,Vector3f b,Vector3f side,float r,int alpha,int[]color){quad(c,p,
                new Vector3f(a).fma(-r,side),new Vector3f(a).fma(r,side),new Vector3f(b).fma(r,side),new Vector3f(b).fma(-r,side),color,alpha,alpha);}
    /**
     * The first and last vertices take the inner alpha and the middle two the outer, so the
     * gradient runs from edge h–i to edge v–y.
     */
    private static void quad(VertexConsumer c,Matrix4f p,Vector3f h,Vector3f v,Vector3f y,Vector3f i,int[]color,int inner,int outer){c.addVertex(p,h.x,h.y,h.z).setColor(color[0],color[1],color[2],inner);c.addVertex(p,v.x,v.y,v.z).setColor(color[0],color[1],color[2],outer);c.addVertex(p,y.x,y.y,y.z).setColor(color[0],color[1],color[2],outer);c.addVertex(p,i.x,i.y,i.z).setColor(color[0],color[1],color[2],inner);}

    /**
     * Follows the held-item placement: hand, rotations, offset, the item's third-person transform,
     * then centring the unit cube. Two points on the cube's diagonal, at 0.3 and 0.95, become root
     * and tip. This reads the parent model's current arm pose. Non-finite results yield null.
     */
    private Sample blade(T e, Move m, Vec3 c, Matrix4f model, float now) {
        ItemStack item=CombatEngine.weaponForMove(e,m); HumanoidArm arm=m.rightSide^CombatEngine.leftHanded(e)?HumanoidArm.RIGHT:HumanoidArm.LEFT; boolean left=arm==HumanoidArm.LEFT;
        PoseStack pose=new PoseStack(); getParentModel().translateToHand(arm,pose); pose.mulPose(Axis.XP.rotationDegrees(-90)); pose.mulPose(Axis.YP.rotationDegrees(180)); pose.translate((left?-1:1)/16f,.125f,-.625f);
        Minecraft.getInstance().getItemRenderer().getModel(item,e.level(),e,e.getId()).getTransforms().getTransform(left?ItemDisplayContext.THIRD_PERSON_LEFT_HAND:ItemDisplayContext.THIRD_PERSON_RIGHT_HAND).apply(left,pose); pose.translate(-0.5,-0.5,-0.5);
        Matrix4f dh=new Matrix4f(model).mul(pose.last().pose()); Vector3f r=dh.transformPosition(new Vector3f(.3f,.3f,.5f)), t=dh.transformPosition(new Vector3f(.95f,.95f,.5f));
        if (!Float.isFinite(t.x) || !Float.isFinite(r.x)) return null;
        return new Sample(c.add(r.x,r.y,r.z), c.add(t.x,t.y,t.z), now);
    }

    /**
     * Offset from center, then through the inverse model matrix.
     */
    private static Vector3f local(Vec3 v, Vec3 c, Matrix4f toLocal) {
        return toLocal.transformPosition(new Vector3f((float)(v.x-c.x),(float)(v.y-c.y),(float)(v.z-c.z)));
    }
    private static void vertex(VertexConsumer c, Matrix4f m, Vector3f v, int a, Trail t) {
        // Alpha is clamped because callers pass scaled values, such as alpha/3.
        c.addVertex(m,v.x,v.y,v.z).setColor(t.water?48:t.three?161:225,t.water?174:240,t.three?190:255,Mth.clamp(a,0,255));
    }

    /**
     * Subclassed to reach RenderType's protected factory and state constants. TRAIL blends
     * additively, draws both faces, writes colour but not depth, and is hidden behind nearer
     * geometry.
     */
    private static final class TrailType extends RenderType {
        private TrailType() { super("unused", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            256, false, true, () -> {}, () -> {}); }
        static final RenderType TRAIL = create("herobrine_core_trail", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder()
            .setShaderState(RENDERTYPE_LIGHTNING_SHADER).setTransparencyState(LIGHTNING_TRANSPARENCY)
            .setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE)
            .setDepthTestState(LEQUAL_DEPTH_TEST).createCompositeState(false));
    }
}
