/*
 * Holds the score milestones reached, the best score and the time of the last world-score request,
 * and stores them as JSON in a local file. loadLocal and saveLocal mirror each other. Saving turns
 * the object into JSON, applies Crypto.encode, then applies Crypto.xor with a key made of the
 * package name plus rand. Loading undoes these steps in reverse order.
 */
package com.branora.brainball.android;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;

import app.data.Crypto;
import app.game.effects.EffectHelper;

public class Outbox
{
   private static Json json = new Json();

   boolean score50 = false;
   boolean score100 = false;
   boolean score200 = false;
   boolean score500 = false;
   boolean score1000 = false;

   /**
    * -1 means no score yet; isEmpty treats any value up to 0 as empty.
    */
   int score = -1;
   static final String FILE_NAME = "data/outboad";

   /**
    * Zero lets the first world-score request through at once.
    */
   long lastRequestScoreTime = 0;

   public static Outbox loadLocal(Context ctx)
   {
      Outbox outbox = null;
      String j = "";
      try
      {
         byte[] buffer = Gdx.files.local(FILE_NAME).readBytes();
         byte[] out = buffer.clone();
         Crypto.xor(buffer, out, (ctx.getPackageName() + rand).getBytes());
         j = new String(out);
         j = Crypto.decode(j);
         outbox = json.fromJson(Outbox.class, j);
      }
      catch (Exception e)
      {
         // Any failure, such as a missing file or unparsable JSON, gives a fresh default Outbox
         // instead of an error.
         outbox = new Outbox();
      }
      return outbox;
   }

   public static void saveLocal(Outbox outbox, Context ctx)
   {
      try
      {
         String j = Crypto.encode(json.prettyPrint(outbox));
         EffectHelper.update();
         byte[] in = j.getBytes();
         byte[] out = in.clone();
         Crypto.xor(in, out, (ctx.getPackageName() + rand).getBytes());
         // false overwrites the file rather than appending to it.
         Gdx.files.local(FILE_NAME).writeBytes(out, false);
      }
      catch (Exception e)
      {
      }
   }

   // Salt appended to the package name to form the file key
   static final String rand = "REPLACE_WITH_SALT";

   /*
    * Update archivements ~ leaderboard
    */
   public void updateArchievements(float _bestScore)
   {
      // Flags only ever turn on; a best score of 250 sets the 50, 100 and 200 flags and leaves the
      // rest unchanged.
      if (_bestScore >= 50)
         score50 = true;

      if (_bestScore >= 100)
         score100 = true;

      if (_bestScore >= 200)
         score200 = true;

      if (_bestScore >= 500)
         score500 = true;

      if (_bestScore >= 1000)
         score1000 = true;
   }

   public void updateLeaderboards(int _bestScore)
   {
      // Keeps the highest score seen, so a lower value never replaces it.
      if (score < _bestScore)
         score = _bestScore;
   }

   /*
    * Last request world score time
    */
   static final long REQUEST_WORD_SCORE_PERIOD = 5 * 60 * 1000;// WORD_SCORE_PERIOD
                                                               // ~ 5
                                                               // minutes

   boolean allowRequesWorldScore()
   {
      // With the 300000 ms period, a request made at time t blocks further requests until t +
      // 300000.
      return System.currentTimeMillis() >= lastRequestScoreTime + REQUEST_WORD_SCORE_PERIOD;
   }

   public void bestWorldReceived()
   {
      lastRequestScoreTime = System.currentTimeMillis();
   }

   boolean isEmpty()
   {
      return !score50 && !score100 && !score200 && !score500 && !score1000 && score <= 0;
   }
}
