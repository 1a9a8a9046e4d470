/*
 * A ParticleEffect that remembers the scale it was last set to, so setScale takes an absolute
 * value and turns it into the relative factor scaleEffect expects. The private copy constructor
 * carries that scale into copy().
 */
package app.game.effects;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;

/**
 * A particle effect whose scale is absolute: setScale(2) after setScale(4) halves it again.
 */
public class EffectEmitter extends ParticleEffect {
    private float scale = 1;

    public EffectEmitter() {
    }

    private EffectEmitter(EffectEmitter effect) {
        super(effect);
        scale = effect.scale;
    }

    public EffectEmitter copy() {
        return new EffectEmitter(this);
    }

    public void setContinuous(boolean continuous) {
        for (ParticleEmitter emitter : getEmitters()) {
            emitter.setContinuous(continuous);
        }
    }

    /** Stretches the life of every particle by factor. */
    public void setLifeScale(float factor) {
        for (ParticleEmitter emitter : getEmitters()) {
            ParticleEmitter.ScaledNumericValue life = emitter.getLife();
            // The factor multiplies the current ranges, so two calls compound: 2 then 3 gives 6.
            life.setHigh(life.getHighMin() * factor, life.getHighMax() * factor);
            life.setLow(life.getLowMin() * factor, life.getLowMax() * factor);
        }
    }

    public void setScale(float newScale) {
        if (newScale <= 0 || newScale == scale) {
            return;
        }
        // From scale 4 to 2 the factor is 2 / 4 = 0.5; the early return keeps scale above 0 for
        // this division.
        scaleEffect(newScale / scale);
        scale = newScale;
    }
}
