package app.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * Singleton that keeps settings, per-level saved state and per-level top-10 score tables in libGDX
 * Preferences.
 */
public class GameStorage {
    
    // Singleton design pattern
    private static GameStorage instance;   
    
    /// Player progress on specific level
    private int[] levelStars;
    
    float luckFactor;
    
    private String luckKey = "lf";
    private String scoreKey = "sc";
    private String timeKey = "tm";
    private String rewardKey = "rw";
    private String finalStateKey = "finalstate";
    
    private String levelNameKey = "lcn";
    private String levelScoreKey = "lsc";
    private String checksumKey = "chk";  
    
    // default player name
    private String defaultPlayer = "Player";    
    private String noName = "No Name";
    
    /// true if sound is on
    private boolean soundOn;
    
    private int boardSize;
    
    /// Score Table
    private int[] scores;
    private int[] sortedScores;
    private String[] names;
    private String[] table;
    private int[] rankIndex;
    private String rankSeparator;
    
    /// preferences
    private Preferences settings;
    private Preferences progress;
    
    /// true if the loaded level has progress
    private boolean hasProgress;
        
    /// Results
    private int score;
    private int rewards;
    private float timer;
        
    /**
     * Needs Gdx.app to exist because it opens preferences. It is reached only through getInstance.
     */
    private GameStorage() {  
        soundOn = true;
        boardSize = 1;
        // 81 entries. getLevelStars and setLevelStars ignore indexes outside 0..80.
        levelStars = new int[9*9];
        hasProgress = false;
        scores = new int[10];
        sortedScores = new int[scores.length];
        names = new String[scores.length];
        // Two strings per rank: "rank. name", then the score.
        table = new String[scores.length*2];
        rankIndex = new int[scores.length];
        rankSeparator = ". ";
        settings = Gdx.app.getPreferences("brainsett");
        progress = Gdx.app.getPreferences("brainstate");
    }
    
    /**
     * Not synchronized. The first call builds a default table of "Player" entries with score 0 and
     * then loads settings.
     */
    public static GameStorage getInstance() {
      if (instance == null) {
         instance = new GameStorage();
         for (int i = 0; i < instance.scores.length; i++) {
            instance.scores[i] = 0;
            instance.sortedScores[i] = 0;
            instance.names[i] = instance.defaultPlayer;
            instance.rankIndex[i] = 0;
            instance.table[2*i] = String.valueOf(i+1) + instance.rankSeparator + instance.names[i];
            instance.table[2*i+1] = String.valueOf(instance.rankIndex[i]); 
         }          
         instance.loadSettings();
      }
      return instance;
   }
    
    /**
     * Selection by repeatedly taking the highest remaining score. Ties go to the lower slot, and
     * -1 marks taken slots, so scores must stay non-negative. With scores [5,9,5], rankIndex
     * becomes [1,0,2].
     */
    private void recomputeRanks() {
      for (int i = 0; i < scores.length; i++) sortedScores[i] = scores[i];
      // classic rank sort 
       for (int i = 0; i < rankIndex.length; i++) {
          int best = -1;
          int bestId = 0;
          for (int s = 0; s < sortedScores.length; s++) {
              if (best < sortedScores[s]) {
                 best = sortedScores[s];
                 bestId = s;
              }
          }
          // clear the taken rank    
          sortedScores[bestId] = -1;
          rankIndex[i] = bestId;   
       }           
       // fill the table
       for (int i = 0; i < rankIndex.length; i++) {
          table[2*i] = String.valueOf(i+1) + rankSeparator + names[rankIndex[i]];
          table[2*i+1] = String.valueOf(scores[rankIndex[i]]);
       }  
    }
    
    // return true if added to the list
    public boolean addScore(int score, String name) {
        // The last rank holds the lowest score. A new score replaces that slot only if strictly
        // greater, so a tie is rejected. A null or empty name is stored as "No Name".
        if (score > scores[rankIndex[rankIndex.length-1]]) {
            scores[rankIndex[rankIndex.length-1]] = score;
            if (name == null || "".equals(name)) name = noName;
            names[rankIndex[rankIndex.length-1]] = name;
            recomputeRanks();
            return true;
        }
        return false;
    }
    
    public int getTopScore() {
        return scores[rankIndex[0]];
    }
    
    /**
     * Same test as addScore, without changing the table.
     */
    public boolean qualifiesFor(final int score) {
       return (score > scores[rankIndex[rankIndex.length-1]]); 
    }
    
