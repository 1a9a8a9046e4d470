/*
 * A screen element that is either an image button, drawn from a nine-patch and/or an icon, or a
 * text label drawn through FontProvider. contains does the hit-testing and records the pressed
 * state, which draw then shows as a red tint; release clears it. For text widgets, layoutText
 * measures the label and centres it on anchor, and setRight can then align its right edge.
 */
package app.data;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;

/// Global UI widget
public class UiWidget {
   
   private boolean pressed;
   Color tint;
   /// widget id
   int id;
   /// visible
   boolean visible;
   /// widget position
   Vector2 position;
   /// Widget size
   Vector2 size;
   /// Widget enabled
   private boolean enabled;
   /// Text label
   String label;
   Vector2 anchor;
   /// Uniform scaling operator
   float scale;
   float fontScale;
   
   /// Widget layout
   GlyphLayout layout;   
   /// Background patch
   NinePatch background;
   TextureAtlas.AtlasRegion icon;
   
   /// font
   FontProvider font;
   
   /// Static widget constructor
   public UiWidget(int widgetId, NinePatch bg, TextureAtlas.AtlasRegion img) {
      id = widgetId;
      visible = true;
      position = new Vector2();
      size = new Vector2(1,1);
      enabled = true;
      label = "00";
      anchor = new Vector2();
      scale = 1;
      fontScale = 1.2f;
      
      background = bg;
      icon = img; 
   }
   
    /// Widget constructor
   public UiWidget(FontProvider provider, GlyphLayout glyph, int id) {
     this.id = id;
     visible = true;
     position = new Vector2();
     size = new Vector2(1,1);
     enabled = true;
     label = "00";
     anchor = new Vector2();
     scale = 1;
     fontScale = 1.2f;
     font = provider;
     layout = glyph;
   }
   
   
   /// Checks if the label hits x,y and highlight the button
   public boolean contains(int x, int y) {
     if (!visible) return false;
     // Each call re-evaluates pressed from the point, so a drag off the widget clears it. A hidden
     // widget returns false without touching pressed.
     if (x >= position.x && x <= position.x + size.x && y >= position.y && y <= position.y + size.y) pressed = true;
     else pressed = false; 
     return pressed;
   }
   
   public void setEnabled(boolean state) {
     enabled = state;
   }
   
   public void setSize(float width, float height) {
      size.set(width,height);     
   }
   
   public Vector2 getPosition() {
     return position;
   }
   
   public String getText() {
     return label;
   }
   
  public float getWidth() {
    return size.x;
  }
    
  public void release() {
     pressed = false;
  } 
  
  public void layoutText() {
     // Needs the font, so only widgets built with the FontProvider constructor can call this. It
     // also replaces layout with the provider's shared instance.
     layout = font.layoutText(label, fontScale*scale);
     // BitmapFont draws from the top of the text, so adding half the height centres the label
     // vertically on anchor.
     position.set(anchor.x-layout.width/2, anchor.y+layout.height/2);
  }  
  
   public void setPosition(float x, float y) {
     position.set(x, y);
   }
   
   public void setLeft(float x) {
      position.x = x;
   }
   
   public void setColor(Color color) {
     if (tint == null) tint = new Color();
     // Copies the values, so later changes to the caller's Color do not affect this widget.
     tint.set(color);
   }
   
    public void setVisible(boolean state) {
     visible = state;
   }
   
   /// Returns the widget height
   public float getHeight() {
      return size.y;
   }
   
   /// Returns the widget id
   public int getId() {
      return id;
   }
   
   public void setFontScale(float scale) {
     // Applies the same 1.2 factor as the default, so setFontScale(1) restores 1.2.
     this.fontScale = scale*1.2f;
   }
   
   public void setCenter(float x, float y) {
      anchor.set(x,y);
      // Centres the box by its size and records the anchor that layoutText centres text on.
      position.set(x-size.x/2, y-size.y/2);
   }
    
   /// Aligns the right edge of the label to x
   public void setRight(float x) {
      // Does nothing without a layout. Otherwise it re-runs layoutText and then overwrites x
      // only, so y stays centred on the anchor.
      if (layout == null) return;
      layoutText();
      position.x = x - layout.width;
   }
   
   public Vector2 getCenter() {
     return anchor;
   }
   
   /// Change the label
   public void setText(String text) {
    label = text;
   }
   
   /// Render
   public void draw(Batch batch) {
         if (!visible) return;
         // Only positive ids get the pressed and enabled tints; other widgets draw with whatever
         // color the batch already has.
         if (id > 0) {
	    if (pressed) batch.setColor(Color.RED);
	    else if (enabled) batch.setColor(Color.WHITE); else batch.setColor(Color.LIGHT_GRAY);
	 }    
	 if (background != null) background.draw(batch, position.x, position.y, size.x, size.y);
	 if (icon != null) batch.draw(icon, position.x, position.y, size.x, size.y);
	    // Resets the batch to white after a red or gray tint, so later sprites are not tinted.
	    if (id > 0) if (pressed || !enabled) batch.setColor(Color.WHITE);
	    // Only id -2 draws its label, and afterwards the batch shader is set back to null, which
	    // selects the batch default.
	    if (id == -2) {
	       font.useShader(batch);
	       if (tint != null) font.setColor(tint); else font.setColor(Color.WHITE);
	       font.drawText(batch, label, position.x , position.y, fontScale*scale);
	       batch.setShader(null);
	   }
	 
    } 
   
}
