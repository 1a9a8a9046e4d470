/*
 * Lets a tween engine animate a Sprite. getValues copies the current values for one tween type
 * into returnValues and returns how many slots it filled, and setValues writes the engine's
 * interpolated values back through the sprite's setters. Both switch on the same four type
 * constants, so each type uses the same slots in the same order both ways: position and scale take
 * two, rotation and opacity one.
 */
package app.game;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.g2d.Sprite;

/**
 * Tween accessor for sprites: 1 position (x, y), 3 scale (x, y), 4 rotation, 5 opacity.
 */
public class SpriteAccessor implements TweenAccessor<Sprite> {
    private static final int POSITION = 1;
    private static final int SCALE = 3;
    private static final int ROTATION = 4;
    private static final int OPACITY = 5;

    @Override
    public int getValues(Sprite target, int tweenType, float[] returnValues) {
        switch (tweenType) {
        case POSITION:
            returnValues[0] = target.getX();
            returnValues[1] = target.getY();
            return 2;
        case SCALE:
            returnValues[0] = target.getScaleX();
            returnValues[1] = target.getScaleY();
            return 2;
        case ROTATION:
            returnValues[0] = target.getRotation();
            return 1;
        case OPACITY:
            returnValues[0] = target.getColor().a;
            return 1;
        default:
            // An unknown type fills no slot and returns -1, and setValues ignores it.
            return -1;
        }
    }

    @Override
    public void setValues(Sprite target, int tweenType, float[] newValues) {
        switch (tweenType) {
        case POSITION:
            target.setPosition(newValues[0], newValues[1]);
            break;
        case SCALE:
            target.setScale(newValues[0], newValues[1]);
            break;
        case ROTATION:
            target.setRotation(newValues[0]);
            break;
        case OPACITY:
            target.setAlpha(newValues[0]);
            break;
        }
    }
}
