/*
 * Runs a nine-by-nine color-lines game: the player moves a basic ball along a free orthogonal
 * path, and runs of five or more equal balls in a row, column or diagonal are cleared for points
 * and extra time. When a move clears nothing, the preview balls become real balls and up to three
 * new previews appear. handleTouch either presses a widget or selects a ball and finds a path by
 * breadth-first search; update then slides ballSprite through the path corners and calls
 * moveSelectedBall, which starts either explodeMatches or the preview refill animation, with
 * onBallsSettled fixing the previews in place. The flags isMoving, clearing and refilling mark the
 * running phase, and a touch that arrives during any of them is stored and replayed once update
 * forces the phases to finish. The time bar, the undo snapshot, the continue offer after a game
 * ends and saving through GameStorage all share the same board, score and timeRatio fields.
 */
package app.game.board;

import app.screen.BaseScreen;
import app.screen.GameEventListener;
import app.screen.GameHost;
import app.game.effects.EffectEmitter;
import app.game.effects.EffectHelper;
import app.data.FontProvider;
import app.data.GameStorage;
import app.data.UiWidget;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Cubic;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as the libGDX screen, its own input processor and the host's game listener, so input,
 * per-frame update and drawing all change the same fields with no locking.
 */
public class GameScreen extends BaseScreen implements InputProcessor, GameEventListener {
	private static final int BOARD_WIDTH = 9;
	private static final int BOARD_HEIGHT = 9;
	/**
	 * Seconds a full time bar lasts; update takes delta / TIMER_LIMIT off timeRatio each frame.
	 */
	private static final float TIMER_LIMIT = 180;
	private static final int PREVIEW_BALLS = 3;
	/**
	 * Smallest counted run; animateScore uses matchCount - MATCH_LENGTH + 1 as the size bonus, so
	 * a run of exactly five gives a factor of 1.
	 */
	private static final int MATCH_LENGTH = 5;
	private static int MAX_CELL_COUNT = BOARD_WIDTH * BOARD_HEIGHT;
	private static final String FILL_GRAY = "fillgray";
	private static final String MOVE_SOUND = "data/sound/MOVE.ogg";
	private static final String CANT_MOVE_SOUND = "data/sound/CANTMOVE.ogg";
	private static final String DESTROY_SOUND = "data/sound/DESTROY.ogg";
	private static final String TIMER_SOUND = "data/sound/TIMER.ogg";
	private static final String UNDO_SOUND = "data/sound/UNDO.ogg";
	private static final String END_SOUND = "data/sound/END.ogg";
	/**
	 * Number of cells across the board used by layout; it equals BOARD_WIDTH, so the board and the
	 * layout grid line up.
	 */
	private static final int CELLS_PER_LINE = 9;
	// Tween types understood by the sprite tween accessor
	private static final int STATE_POSITION = 1;
	private static final int STATE_SCALE = 3;
	private static final int STATE_ROTATE = 4;
	private static final int STATE_OPACITY = 5;

	public static class BallIds {
		/**
		 * A board value of 0 means empty. Ids 1 to 7 index ballRegion and ballEffect, which both
		 * have room for index 9.
		 */
		static final int basicBallIds[] = new int[] { 1, 2, 3, 4, 5, 6, 7 };
		// Preview balls: a basic ball id plus previewOffset
		static final int previewBallIds[] = new int[] { 11, 12, 13, 14, 15, 16, 17 };
		/**
		 * previewOffset is 10, so preview id = basic id + 10.
		 */
		static final int previewOffset = previewBallIds[0] - basicBallIds[0];
	}

	/**
	 * Widget ids. handleTouch only reacts to widgets with an id above zero, so REF_EMPTY and
	 * REF_TEXT widgets are drawn but never pressed.
	 */
	private static final int REF_SETTING = 6;
	private static final int REF_SOUND = 5;
	private static final int REF_UNDO = 3;
	private static final int REF_CHANGE = 2;
	private static final int REF_NEW = 1;
	private static final int REF_EMPTY = -1;
	private static final int REF_TEXT = -2;
	private static final int REF_RANK = 4;
	/**
	 * After a continue, enough random balls are cleared to leave this many empty cells, counted
	 * from emptyCount at that moment.
	 */
	private static final int CONTINUE_FREE_CELLS = 25;
	/**
	 * Seconds the continue notice runs before update applies the bonus; the host is told to hide
	 * it 0.2 s earlier.
	 */
	private static final float NOTICE_TIME = 3;
	private static final float CONTINUE_BONUS = 0.6666667f;
	boolean vietnamese = false;
	Array<EffectEmitter> effects = new Array<EffectEmitter>();
	Boolean started = false;
	final TweenManager tweenManager = new TweenManager();
	Array<UiWidget> widgets = new Array<UiWidget>();
	private boolean exit = false;

	private Vector2 boardOrigin = new Vector2(0f, 0f);
	private Vector2 cellOffset = new Vector2(0f, 0f);
	/**
	 * Indexed [column][row], with row 0 at the top. Every flat cell index in the class is row *
	 * BOARD_WIDTH + column, so index 10 is column 1, row 1.
	 */
	private int[][] board = new int[BOARD_WIDTH][BOARD_HEIGHT];
	/**
	 * Copy of board taken just before a move is applied; undo copies it back whole.
	 */
	private int[][] tempBoard = new int[BOARD_WIDTH][BOARD_HEIGHT];
	/**
	 * Only the first emptyCount entries are valid. updateEmptyCells rebuilds them in column-major
	 * order after every board change that the random placement relies on.
	 */
	private int[] emptyCells = new int[MAX_CELL_COUNT];
	private TextureAtlas.AtlasRegion[] ballRegion = new TextureAtlas.AtlasRegion[10];
	private EffectEmitter[] ballEffect = new EffectEmitter[10];
	private int emptyCount = MAX_CELL_COUNT;
	private boolean soundOn = false;
	private Random random = new Random();
	/**
	 * A negative value tells update to start a new continue notice; onRewarded sets it back to -1.
	 */
	float timer = 0;
	boolean timerRunning = false;
	boolean warningShown = false;
	/**
	 * Column and row of the selected ball, or -1, -1 when none; the float vector is cast to int
	 * wherever it indexes the board.
	 */
	private Vector2 selectedCell = new Vector2(-1, -1);
	private Vector2 originalCell = new Vector2(-1, -1);
	private Vector2 targetCell = new Vector2(-1, -1);
	private int previewCount = PREVIEW_BALLS;
	/**
	 * Flat indexes of the cells that hold preview balls. They can go stale once a preview is
	 * covered, which is why every reader checks the cell still holds a preview id.
	 */
	private int[] previewCells = new int[previewCount];
	private Sprite[] previewSprites = new Sprite[previewCount];
	int cellCount = MAX_CELL_COUNT;
	private Sprite[] cellSprites = new Sprite[cellCount];
	private GlyphLayout glyphLayout = new GlyphLayout();
	private float scoreSpeed = 0;
	private boolean undoArmed = false;
	private boolean gameOver = false;
	private boolean hasMoved = false;
	private boolean ready = false;
	private String bestText = "";
	/**
	 * Remaining share of the time bar, from 0 to 1. Clears add to it, the clock drains it, and at
	 * 0 the game ends.
	 */
	float timeRatio = 1f;
	/**
	 * Value the bar is drawn at. It climbs toward timeRatio at ratioSpeed so gained time fills the
	 * bar visibly instead of jumping.
	 */
	float displayedRatio = 0;
	/**
	 * Cells eligible for random clearing during a continue, refilled on each use.
	 */
	Array<Integer> clearCandidates = new Array<Integer>(100);
	/**
	 * timeRatio when the last move started. Undo uses it to take back any time a clear added.
	 */
	float savedTimeRatioValue = -1;
	float ratioSpeed = 0;
	int lastScore = -1;
	String scoreText = "";
	/**
	 * Flat indexes of balls being cleared. Only the first matchCount entries count; slots past
	 * matchCount are scratch space for collectMatches.
	 */
	int[] matchCells = new int[cellCount];
	int matchCount = 0;
	/**
	 * Path from buildPath in reverse order: entry 0 is the target cell and entry pathLength - 1 is
	 * the start.
	 */
	int[] pathCells = new int[cellCount];
	int pathLength;
	/**
	 * parents and queue are the breadth-first search state. parents[c] == -1 marks c as not yet
	 * reached, and queueHead and queueTail bound the live part of queue.
	 */
	int[] parents = new int[cellCount];
	int[] queue = new int[cellCount];
	int queueTail;
	int queueHead;
	int stepIndex;
	/**
	 * isMoving, clearing and refilling mark the move, clear and refill animations. handleTouch
	 * ignores widgets while any is set, and touchDown defers the touch.
	 */
	boolean isMoving;
	float stepDuration;
	boolean clearing = false;
	boolean refilling = false;
	Sprite ballSprite;
	private int savedBall;
	private float savedScore;
	private int rewardCount = 0;
	/**
	 * Set when a touch arrives mid-animation. The next update finishes every phase and then
	 * replays the touch at touchX, touchY.
	 */
	private boolean touchPending;
	private int touchX;
	private int touchY;
	private int pathCount;
	/**
	 * Start cell, turn cells and end cell of the current path. update moves the sprite in straight
	 * lines between consecutive entries.
	 */
	private int[] pathPoints;
	private int pathStep;
	private boolean disposed = false;
	private float rotation = 0;
	private float soundTimer = 0;
	private boolean paused = false;
	float bannerHeight = 0;
	int themeIndex = -1;
	long lastSecond = -1;
	String timeText = "";
	private long lastKeyTime = 0;
	private int bestScore;
	private float score;
	private float targetScore;
	private float elapsed;

	/**
	 * Callbacks attached to tween timelines: moveListener to each animateStep tween, clearListener
	 * to the first clearing sprite, selectListener to the selection lift and fallListener to the
	 * first preview refill.
	 */
	TweenCallback moveListener;
	private TweenCallback clearListener;
	private TweenCallback selectListener;
	private TweenCallback fallListener;

	private Texture background;
	private float screenWidth;
	private float screenHeight;
	GameHost listener;
	private Sound moveSound;
	private Sound cantMoveSound;
	private Sound destroySound;
	private Sound timerSound;
	private Sound undoSound;
	private Sound endSound;
	private ShapeRenderer shapes;
	private SpriteBatch batch;
	TextureAtlas atlas;
	EffectEmitter fireEffect;
	EffectEmitter explosionEffect;
	private TextureAtlas.AtlasRegion cellRegion;
	private TextureAtlas.AtlasRegion altCellRegion;
	UiWidget fillWidget;
	UiWidget newButton;
	UiWidget modeButton;
	UiWidget undoButton;
	UiWidget logoWidget;
	UiWidget rankButton;
	UiWidget scoreFill;
	UiWidget scoreBar;
	UiWidget settingsButton;
	UiWidget timeWidget;
	UiWidget progressBar;
	UiWidget progressBarGray;
	UiWidget scoreLabel;
	UiWidget bestLabel;
	UiWidget scoreValueLabel;
	UiWidget timeLabel;

