/*
 * Runs a two-side balance brawl game on a full-screen canvas, with the player on side 0 against a
 * computer opponent on side 1, driven by one worker thread. run loops while loop is true: it takes
 * pending_cmd, handles the soft-key pause screen, advances the current scene (0 loading, 1–6 title
 * pages, menu and character select, 7 the bout with phases 1 countdown, 2 round over, 3 fighting
 * and 4 paused, 8 result, 9 final title), then consumes the bgm and se requests. keyPressed
 * switches menu scenes itself, but during a fight it only stores input_key or counts regain
 * presses, which the loop reads under the same lock. paint draws whatever the scene and phase
 * fields describe, but first it steps a registration state machine until it reaches state 6 and
 * sets gr_flag. Titles, the best rank, settings and up to ten cleared times persist in record
 * store "hs", and registration credit persists in store "p".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds all game state in fields shared by the worker thread, the event callbacks and paint; every
 * two-element per-fighter array is indexed by side, 0 for the player and 1 for the computer
 * opponent.
 */
class Main extends FullCanvas implements Runnable {
    boolean restore;
    private Animal app;
    private int origin_x, origin_y;
    /**
     * Values used: 0 loading, 1 title, 2 rules, 3 cleared times, 4 titles, 5 menu, 6 character
     * select, 7 bout, 8 bout result, 9 final title, 10 text page; paint and keyPressed both switch
     * on it.
     */
    private int scene = 0; // ゲームの画面を判定する
    /**
     * 1 asks the next paint to redraw the current scene, and paint sets it back to 0 after
     * drawing, so writing 1 is how the loop and the key handler request a redraw.
     */
    private int paint_pattern; // repaintメソッドへの変数
    /**
     * When set, paint clears the whole display, not only the 168×200 play area, and then forces a
     * scene redraw.
     */
    private boolean bg_paint_flag; // repaintAllメソッドへの変数
    /**
     * 0 normal, 1 pause screen showing, 2 resumed; keys -6 or '0' in scene 7 switch it between 1
     * and 2, and the loop runs scene logic only when it is 0 or 2.
     */
    private int soft_flag; // ソフトキーの判定
    private Thread thread;// ゲームのスレッド
    public boolean title_flag = false; // タイトルに戻る判定の変数
    public boolean chara_title_flag = false;
    public boolean loop = false; // ゲームループの判定
    public boolean pause_flag; // ポーズの判定
    public boolean money_flag = true; //お金を払う判定
    /**
     * Becomes 1 once check_reg returns true; until then run spins requesting paints so that paint
     * keeps stepping the registration check.
     */
    public int gr_flag = 0; //FullCanvasの初期化判定
    /**
     * Set by run on its first loading pass; paint draws the scenes only when this and gr_flag are
     * both 1.
     */
    public int run_flag = 0;

    private Random r;
    /**
     * Timestamp taken at the top of each loop pass; pausing stores it in pause_start and resuming
     * uses it to shift phase_start by the paused span.
     */
    private long now;
    /**
     * Milliseconds summed over every round of one run through the opponents; rankIndex and the
     * cleared-times table both use it.
     */
    private long total_time;
    private String names[];
    /**
     * One row per character in names order: columns 0 and 1 are the base and random range of
     * attack power, 2 the starting balance, 3 and 4 the regain zone widths used by rollHitZone, 5
     * its random range, 6 the gauge gain per tick, and 7 the fighter_state entered by that
     * character's special.
     */
    private byte stats[][];
    private String digits[];
    /**
     * One flag per character, set when a full run is cleared with it; saved as bits 0–3 of byte 1
     * of the "hs" record.
     */
    private boolean titles_owned[];
    private long pause_start;
    /**
     * Off-screen 168×200 image holding the background, timer box, gauges and stage, drawn once per
     * opponent by prepareStage; win marks are added to it as rounds end, and each fight frame
     * starts by copying it.
     */
    private Image stage_buffer;

    /**
     * When false, playTone still prepares players but starts nothing; it is also saved as bit 7 of
     * byte 1.
     */
    private boolean sound;
    /**
     * Gate for stateChanged in phase 2: a call made while it is false only sets it, so the round
     * result is applied on a later call.
     */
    private boolean ready_flag;
    private boolean vibration;
    /**
     * Pending music request, read and reset to -1 once per loop pass: 0 plays the title music, 1
     * and 6 stop music, 5 stops music and turns sound off; any other value is simply cleared.
     */
    public int bgm;
    /**
     * Pending sound-effect request, consumed after the scene logic in the same way as bgm.
     */
    private int se;
    /**
     * Character whose head is drawn and whose stats apply for each side; the transform special
     * replaces it while chara_cur keeps the body, and beginFight copies chara_cur back.
     */
    private int chara_sel[];
    /**
     * Position in opponent_order of the current opponent, 0 to 3; it is also the last index into
     * ai_odds, so each later opponent uses the next column of odds.
     */
    private int opponent_idx;
    /**
     * Bout order built by startNextBout: the three other characters shuffled, then the player's
     * own character in the last slot.
     */
    private int opponent_order[];
    /**
     * Hit table with one column per fighter_state of the defender: row 0 normal attack, 1 state
     * 10, 2 transform, 3 state 13, 4 state 15. Value 1 means the defender is affected, 2 means the
     * attacker itself loses balance, 0 means nothing happens.
     */
    private byte action_table[][];
    /**
     * Indexed by fighter_state: frame count, state entered after the last frame (-1 ends the round
     * with this fighter losing), and a flag that stops the player's vibration on leaving the
     * state; entry 0 is null, so idle never advances.
     */
    private byte anim_table[][];
    /**
     * Regain presses needed at level 0, 1 and 2: level 0 needs 2 presses, level 2 needs 5.
     */
    private byte hit_counts[];
    /**
     * Odds compared with a random 0–7 draw, last index opponent_idx: block 0 per character, early
     * recovery from states 5/6; block 1, dodging a starting attack; block 2 per character,
     * attacking; block 3, using the special; block 4 per character, dodging.
     */
    private byte ai_odds[][][];
    /**
     * Maps a character to the number used in its image file names and as its colors index for
     * icons; it never holds 2, which drawTitleIcon draws as an outline.
     */
    private int title_icon_index[];
    private int record_count;
    /**
     * Up to ten cleared runs sorted by time, fastest first: [0] character, [1] time in
     * milliseconds.
     */
    private int records[][];
    /**
     * Title text per rank index from rankIndex, 0 the best; best_rank picks the one shown on the
     * titles page and rank_idx the one on the final screen.
     */
    private String title_lines[][];
    /**
     * Lowest rank index achieved so far; loadRecords starts it at the last entry when no save
     * exists.
     */
    private int best_rank;
    /**
     * Set by commandAction, showNotify and hideNotify (1 title, 2 pause, 3 restart); run takes and
     * clears it at the start of each pass.
     */
    private byte pending_cmd;
    private Command cmd_pause;
    private Command cmd_restart;
    private Command cmd_title;
    private boolean toggle_flag;

    /**
     * Step of initLoad, raised after every call: 0 first loading frame, 1 builds all data and
     * loads images, 2 requests the title; later values match no case.
     */
    private int init_step = 0;
    /**
     * Width in pixels of the loading bar; each loading paint moves it one pixel toward
     * load_target, which initLoad raises in stages up to 112.
     */
    private int load_progress = 0;
    private int load_target = 0;
    private Image title_img;
    private int rule_page;
    /**
     * Index of the first body line shown on the current rules page; pages with more than six
     * entries scroll.
     */
    private int rule_line;
    private String rules[][];

    /**
     * Index of the first of the two records shown on the cleared-times page.
     */
    private int record_page;

    /**
     * Highlighted menu row 0 to 3: Game Start, Sound, Title, Exit.
     */
    private int menu_sel;
    private String char_desc[][];

    /**
     * True once the player confirms a character, so the select screen shows the loading text
     * instead of its heading and arrows.
     */
    private boolean loading;

    /**
     * Result screen step: 1 records the finished run and moves to 2, 2 is the won screen where 5
     * continues, 3 is the lost screen where 5 returns to the title.
     */
    private int end_state;

    private int rank_idx;

    /**
     * Stage of a bout in scene 7: 1 countdown, 2 round over, 3 fighting, 4 paused.
     */
    private int phase;

    /**
     * Phase restored on resume, 1 or 3.
     */
    private int prev_phase;

    /**
     * Start of the current phase; elapsed is now minus this, and resuming adds the paused span so
     * the clock skips the pause.
     */
    private long phase_start;
    private long elapsed;
    /**
     * Sum of the round times against the current opponent, shown on the result screen.
     */
    private long total_round_time;

    /**
     * Character whose body and arms are drawn for each side; after a transform it keeps the
     * original character.
     */
    private int chara_cur[];
    /**
     * Latest game action from keyPressed during phase 3, taken and cleared once per tick under the
     * canvas lock.
     */
    private int input_key;

    /**
     * Rounds won per side against the current opponent; two wins ends the bout.
     */
    private int win_count[];

    /**
     * Balance per side: set from stats column 2 each round, lowered by 2 every time rollHitZone
     * runs for that side and by 4 when the state 15 special lands; a lower value makes higher
     * regain levels and falls more likely.
     */
    private int pos[];

    /**
     * Regain level 0–2 from rollHitZone or a missed attack, which chooses the hit_counts entry; -1
     * from rollHitZone means the side falls instead.
     */
    private int act_idx[];

    /**
     * Special gauge 0 to 32; at 32 it is full and then alternates between 32 and 33 each tick so
     * drawStamina can flash it.
     */
    private int gauge[];
    /**
     * Gauge gain per tick, from stats column 6; the state 13 special sets the target's to 1 until
     * the next round.
     */
    private int gauge_step[];

    /**
     * Times this side's attack met a state that makes it miss (action_table value 2); each miss
     * raises its own regain level and the fifth makes it fall.
     */
    private int hit_combo[];

    /**
     * Per side state indexing anim_table and the action_table columns: 0 idle, 1–2 attack, 3–4
     * dodge, 5 and 6 off balance (the player regains with RIGHT in 5 and LEFT in 6), 7 and 8 falls
     * that end the round, 9–15 specials, 16 and 17 special effects on the target.
     */
    private int fighter_state[];
    /**
     * Frame within the current state, advanced each tick until anim_table's frame count.
     */
    private int state_frame[];
    /**
     * Fight time at which the side went off balance; -1 marks a regained balance, which the next
     * tick turns back into idle.
     */
    private long state_time[];

    /**
     * Regain presses made so far while off balance.
     */
    private int hit_count[];

    /**
     * Set when this side lands a hit so the next fight paint draws the hit mark once;
     * drawFighterPose clears it.
     */
    private boolean show_hit[];

    /**
     * Head offset per character, applied on top of the head anchor from part_offsets.
     */
    private short icon_offset[][];
    /**
     * Anchors indexed [body character][body pose 0–3][0 body, 1 head, 2 arm][x, y], used by
     * drawFighter.
     */
    private short part_offsets[][][][];
    /**
     * Arm offset per character and arm pose 0–3.
     */
    private short draw_offsets[][][];

    private Image hit_img;
    private Image sweat_img;

    private Image s1_imgs[];
    private Image s4_imgs[];
    /**
     * Head images per side and character; body and arm images below also have a pose index 0–3,
     * all loaded by initLoad.
     */
    private Image head_imgs[][];
    private Image body_imgs[][][];
    private Image arm_imgs[][][];

    /**
     * Icon fill colors indexed by the numbers in title_icon_index; drawTimer also uses index 3 and
     * 5 for the countdown lights.
     */
    private int colors[];

    private Image stage_img;
    private Image gage_img;

    /**
     * -1 while a round runs, otherwise the side that won the last round.
     */
    private int winner;
    /**
     * Set when the player loses any round during a run, which moves rankIndex to the odd ranks.
     */
    private boolean player_lost;
    /**
     * Side drawn last, and so on top, in the fight scene.
     */
    private int last_actor;

    /**
     * Loop passes, one second each, spent in phase 2 with sound on; the round result is applied at
     * 5.
     */
    private int wait_count;

    private String text;

    /**
     * Longest vibration length requested since the last stop.
     */
    private static int vibrate_timer = 0;

    Image arrow_up, arrow_down, arrow_left, arrow_right, regain_left, regain_right, segaLogo;
    /**
     * Chosen by drawPageIndicator for the current page before it draws the arrows.
     */
    boolean drawArrowUp, drawArrowDown;
    /**
     * Number of coming paints that clear the whole display first; hideNotify sets it to 2.
     */
    public byte repaintAll;
    /**
     * The title music is only started once this is true; paints of the title, rules, titles and
     * menu scenes set it.
     */
    public boolean replaceSE1;
    Player player;
    VolumeControl vControl;
    /**
     * Last Graphics handed to paint; run waits until it is set, and the registration screen draws
     * through it.
     */
    public volatile Graphics gr;
    /**
     * Sound object for the current short tone; stopBGM stops it if it is playing.
     */
    private static Sound tone_obj = null;
    /**
     * Index values accepted by playTone: 0 plays a MIDI resource through a Player, the others
     * select a tone array.
     */
    static final byte TONE_BGM01_a_0 = 0,
    TONE_BGM01_b_0 = 1,
    TONE_BGM01_d_0 = 2,
    TONE_BGM01_e_0 = 3,
    TONE_SE01_01 = 4,
    TONE_SE01_03 = 5,
    TONE_SE01_04 = 6,
    TONE_SE01_06 = 7,
    TONE_SE01_07 = 8;

