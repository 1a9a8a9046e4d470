/*
 * Persists game data through libGDX Preferences in one lazily built singleton: sound and theme
 * settings, per-level top-ten score tables, and the saved 9x9 board with its score, timer, time
 * ratio and rewards. Each saved record is written together with a checksum, which is the hash of a
 * string built from its values minus a fixed offset. Loading recomputes that hash and clears data
 * that does not match. The score table is kept as unsorted slots plus rankIndex, which drives
 * table, addScore and getTopScore. Setters and addScore change memory only; saveSettings,
 * saveLevel and saveProgress write and flush.
 */
package app.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class GameStorage {
    
    // Singleton design pattern
    private static GameStorage instance;   
    
    /// Cells of the saved board
    private int[] savedCells;
    
    float timeRatio;
    
    private String timeRatioKey = "lf";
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
    
    private int theme;
    
    /// Score Table
    private int[] scores;
    /**
     * Scratch copy that recomputeRanks consumes, marking each taken slot -1.
     */
    private int[] sortedScores;
    private String[] names;
    /**
     * Display pairs: entry 2r holds the rank label with the name, such as "1. Player", and entry
     * 2r+1 holds the score for rank r.
     */
    private String[] table;
    /**
     * rankIndex[r] is the slot of rank r, so its last entry is the lowest-ranked slot.
     */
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
        
    private GameStorage() {  
        soundOn = true;
        theme = 1;
        // 81 entries. getSavedCell and setSavedCell ignore indexes outside 0..80.
        savedCells = new int[9*9];
        hasProgress = false;
        scores = new int[10];
        sortedScores = new int[scores.length];
        names = new String[scores.length];
        table = new String[scores.length*2];
        rankIndex = new int[scores.length];
        rankSeparator = ". ";
        // Settings and score tables each live in their own preferences file; each level's board
        // uses a file named from the level number.
        settings = Gdx.app.getPreferences("brainsett");
        progress = Gdx.app.getPreferences("brainstate");
    }
    
    public static GameStorage getInstance() {
      if (instance == null) {
         instance = new GameStorage();
         for (int i = 0; i < instance.scores.length; i++) {
            instance.scores[i] = 0;
            instance.sortedScores[i] = 0;
            instance.names[i] = instance.defaultPlayer;
            instance.rankIndex[i] = 0;
            instance.table[2*i] = String.valueOf(i+1) + instance.rankSeparator + instance.names[i];
            // Until a table is loaded, the score column shows rankIndex values, which are all 0.
            instance.table[2*i+1] = String.valueOf(instance.rankIndex[i]); 
         }          
         instance.loadSettings();
      }
      return instance;
   }
    
    private void recomputeRanks() {
      for (int i = 0; i < scores.length; i++) sortedScores[i] = scores[i];
      // classic rank sort 
       for (int i = 0; i < rankIndex.length; i++) {
          // Repeated maximum selection. best starts at -1 so a slot scoring 0 can still win, and
          // the strict < gives ties to the lower slot. Scores [5, 9, 5] produce rankIndex [1, 0,
          // 2].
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
        // A new score overwrites the lowest-ranked slot only when it is strictly greater; an equal
        // score is rejected, as in qualifiesFor.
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
    
    public boolean qualifiesFor(final int score) {
       return (score > scores[rankIndex[rankIndex.length-1]]); 
    }
    
    public boolean loadLevel(final int level) {
        // Cells are keyed "0" to "80" in this file, and missing entries read as 0.
        Preferences pref = Gdx.app.getPreferences("braingame" + String.valueOf(level));
        hasProgress = false;
        
        for (int i = 0; i < savedCells.length; i++) {
            savedCells[i] = pref.getInteger(String.valueOf(i), 0);
        }
        score = pref.getInteger(scoreKey, -1);
        timer = pref.getFloat(timeKey, -1);
        timeRatio = pref.getFloat(timeRatioKey, 0);
        rewards = pref.getInteger(rewardKey, 0);
        
        // calculate a checksum
        String ser = "has" + String.valueOf(level);
        for (int i = 0; i < savedCells.length; i++) {
           if (savedCells[i] > 0) hasProgress = true;
           ser = ser + String.valueOf(savedCells[i]);
        }
        // The checksum string must be built in the same order as in saveLevel, or every load
        // clears the board.
        ser = ser + String.valueOf(score) + String.valueOf(timer) + String.valueOf(timeRatio) + String.valueOf(rewards);
        // On a mismatch only the cells are cleared and written back. Score, timer, time ratio and
        // rewards keep their loaded values.
        if (ser.hashCode() - 285672 != pref.getInteger(finalStateKey, -1)) {
           // A level that was never saved reads -1 for finalstate, normally fails the check, and
           // gets zeroed cells written to its file.
           for (int i = 0; i < savedCells.length; i++) {
              savedCells[i] = 0;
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
            // Key numbers are level*10 + slot, so level 3 slot 4 reads "lsc34" and "lcn34", and
            // the checksum key is "chk3".
            scores[i] = progress.getInteger(levelScoreKey + String.valueOf(level*10+i), 0);
            names[i] =  progress.getString(levelNameKey + String.valueOf(level*10+i), defaultPlayer);
            ser = ser + names[i] + String.valueOf(scores[i]);
        }
        // A mismatch, which is the normal outcome for a level never saved, resets all ten slots to
        // 0 and the default name.
        if (ser.hashCode()-12475 != progress.getInteger(checksumKey + String.valueOf(level), -1)) {
            // reset table
            for (int i = 0; i < scores.length; i++) {
                scores[i] = 0;
                names[i] =  defaultPlayer;
            }
        }
        // Runs in both cases, so rankIndex and table match the loaded slots.
        recomputeRanks();
    }
    
    public void saveProgress(int level) {
        String ser = "has" + String.valueOf(level);
        for (int i = 0; i < scores.length; i++) {
           progress.putInteger(levelScoreKey + String.valueOf(level*10+i), scores[i]);
           progress.putString(levelNameKey + String.valueOf(level*10+i), (names[i] != null? names[i]: defaultPlayer));
           ser = ser+names[i]+String.valueOf(scores[i]);
        } 
        // Built in the same order and with the same offset that loadProgress checks against.
        progress.putInteger(checksumKey + String.valueOf(level), ser.hashCode()-12475);
        progress.flush();
    }
    
    public void setTheme(int theme) {
      this.theme = theme;
    }
    
    public void loadSettings() {
        soundOn = settings.getBoolean("sound", true);
        // The default theme is 2. getInstance always calls this, so the constructor's 1 is
        // overwritten.
        theme = settings.getInteger("board", 2);      
    }
    
    public void saveSettings() {
        settings.putBoolean("sound", soundOn);
        settings.putInteger("board", theme);
        settings.flush();
    }
    
    public int getSavedCell(int cell) {
        if (cell >= 0 && cell < savedCells.length) return savedCells[cell];
        else return 0;
    }
    
    public float getTimeRatio() {
        return timeRatio;
    }
    
    public boolean isSoundOn() {
        return soundOn;
    }
    
    public void saveLevel(int level) {
        Preferences pref = Gdx.app.getPreferences("braingame" + String.valueOf(level));
        String ser = "has" + String.valueOf(level);
        for (int i = 0; i < savedCells.length; i++) {
            pref.putInteger(String.valueOf(i), savedCells[i]);
            ser = ser + String.valueOf(savedCells[i]);
        }
        pref.putInteger(scoreKey, score);
        pref.putFloat(timeKey, timer);
        pref.putFloat(timeRatioKey, timeRatio);
        pref.putInteger(rewardKey, rewards);
        ser = ser + String.valueOf(score) + String.valueOf(timer) + String.valueOf(timeRatio) + String.valueOf(rewards);
        // Uses the same offset that loadLevel subtracts, over the same order of values.
        pref.putInteger(finalStateKey, ser.hashCode() - 285672);
        pref.flush();
    }
    
    public float getTimer() {
        return timer;
    }
    
    public int getScore() {
        return score;
    }
    
    public void setSavedCell(int cell, int ball){
        if ((cell >= 0 && cell < savedCells.length)) savedCells[cell] = ball;
    }
    
    public void setResults(float playerScore, float time, float ratio, int rewardCount) {
        // The score is truncated toward zero, so 12.9 becomes 12.
        score = (int)playerScore;
        timer = time;
        timeRatio = ratio;
        rewards = rewardCount;
    }
    
    public int getRewards() {
        return rewards;
    }

   public void setSoundOn(boolean sound) {
      soundOn = sound;
   }

   public int getTheme() {
      return theme;
   }    
}