	/**
	 * Builds every resource first, then lays out the widgets, then restores a saved game or deals
	 * a new board. started and ready are set last, so render and update do nothing until all
	 * fields exist.
	 */
	public GameScreen(GameHost listener) {
		String lang = Locale.getDefault().toString();
		if (lang != null) {
			// Any locale string containing "vi" or "VI" picks the buttons whose region names end
			// in _vi.
			vietnamese = "vi_VN".equals(lang) || lang.contains("vi") || lang.contains("VI");
		}
		timerRunning = false;
		timer = -1;

		disposed = false;

		this.listener = listener;

		if (listener != null) {
			listener.setGameListener(this);
		}

		moveSound = Gdx.audio.newSound(Gdx.files.internal(MOVE_SOUND));
		cantMoveSound = Gdx.audio.newSound(Gdx.files.internal(CANT_MOVE_SOUND));
		destroySound = Gdx.audio.newSound(Gdx.files.internal(DESTROY_SOUND));
		timerSound = Gdx.audio.newSound(Gdx.files.internal(TIMER_SOUND));
		undoSound = Gdx.audio.newSound(Gdx.files.internal(UNDO_SOUND));
		endSound = Gdx.audio.newSound(Gdx.files.internal(END_SOUND));

		shapes = new ShapeRenderer();
		batch = new SpriteBatch();

		atlas = new TextureAtlas(Gdx.files.internal("data/brainball.atlas"));
		fireEffect = new EffectEmitter();
		fireEffect.load(Gdx.files.internal("data/bigFire2.p"), atlas);
		fireEffect.setContinuous(false);

		explosionEffect = new EffectEmitter();
		explosionEffect.load(Gdx.files.internal("data/explosion.p"), atlas);
		explosionEffect.setContinuous(false);
		// A ball color whose effect file cannot be opened falls back to the shared
		// explosionEffect, so every ballEffect slot from 1 to 7 is non-null.
		for (int i = 1; i <= 7; i++) {
			final String effectPath = "data/ball" + i + ".p";
			boolean exists = effectPath != null && exists(effectPath);
			if (exists) {
				ballEffect[i] = new EffectEmitter();
				ballEffect[i].load(Gdx.files.internal(effectPath), atlas);
				ballEffect[i].setContinuous(false);
			} else {
				ballEffect[i] = explosionEffect;
			}
		}
		for (Texture tex : atlas.getTextures()) {
			tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		cellRegion = atlas.findRegion("boardCell1");
		altCellRegion = atlas.findRegion("boardCell2");

		for (int i = 1; i <= 7; i++) {
			ballRegion[i] = atlas.findRegion("ball" + String.valueOf(i));
		}
		// List order is both drawing order and hit-test order: handleTouch takes the first widget
		// containing the point, so earlier widgets win where they overlap.
		widgets.clear();
		fillWidget = new UiWidget(REF_EMPTY, null, atlas.findRegion(FILL_GRAY));
		newButton = new UiWidget(REF_NEW, null, atlas.findRegion(vietnamese ? "buttonNew_vi" : "buttonNew"));
		modeButton = new UiWidget(REF_CHANGE, null, atlas.findRegion(vietnamese ? "buttonMode_vi" : "buttonMode"));
		undoButton = new UiWidget(REF_UNDO, null, atlas.findRegion("buttonUndo"));
		logoWidget = new UiWidget(REF_EMPTY, null, atlas.findRegion("logo"));
		widgets.add(fillWidget);
		widgets.add(newButton);
		widgets.add(modeButton);
		widgets.add(undoButton);

		widgets.add(logoWidget);

		atlas.findRegion(FILL_GRAY);
		rankButton = new UiWidget(REF_RANK, null, atlas.findRegion("buttonRank"));
		scoreFill = new UiWidget(REF_EMPTY, null, atlas.findRegion(FILL_GRAY));
		final TextureAtlas.AtlasRegion scoreRegion = atlas.findRegion("fillscore");
		scoreBar = new UiWidget(REF_EMPTY, new NinePatch(scoreRegion, scoreRegion.splits[0],
				scoreRegion.splits[1], scoreRegion.splits[2], scoreRegion.splits[3]), null);
		settingsButton = new UiWidget(REF_SETTING, null, atlas.findRegion(vietnamese ? "buttonSetting_vi" : "buttonSetting"));
		timeWidget = new UiWidget(REF_EMPTY, null, atlas.findRegion("time"));

		final TextureAtlas.AtlasRegion progressRegion = atlas.findRegion("progressBar");
		progressBar = new UiWidget(REF_EMPTY, new NinePatch(progressRegion, progressRegion.splits[0],
				progressRegion.splits[1], progressRegion.splits[2], progressRegion.splits[3]), null);
		final TextureAtlas.AtlasRegion progressGrayRegion = atlas.findRegion("progressBarGray");
		progressBarGray = new UiWidget(REF_EMPTY, new NinePatch(progressGrayRegion, progressGrayRegion.splits[0],
				progressGrayRegion.splits[1], progressGrayRegion.splits[2], progressGrayRegion.splits[3]), null);

		widgets.add(scoreFill);
		widgets.add(scoreBar);
		widgets.add(rankButton);
		widgets.add(settingsButton);
		widgets.add(timeWidget);
		widgets.add(progressBar);
		widgets.add(progressBarGray);

		FontProvider fp = FontProvider.getInstance();
		scoreLabel = new UiWidget(fp, glyphLayout, REF_TEXT);
		scoreLabel.setColor(new Color(0.3647059f, 0.36862746f, 0.37254903f, 1f));

		bestLabel = new UiWidget(fp, glyphLayout, REF_TEXT);
		bestLabel.setText(bestText);

		scoreValueLabel = new UiWidget(fp, glyphLayout, REF_TEXT);
		timeLabel = new UiWidget(fp, glyphLayout, REF_TEXT);
		widgets.add(scoreLabel);

		widgets.add(bestLabel);
		widgets.add(scoreValueLabel);
		widgets.add(timeLabel);
		// layout must run before resetBoard, because resetBoard calls updateProgress, which sizes
		// progressBarGray from progressBar's width.
		layout(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);

		resetBoard();

		GameStorage.getInstance().loadProgress(1);
		bestScore = GameStorage.getInstance().getTopScore();
		bestText = "Best: " + formatScore(bestScore);
		if (bestLabel != null) {
			bestLabel.setText(bestText);
			bestLabel.layoutText();
		}

		boolean loaded = false;
		// A saved level restores score, elapsed time, time bar and reward count. The previews are
		// found again by scanning the board, because only cell values are stored.
		if (GameStorage.getInstance().loadLevel(1)) {
			targetScore = score = GameStorage.getInstance().getScore();
			elapsed = GameStorage.getInstance().getTimer();
			timeRatio = GameStorage.getInstance().getTimeRatio();
			rewardCount = GameStorage.getInstance().getRewards();
			if (timeLabel != null)
				timeLabel.setText(formatTime(elapsed));
			if (scoreValueLabel != null) {
				scoreValueLabel.setText(formatScore((int) score));
				scoreValueLabel.layoutText();
			}

			updateProgress(0);

			int previewIndex = 0;
			for (int i = 0; i < BOARD_WIDTH; i++) {
				for (int j = 0; j < (BOARD_WIDTH); j++) {
					// Reads with the same row * BOARD_WIDTH + column index that saveState writes
					// with.
					board[i][j] = GameStorage.getInstance().getSavedCell((BOARD_WIDTH) * (j) + (i));
					if (previewIndex < previewCount && isPreviewBall(board[i][j])) {
						previewCells[previewIndex] = (BOARD_WIDTH) * (j) + (i);
						previewIndex++;
					}
				}
			}
			updateEmptyCells();
			loaded = true;
		}

		// A new board is dealt when nothing was loaded, or when the loaded board is already full
		// or out of time, since isBoardFilled counts both.
		if (!loaded)
			setupBoard();
		else {
			if (isBoardFilled()) {
				setupBoard();
			}
		}

		Gdx.input.setInputProcessor(this);
		Gdx.input.setCatchBackKey(true);

		// Created after the board is ready; the tweens they are attached to only start from
		// touches and updates.
		moveListener = new TickAdvanceListener(this);
		clearListener = new TickFinishListener(this);
		selectListener = new TickStartListener(this);
		fallListener = new TickCheckListener(this);
		GameStorage.getInstance().loadSettings();
		soundOn = GameStorage.getInstance().isSoundOn();

		started = true;
		ready = true;
		// themeIndex starts at -1, so this call always loads the stored theme unless the stored
		// value is -1.
		setTheme(GameStorage.getInstance().getTheme());
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(43 / 255f, 126 / 255f, 128 / 255f, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// Draws the board background, grid lines, balls, then widgets and particle effects, in
		// that order, so effects appear above the balls and widgets.
		if (started && ready) {
			batch.begin();
			if (background != null) {
				batch.draw(background, 0, 0, screenWidth, screenHeight);
			}
			batch.setColor(Color.WHITE);

			// Themes 2 and up tint one board-sized quad over the background image. Themes 0 and 1
			// draw a cell per square: theme 1 alternates two regions, theme 0 draws gray cells.
			if (themeIndex >= 2) {
				if (themeIndex == 2)
					batch.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.3f);
				else if (themeIndex == 3)
					batch.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.7f);
				else if (themeIndex == 4) {
					batch.setColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, 0.4f);
				} else if (themeIndex == 5) {
					batch.setColor(Color.WHITE);
				} else {
					batch.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.1f);
				}
				batch.draw(cellRegion, boardOrigin.x, boardOrigin.y, BoardLayout.boardWidth, BoardLayout.boardHeight);
			} else {
				for (int i = 0; i <= 8; i++) {
					for (int j = 0; j <= 8; j++) {
						if (themeIndex != 0) {
							// Parity of the flat index gives the checkerboard, since BOARD_WIDTH
							// is odd.
							if (((j * BOARD_WIDTH + i) & 1) == 1)
								batch.draw(cellRegion, boardOrigin.x + BoardLayout.cellWidth * i, boardOrigin.y + BoardLayout.cellHeight * j, BoardLayout.cellWidth, BoardLayout.cellHeight);
							else
								batch.draw(altCellRegion, boardOrigin.x + BoardLayout.cellWidth * i, boardOrigin.y + BoardLayout.cellHeight * j, BoardLayout.cellWidth, BoardLayout.cellHeight);
						} else {

							if (((j * BOARD_WIDTH + i) & 1) == 1)
								batch.setColor(Color.GRAY);
							else
								batch.setColor(Color.GRAY);
							batch.draw(cellRegion, boardOrigin.x + BoardLayout.cellWidth * i, boardOrigin.y + BoardLayout.cellHeight * j, BoardLayout.cellWidth, BoardLayout.cellHeight);
						}
					}
				}
			}
			batch.setColor(Color.WHITE);

			batch.end();

			// Ten lines each way frame nine cells; the line width scales with the cell, so it is
			// 2.4 px for a 120 px cell.
			float lineWidth = BoardLayout.cellWidth / 50;
			shapes.setProjectionMatrix(batch.getProjectionMatrix());
			shapes.begin(ShapeRenderer.ShapeType.Filled);