    /**
     * Tone sequences handed to the Sound constructor in tone format by playTone, one per index
     * constant above.
     */
    byte TONE_BGM01_a_0_DATA[] = {2, 74, 58, 64, 4, 0, -107, 32, -109, 69, 51, 19, 77, 57, 5, 19, 66, 78, 68, -125, 8, 80, -45, 78, 68, -69, 74, -60, -102, 9, 68, -125, 8, 80, -86, 9, -60, -125, 8, 80, -108, 72, 64, -116, 73, 52, -100, 74, -60, -124, 10, 68, -85, 75, -60, -62, 11, -60, -125, 8, 80, -30, 13, 68, -125, 8, 81, 68, -32, 66, 4, 40, -109, -111, 48, -46, -15, 48, -46, -15, 42, -46, 113, 52, -126, -79, 32, -62, 20, 36, -126, -79, 32, -62, 20, 81, 38, -92, -52, 77, 52, -84, 76, 52, -108, 74, -75, 6, -94, -112, 0},
    TONE_BGM01_b_0_DATA[] = {2, 74, 58, 64, 4, 0, -81, 26, -125, 72, 55, 82, 16, 48, -46, 16, 48, -125, 85, 33, 3, 68, 32, -62, -43, 49, 3, 72, 73, 22, -112, -127, 54, 17, -87, 8, 32, -35, 8, 64, -123, 13, -95, 36, 106, 66, 8, 52, 67, 8, 32, -126, -56, 49, 82, 16, 52, -46, 16, 73, 84, -109, 66, 14, 84, -124, 12, 36, -126, 11, 32, -124, 13, 52, -124, 18, 85, 36, -22, 66, 5, -112, 78, 37, 88, 90, 4, 32, 88, -124, -56, 65, -120, 54, -60, -109, -87, 8, 21, -87, 8, 22, 33, 70, -110, -87, 74, -110, -87, 26, -96, -35, 82, 69, 40, 55, 82, 16, 73, 20, -96, -76, 12, 64, 0},
    TONE_BGM01_d_0_DATA[] = {2, 74, 58, 64, 4, 0, 15, 24, 81, 4, -48, 73, 4, 80, -125, -128, 0},
    TONE_BGM01_e_0_DATA[] = {2, 74, 58, 64, 4, 0, 15, 30, -125, 16, 33, 3, 21, 49, 83, 5, 0},
    TONE_SE01_01_DATA[] = {2, 74, 58, 64, 4, 0, 11, 28, -125, 85, 73, 90, -128, 0},
    TONE_SE01_03_DATA[] = {2, 74, 58, 64, 4, 0, 9, 28, -126, 116, 39, 64, 0},
    TONE_SE01_04_DATA[] = {2, 74, 58, 64, 4, 0, 7, 28, -126, 32, 0},
    TONE_SE01_06_DATA[] = {2, 74, 58, 64, 4, 0, 15, 38, -125, 16, 43, 3, 16, 43, 3, 12, 0},
    TONE_SE01_07_DATA[] = {2, 74, 58, 64, 4, 0, 17, 28, -125, -116, 32, -60, -111, 97, 6, 18, 96, 0};

    private boolean repaint;
    private static int load_cnt;
    /**
     * Shared font for the string helpers; drawArrowKeys and drawRegain reassign it, which changes
     * what getStringWidth measures.
     */
    private static Font font = Font.getDefaultFont();
    /**
     * Declared after font, so the static initializer already has font when getStringWidth runs.
     */
    private static int fontWidth = getStringWidth(" ");
    private static int fontHeight = font.getHeight();

    private int gs;
    private int gs_backup;

    private boolean gs_changed;
    private byte[] prmt = {
        'A', 'P', 'D', 'A', 'T', 'A', '_', '_', 'P', 'E', 'R', 'M', 'I', 'T'};
    /**
     * Raw code of the last key pressed, read by the registration retry prompt.
     */
    private int keyPress;
    /**
     * True when no credit record existed, so saveCredit adds record 1 rather than overwriting it.
     */
    private boolean isUseFirstTime;
    private boolean isDraw;
    /**
     * Registration state: 0 read stored credit, 1 ask the server, 2 grant credit, 3 subscription
     * stopped, 4 connection error waiting for key 1, 5 spend a credit and save, 6 done.
     */
    int spi_state;
    static int spi_state2 = 0;
    /**
     * Remaining credit, restored from bytes 0–3 of record "p"; regTime below is the expiry in
     * milliseconds from bytes 4–11.
     */
    private static int regCredit;
    private long regTime;
    private byte[] bufReg;

    public class stateChanged {
    }

    static int key_down = 0;
    private static final int STEP_MAX = 40;
    static long waitTime;

    /**
     * Centres the 168×200 play area on the screen and preloads the arrow, logo and regain images
     * inside one try block, so a failed load leaves that image and every later one in the block
     * null.
     */
    public Main(Animal app) {
        this.app = app;
        replaceSE1 = false;

        // Subtraction binds tighter than the shift, so a 176-pixel-wide screen gives origin_x =
        // (176 - 168) >> 1 = 4.
        origin_x = app.w - 168 >> 1; // 画面の横幅 - ゲーム表示幅 >> 1
        origin_y = app.h - 200 >> 1;
        scene = 0;
        init_step = 0;
        load_progress = 0;
        // First loading bar target; initLoad raises it in stages up to 112.
        load_target = 10;
        // -1 means no pending request for both bgm and se.
        bgm = -1; // 背景音楽
        se = -1; // 効果音
        try {
            arrow_up = Image.createImage("/arrow_up.png");
            arrow_down = Image.createImage("/arrow_down.png");
            arrow_left = Image.createImage("/arrow_left.png");
            arrow_right = Image.createImage("/arrow_right.png");
            segaLogo = Image.createImage("/segalogo.png");
            regain_left = Image.createImage("/regain_left.png");
            regain_right = Image.createImage("/regain_right.png");
        } catch (Exception e) {
        }
    }

    /**
     * Shows the canvas and starts the worker thread once; later calls do nothing while thread is
     * set.
     */
    public void start() {
        if (null == thread) {
            Display.getDisplay(app).setCurrent(this);
            loop = true;
            thread = new Thread(this);
            thread.start(); //  スレッドの起動
        }
    }

    /**
     * Acts only during a bout. From countdown or fighting it saves the phase, enters phase 4,
     * notes the time and stops vibration, then falls into the phase 4 case to remove commands;
     * while already paused it only removes commands.
     */
    public void pause() {
        if (7 != scene) {
            return;
        }

        switch (phase) {
        case 1:
        case 3:
            /* 「ポーズ中」に遷移 */
            prev_phase = phase;
            phase = 4;
            paint_pattern = 1;
            pause_start = now;

            stopVibraAndReset();
        case 4:
            // pause_flag is set when the Pause command was chosen, so only that command is
            // removed; otherwise Title and Restart are removed.
            if (pause_flag) {
                removeCommand(cmd_pause);
            } else {
                removeCommand(cmd_title);
                removeCommand(cmd_restart);
            }
            break;

        default:
            break;
        }
    }