    public boolean loadLevel(final int level) {
        // Each level has its own preferences file, "braingame" plus the level number.
        Preferences pref = Gdx.app.getPreferences("braingame" + String.valueOf(level));
        hasProgress = false;
        
        for (int i = 0; i < levelStars.length; i++) {
            levelStars[i] = pref.getInteger(String.valueOf(i), 0);
        }
        // -1 marks a score or timer that was never saved.
        score = pref.getInteger(scoreKey, -1);
        timer = pref.getFloat(timeKey, -1);
        luckFactor = pref.getFloat(luckKey, 0);
        rewards = pref.getInteger(rewardKey, 0);
        
        // calculate a checksum
        String ser = "has" + String.valueOf(level);
        for (int i = 0; i < levelStars.length; i++) {
           if (levelStars[i] > 0) hasProgress = true;
           ser = ser + String.valueOf(levelStars[i]);
        }
        ser = ser + String.valueOf(score) + String.valueOf(timer) + String.valueOf(luckFactor) + String.valueOf(rewards);
        // On a mismatch only the stars are cleared and written back. Score, timer, luck and
        // rewards keep their loaded values.
        if (ser.hashCode() - 285672 != pref.getInteger(finalStateKey, -1)) {
           for (int i = 0; i < levelStars.length; i++) {
              levelStars[i] = 0;
              pref.putInteger(String.valueOf(i), 0);
           }
           pref.flush();
           hasProgress = false;
        }
       
        return hasProgress;
    }
    
    public void loadProgress(final int level) {
        String ser = "has" + String.valueOf(level);
        for (int i = 0; i < scores.length; i++) {
            // Keys use level*10+i, so level 1 slot 3 reads "lsc13". The scheme stays
            // collision-free only while the table has at most 10 slots.
            scores[i] = progress.getInteger(levelScoreKey + String.valueOf(level*10+i), 0);
            names[i] =  progress.getString(levelNameKey + String.valueOf(level*10+i), defaultPlayer);
            ser = ser + names[i] + String.valueOf(scores[i]);
        }
        // Must mirror the string built in saveProgress. On a mismatch the whole table returns to
        // defaults before ranks are recomputed.
        if (ser.hashCode()-12475 != progress.getInteger(checksumKey + String.valueOf(level), -1)) {
            // reset table
            for (int i = 0; i < scores.length; i++) {
                scores[i] = 0;
                names[i] =  defaultPlayer;
            }
        }
        recomputeRanks();
    }
    
    public void saveProgress(int level) {
        String ser = "has" + String.valueOf(level);
        for (int i = 0; i < scores.length; i++) {
           progress.putInteger(levelScoreKey + String.valueOf(level*10+i), scores[i]);
           progress.putString(levelNameKey + String.valueOf(level*10+i), (names[i] != null? names[i]: defaultPlayer));
           ser = ser+names[i]+String.valueOf(scores[i]);
        } 
        progress.putInteger(checksumKey + String.valueOf(level), ser.hashCode()-12475);
        progress.flush();
    }
    
    public void setBoardSize(int x) {
      boardSize = x;
    }
    
    public void loadSettings() {
        soundOn = settings.getBoolean("sound", true);
        // The default board size is 2. getInstance always calls this, so the constructor's 1 is
        // overwritten.
        boardSize = settings.getInteger("board", 2);      
    }
    
    public void saveSettings() {
        settings.putBoolean("sound", soundOn);
        settings.putInteger("board", boardSize);
        settings.flush();
    }
    
    public int getLevelStars(int level) {
        if (level >= 0 && level < levelStars.length) return levelStars[level];
        else return 0;
    }
    
    public float getLuckFactor() {
        return luckFactor;
    }
    
    public boolean isSoundOn() {
        return soundOn;
    }
    
    /**
     * Writes all stars, the results and the checksum, then flushes. The in-memory state must be
     * complete before calling.
     */
    public void saveLevel(int level) {
        Preferences pref = Gdx.app.getPreferences("braingame" + String.valueOf(level));
        String ser = "has" + String.valueOf(level);
        for (int i = 0; i < levelStars.length; i++) {
            pref.putInteger(String.valueOf(i), levelStars[i]);
            ser = ser + String.valueOf(levelStars[i]);
        }
        pref.putInteger(scoreKey, score);
        pref.putFloat(timeKey, timer);
        pref.putFloat(luckKey, luckFactor);
        pref.putInteger(rewardKey, rewards);
        ser = ser + String.valueOf(score) + String.valueOf(timer) + String.valueOf(luckFactor) + String.valueOf(rewards);
        pref.putInteger(finalStateKey, ser.hashCode() - 285672);
        pref.flush();
    }
    
    public float getTimer() {
        return timer;
    }
    
    public int getScore() {
        return score;
    }
    
    public void setLevelStars(int level, int stars){
        if ((level >= 0 && level < levelStars.length)) levelStars[level] = stars;
    }
    
    public void setResults(float playerScore, float time, float lucks, int rewardPenalty) {
        // Truncates the score toward zero. The values are persisted only by saveLevel.
        score = (int)playerScore;
        timer = time;
        luckFactor = lucks;
        rewards = rewardPenalty;
    }
    
    public int getRewards() {
        return rewards;
    }

   public void setSoundOn(boolean sound) {
      soundOn = sound;
   }

   public int getBoardSize() {
      return boardSize;
   }    
}