			// Draw lines
			if (themeIndex == 1 || themeIndex == 4 || themeIndex == 5 || themeIndex == 3)
				shapes.setColor(Color.GRAY);
			else
				shapes.setColor(Color.LIGHT_GRAY);
			for (int i = 0; i <= 9; i++) {
				// Vertical lines
				shapes.rectLine(boardOrigin.x + BoardLayout.cellWidth * i, boardOrigin.y, boardOrigin.x + BoardLayout.cellWidth * i, boardOrigin.y + BoardLayout.boardHeight, lineWidth);
			}
			for (int i = 0; i <= 9; i++) {
				// Horizontal lines
				shapes.rectLine(boardOrigin.x, boardOrigin.y + BoardLayout.cellHeight * i, boardOrigin.x + BoardLayout.boardWidth, boardOrigin.y + BoardLayout.cellHeight * i, lineWidth);
			}
			shapes.end();

			batch.begin();
			for (int i = 0; i < BOARD_WIDTH; i++) {
				for (int j = 0; j < BOARD_WIDTH; j++) {
					// The selected ball is skipped here and drawn by ballSprite, so its bounce and
					// travel are not covered by a still copy.
					if (i != selectedCell.x || j != selectedCell.y) {
						boolean done = false;
						// A cell being cleared is drawn through its shrinking, spinning sprite
						// instead of its board value. cellSprites shares index k with matchCells.
						if (matchCount > 0) {
							for (int k = 0; k < matchCount; k++) {
								if (i == matchCells[k] % BOARD_WIDTH && j == matchCells[k] / BOARD_WIDTH && cellSprites[k] != null) {
									cellSprites[k].draw(batch);
									done = true;
								}
							}
						}
						if (!done) {
							int color = board[i][j];
							if (isBasicBall(color)) {
								batch.draw(ballRegion[color], cellX(i), cellY(j), BoardLayout.ballSize, BoardLayout.ballSize);
							}
							// Previews are drawn at previewSize in the middle of the cell. During
							// refill they are skipped here and drawn through their animated
							// previewSprites below.
							if (!refilling && isPreviewBall(color)) {
								batch.draw(ballRegion[color - BallIds.previewOffset], cellX(i) + BoardLayout.ballSize / 2.0f - BoardLayout.previewSize / 2, cellY(j) + BoardLayout.ballSize / 2.0f
										- BoardLayout.previewSize / 2, BoardLayout.previewSize, BoardLayout.previewSize);
							}

							if (refilling) {
								for (int k = 0; k < previewCount; k++) {
									if (i == previewCells[k] % BOARD_WIDTH && j == previewCells[k] / BOARD_WIDTH && previewSprites[k] != null
											&& isPreviewBall(board[i][j])) {
										previewSprites[k].draw(batch);
									}
								}
							}
						}
					}
				}
			}

