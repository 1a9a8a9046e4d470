/*
 * Draws text from a distance-field bitmap font through a custom shader and shares it as a lazily
 * created singleton. The fragment shader reads the texture's alpha as a distance and turns it into
 * coverage with smoothstep between u_lower and u_upper. A caller first sets the shader on the
 * batch with useShader, then drawText derives those bounds from the scale before drawing.
 * disposeAll releases the texture, font and shader and clears the singleton, so the next
 * getInstance builds a new one.
 */
package app.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;

/// Font provider
public class FontProvider {
   
   private static FontProvider instance;
   
   private BitmapFont font;   
   private Texture texture;
   private DistanceFieldShader shader;
   /**
    * Reused by layoutText, so each call overwrites the layout that the previous call returned.
    */
   GlyphLayout layout;
   
   private static class DistanceFieldShader extends ShaderProgram {
      public DistanceFieldShader () {
          super("uniform mat4 u_projTrans;\n" +
                          "attribute vec4 a_position;\n" +
                          "attribute vec2 " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n" +
                          "attribute vec4 " + ShaderProgram.COLOR_ATTRIBUTE + ";\n" +
                          "varying vec4 v_color;\n" +
                          "varying vec2 v_texCoord;\n" +
                          "void main() {\n" +
                          "\tgl_Position = u_projTrans * a_position;\n" +
                          "\tv_texCoord = " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n" +
                          "\tv_color = " + ShaderProgram.COLOR_ATTRIBUTE + ";\n" +
                          "}\n",

                  "#ifdef GL_ES\n" +
                          "#define LOWP lowp\n" +
                          "precision mediump float;\n" +
                          "#else\n" +
                          "#define LOWP\n" +
                          "#endif\n" +

                          "uniform sampler2D u_texture;\n" +
                          "uniform float u_lower;\n" +
                          "uniform float u_upper;\n" +

                          "varying LOWP vec4 v_color;\n" +
                          "varying vec2 v_texCoord;\n" +

                          "void main() {\n" +
                          "  float distance = texture2D(u_texture, v_texCoord).a;\n" +
                          "\tfloat alpha = smoothstep(u_lower, u_upper, distance);\n" +
                          "\tgl_FragColor = vec4(v_color.rgb, alpha*v_color.a);\n" +
                          "}\n");

          // A failed build surfaces at construction, with the GLSL log in the message, rather than
          // at the first draw.
          if (!isCompiled()) throw new RuntimeException("Shader compilation failed:\n" + getLog());
      }
  }
  
   public FontProvider() {
      shader = new DistanceFieldShader();
      texture = new Texture(Gdx.files.internal("data/font/smooth.png"), true);//true enables mipmaps
      font = new BitmapFont(Gdx.files.internal("data/font/smooth.fnt"), new TextureRegion(texture), false);

      for(int i = 0; i < font.getRegions().size; i++){
         // Mipmapped minification keeps the distance data usable when text is drawn small.
         font.getRegion(i).getTexture().setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
      }
      
      layout = new GlyphLayout(); 
   }
   
   public static void disposeAll() {
      if (instance != null) {
         if (instance.texture != null) instance.texture.dispose();
         if (instance.font != null) instance.font.dispose();
         if (instance.shader != null) instance.shader.dispose();
         instance = null;
      }
      instance = null;
   }
   
   public static FontProvider getInstance() {
       if (instance == null) {
          instance = new FontProvider();
       }
       return instance;
   }
   
   
   public void useShader(Batch batch) {
      batch.setShader(shader);    
   }
   
   public void drawText(final Batch batch, final CharSequence text, float x, float y, float scale) {
      // The scale stays on the shared font data until the next call sets it again.
      font.getData().setScale(scale);
      // edge smoothing shrinks as the text gets larger
      float smoothing = MathUtils.clamp(0.125f / scale, 0.0f, 1.0f) * 0.5f;
      // Glyphs already queued are drawn with the uniforms they were queued under.
      batch.flush();
      // At scale 1, smoothing is 0.0625, giving bounds 0.4375 and 0.5625. At scale 0.1 it clamps
      // to 0.5, so the bounds span 0 to 1. This relies on useShader having put this shader on the
      // batch, as UiWidget.draw does.
      shader.setUniformf("u_lower", 0.5f - smoothing);
      shader.setUniformf("u_upper", smoothing + 0.5f);
      font.draw(batch, text, x, y);
   }
   
   public GlyphLayout layoutText(final CharSequence text, float scale) {
         font.getData().setScale(scale);
         // Measures at the given scale; the object returned is the shared layout field.
         layout.setText(font, text);
         return layout;
   }
   
   public void setColor(final Color color) {
      // Tints every later draw until it is changed.
      font.setColor(color);     
   }
   
}