    // 初期化・ロード
    private void initLoad() {
        // Called from the loop while scene is 0, one step per call; the switch to scene 1 happens
        // in paint, once the loading bar reaches load_target.
        switch (init_step) {
        case 0:
            // Step 0 only requests the first loading frame so the bar is visible before the heavy
            // step 1.
            paint_pattern = 1;
            repaint();
            break;

        case 1:
            r = new Random();
            // Display names; their order defines the character index used by every per-character
            // table below.
            names = new String[]{
                "Mr. Boar", "Mr.Fox", "Mr.Sloth", "Ms.Flamingo"
            };
            stats = new byte[][]{
                {8, 9, 5, 3, 2, 5, 3, 9},
                {4, 9, 6, 4, 2, 5, 4, 11},
                {4, 9, 8, 4, 1, 5, 3, 12},
                {2, 9, 8, 5, 1, 5, 3, 14}
            };
            digits = new String[]{
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
            // Sized from names, like opponent_order and the image arrays, so they all follow the
            // character count.
            titles_owned = new boolean[names.length];
            stage_buffer = Image.createImage(168, 200);

            sound = true;
            vibration = true;

            chara_sel = new int[2];
            opponent_order = new int[names.length];

            // Five rows of 18 columns, one column for each fighter_state 0–17.
            action_table = new byte[][]{
                {1, 1, 1, 2, 1, 2, 2, 2, 2, 1, 0, 2, 1, 0, 1, 0, 1, 1},
                {1, 1, 1, 2, 1, 2, 2, 2, 2, 1, 1, 2, 1, 1, 1, 1, 1, 1},
                {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 1},
                {1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1},
                {1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0}
            };
            anim_table = new byte[][]{
                /* frames, next, effect */
                null,
                {2, 2, 0},
                {1, 0, 0},
                {2, 4, 0},
                {2, 0, 0},
                {127, 0, 0},
                {127, 0, 0},
                {3, -1, 0},
                {3, -1, 0},
                {3, 10, 0},
                {1, 0, 0},
                {4, 0, 0},
                {1, 13, 0},
                {3, 0, 0},
                {1, 15, 0},
                {3, 0, 0},
                {3, 0, 1},
                {3, 0, 1},
            };
            // Indexed by act_idx, so a level 1 regain needs 3 presses.
            hit_counts = new byte[]{2, 3, 5};
            // Blocks 1 and 3 have a single row and are always read at row 0; the other blocks are
            // read at the opponent character's row.
            ai_odds = new byte[][][]{
                {
                    {2, 2, 3, 3, 4},
                    {3, 3, 3, 4, 5},
                    {2, 2, 3, 3, 4},
                    {3, 4, 5, 5, 6},
                    {4, 5, 6, 6, 7},
                    {3, 3, 3, 4, 5}},
                {
                    {1, 2, 3, 3, 4}},
                {
                    {2, 3, 4, 5, 6},
                    {1, 1, 1, 3, 4},
                    {2, 2, 3, 3, 4},
                    {1, 1, 1, 3, 4},
                    {1, 1, 1, 2, 3},
                    {1, 1, 1, 2, 3}},
                {
                    {1, 1, 2, 2, 3}},
                {
                    {0, 0, 0, 0, 0},
                    {2, 2, 3, 3, 3},
                    {2, 2, 2, 3, 3},
                    {2, 2, 3, 3, 3},
                    {2, 3, 3, 4, 4},
                    {2, 3, 3, 4, 4}}
            };
            title_icon_index = new int[]{0, 1, 3, 4};
            // Ten slots; loadRecords fills them from the save or with default times.
            records = new int[10][2];
            title_lines = new String[][]{
                {"The God of", "Butt brawl"},
                {"The King of", "Butt brawl"},
                {"Super Butt", "brawl King"},
                {"Stone Cold Butt", "brawl King"},
                {"The champion of", "Butt Brawl"},
                {"World Butt", " brawl King"},
                {"The Butt brawl", "champ of the wood"},
                {"The Iron Butt"},
                {"Butt brawl King", "of Animal Land"},
                {"Butt brawl King", "on the stump"}};
            /* Set up our commands. */
            cmd_pause = new Command("Pause", 1, 1);
            cmd_restart = new Command("Restart", 1, 1);
            cmd_title = new Command("Title", 1, 2);

            // Raising the target before each chunk lets the bar keep creeping while that chunk
            // loads.
            load_target += 10;

            // createImage retries until the image loads, so this step only continues with every
            // image present.
            title_img = createImage("title.png");

            // Each entry is one page: element 0 is the heading, the rest are body lines; paint
            // shows up to five body lines, and pages with more than six entries scroll with UP and
            // DOWN.
            rules = new String[][]{
                {
                    "Rules 1", "Butt brawl your", "opponent to cause them", "to lose their balance",
                    "and knock them off", "their stump!"},
                {
                    "Rules 2", "The first to get 2", "points wins the game.", "Knock your opponents",
                    "off their stump as", "quickly as possible!"},
                {
                    "Rules 3", "Watch your opponents",
                    "carefully. Each is a", "unique character!"},
                {
                    "Rules 4", "Push the Arrow Key",
                    "repeatedly to regain", "lose your balance!"},
                {
                    "Rules 5", "Sway away from your",
                    "opponent to dodge", "their attack."},
                {
                    "Rules 6", "You will be awarded",
                    "a title if you beat", "all four of your", "opponents. The more", "decisive your win",
                    "the better the title."},
                {
                    "Rules 7", "You can use your",
                    "special technique", "when the power gauge", "is maximum."},
                {
                    "Character profile", "Mr. Boar", "Most powerful!", "<Special technique>",
                    "Wild Attack", "A deadly single", "blow technique.", "",
                    "Mr.Fox", "Well rounded", "<Special technique>", "Transform!",
                    "Confuse your", "opponent", "", "Mr.Sloth",
                    "King of game reversal", "<Special technique>", "Slack off",
                    "Make the opponent to", "slack off", "", "Ms.Flamingo",
                    "Balance-conscious", "<Special technique>", "Pink temptation",
                    "Laser beam of", "temptation"},
                {
                    "How To Play 1/2", "5: Enter, Attack",
                    "4: Regain balance - Left.", "6: Regain balance - Right."},
                {
                    "How To Play 2/2", "2: Special Technique",
                    "8: Dodge", "1: Sound On/ Off",}
            };
            // Short description per character for the select screen, one string per line.
            char_desc = new String[][]{
                {
                    "The most", "powerful!!",
                    "Can not dodge", "attacks."},
                {
                    "Confuse", "opponent and",
                    "attack when", "they are", "unprepared!"},
                {
                    "Causes", "opponent to act",
                    "like a sloth."},
                {
                    "Best sense of", "balance but",
                    "lowest level of", "powers."}};

            // Jumps the bar to 10 and raises the target so the image loading below shows progress.
            load_progress = 10;
            load_target += 5;
            repaint();

            chara_cur = new int[2];

            win_count = new int[2];

            pos = new int[2];

            act_idx = new int[2];

            gauge = new int[2];
            gauge_step = new int[2];

            hit_combo = new int[2];

            fighter_state = new int[2];
            state_frame = new int[2];
            state_time = new long[2];

            hit_count = new int[2];

            // One x, y pair per character, indexed by chara_sel so a transformed head keeps its
            // own offset.
            icon_offset = new short[][]{
                {22, 23},
                {23, 26},
                {17, 22},
                {21, 25}};
            // Four characters, each with four body poses, each pose with body, head and arm
            // anchors.
            part_offsets = new short[][][][]{
                {
                    {
                        {12, 31},
                        {12, 3},
                        {12, 9}},
                    {
                        {8, 31},
                        {6, 4},
                        {8, 9}},
                    {
                        {17, 31},
                        {16, 3},
                        {17, 9}},
                    {
                        {19, 31},
                        {8, 3},
                        {9, 9}}},
                {
                    {
                        {14, 31},
                        {13, 2},
                        {12, 8}},
                    {
                        {6, 31},
                        {7, 3},
                        {12, 8}},
                    {
                        {14, 31},
                        {13, 2},
                        {15, 8}},
                    {
                        {21, 31},
                        {6, 2},
                        {10, 8}}},
                {
                    {
                        {4, 31},
                        {5, 3},
                        {5, 9}},
                    {
                        {5, 31},
                        {10, 3},
                        {10, 9}},
                    {
                        {15, 31},
                        {15, 3},
                        {13, 9}},
                    {
                        {15, 31},
                        {9, 3},
                        {7, 9}}},
                {
                    {
                        {11, 31},
                        {10, 3},
                        {8, 16}},
                    {
                        {5, 31},
                        {9, 3},
                        {10, 16}},
                    {
                        {16, 31},
                        {13, 3},
                        {7, 14}},
                    {
                        {20, 31},
                        {4, 3},
                        {13, 16}}}
            };
            // Per character, four arm poses with an x, y offset each.
            draw_offsets = new short[][][]{
                {{10, 0},
                    {15, 5},
                    {10, 10},
                    {5, 5}},
                {{14, 0},
                    {19, 5},
                    {14, 10},
                    {9, 5}},
                {{5, -1},
                    {10, 4},
                    {5, 9},
                    {0, 4}},
                {{10, 2},
                    {14, 2},
                    {13, 9},
                    {10, 5}}};
            show_hit = new boolean[2];

            s1_imgs = new Image[2];
            s4_imgs = new Image[2];
            // The first index is the side, because each side has its own image set.
            head_imgs = new Image[2][names.length];
            body_imgs = new Image[2][names.length][4];
            arm_imgs = new Image[2][names.length][4];

            hit_img = createImage("attack.png");
            sweat_img = createImage("sweat.png");
            for (int i = 0; i < s1_imgs.length; i++) {
                s1_imgs[i] = createImage("s1_" + i + ".png");
            }
            for (int i = 0; i < s4_imgs.length; i++) {
                s4_imgs[i] = createImage("s4_" + i + ".png");
            }
            // One pass per side's image set; each pass sets the bar to 15 or 55 and raises the
            // target by 40 before loading nine images per character.
            for (int i = 0; i < 2; i++) {
                load_progress = 15 + 40 * i;
                load_target += 40;
                repaint();
                for (int j = 0; j < names.length; j++) {
                    // Names use title_icon_index, not the character index: character 2 on side 1
                    // loads c3h1.png.
                    head_imgs[i][j] = createImage("c" + title_icon_index[j] + "h" + i + ".png");
                    for (int k = 0; k < 4; k++) {
                        // For character 0, body pose 1 on side 0 is c0b1_0.png and arm pose 1 is
                        // c0a1_0.png.
                        body_imgs[i][j][k] = createImage("c" + title_icon_index[j] + "b" + k + "_" + i + ".png");
                        arm_imgs[i][j][k] = createImage("c" + title_icon_index[j] + "a" + k + "_" + i + ".png");
                    }
                }
            }

            // Last target is 112, the full bar width drawn by draw_load.
            load_progress = 95;
            load_target = 112;
            repaint();

            colors = new int[]{
                0x0000ff,
                0xffff00,
                0x00df00,
                0xff0000,
                0xff00ff,
                0x808080
            };

            stage_img = createImage("stage.png");
            gage_img = createImage("gage.png");

            text = "";

            load_progress = 112;
            repaint();

            // Needs titles_owned, records and title_lines allocated above, because it fills or
            // sizes from them.
            loadRecords();
            break;

        // Requests the title music and a redraw while still in scene 0; paint switches to scene 1
        // when the bar is full.
        case 2:
            bgm = 0;
            scene = 0;
            repaint();

            paint_pattern = 1;
            break;

        }
        init_step++;

        // Set after every step, so the title music is requested on each call; playTone ignores it
        // until a title-page paint sets replaceSE1.
        bgm = 0;
    }

    // ゲーム
    private void startNextBout() {
        /* initialize gamedata and prepare opponent */
        total_time = 0;

        opponent_idx = 0;
        chara_cur[0] = chara_sel[0];

        player_lost = false;

        // Collects the three characters other than the player's in index order; player 1 gives {0,
        // 2, 3}.
        for (int i = 0, j = 0; j < names.length; j++) {
            if (chara_sel[0] == j) {
                continue;
            }
            opponent_order[i] = j;
            i++;
        }
        // Swaps each of the first three slots with a random one among them; masking clears the
        // sign bit so the modulo lands in 0–2. The last slot is left out of the shuffle and then
        // set to the player's own character, so the fourth bout is against the same character.
        for (int i = 0; i < opponent_order.length - 1; i++) { // -1 is player
            int r = ((this.r.nextInt()) & 0x7fffffff) % (opponent_order.length - 1);
            int j = opponent_order[r];
            opponent_order[r] = opponent_order[i];
            opponent_order[i] = j;
        }
        opponent_order[opponent_order.length - 1] = chara_sel[0];
        prepareStage();
        beginFight();
    }

    /**
     * Sets up the current opponent and redraws the static stage into stage_buffer; it draws no
     * fighters, and beginFight must follow.
     */
    private void prepareStage() {
        chara_sel[1] = opponent_order[opponent_idx];
        chara_cur[1] = chara_sel[1];

        total_round_time = 0;

        // Both win counts reset here, matching the freshly drawn stage that has no win marks.
        win_count[0] = win_count[1] = 0;

        // 描画用イメージ、背景を描画
        Graphics gr = stage_buffer.getGraphics();
        gr.setColor(0xbf00);
        gr.fillRect(0, 0, 168, 200);
        // タイマー用の単位の背景を描画
        drawTimerBox(gr);
        // ゲージ
        drawGauges(gr);
        //  ステージ
        gr.drawImage(stage_img, 84, 170, Graphics.TOP | Graphics.RIGHT);
        gr.drawImage(stage_img, 84, 170, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starts a round: resets both sides from their characters' stats, clears the winner and enters
     * the countdown (phase 1) of scene 7.
     */
    private void beginFight() {
        bgm = 1;
        phase_start = System.currentTimeMillis();
        elapsed = 0;

        input_key = 0;

        winner = -1;
        last_actor = 0;

        for (int i = 0; i < 2; i++) {
            // pos is set from chara_cur, while rollHitZone reads the other stats through
            // chara_sel.
            pos[i] = stats[chara_cur[i]][2];

            act_idx[i] = 0;

            gauge[i] = 0;
            gauge_step[i] = stats[chara_cur[i]][6];

            hit_combo[i] = 0;

            fighter_state[i] = 0;
            state_frame[i] = 0;
            // -1 means no regain timer is running.
            state_time[i] = 0 - 1;

            hit_count[i] = 0;

            show_hit[i] = false;

            // Undoes a transform from the previous round so head and body match again.
            chara_sel[i] = chara_cur[i];
        }

        phase = 1;
        scene = 7;
        paint_pattern = 1;
    }

    // CPU の行動: 0 なし, 1 必殺技, 6 よける, 8 攻撃
    private int chooseAiAction() {
        // Returns values equal to the Canvas game actions UP (1), DOWN (6) and FIRE (8), so phase
        // 3 handles them exactly like player input; only an idle or off-balance computer can act.
        switch (fighter_state[1]) {
        case 0: {
            switch (fighter_state[0]) {
            case 1:
            case 9:
                // While the player starts an attack (state 1 or 9), any opponent but character 0
                // dodges when a 0–7 draw falls below its block 1 odds; against the first opponent
                // that threshold is 1, so 1 draw in 8 dodges.
                if (0 != chara_sel[1] && (r.nextInt() & 7) < ai_odds[1][0][opponent_idx]) {
                    return 6;
                }
                break;

            // The player is off balance or falling, so the computer waits.
            case 5:
            case 6:
            case 7:
            case 8:
                return 0;

            default:
                break;
            }
            // One 0–7 draw is split into bands: below the attack odds it attacks, the next band
            // uses the special if the gauge is full, the next dodges. Character 1 as first
            // opponent has odds 1, 1 and 2: draw 0 attacks, 1 tries the special, 2 or 3 dodge, 4
            // to 7 wait.
            int i = ((r.nextInt() & 7) - ai_odds[2][chara_sel[1]][opponent_idx]);
            if (i < 0) {
                return 8;
            }
            int j = i - ai_odds[3][0][opponent_idx];
            if (j < 0) {
                if (32 <= gauge[1]) {
                    return 1;
                }
            } else if (j - ai_odds[4][chara_sel[1]][opponent_idx] < 0) {
                return 6;
            }
            return 0;
        }

        case 5:
        case 6: {
            int i = ((r.nextInt() & 7));
            // While off balance, on frame 3 a draw below block 0's odds sets state_time to -1,
            // which phase 3 treats as a regained balance.
            if (3 == state_frame[1] && i < ai_odds[0][chara_sel[1]][opponent_idx]) {
                state_time[1] = 0 - 1;
                return 0;
            }
            break;
        }

        default:
            break;
        }

        return 0;
    }

    // 立て直しに必要な連打の段階 (0..2)、落ちるときは -1
    private int rollHitZone(int power, int player) {
        // i is the defender's balance plus a random 0 to stats column 5 minus 1, and the power is
        // compared with i widened by zone widths from columns 3 and 4. Character 0 (pos 5, widths
        // 3 and 2) with a draw of 1 gives i = 6: power 6 returns 0, 9 returns 1, 11 returns 2, 12
        // returns -1.
        int i = this.pos[player] + (r.nextInt() & 0x7fffffff) % stats[chara_sel[player]][5];
        // Lowered after i is computed, so each hit in the round leaves the defender easier to
        // unbalance on the next one.
        this.pos[player] -= 2;
        if (power <= i) {
            return 0;
        }
        if (power <= i + stats[chara_sel[player]][3]) {
            return 1;
        }
        if (power <= i + stats[chara_sel[player]][3] + stats[chara_sel[player]][4]) {
            return 2;
        }

        return -1;
    }

    /**
     * Maps total_time to a rank index 0–9 in bands ending at 30, 40, 50 and 60 seconds; each band
     * has an even index for a run without a lost round and the next odd one after any loss, so 35
     * 000 ms with a loss gives 3.
     */
    private int rankIndex() {
        if (total_time <= 30000) {
            return player_lost ? 1 : 0;
        }
        if (total_time <= 40000) {
            return player_lost ? 3 : 2;
        }
        if (total_time <= 50000) {
            return player_lost ? 5 : 4;
        }
        if (total_time <= 60000) {
            return player_lost ? 7 : 6;
        }

        return player_lost ? 9 : 8;
    }

    /**
     * Only records which command was chosen; run picks pending_cmd up at the start of its next
     * pass.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmd_title) {
            pending_cmd = 1;
        } else if (c == cmd_pause) {
            pause_flag = true;
            pending_cmd = 2;
        } else if (c == cmd_restart) {
            pause_flag = false;
            pending_cmd = 3;
        }
    }

    /**
     * On returning to the screen it schedules a full clear and redraw; in a bout it also requests
     * restart (3), in phase 2 always and otherwise only when the Pause command was not the cause.
     */
    public void showNotify() {
        switch (scene) {
        case 7:
            switch (phase) {
            case 2:
                pending_cmd = 3;
                bg_paint_flag = true;
                paint_pattern = 1;
                return;
            default:
                if (!pause_flag) {
                    pending_cmd = 3;
                }
                bg_paint_flag = true;
                paint_pattern = 1;
                return;
            }
        default:
            break;
        }

        bg_paint_flag = true;
        paint_pattern = 1;
    }

    /**
     * Stops music when the canvas is hidden; in a bout it shows the pause screen (soft_flag 1),
     * asks for two full clears and requests a pause.
     */
    public void hideNotify() {
        stopBGM();

        switch (scene) {
        case 7:
            repaintAll = 2;
            pending_cmd = 2;
            soft_flag = 1;
            break;
        default:
            break;
        }
    }

    /**
     * Synchronized with phase 3's read-and-clear of input_key, so a key arriving between the read
     * and the clear is not lost.
     */
    public synchronized void keyPressed(int i) {
        keyPress = i; // 入力したキーを keyPressed に入れる
        // ソフトキーでポーズ
        if (scene == 7 && (i == -6 | i == '0')) {
            // Keys -6 or '0' flip the pause screen: from 0 or 2 it opens (1), from 1 it resumes
            // (2).
            if (soft_flag == 0 | soft_flag == 2) {
                soft_flag = 1;
            } else if (soft_flag == 1) {
                soft_flag = 2;
            }
        }
        // ポーズ状態でタイトルに戻る
        if (soft_flag == 1 && (i == -7 | i == '9')) {
            // Only while the pause screen shows; run resets the fighters and returns to the title
            // on its next pass.
            title_flag = true;
        }
        if (scene == 6 && i == -7) {
            // Key -7 on the select screen asks run to go back to the title on its next pass.
            chara_title_flag = true;
        }

        switch (i) {
        case '1':
            // '1' toggles sound except during loading or in phase 4; in those two cases it falls
            // through to the game-action handling below, where no scene uses it.
            if (0 == scene || 7 == scene && 4 == phase) {
                break;
            }

            sound = !sound;
            if (sound) {
                switch (scene) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Turning sound back on requests the title music on menu scenes and stop-music
                    // (1) during the countdown or fight.
                    bgm = 0;
                    break;
                case 7:
                    switch (phase) {
                    case 1:
                    case 3:
                        bgm = 1;
                        break;

                    default:
                        break;
                    }
                    break;
                }
            } else {
                bgm = 5;
            }
            // Redraws the menu so its Sound label follows the new setting.
            if (5 == scene) {
                paint_pattern = 1;
            }

            // Returns before game-action handling, so a toggled '1' never acts as a move.
            return;
        }

        try {
            // Digit keys stay as KEY_NUM codes so each scene can match both digits and game
            // actions; other codes become game actions, and a code the device cannot map keeps its
            // value.
            if (i < KEY_NUM0 || KEY_NUM9 < i) {
                i = this.getGameAction(i);
            }
        } catch (Exception e) {
        }
        switch (scene) {
        // From the title, LEFT opens the titles page, RIGHT the rules and FIRE the menu; the
        // rules, times and titles pages then lead around back to the title.
        case 1:
            switch (i) {
            case LEFT:
            case KEY_NUM4:
                scene = 4;
                paint_pattern = 1;
                break;

            case RIGHT:
            case KEY_NUM6:
                rule_page = 0;
                rule_line = 0;
                scene = 2;
                paint_pattern = 1;
                break;

            case FIRE:
            case KEY_NUM5:
                menu_sel = 0;
                scene = 5;
                paint_pattern = 1;
                break;
            }
            break;

        case 2:
            switch (i) {
            case UP:
            case KEY_NUM2:
                if (0 < rule_line) {
                    rule_line--;
                    paint_pattern = 1;
                }
                break;

            case LEFT:
            case KEY_NUM4:
                // On the first rules page LEFT returns to the title; otherwise it goes back a page
                // and to the top.
                if (0 < rule_page) {
                    rule_page--;
                    rule_line = 0;
                    paint_pattern = 1;
                } else {
                    scene = 1;
                    paint_pattern = 1;
                }
                break;

            case RIGHT:
            case KEY_NUM6:
                // Past the last rules page RIGHT continues to the cleared-times page.
                if (rule_page < rules.length - 1) {
                    rule_page++;
                    rule_line = 0;
                    paint_pattern = 1;
                } else {
                    record_page = 0;
                    scene = 3;
                    paint_pattern = 1;
                }
                break;

            case DOWN:
            case KEY_NUM8:
                // A page shows five body lines from rule_line + 1, so scrolling stops once the
                // last line shows; the 28-entry character profile page scrolls up to rule_line 22.
                if (rule_line < rules[rule_page].length - 6) {
                    rule_line++;
                    paint_pattern = 1;
                }
                break;

            case FIRE:
            case KEY_NUM5:
                menu_sel = 0;
                scene = 5;
                paint_pattern = 1;
                break;
            }
            break;

        case 3:
            switch (i) {
            case UP:
            case KEY_NUM2:
                if (0 < record_page) {
                    record_page--;
                    paint_pattern = 1;
                }
                break;

            case LEFT:
            case KEY_NUM4:
                // LEFT from the times page returns to the last rules page.
                rule_page = rules.length - 1;
                rule_line = 0;
                scene = 2;
                paint_pattern = 1;
                break;

            case RIGHT:
            case KEY_NUM6:
                scene = 4;
                paint_pattern = 1;
                break;

            case DOWN:
            case KEY_NUM8:
                // Two records per page, so the last page starts at record_count - 2.
                if (record_page < record_count - 2) {
                    record_page++;
                    paint_pattern = 1;
                }
                break;

            case FIRE:
            case KEY_NUM5:
                menu_sel = 0;
                scene = 5;
                paint_pattern = 1;
                break;
            }
            break;

        case 4:
            switch (i) {
            case LEFT:
            case KEY_NUM4:
                record_page = 0;
                scene = 3;
                paint_pattern = 1;
                break;

            case RIGHT:
            case KEY_NUM6:
                scene = 1;
                paint_pattern = 1;
                break;

            case FIRE:
            case KEY_NUM5:
                menu_sel = 0;
                scene = 5;
                paint_pattern = 1;
                break;
            }
            break;

        case 5:
            switch (i) {
            case UP:
            case KEY_NUM2:
                if (0 < menu_sel) {
                    menu_sel--;
                    paint_pattern = 1;
                }
                break;

            case DOWN:
            case KEY_NUM8:
                if (menu_sel < 3) {
                    menu_sel++;
                    paint_pattern = 1;
                }
                break;

            case FIRE:
            case KEY_NUM5:
                switch (menu_sel) {
                // Game Start opens character select with its heading and drops the bout commands.
                case 0:
                    loading = false;
                    scene = 6;
                    paint_pattern = 1;
                    removeCommand(cmd_restart);
                    removeCommand(cmd_pause);
                    break;

                case 1:
                    // Sound option: toggling off requests 5, which also stops music in the loop.
                    sound = !sound;
                    if (sound) {
                        bgm = 0;
                    } else {
                        bgm = 5;
                    }
                    paint_pattern = 1;
                    break;

                case 2:
                    scene = 1;
                    paint_pattern = 1;
                    break;

                case 3:
                    // Exit asks the owning app to destroy itself and ends the game loop.
                    app.destroyApp(true);
                    loop = false; // ゲームの終了
                    break;
                }
                break;
            }
            break;

        case 6:
            switch (i) {
            case LEFT:
            case KEY_NUM4:
                // Adds length - 1 rather than subtracting 1 so the modulo stays non-negative: from
                // 0 it wraps to 3.
                chara_sel[0] = (chara_sel[0] + names.length - 1) % names.length;
                chara_cur[0] = chara_sel[0];
                paint_pattern = 1;
                break;

            case RIGHT:
            case KEY_NUM6:
                chara_sel[0] = (chara_sel[0] + 1) % names.length;
                chara_cur[0] = chara_sel[0];
                paint_pattern = 1;
                break;

            case FIRE:
            case KEY_NUM5:
                removeCommand(cmd_title);
                removeCommand(cmd_restart);
                removeCommand(cmd_pause);
                // Marks the select screen as loading; startNextBout then switches to scene 7 right
                // away.
                loading = true;
                paint_pattern = 1;
                startNextBout();
                break;
            }
            break;

        case 7:
            switch (phase) {
            // Only the fighting phase takes moves: digits map to the same game actions as the
            // arrow keys.
            case 3:
                switch (i) {
                case KEY_NUM2:
                    input_key = UP;
                    break;
                case KEY_NUM4:
                    input_key = LEFT;
                    break;
                case KEY_NUM5:
                    input_key = FIRE;
                    break;
                case KEY_NUM6:
                    input_key = RIGHT;
                    break;
                case KEY_NUM8:
                    input_key = DOWN;
                    break;

                default:
                    input_key = i;
                    break;
                }
                // 指示された方向の連打で立て直す
                if ((RIGHT == input_key && 5 == fighter_state[0])
                    || (LEFT == input_key && 6 == fighter_state[0])) {
                    // Once presses reach the level's requirement, state_time becomes -1 and the
                    // next tick returns the player to idle; level 1 needs 3 presses.
                    hit_count[0]++;
                    if (hit_counts[act_idx[0]] <= hit_count[0]) {
                        state_time[0] = 0 - 1;
                    }
                }

                break;
            }

            break;

        case 8:
            // end_state 2 follows a won bout: FIRE faces the next opponent, or after the fourth
            // bout (opponent_idx 3) shows the final titles.
            switch (end_state) {
            case 2:
                switch (i) {
                case FIRE:
                case KEY_NUM5:
                    if (opponent_order.length - 1 <= opponent_idx) {
                        scene = 9;
                        paint_pattern = 1;
                    } else {
                        opponent_idx++;
                        prepareStage();
                        beginFight();
                    }
                    break;
                }
                break;

            case 3:
                switch (i) {
                case FIRE:
                case KEY_NUM5:
                    // Lost bout: FIRE returns to the title.
                    scene = 1;
                    paint_pattern = 1;
                    break;
                }
                break;
            }
            break;

        case 9:
            switch (i) {
            case FIRE:
            case KEY_NUM5:
                // From the final titles screen FIRE returns to the title with its music.
                bgm = 0;
                scene = 1;
                paint_pattern = 1;
                break;
            }

            break;
        }
    }

    // ゲーム画面の描画
    public void paint(Graphics gr) {
        // Small system font by default; the fight scene switches sizes for the timer and result
        // text.
        gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Stored for run, which waits for it, and for the registration screen that check_reg
        // draws.
        this.gr = gr;
        // Until registration finishes, each paint runs one registration step and draws its screen
        // instead of the game.
        if (gr_flag == 0 && check_reg()) {
            gr_flag = 1;
        }

        // Non-short-circuit &, so both flags are always read; scenes draw only after run's first
        // loading pass.
        if (gr_flag == 1 & run_flag == 1) {
            // Counts down the full clears requested by hideNotify, one per paint.
            if (repaintAll > 0) {
                repaintAll--;
                bg_paint_flag = true;
            }
            if (bg_paint_flag) {
                bg_paint_flag = false;
                gr.setColor(0xbf00);
                gr.fillRect(0, 0, app.w, app.h);
                paint_pattern = 1;
            }

            gr.translate(origin_x, origin_y); // ゲームの表示位置の設定
            gr.setClip(0, 0, 168, 200); // 表示エリアの指定
            // シーンの値で描画の種類を変更する
            switch (scene) {
            case 0:
                // Each loading frame draws the bar and widens it one pixel; when it meets
                // load_target the title scene starts. A repaint is requested every time, so the
                // bar animates between loop passes.
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    draw_load(gr);
                    if (load_progress < load_target) {
                        load_progress++;
                    } else {
                        scene = 1;
                        paint_pattern = 1;
                        bgm = 0;
                    }
                    break;
                }
                Thread.yield();
                if (load_progress != load_target) {
                    this.paint_pattern = 1;
                }
                repaint();
                break;

            case 1:
                if (!replaceSE1) {
                    replaceSE1 = true;
                }
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    bg_paint_flag = false;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    gr.drawImage(title_img, 84, 0, Graphics.TOP | Graphics.HCENTER);
                    drawOutlined(gr, "Press 5 Key", 84, 135, Graphics.TOP | Graphics.HCENTER);
                    drawCopyright(gr); // 著作権表示
                    drawArrowKeys(gr);
                    // Each title redraw requests the title music again when sound is on.
                    if (!sound) {
                        sound = false;
                    } else {
                        sound = true;
                        bgm = 0;
                    }
                    break;
                }
                break;

            case 2: // title rules
                if (!replaceSE1) {
                    replaceSE1 = true;
                }
                switch (paint_pattern) {
                case 1: // 説明の切り替え
                    paint_pattern = 0;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    drawShadowText(gr, rules[rule_page][0], 84, 20, Graphics.TOP | Graphics.HCENTER);
                    // Heading at the top, then up to five body lines starting at rule_line + 1.
                    for (int i = 1; i < 6 && i < rules[rule_page].length; i++) {
                        drawShadowText(gr, rules[rule_page][rule_line + i], 84, (app.fh + 5) * i + (app.fh >> 1) + 30, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawPageIndicator(gr);
                    drawArrowKeys(gr);
                    break;
                }
                break;

            case 3: // title points
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    drawShadowText(gr, "Cleared Time", 84, 20, Graphics.TOP | Graphics.HCENTER);
                    // Shows records record_page and record_page + 1, numbered from 1; numbers of
                    // 10 or more are built from two digits entries.
                    for (int i = 0; i < 2 && i < record_count; i++) {
                        if (10 <= record_page + i + 1) {
                            drawShadowText(gr, digits[(record_page + i + 1) / 10] + digits[(record_page + i + 1) % 10] + "  "
                                + formatTime(records[record_page + i][1]), 24, app.fh * 1 + i * app.fh * 2 + 50, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawShadowText(gr, digits[(record_page + i + 1) % 10] + "  "
                                + formatTime(records[record_page + i][1]), 24, app.fh * 1 + i * app.fh * 2 + 50, Graphics.TOP | Graphics.LEFT);
                        }
                        drawShadowText(gr, names[records[record_page + i][0]], 144, app.fh * 2 + i * app.fh * 2 + 50, Graphics.RIGHT | Graphics.TOP);
                    }
                    drawPageIndicator(gr); // ページ数表示
                    drawArrowKeys(gr);
                    break;
                }
                break;

            case 4: // title award
                if (!replaceSE1) {
                    replaceSE1 = true;
                }
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    drawShadowText(gr, "Titles", 84, 20, Graphics.TOP | Graphics.HCENTER);
                    // Icons are 24 pixels apart and centred as a row: with four characters x
                    // starts at (168 - 96) / 2 = 36, and only owned titles are drawn.
                    for (int i = 0, x = (168 - titles_owned.length * 24) >> 1; i < titles_owned.length; i++, x += 24) {
                        if (titles_owned[i]) {
                            drawTitleIcon(gr, title_icon_index[i], x, 80 + app.fh * 2);
                        }
                    }
                    for (int i = 0; i < title_lines[best_rank].length; i++) {
                        drawOutlined(gr, title_lines[best_rank][i], 84, app.fh * (3 + i) + 20, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawPageIndicator(gr);
                    drawArrowKeys(gr);
                    break;
                }
                break;

            case 5:
                if (!replaceSE1) {
                    replaceSE1 = true;
                }
                switch (paint_pattern) {
                case 1: // メニューの表示
                    paint_pattern = 0;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    gr.drawImage(title_img, 84, 0, Graphics.TOP | Graphics.HCENTER);
                    String[] menu = new String[]{
                        "Game Start", "Sound " + (sound ? "On " : "Off"), "Title", "Exit"
                    };
                    // Each row gets a black outline, then the text in white if selected and black
                    // otherwise.
                    for (int i = 0; i < 4; i++) {
                        gr.setColor(0x000000);
                        drawOutlineText(gr, menu[i], 84, 200 - (app.fh + 5) * (5 - i), Graphics.HCENTER | Graphics.TOP);
                        gr.setColor((i == menu_sel) ? 0xffffff : 0x000000);
                        gr.drawString(menu[i], 84, 200 - (app.fh + 5) * (5 - i), Graphics.HCENTER | Graphics.TOP);
                    }
                    drawCopyright(gr);
                    break;
                }
                break;

            case 6:
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    if (loading) {
                        gr.setColor(0xff0000);
                        gr.drawString("Now Loading", 84, 0, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawShadowText(gr, "Select Animals", 84, 10, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawShadowText(gr, names[chara_sel[0]], 84, app.fh + 20, Graphics.TOP | Graphics.HCENTER);
                    // Layout 8 in drawFighter is the select-screen position, drawn as side 0.
                    drawFighter(gr, 8, 0, 0, false);
                    for (int i = 0; i < char_desc[chara_sel[0]].length; i++) {
                        drawShadowText(gr, char_desc[chara_sel[0]][i], 84, (app.fh + 5) * (2 + i) + 25, Graphics.TOP | Graphics.LEFT);
                    }
                    if (!loading) {
                        drawArrowKeys(gr);
                    }
                    break;
                }
                break;

            case 7: // ゲーム画面の描画
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    // Each fight frame starts from the prebuilt stage image, then layers timer,
                    // gauges, regain prompt and both fighters on top.
                    gr.drawImage(stage_buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    Font nF = Font.getFont(0, 0, Font.SIZE_MEDIUM); //タイマー用フォント
                    this.gr.setFont(nF);
                    drawTimer(gr); //タイマーの表示
                    Font hF = Font.getFont(0, 0, Font.SIZE_SMALL); //タイマー以外のフォント
                    this.gr.setFont(hF);
                    drawStamina(gr); // スタミナゲージ
                    drawRegain(gr);
                    // The side that acted last is drawn second so it overlaps the other.
                    drawFighterPose(gr, last_actor ^ 1);
                    drawFighterPose(gr, last_actor);

                    // winner is set at round end, so the result text and its tone come back on
                    // every redraw in phase 2.
                    switch (winner) {
                    case 0:
                        int x = 84, y = 45;
                        gr.setColor(0xffffff);
                        //文字描画 = シャドウ
                        Font lF = Font.getFont(0, 0, Font.SIZE_MEDIUM);
                        this.gr.setFont(lF);
                        drawOutlineText(gr, "Winner", x, y, Graphics.TOP | Graphics.HCENTER);
                        gr.setColor(0xff0000);
                        gr.drawString("Winner", x, y, Graphics.TOP | Graphics.HCENTER);
                        hF = Font.getFont(0, 0, Font.SIZE_SMALL);
                        this.gr.setFont(hF);
                        playTone(TONE_BGM01_e_0, 1); //リザルト音
                        break;

                    case 1:
                        x = 84;
                        y = 45;
                        gr.setColor(0xffffff);
                        //文字描画 = シャドウ
                        lF = Font.getFont(0, 0, Font.SIZE_MEDIUM);
                        this.gr.setFont(lF);
                        drawOutlineText(gr, "Loser", x, y, Graphics.TOP | Graphics.HCENTER);
                        gr.setColor(0x00ff);
                        gr.drawString("Loser", x, y, Graphics.TOP | Graphics.HCENTER);
                        hF = Font.getFont(0, 0, Font.SIZE_SMALL);
                        this.gr.setFont(hF);
                        playTone(TONE_BGM01_d_0, 1);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 8:
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    if (0 == winner) {
                        drawShadowText(gr, "You've beaten ", 84, 10, Graphics.TOP | Graphics.HCENTER);
                        if (digits[opponent_idx + 1] == "1") {
                            drawShadowText(gr, digits[opponent_idx + 1] + " animal!", 84, 30, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            drawShadowText(gr, digits[opponent_idx + 1] + " animals!", 84, 30, Graphics.TOP | Graphics.HCENTER);
                        }
                        drawShadowText(gr, "You have beaten", 84, (app.fh + 3) * 4, Graphics.TOP | Graphics.HCENTER);
                        drawShadowText(gr, names[opponent_order[opponent_idx]], 84, (app.fh + 3) * 5, Graphics.TOP | Graphics.HCENTER);
                        drawShadowText(gr, "Time " + formatTime(total_round_time), 84, (app.fh + 3) * 6, Graphics.TOP | Graphics.HCENTER);
                        gr.fillRect(32, 6 + (app.fh + 5) * 6 + (app.fh >> 1) / 2, 104, 1);
                        drawShadowText(gr, "Total Time " + formatTime(total_time), 84, (app.fh + 3) * 7 + 15, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawShadowText(gr, "You were beaten by", 84, (app.fh + 5) * 2, Graphics.TOP | Graphics.HCENTER);
                        drawShadowText(gr, names[opponent_order[opponent_idx]], 84, (app.fh + 5) * 3, Graphics.TOP | Graphics.HCENTER);
                        drawShadowText(gr, "Time " + formatTime(total_round_time), 84, (app.fh + 5) * 4, Graphics.TOP | Graphics.HCENTER);
                        gr.fillRect(32, (app.fh + 5) * 5 + (app.fh >> 1) / 2, 104, 1);
                        drawShadowText(gr, "Total Time " + formatTime(total_time), 84, (app.fh + 5) * 6, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
                break;

            case 9:
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    drawShadowText(gr, "Titles", 84, 0, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0, x = (168 - titles_owned.length * 24) >> 1; i < titles_owned.length; i++, x += 24) {
                        if (titles_owned[i]) {
                            drawTitleIcon(gr, title_icon_index[i], x, app.fh * 1 + 50);
                        }
                    }
                    for (int i = 0; i < title_lines[rank_idx].length; i++) {
                        drawOutlined(gr, title_lines[rank_idx][i], 84, app.fh * (2 + i), Graphics.TOP | Graphics.HCENTER);
                    }
                    gr.fillRect(32, 30 + app.fh * 5 + (app.fh >> 1), 104, 1);
                    drawShadowText(gr, "Total Time " + formatTime(total_time), 84, 30 + app.fh * 6, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;

            case 10:
                switch (paint_pattern) {
                case 1:
                    paint_pattern = 0;
                    gr.setColor(0xbf00);
                    gr.fillRect(0, 0, 168, 200);
                    int i;
                    // Splits text into 16-character rows: the loop stops before the last full or
                    // partial chunk, which the next line draws, so 40 characters give rows 0–15,
                    // 16–31 and 32–39.
                    for (i = 0; (i * 16 + 16) < text.length(); i++) {
                        drawShadowText(gr, text.substring(i * 16, i * 16 + 16), 0, i * app.fh, Graphics.LEFT | Graphics.TOP);
                    }
                    drawShadowText(gr, text.substring(i * 16), 0, i * app.fh, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                break;
            }
            //ポーズ画面の描画
            if (scene == 7 | scene == 1 | scene == 6 | scene == 8) {
                switch (soft_flag) { // ソフトキーが入力されていたら
                // Drawn after the scene case, so the pause screen covers whatever was just
                // rendered.
                case 1:
                    gr.setColor(0xbf00); // 背景の色
                    gr.fillRect(0, 0, 168, 200); // 背景を描画
                    // 文字の表示
                    drawShadowText(gr, "Pause", 84, 0, Graphics.TOP | Graphics.HCENTER);
                    drawShadowText(gr, "0/Left  Soft Key", 84, app.fh * 2, Graphics.TOP | Graphics.HCENTER);
                    drawShadowText(gr, "   ......... Resume", 84, app.fh * 3, Graphics.TOP | Graphics.HCENTER);
                    drawShadowText(gr, "9/Right Soft Key", 84, app.fh * 4, Graphics.TOP | Graphics.HCENTER);
                    drawShadowText(gr, "   ......... Title", 84, app.fh * 5, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
            }

        }
    }

    // スレッドの処理
    public void run() {// ゲームのスレッド処理
        // Per-tick actions: [0] from the player's keys, [1] from chooseAiAction.
        int input_list[] = new int[2];

        // Busy-waits until paint has supplied a Graphics, which the registration screen needs.
        while (null == gr) {
        }

        while (loop) { // ゲームループの判定
            // Spins requesting paints until paint's registration check sets gr_flag.
            while (gr_flag == 0) {
                repaint();
            }
            now = System.currentTimeMillis();

            byte pc = pending_cmd;
            pending_cmd = 0;

            if (gr_flag == 1) {
                if (scene == 7 | scene == 1 | scene == 6 | scene == 8) {
                    // While the pause screen shows, pause() and stopBGM run on every pass; the
                    // Title key resets both fighters and returns to scene 1.
                    switch (soft_flag) {
                    case 1:
                        pause(); // ポーズ
                        stopBGM(); // 背景音楽を停止
                        if (title_flag) {
                            //タイトルに戻る
                            for (int i = 0; i < 2; i++) {
                                // Same per-side reset as beginFight, but from chara_sel.
                                pos[i] = stats[chara_sel[i]][2];
                                act_idx[i] = 0;
                                gauge[i] = 0;
                                gauge_step[i] = stats[chara_sel[i]][6];
                                hit_combo[i] = 0;
                                fighter_state[i] = 0;
                                state_frame[i] = 0;
                                state_time[i] = 0 - 1;
                                hit_count[i] = 0;
                                show_hit[i] = false;
                                chara_sel[i] = chara_cur[i];
                            }
                            title_flag = false;
                            scene = 1;      // 場面を「タイトル」に
                            soft_flag = 0;
                            paint_pattern = 1;
                        }
                        repaint();
                        serviceRepaints();
                        Thread.yield();
                        break;

                    case 2:
                        // Resuming only matters inside a bout in phase 4; on other screens
                        // soft_flag 2 just lets logic run again.
                        if (4 != phase) {
                            break;
                        }
                        phase = prev_phase;
                        removeCommand(cmd_title);
                        removeCommand(cmd_restart);
                        bgm = 1;
                        // Shifts the phase start by the paused span: paused at 10 s for 5 s,
                        // phase_start moves 5000 ms later, so elapsed resumes at 10 s.
                        phase_start += now - pause_start;
                        paint_pattern = 1;
                        break;
                    }
                }

                if (scene == 6) {
                    if (chara_title_flag) {
                        scene = 1;      // 場面を「タイトル」に
                        soft_flag = 0;
                        paint_pattern = 1;
                        chara_title_flag = false;
                        bgm = 0;
                    }
                }

                if (soft_flag == 2 | soft_flag == 0) {// 場面ごとのゲーム処理
                    switch (scene) {
                    case 0: // 初期のロード
                        // Lets paint start drawing scenes.
                        run_flag = 1;
                        initLoad();
                        Thread.yield();
                        repaint();
                        break;

                    case 7:
                        switch (phase) {
                        case 1:
                            // Countdown lasts 3000 ms; moving phase_start to the end of it starts
                            // the fight clock at 0.
                            elapsed = now - phase_start;
                            if (3000 <= elapsed) {
                                phase_start += elapsed;
                                /* get ready */
                                elapsed = 0;

                                input_key = 0;

                                phase = 3;
                                paint_pattern = 1;

                            } else {
                                paint_pattern = 1;

                                repaint();
                                serviceRepaints();

                            }
                            break;

                        // Round over. With sound on, each pass waits a second and the result is
                        // applied through stateChanged on the fifth pass; with sound off each pass
                        // waits a second and calls stateChanged, whose first call only sets
                        // ready_flag, so the result applies on the second pass.
                        case 2:
                            if (sound) {
                                if (0 != paint_pattern) {
                                    repaint();
                                    serviceRepaints();
                                }
                                try {
                                    Thread.sleep(1000);
                                    Thread.yield();
                                } catch (Exception e) {
                                }
                                if (0 == wait_count) {
                                    ready_flag = true;
                                }
                                wait_count++;
                                if (5 <= wait_count) {
                                    stateChanged();
                                    ready_flag = true;
                                }
                            } else {
                                if (0 != paint_pattern) {
                                    repaint();
                                    serviceRepaints();
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                                stopBGM();
                                stateChanged();
                                ready_flag = true;
                            }
                            break;

                        case 3:
                            elapsed = now - phase_start;
                            // Takes and clears the player's action under the lock keyPressed
                            // holds.
                            synchronized (this) {
                                input_list[0] = input_key;
                                input_key = 0;
                            }

                            input_list[1] = chooseAiAction();

                            // Only idle fighters start actions: UP uses the special when the gauge
                            // is full, entering the stats column 7 state and emptying the gauge;
                            // DOWN dodges, except for character 0; FIRE starts an attack.
                            // state_frame resets even when nothing starts.
                            for (int i = 0; i < 2; i++) {
                                switch (fighter_state[i]) {
                                case 0:
                                    switch (input_list[i]) {
                                    case UP:
                                        /* special needs a full gauge */
                                        if (gauge[i] < 32) {
                                            break;
                                        }
                                        fighter_state[i] = stats[chara_sel[i]][7];
                                        gauge[i] = 0;
                                        break;
                                    case DOWN:
                                        /* the boar can not dodge */
                                        if (0 == chara_sel[i]) {
                                            break;
                                        }
                                        fighter_state[i] = 3;
                                        break;
                                    case FIRE:
                                        fighter_state[i] = 1;
                                        break;
                                    }
                                    state_frame[i] = 0;
                                    break;
                                }
                            }
                            /* hitcheck */
                            for (int i = 0; i < 2; i++) {
                                // j is the other side; each active state of i is tested against
                                // j's state through the matching action_table row.
                                int j = i ^ 1;
                                switch (fighter_state[i]) {
                                case 2:
                                    // Normal attack: 1 unbalances j with power stats column 0 plus
                                    // up to column 1 minus 1; 2, for example when j is dodging in
                                    // state 3, makes the attacker itself lose balance.
                                    switch (action_table[0][fighter_state[j]]) {
                                    case 1:
                                        se = 0;
                                        if (0 == j) {
                                            vibrate(111111 * 4);
                                        }
                                        show_hit[i] = true;
                                        // A negative level means the roll fell outside every zone,
                                        // so j falls at once.
                                        act_idx[j] = rollHitZone(stats[chara_sel[i]][0] + (r.nextInt() & 0x7fffffff) % stats[chara_sel[i]][1], j);
                                        if (act_idx[j] < 0) {
                                            fighter_state[j] = 7;
                                        } else {
                                            // Starts j's 1500 ms regain window at the current
                                            // fight time.
                                            state_time[j] = elapsed;
                                            hit_count[j] = 0;

                                            fighter_state[j] = 5;
                                        }
                                        state_frame[j] = 0;
                                        break;
                                    case 2:
                                        if (0 == i) {
                                            vibrate(111111 * 4);
                                        }
                                        hit_combo[i]++;
                                        // The first two misses need a level 1 regain, the third
                                        // and fourth level 2, and the fifth makes the attacker
                                        // fall (state 8).
                                        switch (hit_combo[i]) {
                                        case 1:
                                        case 2:
                                            act_idx[i] = 1;
                                            state_time[i] = elapsed;
                                            hit_count[i] = 0;
                                            fighter_state[i] = 6;
                                            last_actor = i;
                                            break;
                                        case 3:
                                        case 4:
                                            act_idx[i] = 2;
                                            state_time[i] = elapsed;
                                            hit_count[i] = 0;
                                            fighter_state[i] = 6;
                                            last_actor = i;
                                            break;
                                        default:
                                            fighter_state[i] = 8;
                                            last_actor = i;
                                            break;
                                        }
                                        state_frame[i] = 0;
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                // State 10 follows state 9 and works like a normal attack, but
                                // with a fixed power of 16 and its own sound.
                                case 10:
                                    switch (action_table[1][fighter_state[j]]) {
                                    case 1:
                                        se = 2;
                                        if (0 == j) {
                                            vibrate(111111 * 4);
                                        }
                                        show_hit[i] = true;
                                        act_idx[j] = rollHitZone(16, j);
                                        if (act_idx[j] < 0) {
                                            fighter_state[j] = 7;
                                        } else {
                                            state_time[j] = elapsed;
                                            hit_count[j] = 0;
                                            fighter_state[j] = 5;
                                        }
                                        state_frame[j] = 0;
                                        break;
                                    case 2:
                                        if (0 == i) {
                                            vibrate(111111 * 4);
                                        }
                                        hit_combo[i]++;
                                        switch (hit_combo[i]) {
                                        case 1:
                                        case 2:
                                            act_idx[i] = 1;
                                            state_time[i] = elapsed;
                                            hit_count[i] = 0;
                                            fighter_state[i] = 6;
                                            last_actor = i;
                                            break;
                                        case 3:
                                        case 4:
                                            act_idx[i] = 2;
                                            state_time[i] = elapsed;
                                            hit_count[i] = 0;
                                            fighter_state[i] = 6;
                                            last_actor = i;
                                            break;
                                        default:
                                            fighter_state[i] = 8;
                                            last_actor = i;
                                            break;
                                        }
                                        state_frame[i] = 0;
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                // Transform: on frame 3, if row 2 allows, i's head becomes a
                                // random other character; the draw is 0 to 2 and values at or
                                // above chara_cur are raised by one, so chara_cur 1 with a draw of
                                // 1 gives 2.
                                case 11:
                                    switch (state_frame[i]) {
                                    case 0:
                                        se = 3;
                                        break;

                                    case 3:
                                        switch (action_table[2][fighter_state[j]]) {
                                        case 1:
                                            chara_cur[i] = chara_sel[i];
                                            chara_sel[i] = ((r.nextInt()) & 0x7fffffff) % (opponent_order.length - 1);
                                            if (chara_cur[i] <= chara_sel[i]) {
                                                chara_sel[i]++;
                                            }

                                            break;

                                        default:
                                            break;
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                // While state 13 runs, a hit empties j's gauge, cuts its gain to 1
                                // until the next round, and puts j in state 16.
                                case 13:
                                    switch (state_frame[i]) {
                                    case 0:
                                        se = 4;
                                    default:
                                        break;
                                    }

                                    switch (action_table[3][fighter_state[j]]) {
                                    case 1:
                                        if (0 == j) {
                                            vibrate(111111 * 4);
                                        }
                                        gauge[j] = 0;
                                        gauge_step[j] = 1;
                                        fighter_state[j] = 16;
                                        state_frame[j] = 0;

                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                // A state 15 hit takes 4 from j's balance and puts j in state 17.
                                case 15:
                                    switch (state_frame[i]) {
                                    case 0:
                                        se = 5;
                                        break;

                                    default:
                                        break;
                                    }

                                    switch (action_table[4][fighter_state[j]]) {
                                    case 1:
                                        if (0 == j) {
                                            vibrate(111111 * 4);
                                        }
                                        pos[j] -= 4;
                                        fighter_state[j] = 17;
                                        state_frame[j] = 0;

                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                default:
                                    break;
                                }
                            }

                            // Regain timeouts: -1 means regained, returning to idle and stopping
                            // the player's vibration; otherwise 1500 ms in state 5 or 6 without
                            // regaining leads to the fall states 7 or 8.
                            for (int i = 0; i < 2; i++) {
                                switch (fighter_state[i]) {
                                case 5:
                                    if (state_time[i] < 0) {
                                        if (0 == i) {
                                            stopVibraAndReset();
                                        }
                                        fighter_state[i] = 0;
                                        break;
                                    } else if (state_time[i] + 3000 / 2 <= elapsed) {
                                        fighter_state[i] = 7;
                                        state_frame[i] = 0;
                                    }
                                    break;

                                case 6:
                                    if (state_time[i] < 0) {
                                        if (0 == i) {
                                            stopVibraAndReset();
                                        }
                                        fighter_state[i] = 0;
                                        break;
                                    } else if (state_time[i] + 3000 / 2 <= elapsed) {
                                        fighter_state[i] = 8;
                                        state_frame[i] = 0;
                                        last_actor = i;
                                    }
                                    break;

                                default:
                                    break;
                                }
                            }

                            paint_pattern = 1;

                            // Requests the frame, sleeps 180 ms as the tick length, then flushes
                            // the paint before gauges and animation advance.
                            repaint();
                            try {
                                Thread.sleep(180);
                            } catch (Exception e) {
                            }
                            serviceRepaints();

                            Thread.yield();
                            for (int i = 0; i < 2; i++) {
                                // A full gauge alternates 32 and 33 each tick to flash; below that
                                // it rises by gauge_step, capped at 32, so 30 with a step of 5
                                // becomes 32.
                                switch (gauge[i]) {
                                case 32:
                                    gauge[i] = 33;
                                    break;

                                case 33:
                                    gauge[i] = 32;
                                    break;

                                default:
                                    if (32 < gauge[i] + gauge_step[i]) {
                                        gauge[i] = 32;
                                    } else {
                                        gauge[i] += gauge_step[i];
                                    }
                                    break;
                                }
                                /* motion */
                                if (null != anim_table[fighter_state[i]]) {
                                    if (state_frame[i] < anim_table[fighter_state[i]][0] - 1) {
                                        state_frame[i]++;
                                    } else {
                                        if (anim_table[fighter_state[i]][1] < 0) {// end of phase
                                            winner = i ^ 1;
                                            state_frame[i]++;

                                            win_count[winner]++;

                                            se = 6;
                                            // Adds the new win mark to the stage image so every
                                            // later frame of the bout shows it.
                                            drawWinMarks(stage_buffer.getGraphics());
                                            if (0 == winner) {
                                                bgm = 4;
                                            } else {
                                                bgm = 3;
                                            }

                                            stopVibraAndReset();
                                            ready_flag = false;
                                            wait_count = 0;
                                            // Phase 2 starts with ready_flag false and wait_count
                                            // 0, which the round-over logic counts from.
                                            phase = 2;
                                            paint_pattern = 1;
                                            removeCommand(cmd_pause);
                                            removeCommand(cmd_title);
                                            removeCommand(cmd_restart);
                                        } else {
                                            if (0 == i && 0 != anim_table[fighter_state[i]][2]) {
                                                stopVibraAndReset();
                                            }
                                            fighter_state[i] = anim_table[fighter_state[i]][1];
                                            state_frame[i] = 0;
                                        }
                                    }
                                }
                            }
                            break;

                        case 4:
                            if (0 != paint_pattern) {
                                repaint();
                                serviceRepaints();
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    case 8:
                        switch (end_state) {
                        case 1:
                            paint_pattern = 1;
                            repaint();
                            try {
                                Thread.sleep(180);
                            } catch (Exception e) {
                            }
                            serviceRepaints();

                            // Only after the fourth bout (opponent_idx 3) does the run update
                            // titles, best rank and the times table, saving only when one of them
                            // changed.
                            if (opponent_order.length - 1 <= opponent_idx) {
                                int i = 0;
                                if (!titles_owned[chara_cur[0]]) {
                                    i = 1;
                                    titles_owned[chara_cur[0]] = true;
                                }
                                rank_idx = rankIndex();
                                if (best_rank < 0 || rank_idx < best_rank) {
                                    i = 1;
                                    best_rank = rank_idx;
                                }
                                // Truncates to 10 ms, the precision formatTime shows: 45 678
                                // becomes 45 670.
                                total_time -= total_time % 10;
                                int j = 0;
                                // Finds the first slot with a longer time; equal times go after
                                // existing entries.
                                while (j < record_count
                                    && (int) total_time >= records[j][1]) {
                                    j++;
                                }
                                // A new time enters if it beats some entry or the table has room;
                                // with a full table the shift drops the slowest entry.
                                if (j < record_count || record_count < records.length) {
                                    i = 1;
                                    if (record_count < records.length) {
                                        record_count++;
                                    }
                                    // Shifts the entries from j onward down by one slot to make
                                    // room.
                                    for (int k = record_count - 1; j < k; k--) {
                                        for (int l = 0; l < records[k].length; l++) {
                                            records[k][l] = records[k - 1][l];
                                        }
                                    }
                                    records[j][0] = chara_cur[0];
                                    records[j][1] = (int) total_time;
                                }
                                if (i != 0) {
                                    saveRecords();
                                }
                            }

                            // End state 1 only follows a won bout, so this moves to the won
                            // screen.
                            end_state = 2;
                            break;

                        case 2:
                        case 3:
                            if (0 != paint_pattern) {
                                repaint();
                                serviceRepaints();
                            }
                            Thread.yield();
                            break;

                        default:
                            break;
                        }
                        break;

                    default:
                        if (0 != paint_pattern) {
                            repaint();
                        }
                        Thread.yield();
                        break;
                    }

                    int tone;

                    // Each request is cleared before it is acted on, so one request is handled
                    // once.
                    tone = bgm;
                    bgm = -1;
                    switch (tone) {
                    case 0:
                        playTone(TONE_BGM01_a_0, 0);
                        break;
                    case 1:
                        stopBGM();
                        break;
                    case 5: //mute
                        stopBGM();
                        sound = false;
                        break;
                    case 6:
                        stopBGM();
                        break;
                    }
                    tone = se;
                    se = -1;
                    // se values come from the hit check and round end: 0 normal hit, 2 state 10
                    // hit, 3 transform, 4 state 13, 5 state 15, 6 round over.
                    switch (tone) {
                    case 0:
                        playTone(TONE_SE01_01, 1);
                        break;
                    case 1:
                        stopBGM();
                        playTone(TONE_SE01_03, 1);
                        break;
                    case 2:
                        playTone(TONE_SE01_03, 1);
                        break;
                    case 3:
                        playTone(TONE_SE01_04, 1);
                    case 4:
                        playTone(TONE_SE01_06, 1);

                    case 5:
                        playTone(TONE_SE01_07, 1);
                        break;
                    case 6:
                        stopBGM();
                        break;
                    }

                }
            }
            // Requested on every pass, including while paused or in the menus.
            repaint();
        }
    }

    /**
     * Black copy one pixel down and right, then the white text on top.
     */
    private static final void drawShadowText(Graphics gr, String s, int px, int py, int anchor) {
        gr.setColor(0x000000);
        gr.drawString(s, px + 1, py + 1, anchor);
        gr.setColor(0xffffff);
        gr.drawString(s, px, py, anchor);
    }

    /**
     * Black outline on all eight sides, then the white text.
     */
    private static final void drawOutlined(Graphics gr, String s, int px, int py, int anchor) {
        gr.setColor(0x000000);
        drawOutlineText(gr, s, px, py, anchor);
        gr.setColor(0xffffff);
        gr.drawString(s, px, py, anchor);
    }

    /**
     * Draws in the current color at the four orthogonal one-pixel offsets; the caller then draws
     * the text itself.
     */
    private static final void drawCrossOutline(Graphics gr, String s, int px, int py, int anchor) {
        gr.drawString(s, px + 0, py - 1, anchor);
        gr.drawString(s, px - 1, py + 0, anchor);
        gr.drawString(s, px + 1, py + 0, anchor);
        gr.drawString(s, px + 0, py + 1, anchor);
    }

    /**
     * Draws in the current color at all eight one-pixel offsets; callers set the color and draw
     * the text afterwards.
     */
    private static final void drawOutlineText(Graphics gr, String s, int px, int py, int anchor) {
        gr.drawString(s, px - 1, py - 1, anchor);
        gr.drawString(s, px + 0, py - 1, anchor);
        gr.drawString(s, px + 1, py - 1, anchor);
        gr.drawString(s, px - 1, py + 0, anchor);
        gr.drawString(s, px + 1, py + 0, anchor);
        gr.drawString(s, px - 1, py + 1, anchor);
        gr.drawString(s, px + 0, py + 1, anchor);
        gr.drawString(s, px + 1, py + 1, anchor);
    }

    private static final void drawCopyright(Graphics gr) {
        drawShadowText(gr, "(C)ACME 2003,2005", 84, 200, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Builds the "Page n/12" label and chooses scroll arrows for the rules and times pages: rules
     * pages are 1–10, the times page is rules.length + 1 = 11 and the titles page 12.
     */
    private void drawPageIndicator(Graphics gr) {
        String s = "";
        drawArrowUp = false;
        drawArrowDown = false;
        switch (scene) {
        case 2:
            // Arrows only for pages with more than six entries: the first check shows up when
            // scrolled and down at the top, the second shows down while lines remain and up at the
            // bottom, so the middle shows both.
            if (6 < rules[rule_page].length) {
                if (0 < rule_line) {
                    drawArrowUp = true;
                } else {
                    drawArrowDown = true;
                }
                s = (s + "Page ") + (rule_page + 1) + "/12";
                if (rule_line + 6 < rules[rule_page].length) {
                    drawArrowDown = true;
                } else {
                    drawArrowUp = true;
                }
            } else {
                s += ("Page ") + (rule_page + 1) + "/12";
            }
            break;

        case 3:
            if (0 < record_page) {
                drawArrowUp = true;
            } else {
                drawArrowDown = true;
            }
            s = (s + "Page ") + (rules.length + 1) + "/12";
            if (record_page < records.length - 2) {
                drawArrowDown = true;
            } else {
                drawArrowUp = true;
            }
            break;

        case 4:
            s = (s + "Page ") + (rules.length + 2) + "/12";
            break;
        }
        gr.setColor(0xffff00); // 描画色
        gr.drawString(s, 84, 200, Graphics.HCENTER | Graphics.BOTTOM);
        if (drawArrowUp) {
            // Up arrow right of the label, down arrow left of it, both centred on the last text
            // line.
            gr.drawImage(arrow_up, 124, 200 - (fontHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
        }
        if (drawArrowDown) {
            gr.drawImage(arrow_down, 44, 200 - (fontHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
        }

    }

    /**
     * Draws the left and right page arrows in the bottom corners and leaves the shared static font
     * set to the small size.
     */
    private void drawArrowKeys(Graphics gr) { // 矢印
        gr.setColor(0xffff00);
        font = Font.getFont(0, 0, Font.SIZE_MEDIUM);
        gr.setFont(font);
        gr.drawImage(arrow_left, 0, 184, Graphics.LEFT | Graphics.TOP);
        gr.drawImage(arrow_right, 168, 184, Graphics.TOP | Graphics.RIGHT);
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
        gr.setFont(font);
    }

    /**
     * Index 2 draws an empty black circle, any other index a filled 24-pixel disc in colors[i];
     * title_icon_index never contains 2, so the outline appears only in drawTimer.
     */
    private void drawTitleIcon(Graphics gr, int i, int x, int y) {
        switch (i) {
        case 2:
            gr.setColor(0x000000);
            gr.drawArc(x, y, 23, 23, 0, 360);
            break;
        default:
            gr.setColor(colors[i]);
            gr.fillArc(x, y, 24, 24, 0, 360);
            break;
        }
    }

    private void drawTimerBox(Graphics gr) {
        // Box is 4 app.fw plus 24 wide and app.fh plus 17 high, centred; the inner rectangle is
        // inset 4 pixels on every side.
        int width = app.fw * 4 + 24;
        int height = app.fh + 17;
        int x = 168 - width >> 1;
        int y = 4;
        gr.setColor(0x800000);
        gr.fillRect(x, y, width, height);
        gr.setColor(0xe0e080);
        gr.fillRect(x + 4, y + 4, width - 8, height - 8);
    }

    /**
     * In the countdown one more disc lights each second and the digits read 03, 02, 01, then GO;
     * while fighting GO shows in the first second, then whole seconds as two digits that wrap at
     * 100.
     */
    private void drawTimer(Graphics gr) {
        String s0, s1;
        switch (phase) {
        case 1: {// GO!
            switch ((int) (elapsed / 1000)) {
            case 0:
                drawTitleIcon(gr, 3, 48, 45);
                drawTitleIcon(gr, 5, 72, 45);
                drawTitleIcon(gr, 5, 96, 45);
                break;
            case 1:
                drawTitleIcon(gr, 3, 48, 45);
                drawTitleIcon(gr, 3, 72, 45);
                drawTitleIcon(gr, 5, 96, 45);
                break;
            case 2:
                drawTitleIcon(gr, 3, 48, 45);
                drawTitleIcon(gr, 3, 72, 45);
                drawTitleIcon(gr, 3, 96, 45);
                break;
            default:
                drawTitleIcon(gr, 2, 48, 45);
                drawTitleIcon(gr, 2, 72, 45);
                drawTitleIcon(gr, 2, 96, 45);
                break;
            }
            switch ((int) (elapsed / 1000)) {
            case 0:
                s0 = digits[0];
                s1 = digits[3];
                break;
            case 1:
                s0 = digits[0];
                s1 = digits[2];
                break;
            case 2:
                s0 = digits[0];
                s1 = digits[1];
                break;

            default:
                s0 = "G";
                s1 = "O";
                break;
            }
            break;
        }
        default: {
            int time = (int) (elapsed / 1000);
            switch (time) {
            case 0:
                drawTitleIcon(gr, 2, 48, 45);
                drawTitleIcon(gr, 2, 72, 45);
                drawTitleIcon(gr, 2, 96, 45);
                s0 = "G";
                s1 = "O";
                break;
            default:
                if (time < 0) {
                    time = -time;
                }
                s0 = digits[(time / 10) % 10];
                s1 = digits[time % 10];
                break;
            }
            break;
        }
        }
        // Tens digit right-aligned at 83 and units left-aligned at 85 straddle the centre line,
        // each drawn in black with its cross outline.
        gr.setColor(0x000000);
        drawCrossOutline(gr, s0, 83, 12, Graphics.RIGHT | Graphics.TOP);
        gr.drawString(s0, 83, 12, Graphics.RIGHT | Graphics.TOP);
        drawCrossOutline(gr, s1, 85, 12, Graphics.LEFT | Graphics.TOP);
        gr.drawString(s1, 85, 12, Graphics.LEFT | Graphics.TOP);
    }

    // 勝ち数の表示
    private void drawWinMarks(Graphics gr) {
        // Player marks grow rightward from the left edge and opponent marks leftward from the
        // right, 24 pixels apart, in each character's icon color.
        for (int i = 0; i < win_count[0]; i++) {
            drawTitleIcon(gr, title_icon_index[chara_cur[0]], i * 24, 6);
        }
        for (int i = 0; i < win_count[1]; i++) {
            drawTitleIcon(gr, title_icon_index[chara_cur[1]], 168 - (i + 1) * 24, 6);
        }
    }

    /**
     * Empty gauge frames: dark red on the left for the player and dark blue on the right for the
     * opponent; drawStamina fills over them.
     */
    private void drawGauges(Graphics gr) {
        gr.drawImage(gage_img, 0, 40, Graphics.TOP | Graphics.LEFT);
        gr.setColor(0x7F0000);
        gr.fillRect(4, 55, 12, 96);
        gr.drawImage(gage_img, 168, 40, Graphics.TOP | Graphics.RIGHT);
        gr.setColor(0x007F);
        gr.fillRect(168 - 13 - 4, 55, 12, 96);
    }

    /**
     * Below full, each bar fills from the bottom at 2 pixels per unit, so gauge 10 draws 20 pixels
     * from y 131; at 32 and 33 the whole 96-pixel bar is drawn, bright then pale, to flash.
     */
    private void drawStamina(Graphics gr) {
        switch (gauge[0]) {
        case 0:
            break;
        case 32:
            gr.setColor(0xff0000);
            gr.fillRect(4, 55, 12, 96);
            break;
        case 33:
            gr.setColor(0xff7f7f);
            gr.fillRect(4, 55, 12, 96);
            break;
        default:
            gr.setColor(0xff0000);
            gr.fillRect(4, 55 + 96 - (gauge[0] << 1), 12, gauge[0] << 1);
            break;
        }
        switch (gauge[1]) {
        case 0:
            break;
        case 32:
            gr.setColor(0x0000ff);
            gr.fillRect(168 - 13 - 4, 55, 12, 96);
            break;
        case 33:
            gr.setColor(0x7f7fff);
            gr.fillRect(168 - 13 - 4, 55, 12, 96);
            break;
        default:
            gr.setColor(0x0000ff);
            gr.fillRect(168 - 13 - 4, 55 + 96 - (gauge[1] << 1), 12, gauge[1] << 1);
            break;
        }
    }

    /**
     * Shows the prompt image for the direction the player must press: right in state 5, left in
     * state 6, anchored at the centre line.
     */
    private void drawRegain(Graphics gr) {
        switch (fighter_state[0]) {
        case 5:
            font = Font.getFont(0, 0, Font.SIZE_MEDIUM);
            gr.setFont(font);
            gr.setColor(0xffc080); // 色設定
            gr.setColor(0xff8000); // 色設定
            gr.drawImage(regain_right, 84, 65, Graphics.TOP | Graphics.LEFT); // 右を押してね
            font = Font.getFont(0, 0, Font.SIZE_SMALL);
            gr.setFont(font);
            break;
        case 6:
            font = Font.getFont(0, 0, Font.SIZE_MEDIUM);
            gr.setFont(font);
            gr.setColor(0xffc080); // 色設定
            gr.setColor(0xff8000); // 色設定
            gr.drawImage(regain_left, 84, 65, Graphics.TOP | Graphics.RIGHT); // 左を押してね
            font = Font.getFont(0, 0, Font.SIZE_SMALL);
            gr.setFont(font);
            break;

        default:
            break;
        }
    }

    /**
     * Maps fighter_state and state_frame to a body pose, arm pose and extra sprites, drawn through
     * drawFighter and drawPart for the given side.
     */
    private void drawFighterPose(Graphics gr, int side) {
        switch (fighter_state[side]) {
        case 0:
            drawFighter(gr, 0, 0, side, false);
            break;

        case 1:
        case 9:
            drawFighter(gr, 2, 3, side, false);
            break;

        case 2:
            drawFighter(gr, 1, 1, side, false);
            // The hit mark appears on one frame per landed hit.
            if (show_hit[side]) {
                show_hit[side] = false;
                drawPart(gr, hit_img, (short) 8, (short) 144, side);
            }
            break;

        case 3:
            drawFighter(gr, 2, 3, side, false);
            break;

        case 4:
            drawFighter(gr, 0, 0, side, false);
            break;

        case 5:
            // Off balance alternates arm poses 0 and 3 each frame, sweating on even frames.
            drawFighter(gr, 3, (state_frame[side] & 1) * 3, side, 0 == (state_frame[side] & 1));
            break;

        case 6:
            // state_frame & 3 cycles arm poses 0–3, with sweat on even frames.
            drawFighter(gr, 1, state_frame[side] & 3, side, 0 == (state_frame[side] & 1));
            break;

        case 7:
            // The first fall frame uses the falling layout with sweat, later frames the fallen
            // layout.
            switch (state_frame[side]) {
            case 0:
                drawFighter(gr, 4, 1, side, true);
                break;
            default:
                drawFighter(gr, 5, 0, side, false);
                break;
            }

            break;

        case 8:
            switch (state_frame[side]) {
            case 0:
                drawFighter(gr, 6, 3, side, true);
                break;
            default:
                drawFighter(gr, 7, 0, side, false);
                break;
            }
            break;

        case 10:
            drawFighter(gr, 1, 1, side, false);
            if (show_hit[side]) {
                show_hit[side] = false;
                drawPart(gr, hit_img, (short) 8, (short) 148, side);
                drawPart(gr, hit_img, (short) 8, (short) 140, side);
                drawPart(gr, hit_img, (short) 4, (short) 144, side);
                drawPart(gr, hit_img, (short) 12, (short) 144, side);
                drawPart(gr, hit_img, (short) 8, (short) 144, side);
            }
            break;

        case 11:
            drawFighter(gr, 0, 2, side, false);
            // The transform sprite alternates between two images each frame.
            if (0 == (state_frame[side] & 1)) {
                drawPart(gr, s1_imgs[0], (short) (49 - 10), (short) (121 - 6), side);
            } else {
                drawPart(gr, s1_imgs[1], (short) (52 - 7), (short) (115 - 6), side);
            }
            break;

        case 12:
            drawFighter(gr, 1, 1, side, false);
            break;

        case 13:
            switch (state_frame[side]) {
            case 0:
                drawFighter(gr, 0, 2, side, false);
                break;
            case 1:
                drawFighter(gr, 2, 3, side, false);
                break;
            case 2:
                drawFighter(gr, 0, 2, side, false);
                break;
            default:
                break;
            }
            break;

        case 14:
            drawFighter(gr, 0, 0, side, false);
            break;

        case 15:
            drawFighter(gr, 0, 2, side, false);
            switch (state_frame[side]) {
            case 0:
                // A 4×3 grid of sprites 11 pixels apart across and 23 down: frame 0 draws the
                // cells where i ^ j is even, frame 2 the odd ones, and frame 1 all cells with
                // alternating images and heights.
                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < 4; i++) {
                        if (0 == ((i ^ j) & 1)) {
                            drawPart(gr, s4_imgs[0], (short) (46 - i * 11), (short) (92 - 6 + j * 23), side);
                        }
                    }
                }
                break;

            case 1:
                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < 4; i++) {
                        drawPart(gr, s4_imgs[((i ^ j) & 1) ^ 1], (short) (46 - i * 11), (short) (80 - ((i ^ j) & 1) * 6 + j * 23), side);
                    }
                }
                break;
            case 2:
                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < 4; i++) {
                        if (1 == ((i ^ j) & 1)) {
                            drawPart(gr, s4_imgs[1], (short) (46 - i * 11), (short) (92 - 6 + j * 23), side);
                        }
                    }
                }
                break;

            default:
                break;
            }
            break;

        case 16:
            if (0 == (state_frame[side] & 1)) {
                drawFighter(gr, 1, 2, side, false);
            } else {
                drawFighter(gr, 2, 2, side, false);
            }
            break;

        case 17:
            if (0 == (state_frame[side] & 1)) {
                drawFighter(gr, 1, 2, side, false);
            } else {
                drawFighter(gr, 2, 2, side, false);
            }
            break;
        }
    }

    /**
     * Draws body, head and arm for a side. Values 0–3 of part are body poses at the default base
     * (24, 160); 4–8 are layouts that pick a pose and base. Body and arm come from chara_cur, the
     * head from chara_sel, which is how a transform shows.
     */
    private void drawFighter(Graphics gr, int part, int hand, int side, boolean sweating) {
        short ox, oy;

        switch (part) {
        case 4:
            part = 2;
            ox = 48;
            oy = 152;
            break;
        case 5:
            part = 0;
            ox = 60;
            oy = 172;
            break;
        case 6:
            part = 1;
            ox = 0;
            oy = 157;
            break;
        case 7:
            part = 0;
            ox = -12;
            oy = 172;
            break;
        case 8://select
            part = 0;
            ox = (short) (20 + app.fw * 2);
            oy = (short) (200 - app.fh - 55 - 0);
            break;
        default:
            ox = 24;
            oy = 160;
            break;
        }
        // The body's anchor is added in x and subtracted in y; head and arm are then placed from
        // the body position minus their own anchors plus per-character or per-pose offsets.
        short x = (short) (ox + part_offsets[chara_cur[side]][part][0][0]);
        short y = (short) (oy - part_offsets[chara_cur[side]][part][0][1]);
        drawPart(gr, body_imgs[side][chara_cur[side]][part], x, y, side);
        drawPart(gr, head_imgs[side][chara_sel[side]], (short) (x - part_offsets[chara_cur[side]][part][1][0]
            + icon_offset[chara_sel[side]][0]),
            (short) (y + part_offsets[chara_cur[side]][part][1][1]
            - icon_offset[chara_sel[side]][1]),
            side);
        drawPart(gr, arm_imgs[side][chara_cur[side]][hand], (short) (x - part_offsets[chara_cur[side]][part][2][0]
            + draw_offsets[chara_cur[side]][hand][0]),
            (short) (y + part_offsets[chara_cur[side]][part][2][1]
            - draw_offsets[chara_cur[side]][hand][1]),
            side);
        if (sweating) { // 汗
            // Three sweat drops around the head, lifted 14 pixels above it, the middle one 8
            // pixels higher still.
            x = (short) (x - part_offsets[chara_cur[side]][part][1][0]
                + icon_offset[chara_sel[side]][0]);
            y = (short) (y + part_offsets[chara_cur[side]][part][1][1]
                - icon_offset[chara_sel[side]][1] - (8 + 6));
            drawPart(gr, sweat_img, (short) (x + 8 - 3), y, side);
            drawPart(gr, sweat_img, (short) (x - 12 - 3), (short) (y - 8), side);
            drawPart(gr, sweat_img, (short) (x - 24 - 8 - 3), y, side);
        }
    }

    /**
     * x is measured from the centre line outward: side 0 places the image's left edge at 84 - x,
     * side 1 its right edge at 84 + x, so x 24 puts side 0 at 60 and ends side 1 at 108.
     */
    private void drawPart(Graphics gr, Image img, short x, short y, int side) {
        if (0 == side) {
            gr.drawImage(img, 84 - x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            gr.drawImage(img,
                84 + x,
                y,
                Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Seconds with two decimals: 65 432 ms gives "65.43 s" and 5 007 gives "5.00 s".
     */
    private String formatTime(long ms) {
        String s;

        s = (ms / 1000) + ".";
        long n = (ms % 1000) / 10;
        if (10 <= n) {
            s += n + " s";
        } else { // 0埋め
            s += "0" + n + " s";
        }

        return s;
    }

    /**
     * Only phase 2 of a bout does anything once ready_flag is set: it adds the round time to both
     * totals, then starts another round, or after a side's second win moves to the result scene
     * with end_state 1 for a won bout or 3 for a lost one.
     */
    public void stateChanged() {
        switch (scene) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            if (!ready_flag) {
                return;
            }
            break;

        case 7:
            switch (phase) {
            case 1:
            case 3:
                if (!ready_flag) {
                    return;
                }
                break;

            case 2:
                if (!ready_flag) {
                    ready_flag = true;
                    return;
                }

                ready_flag = false;

                // Restores the player's own head after a transform.
                chara_sel[0] = chara_cur[0];

                total_round_time += elapsed;
                total_time += elapsed;

                if (0 == winner) {
                    if (2 <= win_count[0]) {
                        removeCommand(cmd_pause);
                        removeCommand(cmd_title);
                        end_state = 1;
                        scene = 8;
                        paint_pattern = 1;
                    } else {
                        beginFight();
                    }
                } else {
                    // Any lost round marks the run, so rankIndex picks an odd rank.
                    player_lost = true;
                    if (2 <= win_count[1]) {
                        end_state = 3;
                        scene = 8;
                        paint_pattern = 1;
                    } else {
                        beginFight();
                    }
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    public void eventOccurred(int i) {
    }

    private void playSfxToggle(int id, int loops) {
        if (!sound) {
            return;
        }

        int idx = (toggle_flag ? 2 : 3);
        toggle_flag = !toggle_flag;

    }

    private void releaseSound() {
    }

    private void stopAndCheckSound(int reg0, int reg1, int reg2, boolean stop) {
        stopBGM();

        if (!sound) {
            return;
        }
    }

    private void checkVibration() {
        if (!vibration) {
            return;
        }
    }

    /**
     * Does nothing when vibration is off; otherwise keeps the longest requested length in
     * vibrate_timer and starts the device vibration for len milliseconds, ignoring failures.
     */
    private void vibrate(int len) {
        if (!vibration) {
            return;
        }

        if (vibrate_timer < len) {
            vibrate_timer = len;
        }
        try {
            DeviceControl.startVibra(80, len);
        } catch (Exception e) {
        }
    }

    /**
     * Stops any vibration, ignoring failures, and clears the stored length.
     */
    private void stopVibraAndReset() {
        try {
            DeviceControl.stopVibra();
        } catch (Exception e) {
        }
        vibrate_timer = 0;
    }

    /**
     * Reads record 1 of store "hs": byte 0 best rank, byte 1 flags (bit 7 sound, bit 6 vibration,
     * bits 0–3 titles), byte 2 record count, then 5 bytes per record, the character and a
     * big-endian time. No data gives defaults: ten times from 200 s to 290 s cycling through the
     * characters.
     */
    private void loadRecords() {
        byte data[] = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("hs", false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        if (null == data || 1 > data.length) {
            best_rank = title_lines.length - 1;
            sound = true;
            vibration = true;
            for (int i = 0; i < titles_owned.length; i++) {
                titles_owned[i] = false;
            }
            record_count = records.length;
            for (int i = 0; i < records.length; i++) {
                records[i][0] = i % names.length;
                records[i][1] = 200000 + i * 10000;
            }
        } else {
            best_rank = data[0];
            for (int i = 0; i < titles_owned.length; i++) {
                // Flags 0x85 give titles for characters 0 and 2 with sound on and vibration off.
                titles_owned[i] = (1 == ((data[1] >> i) & 1)) ? true : false;
            }
            sound = (1 == ((data[1] >> 7) & 1)) ? true : false;
            vibration = (1 == ((data[1] >> 6) & 1)) ? true : false;
            record_count = data[2];
            for (int i = 3, j = 0; j < record_count; j++) {
                records[j][0] = data[i];
                i++;
                // Big-endian int: bytes 00 00 B2 6E give 45 678 ms.
                records[j][1] = ((data[i + 0] & 0xff) << 24)
                    | ((data[i + 1] & 0xff) << 16)
                    | ((data[i + 2] & 0xff) << 8)
                    | ((data[i + 3] & 0xff) << 0);
                i += 4;
            }
        }
    }

    /**
     * Writes the layout loadRecords reads; the buffer is 3 bytes plus 5 per record, 53 bytes for
     * ten.
     */
    private void saveRecords() {
        byte data[] = new byte[3 + 5 * record_count];
        data[0] = (byte) best_rank;
        data[1] = (byte) (((sound ? 1 : 0) << 7) | ((vibration ? 1 : 0) << 6));
        for (int i = 0; i < titles_owned.length; i++) {
            data[1] |= (titles_owned[i] ? 1 : 0) << i;
        }
        data[2] = (byte) record_count;
        for (int i = 3, j = 0; j < record_count; j++) {
            data[i] = (byte) records[j][0];
            i++;
            data[i] = (byte) ((records[j][1] >> 24) & 0xff);
            i++;
            data[i] = (byte) ((records[j][1] >> 16) & 0xff);
            i++;
            data[i] = (byte) ((records[j][1] >> 8) & 0xff);
            i++;
            data[i] = (byte) ((records[j][1] >> 0) & 0xff);
            i++;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("hs", true);
            // A new empty store gets its first record through addRecord; otherwise record 1 is
            // overwritten.
            if (0 == rs.getNumRecords()) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads an image from the resource root, retrying after every failure and yielding between
     * tries; it returns only once a load succeeds.
     */
    private Image createImage(String path) {
        while (true) {
            try {
                Image img;
                do {
                    img = Image.createImage("/" + path);
                    Thread.yield();
                } while (null == img);
                return img;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Prepares the requested sound, then starts it only when sound is on. Index 0 closes the old
     * MIDI player and creates one for bgm01_a_0.mid, looping it indefinitely when loops is 0, but
     * only once replaceSE1 is set; indices 1–4 build a Sound from the matching tone array.
     */
    private void playTone(int index, int loops) {
        try {
            switch (index) {
            case TONE_BGM01_a_0:
                if (!replaceSE1) {
                    return;
                }
                try {
                    player.stop();
                    player.close();
                } catch (Exception e) {
                }
                try {
                    player = Manager.createPlayer(getClass().getResourceAsStream("/bgm01_a_0.mid"), "audio/midi");
                } catch (Exception e) {
                }

                if (loops == 0) {
                    try {
                        player.setLoopCount(-1);
                    } catch (Exception e) {
                    }
                }
                break;

            case TONE_BGM01_b_0:
                tone_obj = new Sound(TONE_BGM01_b_0_DATA, Sound.FORMAT_TONE); // Create ToneSequence Object
                break;

            case TONE_BGM01_d_0:
                tone_obj = new Sound(TONE_BGM01_d_0_DATA, Sound.FORMAT_TONE); // Create ToneSequence Object
                break;

            case TONE_BGM01_e_0:
                tone_obj = new Sound(TONE_BGM01_e_0_DATA, Sound.FORMAT_TONE); // Create ToneSequence Object
                break;

            case TONE_SE01_01:
                tone_obj = new Sound(TONE_SE01_01_DATA, Sound.FORMAT_TONE); // Create ToneSequence Object
                break;

            case TONE_SE01_03:
                tone_obj = null;
                break;

            case TONE_SE01_04:
                tone_obj = null;
                break;

            case TONE_SE01_06:
                tone_obj = null;
                break;

            case TONE_SE01_07:
                tone_obj = null;
                break;
            }
        } catch (Exception e) {
        }

        if (sound) { //check if set off volume
            switch (index) {
            case TONE_BGM01_a_0:
                try {
                    player.start();
                } catch (Exception e) {
                }
                break;
            default:
                // A tone that is already playing keeps running instead of restarting.
                if (tone_obj != null && tone_obj.getState() != Sound.SOUND_PLAYING) { //is ToneSequence Object created?
                    tone_obj.play(loops); //ToneSequence Object Play
                }
                break;
            }
        }

    }

    /**
     * Closes and drops the MIDI player and stops the current tone if it is playing; when there is
     * no player the exception from close is caught.
     */
    protected void stopBGM() {
        try {
            player.close();
            player = null;
        } catch (Exception e) {
        }
        if (tone_obj != null) {  //is ToneSequence Object created?
            if (tone_obj.getState() == Sound.SOUND_PLAYING) { // 再生中なら停止
                tone_obj.stop(); //ToneSequence Object stop
            }
        }
    }

    /**
     * Loading screen: logo at the top and an 11-pixel bar whose width is load_progress, 112 when
     * full.
     */
    protected void draw_load(Graphics g) {// ローディング画像を描画
        g.setColor(0xbf00);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(0x40, 0, Font.SIZE_MEDIUM));
        g.drawImage(segaLogo, 84, 20, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xe57d40);
        g.fillRect(28, 115, load_progress, 11);
    }

    /**
     *  文字列の幅を取得する
     *
     * @param string 文字列
     */
    public static int getStringWidth(final String string) {
        // Uses the shared static font, which drawArrowKeys and drawRegain reassign.
        return font.stringWidth(string);
    }

    protected void grSetColor(int color) {
        gr.setColor(color);
    }

    /**
     *
     * @param  string 描画する文字列
     * @param  x
     * @param  y
     */
    protected void grDrawString(final String string, final int x, final int y) {
        // Anchor 0 is accepted by MIDP drawString as TOP | LEFT.
        gr.drawString(string, x, y, 0);
    }

    protected void grDrawString(final String string, int x, int y, int anchor) {
        // Shifts the position by hand and then draws top-left: low nibble 1 moves left half the
        // string width, 2 the full width; high nibble 16 moves up half of fontHeight, 32 all of
        // it.
        switch (anchor & 0x0F) {
        case 1:
            x -= getStringWidth(string) / 2;
            break;
        case 2:
            x -= getStringWidth(string);
            break;
        default:
            break;
        }

        switch (anchor & 0xF0) {
        case 16:
            y -= fontHeight / 2;
            break;
        case 32:
            y -= fontHeight;
            break;
        default:
            break;
        }

        grDrawString(string, x, y);
    }

    /*
     * 文字列 描画
     *
     * @param color 文字列の描画色
     * @param string 文字列
     * @param  x
     * @param  y
     */
    protected void drawString(final int color, final String string, final int x, final int y) {
        // Four-way outline in 0x404040, then the text in the given color.
        final int backColor = 0x404040;
        grSetColor(backColor);
        grDrawString(string, x - 1, y);
        grDrawString(string, x + 1, y);
        grDrawString(string, x, y - 1);
        grDrawString(string, x, y + 1);
        grSetColor(color);
        grDrawString(string, x, y);
    }

    protected void drawString(final int color, final String string, int x, int y, final int anchor) {
        // Same anchor shifts as the four-argument grDrawString, then the outlined draw.
        switch (anchor & 0x0F) {
        case 1:
            x -= getStringWidth(string) / 2;
            break;
        case 2:
            x -= getStringWidth(string);
            break;
        default:
            break;
        }

        switch (anchor & 0xF0) {
        case 16:
            y -= fontHeight / 2;
            break;
        case 32:
            y -= fontHeight;
            break;
        default:
            break;
        }

        drawString(color, string, x, y);
    }

    protected void flushScreen() {
    }

    /**
     * シーン切り替え
     *
     * @param gs シーン
     */
    private void change_gs(int gs) {
        // Records the new gs and flags the change.
        this.gs = gs;
        gs_changed = true;
    }

    protected void flushBackground() {
    }

    /**
     *  最後に押したキーを返す
     */
    protected int getKeyPress() {
        if (keyPress != 0) {
        }
        return keyPress;
    }

    /**
     * Runs one registration step and draws its screen; returns true once spi_state reaches 6,
     * which also sets spi_state2.
     */
    private boolean check_reg() {
        doCheckRegistration();
        drawCheckRegistration();
        if (spi_state == 6) {
            spi_state2 = 1;
            money_flag = true;
            return true;
        }
        money_flag = true;
        return false;
    }

    protected final boolean doCheckRegistration() {
        // State 0 reads record "p" and restores credit and expiry, going to 5 if credit remains
        // and to 1 otherwise. 1 asks the server; 2 grants fresh credit then goes to 5; 5 spends a
        // credit, saves and finishes in 6. States 3 and 4 stay until drawCheckRegistration changes
        // 4.
        switch (spi_state) {
        case 0:
            bufReg = fee_read_sram("p");
            isUseFirstTime = (bufReg == null);
            if (!isUseFirstTime) {
                regCredit = fee_getInteger(bufReg, 0);
                for (int i = 0; i < 8; i++) {
                    // Bytes 4–11 rebuild the 64-bit expiry, high byte first.
                    regTime = (regTime << 8) + ((int) (bufReg[(4 + i)]) & 0xff);
                }
            }
            // On first use regCredit is still 0, so the server is asked.
            spi_state = (regCredit <= 0 ? 1 : 5);
            break;
        case 1:
            spi_state = checkRegistration();
            if (spi_state == 4) {
            }
            break;
        case 2:
            addCredit();
            spi_state = 5;
            break;
        case 5:
            // Every start that reaches state 5 uses one credit, including a start that just
            // received fresh credit.
            regCredit--;
            if ((regTime < System.currentTimeMillis())
                || (regTime - Long.parseLong(app.getAppProperty("AGES-TIME"))
                >= System.currentTimeMillis())) { // クロック戻しチェック
                regTime = 0L;
            }
            saveCredit();

            spi_state = 6;
            bufReg = null;
        }
        return spi_state == 6;
    }

    /**
     * Clears the whole display to black; for states 1–4 draws that state's message centred,
     * indexed by spi_state - 1. In state 4 key '1' returns to state 1 to retry, and until then a
     * retry hint is shown.
     */
    protected final void drawCheckRegistration() { //check charge
        String[][] paramStringArray = {
            {"Now connecting..."},
            {""},
            {
                "Please check your",
                "subscription."
            },
            {
                "Connection",
                "Error."
            },
            {""}
        };
        gr.setColor(0x000000);
        gr.fillRect(0, 0, app.w, app.h);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        gr.setFont(font);
        if ((spi_state == 0) || (spi_state == 5) || (spi_state == 6)) {
            return;
        }
        if (spi_state == 4) {
            switch (getKeyPress()) {
            case '1':
                spi_state = 1;
                key_down = 0;
                keyPress = -1;
                break;
            default:
                gr.setColor(0xffffff);
                gr.drawString(
                    "Retry ..... 1",
                    app.w / 2,
                    app.w - 25,
                    Graphics.TOP | Graphics.HCENTER);
            }
        }
        gr.setColor(0xffffff);
        // Lines are 18 pixels apart, placed around the middle of app.w.
        for (int i = paramStringArray[(spi_state - 1)].length - 1; i >= 0; i--) {
            gr.drawString(
                paramStringArray[(spi_state - 1)][i],
                app.w / 2,
                (app.w - paramStringArray[(spi_state - 1)].length * 18) / 2 + i * 18,
                Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * POSTs to url with no body and reads up to nSize bytes into a new buffer, returning it, or
     * null on any failure; with nSize 1 a single read ends the loop.
     */
    protected final byte[] postHttpData(String url, int nSize) {
        int i = 0;
        byte[] res = new byte[nSize];
        try {
            HttpConnection hpc = (HttpConnection) Connector.open(url);
            hpc.setRequestMethod(HttpConnection.POST);
            hpc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            InputStream is = hpc.openInputStream();
            int l;
            do {
                l = is.read(res, i, nSize - i);
                i += l;
            } while ((i < nSize - 1) && (l > 0));
            is.close();
            hpc.close();
            return res;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Asks the subscription server for one byte: 'Y' (89) gives state 2, 'N' (78) state 3,
     * anything else or no reply state 4.
     */
    private final int checkRegistration() {
        byte[] res = null;
        if (bufReg == null) {
            // Makes sure the 12-byte buffer exists for saveCredit when no record was read.
            bufReg = new byte[12];
        }

        String url = "http://subscription.example/monthlysub.jsp?VENDOR=ACME&SERVICE=MZ";
        res = postHttpData(url, 1);
        if (res == null) {
            return 4;
        }
        String ans = new String(res);
        switch (ans.charAt(0)) {
        case 89:
            return 2; //累計課金
        case 78:
            return 3; //停止
        }
        return 4; //エラー
    }

    /**
     * Credit count and validity period come from application properties; the expiry is now plus
     * that period.
     */
    private final void addCredit() {// 枚数を加える
        regCredit = Integer.parseInt(app.getAppProperty("AGES-CREDIT"));
        regTime = System.currentTimeMillis() + Long.parseLong(app.getAppProperty("AGES-TIME"));
    }

    /**
     * Packs credit into bytes 0–3 and the high and low halves of regTime into 4–7 and 8–11, then
     * writes record "p", adding it on first use.
     */
    private final void saveCredit() {
        fee_setInteger(bufReg, 0, regCredit);
        fee_setInteger(bufReg, 4, (int) (regTime >> 32));
        fee_setInteger(bufReg, 8, (int) regTime);
        fee_write_sram("p", bufReg, isUseFirstTime);
        isUseFirstTime = false;
    }

    public int fee_getInteger(byte[] b, int i) {
        // Big-endian read: bytes 00 00 01 02 give 258.
        int n = ((b[i] & 255) << 24);
        n += ((b[(i + 1)] & 255) << 16);
        n += ((b[(i + 2)] & 255) << 8);
        n += ((b[(i + 3)] & 255));
        return n;
    }

    /**
     * Big-endian write, the inverse of fee_getInteger.
     */
    public void fee_setInteger(byte[] b, int i, int n) {
        b[i] = ((byte) (n >> 24));
        b[(i + 1)] = ((byte) (n >> 16));
        b[(i + 2)] = ((byte) (n >> 8));
        b[(i + 3)] = ((byte) (n));
    }

    /**
     * Returns record 1 of the named store, or null when the store is missing or reading fails.
     */
    public byte[] fee_read_sram(String name) {
        byte[] _read = null;
        try {
            RecordStore record = null;
            record = RecordStore.openRecordStore(name, false);
            _read = record.getRecord(1);
            record.closeRecordStore();
        } catch (RecordStoreNotFoundException rms) {
        } catch (Exception e) {
        }
        return _read;
    }

    /**
     * Retries until the write succeeds: on first use adds the record, otherwise overwrites record
     * 1.
     */
    void fee_write_sram(String name, byte[] buf, boolean is_first_time) {
        boolean k = true;
        while (k) {
            try {
                RecordStore record = null;
                record = RecordStore.openRecordStore(name, true);
                if (is_first_time) {
                    record.addRecord(buf, 0, buf.length);
                } else {
                    record.setRecord(1, buf, 0, buf.length);
                }
                record.closeRecordStore();
                k = false;
            } catch (Exception e) {
            }
        }
    }

}