			if (ballSprite != null) {
				ballSprite.draw(batch);
			}
			// formatScore caches the string, so the label is only re-laid out when the whole score
			// changes while it counts up.
			if (scoreValueLabel != null) {
				String text = formatScore((int) score);
				if (text != null && !text.equals(scoreValueLabel.getText())) {
					scoreValueLabel.setText(text);

					scoreValueLabel.layoutText();
				}
			}
			for (UiWidget widget : widgets) {
				widget.draw(batch);
			}
			for (EffectEmitter effect : effects) {
				effect.draw(batch);
			}
			if (hasMoved && !gameOver) {
				fireEffect.draw(batch);
				fireEffect.draw(batch);
			}
			explosionEffect.draw(batch);

			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			batch.end();
		}
	}

	/**
	 * Opens and closes the internal file; any exception, such as a missing file, counts as not
	 * existing.
	 */
	private boolean exists(String effectPath) {
		try {
			FileHandle handle = Gdx.files.internal(effectPath);
			InputStream stream = handle.read();
			stream.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void pause() {
		// Saving happens on every pause, so progress survives the app being stopped in the
		// background.
		paused = true;
		saveState();
		GameStorage.getInstance().saveSettings();
	}

	@Override
	public void resume() {
		paused = false;
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void dispose() {
		// Guards against a second dispose freeing the same native resources twice.
		if (disposed) {
			return;
		}
		disposed = true;

		batch.dispose();
		if (background != null) {
			background.dispose();
		}
		atlas.dispose();
		tweenManager.killAll();
		shapes.dispose();

		moveSound.dispose();
		cantMoveSound.dispose();
		destroySound.dispose();
		timerSound.dispose();
		undoSound.dispose();
		endSound.dispose();
		FontProvider.disposeAll();
	}

	@Override
	public boolean keyDown(int keycode) {
		// Ignore key presses that follow each other too quickly
		if (System.currentTimeMillis() - lastKeyTime < 100)
		{
			return true;
		}
		lastKeyTime = System.currentTimeMillis();
		if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
			if (listener != null) {
				listener.confirmExit();
			}
		}

		return true;

	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (started) {
			paused = false;
			touchX = screenX;
			touchY = screenY;

			// With no animation running the touch is handled now. Otherwise it is stored, and
			// update finishes the animations and replays it, so quick taps are not lost.
			if (!isMoving && !clearing && !refilling) {
				if (touchPending) {
					return true;
				}
				handleTouch(screenX, screenY);
				return true;
			}
			// Handled once the running animation has been finished
			touchPending = true;
		}
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		for (UiWidget widget : widgets) {
			widget.release();
		}
		return true;
	}

	private boolean isBasicBall(int color) {
		return color >= BallIds.basicBallIds[0] && color <= BallIds.basicBallIds[BallIds.basicBallIds.length - 1];
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	/**
	 * Caches the last value, so calling it every frame with the same score builds no new string.
	 * Example: 42 twice returns the same "42" object.
	 */
	private String formatScore(int score) {
		if (lastScore == score) {
			return scoreText;
		}
		lastScore = score;
		scoreText = String.valueOf(score);
		return scoreText;
	}

	/**
	 * Flips rows so row 0 is drawn at the top. With 100 px cells, cellY(0) is 800 + cellOffset.y
	 * and cellY(8) is cellOffset.y.
	 */
	private float cellY(float row) {
		return (BOARD_HEIGHT - 1 - row) * BoardLayout.cellHeight + cellOffset.y;
	}

	/**
	 * Nothing is written until the first move, so an untouched new board never replaces a saved
	 * game.
	 */
	private void saveState() {
		if (!hasMoved) {
			return;
		}
		for (int i = 0; i < BOARD_WIDTH; i++) {
			for (int j = 0; j < BOARD_HEIGHT; j++) {
				GameStorage.getInstance().setSavedCell(BOARD_WIDTH * j + i, board[i][j]);
			}
		}
		GameStorage.getInstance().setResults(score, elapsed, timeRatio, rewardCount);
		GameStorage.getInstance().saveLevel(1);
	}

	/**
	 * Runs when the refill ends: each live preview becomes its basic color, each former preview
	 * cell is checked for a run, then up to three new previews are dealt on empty cells.
	 */
	protected void onBallsSettled() {
		// Preview balls that were not covered become real balls
		for (int i = 0; i < previewCount; i++) {
			int cellX = previewCells[i] % BOARD_WIDTH;
			int cellY = previewCells[i] / BOARD_WIDTH;
			if (isInBounds(cellX, cellY)) {
				int color = board[cellX][cellY];
				if (isPreviewBall(color)) {
					board[cellX][cellY] = color - BallIds.previewOffset;
				}
			}
		}
		// isMatchAt adds to matchCells without resetting matchCount, so runs found from several
		// preview cells are all cleared by one explodeMatches call.
		boolean check = false;
		for (int i = 0; i < previewCount; i++) {
			if (previewCells[i] >= 0 && isMatchAt(previewCells[i])) {
				check = true;
			}
		}
		if (check) {
			savedBall = 0;
			explodeMatches(true);
			animateScore();
		} else {
			if (isBoardFilled()) {
				endGame();
			}
		}
		for (int i = 0; i < previewSprites.length; i++) {
			previewSprites[i] = null;
		}
		// New previews go on cells that are empty after the conversion. Runs found above are still
		// on the board until cancelMove removes them, so their cells are not chosen.
		updateEmptyCells();
		if (emptyCount != 0) {
			int amount = emptyCount < previewCount ? emptyCount : previewCount;

			for (int i = 0; i < amount; i++) {
				int randomIndex = randomIndex(false, emptyCount);
				// randomIndex(true, 8) yields 1 to 7, so preview ids land in 11 to 17.
				int randomColor = BallIds.previewOffset + randomIndex(true, 8);
				int cellIndex = emptyCells[randomIndex];
				board[cellIndex % BOARD_WIDTH][cellIndex / BOARD_WIDTH] = randomColor;
				updateEmptyCells();
				previewCells[i] = cellIndex;
			}
		}
		refilling = false;
	}

	/**
	 * Called when the sliding ball reaches its target. It snapshots the board for undo, moves the
	 * value, then either clears a run at the target or starts the refill.
	 */
	protected void moveSelectedBall() {
		isMoving = false;

		undoArmed = true;
		if (undoButton != null)
			undoButton.setEnabled(true);
		hasMoved = true;
		savedBall = 0;
		// savedScore holds the score from before the move. Undo puts it back into both score
		// and targetScore.
		savedScore = score;
		originalCell = selectedCell.cpy();
		// The copy is taken before the move is applied, so undo restores the position the player
		// moved from.
		for (int i = 0; i < BOARD_WIDTH; i++) {
			for (int j = 0; j < BOARD_HEIGHT; j++) {
				tempBoard[i][j] = board[i][j];
			}
		}
		if (isInsideBoard(selectedCell) && isInsideBoard(targetCell)) {
			final int selectedColor = board[(int) selectedCell.x][(int) selectedCell.y];

			// The target can hold a preview; its id is kept in savedBall so the preview can be
			// moved elsewhere or put back by cancelMove.
			savedBall = board[(int) targetCell.x][(int) targetCell.y];

			board[(int) targetCell.x][(int) targetCell.y] = selectedColor;
			board[(int) selectedCell.x][(int) selectedCell.y] = 0;

			updateEmptyCells();
		}
		// Only the target cell can complete a new run, because the moved ball is the only new
		// basic ball.
		if (isMatchAt((int) targetCell.y * BOARD_WIDTH + (int) targetCell.x)) {
			explodeMatches(true);
			animateScore();
		} else {
			// A preview ball under the moved ball goes to another free cell
			if (isPreviewBall(savedBall)) {

				for (int i = 0; i < previewCount; i++) {
					if (previewCells[i] == (int) targetCell.y * BOARD_WIDTH + (int) targetCell.x && emptyCount > 0) {
						int random = randomIndex(false, emptyCount);
						int newCell = emptyCells[random];
						previewCells[i] = newCell;
						board[newCell % BOARD_WIDTH][newCell / BOARD_WIDTH] = savedBall;
						updateEmptyCells();
					}
				}
			}
			// Each live preview gets a sprite that spins -1440 degrees and grows from 0.7 to twice
			// its half-cell size in 0.2 s. Only the first timeline carries fallListener, so it
			// fires once per refill.
			int spriteCount = 0;
			refilling = true;
			tweenManager.killAll();
			for (int i = 0; i < previewCount; i++) {
				final int cellX = previewCells[i] % BOARD_WIDTH;
				final int cellY = previewCells[i] / BOARD_WIDTH;
				if (cellX >= 0 && cellX < BOARD_WIDTH && cellY >= 0 && cellY < BOARD_HEIGHT) {

					final int color = board[cellX][cellY];
					if (isPreviewBall(color)) {
						if (previewSprites[i] == null) {
							previewSprites[i] = new Sprite();
						}
						spriteCount++;
						previewSprites[i].setRegion(ballRegion[color - BallIds.previewOffset]);
						previewSprites[i].setPosition(cellX(cellX) + BoardLayout.ballSize / 4, cellY(cellY) + BoardLayout.ballSize / 4);
						previewSprites[i].setSize(BoardLayout.ballSize / 2, BoardLayout.ballSize / 2);
						previewSprites[i].setOrigin(BoardLayout.ballSize / 4, BoardLayout.ballSize / 4);

						if (i == 0) {
							Timeline timeline = Timeline.createSequence();
							timeline.beginParallel();
							final Tween rotate = Tween.to(previewSprites[i], STATE_ROTATE, 0.2f);
							rotate.waypoint(-1440f);
							rotate.ease(Linear.INOUT);
							timeline.push(rotate);
							final Tween fade = Tween.to(previewSprites[i], STATE_SCALE, 0.2f);
							fade.waypoint(0.7f, 0.7f);
							fade.target(2f, 2f);
							fade.ease(Cubic.OUT);
							timeline.push(fade);
							timeline.end();
							timeline.setCallback(fallListener);
							tweenManager.add(timeline);
						} else {
							Timeline timeline = Timeline.createSequence();
							timeline.beginParallel();
							final Tween rotate = Tween.to(previewSprites[i], STATE_ROTATE, 0.2f);
							rotate.waypoint(-1440f);
							rotate.ease(Linear.INOUT);
							timeline.push(rotate);
							final Tween fade = Tween.to(previewSprites[i], STATE_SCALE, 0.2f);
							fade.waypoint(0.7f, 0.7f);
							fade.target(2f, 2f);
							fade.ease(Cubic.OUT);
							timeline.push(fade);
							timeline.end();
							tweenManager.add(timeline);
						}
					}
				}
			}
			// With no preview sprite to animate, onBallsSettled runs right away, since no timeline
			// will carry fallListener.
			if (spriteCount == 0) {
				refilling = false;
				onBallsSettled();
			}
		}
		selectedCell.x = -1;
		selectedCell.y = -1;
		ballSprite = null;
	}

	public void saveGame() {
		saveState();
		GameStorage.getInstance().saveSettings();
	}

	public void restartGame() {
		setupBoard();
	}

	public void updateScoreLabels() {
		if (scoreLabel == null) {
			return;
		}
		if (scoreBar != null) {
			scoreLabel.setFontScale(scoreBar.getHeight() / 100);
		}
		if (rankButton != null) {
			scoreLabel.setCenter(rankButton.getCenter().x, rankButton.getCenter().y);
		}
		scoreLabel.layoutText();
		if (rankButton != null) {
			scoreLabel.setRight(rankButton.getPosition().x + 0.98f * rankButton.getWidth());
		}
	}

	/**
	 * Starts the clear animation for every cell in matchCells: a 0.5 s spin and shrink to 0.01
	 * scale with a fade, plus a particle effect per ball. Only the first timeline has
	 * clearListener, so it fires once per clear.
	 */
	private void explodeMatches(boolean playSound) {

		// Set the game state to "animating"
		clearing = true;

		if (soundOn) {
			moveSound.stop();
			destroySound.play();
		}
		tweenManager.killAll();
		EffectHelper.refresh();
		// Removes finished effects; i-- makes the loop look at the element that moved into the
		// freed index.
		for (int i = 0; i < effects.size; i++) {
			if (effects.get(i).isComplete()) {
				effects.removeIndex(i);
				i--;
			}
		}
		for (int i = 0; i < matchCount; i++) {
			final int cellX = matchCells[i] % BOARD_WIDTH;
			final int cellY = matchCells[i] / BOARD_WIDTH;

			// Sprites are reused across clears, and cancelMove nulls the used slots afterwards.
			if (cellSprites[i] == null) {
				cellSprites[i] = new Sprite();
			}
			cellSprites[i].setRegion(ballRegion[board[cellX][cellY]]);
			cellSprites[i].setPosition(cellX(cellX), cellY(cellY));
			cellSprites[i].setSize(BoardLayout.ballSize, BoardLayout.ballSize);
			cellSprites[i].setOrigin(BoardLayout.ballSize / 2, BoardLayout.ballSize / 2);

			if (i == 0) {
				Timeline timeline = Timeline.createSequence();
				timeline.beginParallel();
				final Tween rotate = Tween.to(cellSprites[i], STATE_ROTATE, 0.5f);
				rotate.waypoint(3600f);
				rotate.ease(Linear.INOUT);
				timeline.push(rotate);
				final Tween fade = Tween.to(cellSprites[i], STATE_SCALE, 0.5f);
				fade.waypoint(1f, 1.2f);
				fade.target(0.01f, 0.01f);
				fade.ease(Cubic.OUT);
				timeline.push(fade);
				final Tween delay = Tween.to(cellSprites[i], STATE_OPACITY, 0.05f);
				delay.waypoint(0.1f);
				delay.ease(Cubic.IN);
				timeline.push(delay);
				timeline.end();
				timeline.setCallback(clearListener);
				tweenManager.add(timeline);
			} else {
				Timeline timeline = Timeline.createSequence();
				timeline.beginParallel();
				final Tween rotate = Tween.to(cellSprites[i], STATE_ROTATE, 0.5f);
				rotate.waypoint(3600f);
				rotate.ease(Linear.INOUT);
				timeline.push(rotate);
				final Tween fade = Tween.to(cellSprites[i], STATE_SCALE, 0.5f);
				fade.waypoint(1f, 1.2f);
				fade.target(0.01f, 0.01f);
				fade.ease(Cubic.OUT);
				timeline.push(fade);
				final Tween delay = Tween.to(cellSprites[i], STATE_OPACITY, 0.05f);
				delay.waypoint(0.1f);
				delay.ease(Cubic.IN);
				timeline.push(delay);
				timeline.end();
				tweenManager.add(timeline);
			}
			if (matchCount >= 1) {
				EffectEmitter effect;
				if (ballEffect[board[cellX][cellY]] != null) {
					effect = ballEffect[board[cellX][cellY]].copy();
				} else
					effect = explosionEffect.copy();
				effect.setLifeScale(1.5f);
				// For a move clear the effect grows with the run: 5 balls at a 120 px cell give
				// scale 1.0, and 10 balls give 2.0. For a continue clear the scale is cellWidth /
				// 120.
				effect.setScale(((playSound ? matchCount / 5.0f : 1)) * BoardLayout.cellWidth / 120.f);
				effect.start();
				effect.setPosition(cellX(cellX) + BoardLayout.ballSize / 2, cellY(cellY) + BoardLayout.ballSize / 2);
				effects.add(effect);
			}
		}
	}

	/**
	 * Records how the search reached cell and queues it. parents[cell] is no longer -1, so the
	 * cell is never queued twice.
	 */
	private void visit(int parent, int cell) {
		parents[cell] = parent;
		queue[queueTail] = cell;
		queueTail++;
	}

	/**
	 * Any running tween is killed first, so a previous bounce or move cannot keep moving the
	 * reused ballSprite.
	 */
	private void selectCell(int x, int y) {
		selectedCell.x = x;
		selectedCell.y = y;
		if (ballSprite == null) {
			ballSprite = new Sprite();
		}
		tweenManager.killAll();
		ballSprite.setRegion(ballRegion[board[x][y]]);
		ballSprite.setPosition(cellX(x), cellY(y));
		ballSprite.setSize(BoardLayout.ballSize, BoardLayout.ballSize);
		ballSprite.setOrigin(BoardLayout.ballSize / 2, BoardLayout.ballSize / 2);
		showSelectionEffect(false);
	}

	/**
	 * The gray bar covers the part of progressBar that is used up, right-aligned. With a 1000 px
	 * bar and displayedRatio 0.25, it is 750 px wide and starts at x + 250.
	 */
	private void updateProgress(float delta) {

		// A zero ratioSpeed snaps the display to timeRatio. Otherwise it climbs and is capped at
		// timeRatio, which also stops the climb.
		if (ratioSpeed <= 0) {
			displayedRatio = timeRatio;
		} else {
			displayedRatio += ratioSpeed * delta;
		}
		if (displayedRatio > timeRatio) {
			displayedRatio = timeRatio;
			ratioSpeed = 0;
		}

		progressBarGray.setSize(progressBar.getWidth() * (1 - displayedRatio), progressBarGray.getHeight());
		progressBarGray.setPosition(progressBar.getPosition().x + progressBar.getWidth() - progressBarGray.getWidth(), progressBarGray.getPosition().y);
		fireEffect.setPosition(progressBarGray.getPosition().x, progressBarGray.getPosition().y + progressBarGray.getHeight() / 8);
		// The flame follows the gray bar's left edge and only burns while the bar is partly used,
		// between 0 and 0.98.
		if (displayedRatio > 0 && displayedRatio < 0.98f) {
			if (fireEffect.isComplete()) {
				fireEffect.start();
			}
		} else {
			if (!fireEffect.isComplete()) {
				fireEffect.allowCompletion();
			}
		}
	}

	/**
	 * Arms the continue sequence that update runs: timer -1 starts the notice on the next frame.
	 */
	public void onRewarded(String type, int amount) {
		timer = -1;
		timerRunning = true;
		warningShown = false;
	}

	private boolean handleTouch(int screenX, int screenY) {
		if (screenX == -12164392 && screenY == -12164392) {
			if (listener != null) {
				int scoreOrder = score > bestScore ? 1 : score == bestScore ? 0 : -1;
			}
			return true;
		}
		float x = screenX;
		boolean onBoard = false;
		// The screen y is top-down, while boardOrigin.y is measured from the bottom, so the board
		// spans screenHeight - boardOrigin.y - boardHeight to screenHeight - boardOrigin.y in
		// touch coordinates.
		if (x >= boardOrigin.x && x <= boardOrigin.x + BoardLayout.boardWidth) {
			float y = screenY;
			float boardTop = screenHeight - boardOrigin.y;
			if (y >= boardTop - BoardLayout.boardHeight && y <= boardTop) {
				onBoard = true;
			}
		}
		int ref = -1;
		if (!onBoard) {
			if (!isMoving && !clearing && !refilling) {
				// Widgets use bottom-up coordinates, so the touch y is flipped before the hit
				// test.
				int flippedY = (int) (screenHeight - screenY);
				for (UiWidget widget : widgets) {
					if (widget.contains(screenX, flippedY) && widget.getId() > 0) {
						ref = widget.getId();
						break;
					}
				}
				EffectHelper.refresh();
				switch (ref) {
				// With a host and a game in progress the host is asked to confirm. After game
				// over, or with no host, a new board is dealt at once.
				case REF_NEW:
					if (listener != null) {
						if (gameOver) {
							setupBoard();
							return true;
						}
						listener.confirmNewGame();
						return true;
					}
					setupBoard();
					return true;
				case REF_CHANGE:
					setTheme(themeIndex + 1);
					GameStorage.getInstance().setTheme(themeIndex);
					return true;
				// Undo works once per move: it restores tempBoard, the score before the move, and
				// reselects the ball at its old cell. undoArmed is cleared, so a second press only
				// plays the refusal sound.
				case REF_UNDO: {
					if (!undoArmed) {
						if (!soundOn) {
							return true;
						}
						cantMoveSound.play();
						return true;
					}
					undoArmed = false;
					if (undoButton != null)
						undoButton.setEnabled(false);
					if (soundOn) {
						moveSound.stop();
						destroySound.stop();
						undoSound.play();
					}
					// Only takes time away: if the undone move's clear raised timeRatio above its
					// value at move start, it goes back. Time drained since then is kept.
					if (savedTimeRatioValue > 0 && savedTimeRatioValue <= 1 && savedTimeRatioValue < timeRatio) {
						timeRatio = savedTimeRatioValue;
					}
					// Previews are found again by scanning, because the undone refill may have
					// placed them on other cells.
					int previewIndex = 0;
					for (int i = 0; i < BOARD_WIDTH; i++) {
						for (int j = 0; j < BOARD_HEIGHT; j++) {
							board[i][j] = tempBoard[i][j];
							if (previewIndex < previewCount && isPreviewBall(board[i][j])) {
								previewCells[previewIndex] = BOARD_WIDTH * j + i;
								previewIndex++;
							}
						}
					}
					updateEmptyCells();
					targetScore = score = savedScore;
					ballSprite = null;
					selectedCell = originalCell.cpy();
					int column = (int) selectedCell.x;
					int row = (int) selectedCell.y;
					if (hasBallAt(column, row)) {
						selectCell(column, row);
					}
					return true;
				}
				case REF_RANK:
					if (listener != null) {
						listener.showLeaderboard();
					}
					return true;
				case REF_SOUND:
					soundOn ^= true;
					GameStorage.getInstance().setSoundOn(soundOn);
					return true;
				case REF_SETTING:
					if (listener != null) {
						listener.showSettings(soundOn);
					}
					return true;
				default:
					return true;
				}
			}
			return true;
		}
		if (gameOver) {
			return true;
		}
		// Both axes divide by cellWidth; layout makes cells square. Example with 100 px cells: a
		// touch 50 px below the board top gives 9 - 8.5 = 8.5, so row 8 from the bottom... 9 - 8.5
		// truncates to row 0, the top row.
		int column = (int) ((x - boardOrigin.x) / BoardLayout.cellWidth);
		int row = (int) (BOARD_HEIGHT - (screenHeight - screenY - boardOrigin.y) / BoardLayout.cellWidth);
		if (!isInBounds(column, row)) {
			return false;
		}
		ballSprite = null;
		if (hasBallAt(column, row)) {
			selectCell(column, row);
		} else if (selectedCell.x != -1 && selectedCell.y != -1) {
			targetCell.x = column;
			targetCell.y = row;
			int from = (int) selectedCell.y * BOARD_WIDTH + (int) selectedCell.x;
			int to = row * BOARD_WIDTH + column;
			// Breadth-first search over empty and preview cells, starting from the selected ball.
			// The first time the target is seen it is reached by a shortest orthogonal path.
			for (int i = 0; i < cellCount; i++) {
				parents[i] = -1;
			}
			// Breadth-first search for a free path from the selected ball to the target cell
			queue[0] = from;
			queueHead = 0;
			queueTail = 1;
			pathLength = 0;
			boolean found = false;
			while (queueHead < queueTail) {
				int current = queue[queueHead];
				queueHead++;
				int currentColumn = current % BOARD_WIDTH;
				if (currentColumn != 0) {
					int next = current - 1;
					if (parents[next] == -1) {
						// The target test comes before the ball test, so the target is accepted
						// even though the search never queues occupied cells.
						if (next == to) {
							parents[to] = current;
							buildPath(from, to);
							found = true;
							break;
						}
						if (!hasBallAt(next % BOARD_WIDTH, next / BOARD_WIDTH)) {
							visit(current, next);
						}
					}
				}
				if (currentColumn != BOARD_WIDTH - 1) {
					int next = current + 1;
					if (parents[next] == -1) {
						if (next == to) {
							parents[to] = current;
							buildPath(from, to);
							found = true;
							break;
						}
						if (!hasBallAt(next % BOARD_WIDTH, next / BOARD_WIDTH)) {
							visit(current, next);
						}
					}
				}
				// Row neighbours only need a range check on the flat index. Column neighbours need
				// the column checks above so the search cannot wrap from one row's end to the next
				// row's start.
				int up = current - BOARD_WIDTH;
				if (up >= 0 && parents[up] == -1) {
					if (up == to) {
						parents[to] = current;
						buildPath(from, to);
						found = true;
						break;
					}
					if (!hasBallAt(up % BOARD_WIDTH, up / BOARD_WIDTH)) {
						visit(current, up);
					}
				}
				int down = current + BOARD_WIDTH;
				if (down < cellCount && parents[down] == -1) {
					if (down == to) {
						parents[to] = current;
						buildPath(from, to);
						found = true;
						break;
					}
					if (!hasBallAt(down % BOARD_WIDTH, down / BOARD_WIDTH)) {
						visit(current, down);
					}
				}
			}
			if (!found) {
				if (soundOn) {
					cantMoveSound.play();
				}
			} else {
				if (soundOn) {
					if (!undoArmed) {
						undoSound.stop();
					}
					moveSound.play();
				}
				// The whole move takes about 0.2 s, whatever its length: a 4-cell path gives 0.05
				// s per cell.
				int length = pathLength;
				int step = length - 1;
				stepIndex = step;
				stepDuration = 0.1f;
				if (length != 0) {
					stepDuration = 0.2f / length;
				}
				int startX = (int) selectedCell.x;
				int startY = (int) selectedCell.y;
				if (ballSprite == null) {
					ballSprite = new Sprite();
				}
				tweenManager.killAll();
				ballSprite.setRegion(ballRegion[board[startX][startY]]);
				ballSprite.setPosition(cellX(startX), cellY(startY));
				ballSprite.setSize(BoardLayout.ballSize, BoardLayout.ballSize);
				ballSprite.setOrigin(BoardLayout.ballSize / 2, BoardLayout.ballSize / 2);
				// Keep only the cells where the path turns, plus both ends
				pathPoints = new int[pathLength];
				int corner = 0;
				boolean horizontal = false;
				// Walks from the start cell toward the target and keeps a cell wherever the
				// direction changes. Example: path 0, 1, 2, 11 (pathCells 11, 2, 1, 0) keeps 0,
				// the turn at 2, and 11, so pathCount is 3.
				for (; step > 0; step--) {
					if (step == pathLength - 1) {
						pathPoints[0] = pathCells[step];
						horizontal = pathCells[step] / BOARD_WIDTH == pathCells[step - 1] / BOARD_WIDTH;
					}
					boolean sameRow = pathCells[step] / BOARD_WIDTH == pathCells[step - 1] / BOARD_WIDTH;
					if (sameRow != horizontal) {
						corner++;
						pathPoints[corner] = pathCells[step];
						horizontal = sameRow;
					}
				}
				pathPoints[corner + 1] = pathCells[0];
				pathCount = corner + 2;
				pathStep = 0;
				isMoving = true;
				// Saved for undo, so time added by a clear this move starts can be taken back.
				savedTimeRatioValue = timeRatio;
				return true;
			}
			selectCell((int) selectedCell.x, (int) selectedCell.y);
			return false;
		}
		return false;
	}

	/**
	 * Layout is posted to the libGDX render thread, because the host can call this from another
	 * thread. posChanged true keeps the host's banner from being shown or hidden again.
	 */
	public void setBannerHeight(float bannerHeight) {
		if (this.bannerHeight == bannerHeight) {
			return;
		}
		this.bannerHeight = bannerHeight;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if (screenWidth > 0 && screenHeight > 0) {
					layout(screenWidth, screenHeight, true);
				}
			}
		});
	}

	public void setSoundEnabled(boolean soundOn) {
		this.soundOn = soundOn;
		GameStorage.getInstance().setSoundOn(this.soundOn);
	}

	/**
	 * Keeps at most the last six characters, so "1234567" becomes "234567".
	 */
	public void setScoreLabel(String prob) {
		if (prob == null) {
			return;
		}
		if (prob.length() > 6) {
			prob = prob.substring((prob.length() - 6));
		}
		if (scoreLabel != null) {
			scoreLabel.setText(prob);
			updateScoreLabels();
		}
	}

	/**
	 * released true starts an endless bounce, a quarter cell down and back up with a squash each
	 * way. false gives a short 0.1 s lift by an eighth of a cell, ending with selectListener.
	 */
	void showSelectionEffect(boolean released) {
		if (ballSprite == null) {
			return;
		}
		if (released) {
			Timeline timeline = Timeline.createSequence();
			timeline.beginParallel();
			final Tween s1 = Tween.to(ballSprite, STATE_SCALE, 0.5f);
			s1.waypoint(1.1f, 0.7f);
			s1.target(1f, 1f);
			s1.ease(Cubic.OUT);
			timeline.push(s1);
			final Tween p1 = Tween.to(ballSprite, STATE_POSITION, 0.5f);
			p1.targetRelative(0, BoardLayout.cellHeight * -2f / 8);
			p1.ease(Back.OUT);
			timeline.push(p1);
			timeline.end();
			timeline.beginParallel();
			final Tween s2 = Tween.to(ballSprite, STATE_SCALE, 0.5f);
			s2.waypoint(1.1f, 0.7f);
			s2.target(1f, 1f);
			s2.ease(Cubic.OUT);
			timeline.push(s2);
			final Tween p2 = Tween.to(ballSprite, STATE_POSITION, 0.5f);
			p2.targetRelative(0, BoardLayout.cellHeight * 2f / 8);
			p2.ease(Back.OUT);
			timeline.push(p2);
			timeline.end();
			timeline.repeat(-1, 0f);
			tweenManager.add(timeline);
		} else {
			Timeline timeline = Timeline.createSequence();
			final Tween move = Tween.to(ballSprite, STATE_POSITION, 0.1f);
			move.targetRelative(0, BoardLayout.cellHeight / 8);
			move.ease(Back.OUT);
			timeline.push(move);
			timeline.setCallback(selectListener);
			tweenManager.add(timeline);
		}
	}

	protected boolean isInsideBoard(Vector2 vector2) {
		return vector2.x >= 0 && vector2.x < BOARD_WIDTH && vector2.y >= 0 && vector2.y < BOARD_HEIGHT;
	}

	// Moves the sprite by one cell from one cell index towards another
	void animateStep(boolean eased, Sprite sprite, float duration, int from, int to) {
		// Only the sign of each axis difference is used, so the sprite moves exactly one cell
		// along each axis that changes, whatever the distance between from and to.
		int fromX = from % BOARD_WIDTH;
		int toX = to % BOARD_WIDTH;
		float deltaY = 0;
		float deltaX;
		if (fromX < toX) {
			deltaX = BoardLayout.cellWidth;
		} else if (fromX > toX) {
			deltaX = -BoardLayout.cellWidth;
		} else {
			deltaX = 0;
		}
		int fromY = from / BOARD_WIDTH;
		int toY = to / BOARD_WIDTH;
		// A larger row index is lower on screen, so a step to a higher row moves the sprite down.
		if (fromY < toY) {
			deltaY = -BoardLayout.cellHeight;
		} else if (fromY > toY) {
			deltaY = BoardLayout.cellHeight;
		}
		if (eased) {
			Timeline timeline = Timeline.createSequence();
			final Tween move = Tween.to(sprite, STATE_POSITION, duration);
			move.targetRelative(deltaX, deltaY);
			move.ease(Back.OUT);
			timeline.push(move);
			timeline.setCallback(moveListener);
			tweenManager.add(timeline);
		} else {
			Timeline timeline = Timeline.createSequence();
			final Tween move = Tween.to(sprite, STATE_POSITION, duration);
			move.targetRelative(deltaX, deltaY);
			timeline.push(move);
			timeline.setCallback(moveListener);
			tweenManager.add(timeline);
		}
	}

	/**
	 * Both cells must be inside the board; for flat indexes from 0 to 80 the column and row checks
	 * always pass.
	 */
	private boolean sameBall(int cellA, int cellB) {
		return isInBounds(cellA % BOARD_WIDTH, cellA / BOARD_WIDTH) && isInBounds(cellB % BOARD_WIDTH, cellB / BOARD_WIDTH)
				&& board[cellA % BOARD_WIDTH][cellA / BOARD_WIDTH] == board[cellB % BOARD_WIDTH][cellB / BOARD_WIDTH];
	}

	void collectMatches(int startIndex, int direction) {
		// Counts equal balls on both sides of startIndex along one line: 0 is the row, 1 the
		// column, 2 the main diagonal and 3 the anti-diagonal. The run excludes the start cell, so
		// run >= 4 means five in a line; isMatchAt appends the start cell itself.
		int run = 0;
		int index = startIndex;
		// Search outward on one side of the current index
		// and tally up all the cells of the same kind.
		while ((direction == 0 && (index % BOARD_WIDTH) > 0) || (direction == 1 && (index / BOARD_WIDTH) > 0)
				|| (direction == 2 && (index % BOARD_WIDTH) > 0 && (index / BOARD_WIDTH) > 0)
				|| (direction == 3 && (index % BOARD_WIDTH) < BOARD_WIDTH - 1 && (index / BOARD_WIDTH) > 0)) {
			if (direction == 0) {
				index -= 1;      // West
			} else if (direction == 1) {
				index -= BOARD_WIDTH;      // North
			} else if (direction == 2) {
				index -= BOARD_WIDTH + 1; // Northwest
			} else if (direction == 3) {
				index -= BOARD_WIDTH - 1; // Northeast
			}

			if (hasBallAt(index % BOARD_WIDTH, index / BOARD_WIDTH) && sameBall(startIndex, index)) {
				// Cells are written past matchCount while counting. A run too short to keep leaves
				// them there, and the next direction overwrites them.
				matchCells[matchCount + run] = index;
				run++;
			} else {
				break;
			}
		}

		index = startIndex;
		// Search outward on the other side of the current index
		// and tally up all the cells of the same color.
		while ((direction == 0 && (index % BOARD_WIDTH) < BOARD_WIDTH - 1) || (direction == 1 && (index / BOARD_WIDTH) < BOARD_HEIGHT - 1)
				|| (direction == 2 && (index % BOARD_WIDTH) < BOARD_WIDTH - 1 && (index / BOARD_WIDTH) < BOARD_HEIGHT - 1)
				|| (direction == 3 && (index % BOARD_WIDTH) > 0 && (index / BOARD_WIDTH) < BOARD_HEIGHT - 1)) {
			if (direction == 0) {
				index += 1;      // East
			} else if (direction == 1) {
				index += BOARD_WIDTH;		// South
			} else if (direction == 2) {
				index += BOARD_WIDTH + 1;  // Southeast
			} else if (direction == 3) {
				index += BOARD_WIDTH - 1;  // Southwest
			}

			if (hasBallAt(index % BOARD_WIDTH, index / BOARD_WIDTH) && sameBall(startIndex, index)) {
				matchCells[matchCount + run] = index;
				run++;
			} else {
				break;
			}
		}

		// If there were a bunch of cells of the same color
		// count those up too.
		if (run >= 4) {
			matchCount += run;
		}
	}

	private boolean isPreviewBall(int color) {
		return color >= BallIds.previewBallIds[0] && color <= BallIds.previewBallIds[BallIds.previewBallIds.length - 1];
	}

	private float cellX(float x) {
		return x * BoardLayout.cellWidth + cellOffset.x;
	}

	/**
	 * Only basic balls block paths and count in runs. Empty cells and preview balls are both
	 * passable.
	 */
	private boolean hasBallAt(int x, int y) {
		if (!isInBounds(x, y)) {
			return false;
		}
		final int color = board[x][y];
		return color != 0 && color >= BallIds.basicBallIds[0] && color <= BallIds.basicBallIds[BallIds.basicBallIds.length - 1];
	}

	/**
	 * Checks all four lines through cellIndex. If at least one run was kept, the start cell is
	 * added, and cells shared by two lines, such as the crossing of a row and a column run, are
	 * removed so each appears once.
	 */
	private boolean isMatchAt(int cellIndex) {
		int initialMatchCount = matchCount;
		collectMatches(cellIndex, 0);
		collectMatches(cellIndex, 1);
		collectMatches(cellIndex, 2);
		collectMatches(cellIndex, 3);
		int diff = matchCount - initialMatchCount;
		if (diff >= 4) {
			matchCells[matchCount] = cellIndex;
			matchCount += 1;
			// check one more time for duplicates
			for (int i = 0; i < matchCount; i++) {
				int index = matchCells[i];

				boolean duplicate = false;
				for (int i2 = 0; i2 < matchCount; i2++) {
					if (matchCells[i2] == index && i != i2) {
						duplicate = true;
						break;
					}
				}

				// A duplicate is replaced by the last entry and the list shrinks; i-- re-checks
				// the entry that moved into slot i.
				if (duplicate) {
					if (matchCount > 1) {
						matchCells[i] = matchCells[matchCount - 1];
						matchCount -= 1;
						i--;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * With firstNonZero the draw is repeated until it is not 0; the callers pass length 8 to get a
	 * color from 1 to 7.
	 */
	private int randomIndex(boolean firstNonZero, int length) {
		if (length <= 0) {
			return 0;
		}
		int rand = random.nextInt(length);
		boolean zero = firstNonZero && rand == 0;

		while (zero) {
			rand = random.nextInt(length);
			zero = firstNonZero && rand == 0;
		}
		return rand;
	}

	/**
	 * Sizes the board as large as fits both the width and 13.4 cell rows of height (9 board rows
	 * plus controls), minus 1.5 banner heights. The board is centered and the widgets are placed
	 * relative to it.
	 */
	private void layout(float fWidth, float fHeight, boolean posChanged) {
		EffectHelper.refresh();
		this.screenWidth = fWidth;
		this.screenHeight = fHeight;
		BoardLayout.bannerHeight = bannerHeight > 0 ? bannerHeight : (Gdx.graphics.getDensity() * 55f);
		float hOff = (Gdx.graphics.getDensity() * 2);
		float boardWidth = (screenWidth - hOff);
		// Board rows plus the rows taken by the controls
		float rows = 4.2f + CELLS_PER_LINE + 0.2f;
		// Example: 1080x1920 at density 3 gives a 165 px banner, rowHeight (1920 - 247.5) / 13.4 ≈
		// 124.8, and width per cell 1074 / 9 ≈ 119.3. The width fits, so the board is 1074 px wide
		// with about 119.3 px cells.
		float rowHeight = (screenHeight - BoardLayout.bannerHeight * 1.5f) / rows;
		if (boardWidth / CELLS_PER_LINE <= rowHeight) {
			BoardLayout.boardWidth = boardWidth;
		} else {
			BoardLayout.boardWidth = rowHeight * CELLS_PER_LINE;
		}
		BoardLayout.boardHeight = BoardLayout.boardWidth * CELLS_PER_LINE / CELLS_PER_LINE;
		BoardLayout.cellWidth = BoardLayout.boardWidth / CELLS_PER_LINE;
		BoardLayout.cellHeight = BoardLayout.boardHeight / CELLS_PER_LINE;
		boardOrigin.x = (screenWidth - BoardLayout.boardWidth) / 2;
		float gap = BoardLayout.cellHeight * 0.2f;
		boardOrigin.y = BoardLayout.cellHeight * 1.5f + gap;
		float top = screenHeight - rows * BoardLayout.cellHeight;

		// Spare height above the 13.4 rows; continuing the example, 1920 - 13.4 * 119.3 ≈ 321 px,
		// more than the 165 px banner, so the screen counts as large.
		boolean largeScreen = (top > BoardLayout.bannerHeight);

		BoardLayout.largeScreen = largeScreen;

		// When called from setBannerHeight (posChanged true) the banner is neither shown, hidden nor
		// resized again.
		if (listener != null && !posChanged) {
			listener.updateAdSpace(largeScreen ? (top / Gdx.graphics.getDensity()) : -1);
			if (BoardLayout.largeScreen) {
				listener.showBanner();
			} else {
				listener.hideBanner();
			}
		}
		// On a large screen the board sits in the middle of the space left after the banner;
		// otherwise a third of the spare height goes below it.
		if (largeScreen) {
			boardOrigin.y = (top - BoardLayout.bannerHeight) / 2 + BoardLayout.cellHeight * 1.5f;
		} else {
			boardOrigin.y = top / 3 + (BoardLayout.cellHeight * 1.5f + gap);
		}
		// Balls fill 70% of a cell; cellOffset centers a ball in cell 0, so cellX and cellY only
		// add whole cells to it.
		BoardLayout.ballSize = BoardLayout.boardWidth * 0.7f / CELLS_PER_LINE;
		cellOffset.x = BoardLayout.cellWidth / 2 + boardOrigin.x - BoardLayout.ballSize / 2;
		cellOffset.y = BoardLayout.cellHeight / 2 + boardOrigin.y - BoardLayout.ballSize / 2;
		BoardLayout.previewSize = BoardLayout.ballSize / 2.2f;

		// newButton is null only if layout runs before the widgets exist. The buttons sit just
		// below the board, and the score strip and time bar just above it.
		if (newButton != null) {
			float buttonRowHeight = BoardLayout.cellHeight;
			float buttonsY = boardOrigin.y - 0.9f * buttonRowHeight;

			fillWidget.setSize(screenWidth, buttonRowHeight);
			fillWidget.setCenter(Gdx.graphics.getWidth() / 2, buttonsY);

			newButton.setSize(BoardLayout.cellWidth * 1.7f, buttonRowHeight * .8f);
			newButton.setCenter(BoardLayout.cellWidth * 1.5f + boardOrigin.x, buttonsY);
			modeButton.setSize(BoardLayout.cellWidth * 1.7f, buttonRowHeight * .8f);
			modeButton.setCenter(boardOrigin.x + BoardLayout.boardWidth - BoardLayout.cellWidth * 1.5f, buttonsY);
			undoButton.setSize(BoardLayout.cellWidth * 2, buttonRowHeight * 1.2f);
			undoButton.setCenter(Gdx.graphics.getWidth() / 2, buttonsY);

			final float barHeight = buttonRowHeight * 1.1f;
			final float sf = 0.95f * barHeight + (boardOrigin.y + BoardLayout.boardHeight);
			scoreFill.setSize(screenWidth, barHeight);
			scoreFill.setCenter(Gdx.graphics.getWidth() / 2, sf);
			scoreBar.setSize(screenWidth - 0.2f * barHeight, 0.75f * barHeight);
			scoreBar.setCenter(Gdx.graphics.getWidth() / 2, sf);
			progressBar.setSize(screenWidth, barHeight / 4);
			progressBar.setCenter(Gdx.graphics.getWidth() / 2, sf - scoreFill.getHeight() / 2 - progressBar.getHeight() / 1.5f);
			progressBarGray.setSize((1.0f - timeRatio) * screenWidth, barHeight / 4.5f);
			progressBarGray.setCenter(progressBar.getCenter().x, progressBar.getCenter().y);
			updateProgress(0);
			rankButton.setSize(scoreBar.getHeight() * 2.5f, scoreBar.getHeight());
			rankButton.setCenter(rankButton.getWidth() / 2 + scoreBar.getPosition().x, scoreFill.getHeight() * 1f + sf);
			settingsButton.setSize(modeButton.getWidth(), modeButton.getHeight());
			settingsButton.setCenter(screenWidth - settingsButton.getWidth() / 2 - scoreBar.getPosition().x, scoreFill.getHeight() * 1f + sf);
			scoreValueLabel.setFontScale(scoreBar.getHeight() / 45);
			scoreValueLabel.setCenter(Gdx.graphics.getWidth() / 2, sf);
			scoreValueLabel.layoutText();
			bestLabel.setFontScale(scoreBar.getHeight() / 80);
			bestLabel.setCenter(Gdx.graphics.getWidth() / 2, scoreFill.getHeight() * 0.8f + sf);
			bestLabel.layoutText();
			float logoWidth = undoButton.getWidth() * 1.0f;
			logoWidget.setSize(logoWidth, logoWidth / 3.82f);
			logoWidget.setCenter(undoButton.getCenter().x, logoWidget.getHeight() * 1.2f / 2 + (bestLabel.getHeight() + bestLabel.getPosition().y));
			timeWidget.setSize(scoreBar.getHeight() * 0.8f, scoreBar.getHeight() * 0.8f);
			timeWidget.setCenter(timeWidget.getWidth() * 0.6f + scoreBar.getPosition().x, sf);

			timeLabel.setFontScale(scoreBar.getHeight() / 80);
			timeLabel.setCenter(Gdx.graphics.getWidth() / 4, sf);
			timeLabel.setColor(Color.GREEN);

			timeLabel.layoutText();
			timeLabel.setLeft(timeWidget.getWidth() * 1.1f + timeWidget.getPosition().x);
			updateScoreLabels();
		}
		// Effects are scaled from the cell width so they keep their size relative to the board
		// after a resize.
		if (fireEffect != null) {
			fireEffect.setScale(BoardLayout.cellWidth / 500);
		}

		if (explosionEffect != null) {
			explosionEffect.setScale(BoardLayout.cellWidth / 10);
		}
		for (EffectEmitter effect : effects) {
			effect.setScale(BoardLayout.cellWidth / 100);
		}
	}

	/**
	 * Follows parents back from the target until the start is reached. Both ends are stored, so
	 * two adjacent cells give pathLength 2.
	 */
	private void buildPath(int from, int to) {
		pathCells[0] = to;
		pathLength = 1;
		while (to != from) {
			pathCells[pathLength] = parents[to];
			to = parents[to];
			pathLength++;
		}
	}

	/**
	 * Ends the game: plays the final explosion, freezes undo, updates the best score, stores a
	 * qualifying score, clears all animation phases and reports to the host.
	 */
	private void endGame() {
		explosionEffect.setPosition(screenWidth / 2, BoardLayout.boardHeight / 2 + boardOrigin.y);
		explosionEffect.start();
		gameOver = true;
		if (soundOn)
			endSound.play();
		undoArmed = false;
		if (undoButton != null)
			undoButton.setEnabled(false);

		if (score > bestScore) {
			bestScore = (int) score;
			bestText = "Best: " + formatScore(bestScore);
			if (bestLabel != null) {
				bestLabel.setText(bestText);
				bestLabel.layoutText();
			}
		}
		// The host always receives rank 0.
		int rank = 0;

		if (GameStorage.getInstance().qualifiesFor((int) score)) {
			GameStorage.getInstance().addScore((int) score, "Player");

			GameStorage.getInstance().saveProgress(1);
		}

		isMoving = false;
		clearing = false;
		refilling = false;
		selectedCell.x = -1;
		selectedCell.y = -1;
		ballSprite = null;
		EffectHelper.poll();
		// The continue offer is shown about nine times in ten, and only while hasBonusChance
		// holds.
		boolean showContinueBall = random.nextFloat() > 0.1f && hasBonusChance();

		if (listener != null) {
			listener.onGameOver((int) score, bestScore, rank, showContinueBall);
		}
	}

	/**
	 * A board counts as finished when the time bar is empty or every cell holds a basic ball. One
	 * empty or preview cell is enough for false.
	 */
	private boolean isBoardFilled() {
		if (timeRatio <= 0) {
			return true;
		}
		boolean filled = true;
		for (int i = 0; i < BOARD_WIDTH; i++) {
			for (int j = 0; j < (BOARD_WIDTH); j++) {
				if (!isBasicBall(board[i][j])) {
					filled = false;
					break;
				}
			}
			if (!filled) {
				return filled;
			}
		}
		return filled;
	}

	/**
	 * A continue needs fewer than ten earlier continues in this game and a score of at least 20.
	 */
	private boolean hasBonusChance() {
		EffectHelper.poll();
		return (rewardCount < 10 && (score >= 20));
	}

	/**
	 * Deals four random basic balls and three previews. emptyCells is rebuilt after each
	 * placement, so no two balls share a cell.
	 */
	private void setupBoard() {
		resetBoard();
		final int startBallCount = 4;
		for (int i = 0; i < startBallCount; i++) {
			final int cellRandom = randomIndex(false, emptyCount);
			int randomColor = randomIndex(true, 8);

			int cellIndex = emptyCells[cellRandom];
			board[cellIndex % BOARD_WIDTH][cellIndex / BOARD_WIDTH] = randomColor;
			updateEmptyCells();
		}

		for (int i = 0; i < previewCount; i++) {
			int randomIndex = randomIndex(false, emptyCount);
			int randomColor = BallIds.previewOffset + randomIndex(true, 8);
			int cellIndex = emptyCells[randomIndex];
			board[cellIndex % BOARD_WIDTH][cellIndex / BOARD_WIDTH] = randomColor;
			previewCells[i] = cellIndex;
			updateEmptyCells();
		}
	}

	/**
	 * Scans column by column, so a board with only cells 0 and 9 empty lists them as 0, 9.
	 */
	private void updateEmptyCells() {
		emptyCount = 0;
		for (int i = 0; i < BOARD_WIDTH; i++) {
			for (int j = 0; j < (BOARD_WIDTH); j++) {
				if (board[i][j] == 0) {
					emptyCells[emptyCount] = (BOARD_WIDTH) * (j) + (i);
					emptyCount++;
				}
			}
		}
	}

	/**
	 * Clears the board and all per-game state. It does not deal balls; setupBoard does that.
	 */
	private void resetBoard() {
		rewardCount = 0;
		timeRatio = 1.f;
		updateProgress(0);

		timeWidget.setVisible(false);
		timeLabel.setVisible(false);

		for (int i = 0; i < BOARD_WIDTH; i++) {
			for (int j = 0; j < (BOARD_WIDTH); j++) {
				board[i][j] = 0;
			}
		}
		updateEmptyCells();
		score = 0;
		targetScore = 0;
		elapsed = 0;
		lastSecond = -1;
		if (timeLabel != null)
			timeLabel.setText(formatTime(0));
		undoArmed = false;
		if (undoButton != null)
			undoButton.setEnabled(false);
		hasMoved = false;
		gameOver = false;
		touchPending = false;
		isMoving = false;
		clearing = false;
		refilling = false;
		selectedCell.x = -1;
		selectedCell.y = -1;
		ballSprite = null;
	}

	/**
	 * Runs shorter than five add nothing. Example: 6 balls give (6 - 5 + 1) * 6 * sqrt(2) ≈ 16.97,
	 * so from score 0 targetScore is 16, the bar gains 16 / 250 = 0.064 at display speed 0.32 per
	 * second, and the score counts up at 32 per second.
	 */
	private void animateScore() {
		if (matchCount < 5) {
			return;
		}
		targetScore = (int) (score + (matchCount - MATCH_LENGTH + 1) * matchCount * Math.sqrt(matchCount - MATCH_LENGTH + 1));
		float timeAdd = (targetScore - score) / 250;
		ratioSpeed = timeAdd * 5;
		timeRatio += timeAdd;
		if (timeRatio > 1) {
			timeRatio = 1;
		}
		scoreSpeed = (targetScore - score) / 0.5f;
	}

	/**
	 * Formats as mm:ss, or hh:mm:ss from one hour. Example: 75.4 gives "01:15" and 3725 gives
	 * "01:02:05". Under ten seconds it shows seconds and hundredths, so 7.5 gives "07.50".
	 */
	private String formatTime(float elapsed) {
		String secS;

		// The string is rebuilt only when the whole second changes, except under ten seconds,
		// where the hundredths change every frame.
		if (elapsed < 10 || lastSecond != (long) elapsed) {

			lastSecond = (long) elapsed;
			int iHour = (int) (elapsed / 3600f);
			int iMin = (int) (elapsed - (iHour) * 3600) / 60;
			int iSec = (int) (elapsed - (iHour) * 3600 - iMin * 60);

			String hourA = String.valueOf(iHour);
			if (iHour < 10) {
				hourA = "0" + iHour;
			}
			String minA = String.valueOf(iMin);
			if (iMin < 10) {
				minA = "0" + iMin;
			}

			secS = String.valueOf(iSec);
			if (iSec < 10) {
				secS = "0" + iSec;
			}
			timeText = "" + (iHour > 0 ? hourA + ":" : "") + minA + ":" + secS + "";
			if (elapsed < 10) {
				// Below ten seconds show seconds and hundredths only
				int delta = (int) ((elapsed - lastSecond) * 100);
				if (delta < 0) {
					delta = 0;
				}
				String hundredths = String.valueOf(delta);
				if (delta < 10) {
					hundredths = "0" + delta;
				}
				timeText = secS + "." + hundredths;
			}
			return timeText;
		}
		return timeText;
	}

	@Override
	public void update(float delta) {
		// Per frame: runs the continue sequence, redoes layout on a size change, advances effects,
		// the clock and tweens, then finishes a deferred touch or moves the travelling ball.
		if (!started) {
			return;
		}

		// First frame after onRewarded: timer goes from -1 to 0 and the host is told to show the
		// continue notice with the number of balls to clear.
		if (timerRunning) {
			if (timer < 0) {
				timer = 0;
				if (listener != null) {
					listener.setResuming(true, CONTINUE_FREE_CELLS - emptyCount);
				}
				warningShown = true;
			}
			timer += delta;
			if (timer > NOTICE_TIME - 0.2f && warningShown) {
				warningShown = false;
				if (listener != null) {
					listener.setResuming(false, CONTINUE_FREE_CELLS - emptyCount);
				}
			}
			// After NOTICE_TIME seconds of the bonus notice: if the game has ended, at least one
			// move was made and hasBonusChance holds, play continues. It gets CONTINUE_BONUS of the
			// bar (two thirds of 180 s, which is 120 s) and up to CONTINUE_FREE_CELLS - emptyCount
			// random basic balls are cleared. For example, 5 empty cells means up to 20 balls are
			// removed.
			if (timer > NOTICE_TIME) {
				if (hasMoved && gameOver) {
					if (hasBonusChance()) {
						// Continue the finished game with extra time and a cleared part of the board
						gameOver = false;

						timeRatio = Math.min(timeRatio + CONTINUE_BONUS, 1);
						// rewardCount grows only here and is reset only with a new
						// board. This means hasBonusChance allows at most ten continues per game.
						rewardCount += 1;
						int clearCount = CONTINUE_FREE_CELLS - emptyCount;
						if (clearCount > 0) {
							savedBall = 0;

							clearCandidates.clear();

							int previewIndex = 0;
							for (int i = 0; i < BOARD_WIDTH; i++) {
								for (int j = 0; j < (BOARD_WIDTH); j++) {
									if (hasBallAt(i, j)) {
										clearCandidates.add((BOARD_WIDTH) * (j) + (i));
									}

									if (previewIndex < previewCount && isPreviewBall(board[i][j])) {
										previewCells[previewIndex] = (BOARD_WIDTH) * (j) + (i);
										previewIndex++;
									}
								}
							}
							updateEmptyCells();
							for (int i = 0; i < clearCount; i++) {
								if (clearCandidates.size <= 0) {
									break;
								}
								int pick = random.nextInt(clearCandidates.size);
								if (pick >= clearCandidates.size) {
									pick = clearCandidates.size - 1;
								}

								matchCells[matchCount] = clearCandidates.get(pick);
								clearCandidates.removeIndex(pick);
								matchCount += 1;
							}
							if (matchCount > 0) {
								explodeMatches(false);
								selectedCell.set(-1, -1);
								ballSprite = null;
							}
						}
					}
				}
				timerRunning = false;
			}
		}
		// A size change moves every cell, so the selected ball's sprite is rebuilt at its new
		// position.
		if (Gdx.graphics.getWidth() != (int) screenWidth || Gdx.graphics.getHeight() != (int) screenHeight) {
			layout(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);
			ballSprite = null;
			int x = (int) selectedCell.x;
			int y = (int) selectedCell.y;
			if (hasBallAt(x, y)) {
				selectCell(x, y);
			}
		}
		fireEffect.update(delta);
		explosionEffect.update(delta);
		for (EffectEmitter effect : effects) {
			effect.update(delta);
		}

		// The clock runs only after the first move (hasMoved) and while the game has not ended.
		// timeRatio falls by 1/TIMER_LIMIT per second, so a full bar lasts 180 s.
		if (!paused && !gameOver && hasMoved) {
			elapsed += delta;
			timeRatio -= delta / TIMER_LIMIT;
			float t = timeRatio * TIMER_LIMIT;
			// t is the remaining time in seconds. From 31 s down the red countdown and timer sound
			// appear, for 5.58 of a full 180 s bar.
			if (t <= 31) {
				timeLabel.setText(formatTime(t));
				timeLabel.setColor(Color.RED);
				timeWidget.setVisible(true);
				timeLabel.setVisible(true);
				// Beep interval: 1 s above 10 s left, then 0.09 * t + 0.1, so 0.55 s at 5 s and
				// 0.19 s at 1 s. The beeps are loud from 11 s down.
				float sp = (t < 10) ? (0.09f * t + 0.1f) : 1.0f;
				if (soundTimer < sp) {
					soundTimer += delta;
				} else {
					soundTimer = 0;
					float volume = (t <= 11) ? 1 : 0.3f;
					if (soundOn) {
						timerSound.play(volume);
					}
				}
			} else {
				timeWidget.setVisible(false);
				timeLabel.setVisible(false);
			}
			// endGame runs before the clamp; it sets gameOver, so this block stops on the next
			// frame.
			if (timeRatio <= 0) {
				endGame();
			}
			if (timeRatio < 0) {
				timeRatio = 0;
			}
			updateProgress(delta);
		}

		// The angle advances 60 degrees per second while undo is available and is reset to 0
		// otherwise.
		if (undoArmed) {
			rotation += delta * 60;
			rotation = rotation % 360;
		} else {
			rotation = 0;
		}
		tweenManager.update(delta);
		// The score only counts up during a clear. cancelMove then sets it to targetScore, so no
		// fraction is lost.
		if (clearing && score < targetScore) {
			score += delta * scoreSpeed;
		}

		if (touchPending) {
			// Finish all running animations at once, then handle the pending touch
			while (isMoving || clearing || refilling) {
				// Each pass forces one phase to finish: a move may start a clear or refill, and
				// onBallsSettled may start another clear, so the loop runs until all three flags
				// are clear.
				if (isMoving) {
					isMoving = false;
					moveSelectedBall();
				}
				if (clearing) {
					clearing = false;
					cancelMove();
				}
				if (refilling) {
					refilling = false;
					onBallsSettled();
				}
			}
			touchPending = false;
			handleTouch(touchX, touchY);
			return;
		}
		// Moves ballSprite from pathPoints[pathStep] to the next point at constant speed. Once
		// both axes reach the point, the next segment starts; after the last point the move is
		// applied.
		if (isMoving) {
			if (pathStep < pathCount - 1) {
				final Sprite sprite = ballSprite;
				float stepDuration2 = stepDuration;

				int source = pathPoints[pathStep];
				int target = pathPoints[pathStep + 1];

				boolean moveDone = false;
				if (sprite != null) {
					float posX = sprite.getX();
					float posY = sprite.getY();

					int targetX = target % BOARD_WIDTH;
					int targetY = target / BOARD_WIDTH;
					float x = cellX(targetX);
					float y = cellY(targetY);

					int sourceX = source % BOARD_WIDTH;
					int sourceY = source / BOARD_WIDTH;
					float x2 = cellX(sourceX);
					float y2 = cellY(sourceY);
					float speed = delta;

					float time;

					// A segment's time is its length in cells times stepDuration. Example: 2 cells
					// at 0.05 s take 0.1 s, so the sprite moves 20 cell widths per second.
					if (Math.abs(targetX - sourceX) > Math.abs(targetY - sourceY)) {
						time = (Math.abs(targetX - sourceX) * stepDuration2);
					} else {
						time = (Math.abs(targetY - sourceY) * stepDuration2);
					}
					float amountX = (x - x2) / time;
					float amountY = (y - y2) / time;

					float move1 = Math.abs(sprite.getX() - x);
					if (move1 < Math.abs(amountX * speed)) {
						sprite.setX(x);
						posX = x;
					}

					float move2 = Math.abs(sprite.getY() - y);

					if (move2 < Math.abs(amountY * speed)) {
						sprite.setY(y);
						posY = y;
					}

					// If the sprite is at or past the target along its direction of travel, it is
					// snapped onto it. An axis with zero speed gives 0 >= 0 and is snapped too,
					// which holds it on the line.
					if (sprite.getX() * amountX >= (amountX * x)) {
						sprite.setX(x);
						posX = x;
					}
					if (sprite.getY() * amountY >= (amountY * y)) {
						sprite.setY(y);

						posY = y;
					}
					// Whole-pixel comparison, so float rounding cannot keep a segment from ending.
					boolean moveDoneX = (int) sprite.getX() == (int) x;
					boolean moveDoneY = (int) sprite.getY() == (int) y;

					if (!moveDoneX) {
						posX = sprite.getX() + amountX * speed;
					}
					if (!moveDoneY) {
						posY = sprite.getY() + amountY * speed;
					}
					moveDone = moveDoneX && moveDoneY;

					sprite.setPosition(posX, posY);
				}
				if (moveDone) {
					pathStep = pathStep + 1;
				}
			} else {
				isMoving = false;
				moveSelectedBall();
			}
		}
	}

	/**
	 * Ends a clear: removes the cleared balls from the board, frees their sprites, resets
	 * matchCount and settles the score. A preview that the moved ball covered is put back where
	 * the run removed that ball.
	 */
	protected void cancelMove() {
		int len = matchCount;

		for (int i = 0; i < len; i++) {
			board[matchCells[i] % BOARD_WIDTH][matchCells[i] / BOARD_WIDTH] = 0; // remove ball from board
		}

		for (int i = 0; i < len; i++) {
			cellSprites[i] = null;
		}

		matchCount = 0;
		updateEmptyCells();
		score = targetScore;
		// Clears started from onBallsSettled or a continue set savedBall to 0 beforehand, so only
		// the cleared target of a move gets its preview back.
		if (isInsideBoard(targetCell) && isPreviewBall(savedBall)) {
			board[(int) targetCell.x][(int) targetCell.y] = savedBall;
		}
		targetCell.x = -1;
		targetCell.y = -1;
	}

	@Override
	public boolean shouldExit() {
		return exit;
	}

	/**
	 * Theme numbers wrap at 6; themes 2 to 5 load a background image, and the others draw none. A
	 * load failure is ignored and leaves no background.
	 */
	void setTheme(int theme) {
		if (theme == themeIndex) {
			return;
		}
		themeIndex = theme % 6;

		if (background != null) {
			background.dispose();
			background = null;
		}
		try {
			switch (themeIndex) {
			case 2:
				background = new Texture(Gdx.files.internal("data/bkg1"));
				break;
			case 3:
				background = new Texture(Gdx.files.internal("data/bkg2"));
				break;
			case 4:
				background = new Texture(Gdx.files.internal("data/bkg3"));
				break;
			case 5:
				background = new Texture(Gdx.files.internal("data/bkg4"));
				break;
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Used for every column and row taken from touches, flat indexes or selectedCell, so -1, -1 or
	 * an index outside 0 to 8 reads as off the board.
	 */
	private boolean isInBounds(int gridX, int gridY) {
		return gridX >= 0 && gridX < BOARD_WIDTH && gridY >= 0 && gridY < BOARD_HEIGHT;
	}
}
