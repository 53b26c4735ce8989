/*
 * Runs the game as a full-screen MIDP canvas whose own thread draws every frame into a 176x220
 * off-screen image, repaints, and then sleeps to hold a fixed frame period. Each frame dispatches
 * on sceneState (0 initialize, 1 run, 2 release) and on currentScene, and hands the latest key
 * action from keyPressed to the active scene. A scene change requested through goToScene or
 * returnToScene takes effect on a later frame. The scene just left stays loaded as previousScene
 * so it can be resumed without reloading, while the scene before it is freed. Saved games,
 * settings and hero data are serialized into the shared saveData buffer, which writeRecord and
 * readRecord move to and from record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores this screen in the static instance, which setMessage reaches through.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static GameScreen instance;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Latest input as an internal action code (see keyPressed); 0 means no key. Scenes read it
     * once per frame, and some clear it after use so a held key acts only once.
     */
    protected byte keyAction;
    Thread thread;
    private byte menuCursor;
    public boolean paused;
    /**
     * Target frame period; at 125 ms the loop aims for eight frames per second.
     */
    private int frameDelayMillis = 125;
    private boolean running;
    /**
     * Time the last frame's work took in milliseconds, not counting the sleep.
     */
    private int frameTimeMillis;
    /**
     * 0 means music plays and any other value keeps it off. It is the first byte of the stored
     * settings.
     */
    public byte musicOff;
    private Player player;
    /**
     * All scene drawing goes here on the game thread; paint only copies it to the screen.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private Runtime runtime;
    private String[] helpLines;
    private byte helpLineCount;
    private byte helpLineOffset;
    /**
     * Shared buffer in both directions: serializers fill it before writeRecord, and readRecord
     * leaves the record it read (or null) here for the parsers. Each caller must use it before the
     * next read or write replaces it.
     */
    byte[] saveData;
    private RecordStore recordStore;
    public static boolean slotLoaded;
    /**
     * Slot 0 or 1 picked in the slot menu; its record id is selectedSlot + 1.
     */
    public static byte selectedSlot;
    /**
     * While true, the run loop draws the message box over the scene and sends the key to the box
     * instead of the scene.
     */
    public static boolean showingMessage;
    private static String[] messageLines;
    private Image iconImage;
    public static boolean newGame;
    public String[] texts;
    public Image[] icons;
    /**
     * Per-slot header values from loadSlot for slots 0 and 1; a chapter of 0 marks an empty slot.
     * slotState holds the body of the last slot read.
     */
    public byte[] slotChapters;
    public byte[] slotRounds;
    public byte[] slotDifficulties;
    public byte[] slotState;
    private Animation animation;
    private short animFrame;
    private Image titleImage;
    public byte musicVolume;
    public byte effectVolume;
    public byte gameSpeed;
    /**
     * Maps the main-menu cursor position to the label row drawn from titleImage.
     */
    private byte[] frameOrder;
    /**
     * x, y, width and height of the main-menu label window; titleImage is a vertical strip of
     * labels, each clipRect[3] (38) pixels tall.
     */
    private static short[] clipRect = {32, 149, 113, 38};
    private String[] difficultyNames;
    /**
     * 0 initializes currentScene, 1 runs it, 2 frees releasingScene on the next frame.
     */
    protected byte sceneState;
    private byte currentScene;
    /**
     * Scene left most recently; it stays loaded so a switch back to it needs no initialization.
     */
    private byte previousScene;
    /**
     * Scene waiting to be freed by releaseScene; 0 when none is pending.
     */
    private byte releasingScene;
    /**
     * Indexed by scene number and used only in log messages.
     */
    private static String[] sceneNames = {"空", "Logo", "游戏主界面", "建造界面", "帮助界面", "道具界面", "记录界面", "主菜单", "设置界面", "技能界面", "调试界面", "计费点界面", "事件界面", "AI界面", "难度界面"};

    public GameScreen() {
        // Set first so static helpers such as setMessage can reach this screen.
        instance = this;
        running = false;
        showingMessage = false;
        slotLoaded = false;
        newGame = true;
        texts = new TextFile("eTxt").readLines();
        iconImage = ImageLoader.load("1010");
        sceneState = 0;
        // With sceneState 0 and currentScene 1, the first frame creates the logo scene.
        currentScene = 1;
        releasingScene = 0;
        // Matches the 176x220 area that fillBackground and all layout code assume.
        backBuffer = Image.createImage(176, 220);
        backGraphics = backBuffer.getGraphics();
        runtime = Runtime.getRuntime();
        menuCursor = 0;
        // Settings are read before any scene runs, so musicOff is known when loadAssets decides
        // whether to start music.
        loadSettings();
    }

    /**
     * Only clears the flag; the loop thread finishes its current pass and then leaves run.
     */
    public final void stop() {
        running = false;
    }

    /**
     * running is set before the thread starts, because run returns at once when it is false. Each
     * call creates a new thread.
     */
    public final void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Shuts down through the MIDlet's destroyApp(true); a state-change exception is only printed.
     */
    private static void exitGame() {
        try {
            GameMIDlet.instance.destroyApp(true);
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The clip is reset to the whole screen first, so a clip left by drawIcon or the main menu
     * cannot limit the fill.
     */
    public static void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Nothing is drawn here; the finished back buffer is only copied to the screen.
     */
    protected final void paint(Graphics g) {
        g.setClip(0, 0, 176, 235);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops the objects owned by releasingScene so the garbage collector can reclaim them, then
     * sets sceneState to 0 so the next frame initializes currentScene. Scenes that have nothing
     * listed here are only logged.
     */
    private void releaseScene() {
        switch (releasingScene) {
            case 1:
                LogoScene.instance = null;
                break;
            case 2:
                Battle.instance.release();
                Battle.instance = null;
                break;
            case 3:
                BaseMenu.instance.release();
                BaseMenu.instance = null;
                break;
            case 4:
                // Help falls through to the shared break.
                helpLines = null;
            case 5:
            default:
                break;
            case 6:
                saveData = null;
                slotState = null;
                break;
            case 7:
                frameOrder = null;
                titleImage = null;
                animation = null;
                break;
            case 14:
                difficultyNames = null;
                break;
        }

        System.out.println("游戏状态（" + sceneNames[releasingScene] + "）资源已回收");
        System.gc();
        // When returnToScene calls this, it replaces the 0 with 1 right after, so the resumed
        // scene is not initialized again.
        sceneState = 0;
        releasingScene = 0;
    }

    /**
     * Shifts the scene history by one step: the scene two steps back is queued for release, and
     * the current one becomes previousScene and stays loaded. Example: on the main menu (7) after
     * the logo (1), goToScene(14) queues 1 for release, makes 7 previous and 14 current. Choosing
     * 14 again after returning to 7 then becomes a swap that keeps difficultyNames.
     */
    public final void goToScene(byte scene) {
        // Going to the scene just left is a plain swap, with no release and no initialization.
        if (scene == previousScene) {
            returnToScene();
        } else {
            // The release happens on the next frame, and sceneState 0 then initializes the new
            // scene on the frame after that.
            sceneState = 2;
            releasingScene = previousScene;
            previousScene = currentScene;
            currentScene = scene;
        }

        menuCursor = 0;
    }

    /**
     * Swaps currentScene and previousScene and resumes at once in sceneState 1, so it depends on
     * the previous scene still being loaded. A pending release is done first, because setting
     * sceneState to 1 would otherwise skip it.
     */
    public final void returnToScene() {
        if (releasingScene != 0) {
            releaseScene();
        }

        sceneState = 1;
        byte temp = previousScene;
        previousScene = currentScene;
        currentScene = temp;
        // The base menu stays alive while it is away, so its availability is recomputed when it
        // comes back.
        if (currentScene == 3) {
            BaseMenu.instance.refreshAvailability();
        }

        menuCursor = 0;
    }

    /**
     * Each pass of the inner loop handles one frame for the current sceneState. The method returns
     * once running becomes false.
     */
    public final void run() {
        while(true) {
            while(running) {
                // While paused (between hideNotify and showNotify), a pass draws nothing and does
                // not sleep.
                if (!paused) {
                    long startTimeMillis = System.currentTimeMillis();
                    switch (sceneState) {
                        case 0:
                            System.out.println("正在初始化游戏状态（" + sceneNames[currentScene] + "）");
                            // Initialization: most branches end by setting sceneState to 1, so the
                            // scene runs from the next frame.
                            switch (currentScene) {
                                case 1:
                                    // The null check stops an instance that still exists from
                                    // being rebuilt.
                                    if (LogoScene.instance == null) {
                                        LogoScene.instance = new LogoScene();
                                        keyAction = 0;
                                        sceneState = 1;
                                    }
                                    break;
                                case 2:
                                    if (Battle.instance == null) {
                                        // Settings are read again so the battle starts with the
                                        // stored values.
                                        loadSettings();
                                        Battle.instance = new Battle();
                                        keyAction = 0;
                                    }
                                    break;
                                case 3:
                                    if (BaseMenu.instance == null) {
                                        BaseMenu.instance = new BaseMenu();
                                        BaseMenu.instance.refreshAvailability();
                                        keyAction = 0;
                                    }
                                    break;
                                case 4:
                                    // openHelp has already loaded the text before goToScene(4), so
                                    // here help only starts running.
                                    sceneState = 1;
                                case 5:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                default:
                                    break;
                                case 6:
                                    menuCursor = 0;
                                    sceneState = 1;
                                    break;
                                case 7:
                                    // Loads the menu art, the music and both slot headers.
                                    loadAssets();
                                    sceneState = 1;
                                    break;
                                case 8:
                                    sceneState = 1;
                                    break;
                                case 14:
                                    menuCursor = 0;
                                    difficultyNames = new String[]{"普通", "恶梦", "地狱"};
                                    sceneState = 1;
                            }

                            if (sceneState == 1) {
                                System.out.println("初始化游戏状态（" + sceneNames[currentScene] + "）完毕进入运行状态");
                                System.out.println("************************************");
                            }
                            break;
                        case 1:
                            Graphics graphics = backGraphics;
                            // A local copy lets the message box take the key without changing the
                            // field.
                            byte keyAction = this.keyAction;
                            byte messageAction = 0;
                            // While a message box is shown, the key goes to the message instead of the scene
                            if (showingMessage) {
                                messageAction = keyAction;
                                keyAction = 0;
                            }

                            switch (currentScene) {
                                case 1:
                                    LogoScene.instance.render(graphics, keyAction);
                                    break;
                                case 2:
                                    Battle.instance.render(graphics, keyAction);
                                    break;
                                case 5:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                default:
                                    break;
                                case 3:
                                    BaseMenu.instance.render(graphics, keyAction);
                                    break;
                                case 4:
                                    drawHelp(graphics);
                                    break;
                                case 6:
                                    drawSlotMenu(graphics, keyAction);
                                    break;
                                case 7:
                                    fillBackground(graphics, 0);
                                    // The animation returns the frame index to use next, and
                                    // animFrame keeps it across frames.
                                    animFrame = animation.drawFrame(graphics, (byte)0, animFrame, (short)88, (short)148);
                                    // Clips to the label window; the label strip is shifted up so
                                    // the selected label's band falls inside it.
                                    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                                    // Cursor 2 is the music item, whose label shows the current
                                    // state: strip row 6 when music is on, 5 when it is off.
                                    switch (menuCursor) {
                                        case 2:
                                            if (musicOff == 0) {
                                                frameOrder[menuCursor] = 6;
                                            } else {
                                                frameOrder[menuCursor] = 5;
                                            }

                                            // Example: row 6 gives y = 149 - 6 * 38 = -79, so
                                            // strip rows 228 to 265 land in the 149 to 186 window.
                                            graphics.drawImage(titleImage, clipRect[0], clipRect[1] - frameOrder[menuCursor] * clipRect[3], Graphics.TOP | Graphics.LEFT);
                                            break;
                                        case 3:
                                        case 4:
                                        default:
                                            graphics.drawImage(titleImage, clipRect[0], clipRect[1] - frameOrder[menuCursor] * clipRect[3], Graphics.TOP | Graphics.LEFT);
                                    }

                                    // The main menu reads the field directly and clears it below,
                                    // so a held key moves the cursor only once. Left and right
                                    // wrap around the six positions.
                                    switch (this.keyAction) {
                                        case 3:
                                            if (menuCursor > 0) {
                                                --menuCursor;
                                            } else {
                                                menuCursor = (byte)(frameOrder.length - 1);
                                            }
                                            break;
                                        case 4:
                                            if (menuCursor < frameOrder.length - 1) {
                                                ++menuCursor;
                                            } else {
                                                menuCursor = 0;
                                            }
                                            break;
                                        // Fire (5) and action 21 both select the item under the
                                        // cursor.
                                        case 5:
                                        case 21:
                                            switch (menuCursor) {
                                                case 0:
                                                    goToScene((byte)14);
                                                    break;
                                                case 1:
                                                    goToScene((byte)6);
                                                    break;
                                                case 2:
                                                    // Starts or stops the player that loadAssets made,
                                                    // then saves the setting; a player exception is only
                                                    // logged.
                                                    try {
                                                        if (musicOff == 0) {
                                                            musicOff = 1;
                                                            player.stop();
                                                        } else {
                                                            musicOff = 0;
                                                            player.setLoopCount(-1);
                                                            player.start();
                                                        }
                                                    } catch (Exception ex) {
                                                        System.out.println("music:" + ex.toString());
                                                    }

                                                    this.keyAction = 0;
                                                    saveSettings();
                                                    break;
                                                case 3:
                                                    // The help file is read before the switch, so scene
                                                    // 4 finds helpLines ready on its first frame.
                                                    openHelp("2009");
                                                    goToScene((byte)4);
                                                    break;
                                                case 4:
                                                    openHelp("2010");
                                                    goToScene((byte)4);
                                                    break;
                                                case 5:
                                                    exitGame();
                                            }
                                    }

                                    this.keyAction = 0;
                                    break;
                                case 14:
                                    drawDifficultyMenu(graphics);
                            }

                            // The box is drawn last so it covers the scene.
                            if (showingMessage) {
                                drawMessage(graphics, messageAction);
                            }
                            break;
                        case 2:
                            releaseScene();
                    }

                    // Full-screen mode is requested on every frame, before the repaint.
                    setFullScreenMode(true);
                    repaint();
                    serviceRepaints();
                    long endTimeMillis = System.currentTimeMillis();
                    // Example: with a 125 ms period and 40 ms of work, the thread sleeps 85 ms.
                    // Work longer than 125 ms gives a negative value, clamped to 0, so the next
                    // frame starts at once.
                    long sleepMillis = frameDelayMillis + startTimeMillis - endTimeMillis;
                    frameTimeMillis = (int)Math.abs(startTimeMillis - endTimeMillis);
                    if (sleepMillis < 0L) {
                        sleepMillis = 0L;
                    }

                    try {
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException ex) {
                    }
                }
            }

            return;
        }
    }

    /**
     * Builds the main menu: label order, title strip, logo animation, looping background music and
     * the slot headers that the slot menu shows.
     */
    private void loadAssets() {
        menuCursor = 0;
        // Cursor positions 0 to 5 map to strip rows 0, 1, 5, 2, 3 and 4. The run loop replaces row
        // 5 for the music item on every frame with 5 or 6.
        frameOrder = new byte[6];
        frameOrder[1] = 1;
        frameOrder[2] = 5;
        frameOrder[3] = 2;
        frameOrder[4] = 3;
        frameOrder[5] = 4;
        titleImage = ImageLoader.load("l/fengmian002.ps");
        animation = new Animation("l/logo.ani");
        animation.load("l/");
        animFrame = 0;
        // An existing player is closed so a second one is not left open.
        if (player != null) {
            player.close();
            player = null;
        }

        try {
            // Plays MIDI from the resource /5001; setLoopCount(-1) repeats it without end.
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/5001"), "audio/midi");
            if (musicOff == 0) {
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception ex) {
            System.out.println("music:" + ex.toString());
        }

        // Each slot array has two entries; icons are the images 1021 to 1024.
        slotChapters = new byte[2];
        slotRounds = new byte[2];
        slotDifficulties = new byte[2];
        icons = new Image[4];

        for(byte i = 0; i < icons.length; ++i) {
            // Example: i = 0 loads the resource named "1021".
            icons[i] = ImageLoader.load(String.valueOf(i + 1021));
        }

        for(byte i = 0; i < 2; ++i) {
            // Header-only reads of chapter, round and difficulty, without the body.
            loadSlot(i, true);
        }

    }

    /**
     * Reads all lines of the named text resource and resets scrolling to the top.
     */
    private void openHelp(String fileName) {
        TextFile file = new TextFile(fileName);
        helpLines = file.readLines();
        file.close();
        // The byte cast keeps the count correct only up to 127 lines.
        helpLineCount = (byte)helpLines.length;
        helpLineOffset = 0;
    }

    private void drawHelp(Graphics g) {
        fillBackground(g, 0);
        if (helpLines != null) {
            g.setColor(16777215);

            for(byte i = 0; i < 9; ++i) {
                g.drawString(helpLines[helpLineOffset + i], 16, 5 + (i << 4), Graphics.TOP | Graphics.LEFT);
            }
        }

        g.drawString("返回", 160, 204, Graphics.TOP | Graphics.HCENTER);
        switch (keyAction) {
            case 1:
                // Up and down scroll one line at a time, and the offset stays within 0 to
                // helpLineCount - 9. Example: 20 lines allow offsets 0 to 11.
                if (helpLineOffset > 0) {
                    --helpLineOffset;
                }
                break;
            case 2:
                if (helpLineOffset + 9 < helpLineCount) {
                    ++helpLineOffset;
                }
                break;
            // Either soft action leaves help and swaps back to the scene it came from.
            case 21:
            case 22:
                helpLines = null;
                returnToScene();
        }

    }

    /**
     * Draws the title and the three difficulty names, with the one under menuCursor in red, and
     * starts a battle on select. Up and down stop at the ends without wrapping.
     */
    private void drawDifficultyMenu(Graphics g) {
        fillBackground(g, 0);
        drawOutlinedText(g, "选择游戏难度", 88, 20, (byte)(Graphics.TOP | Graphics.HCENTER), 15383808, 16777215);

        for(int i = 0; i < difficultyNames.length; ++i) {
            if (menuCursor == i) {
                drawOutlinedText(g, difficultyNames[i], 88, 60 + i * 18, (byte)(Graphics.TOP | Graphics.HCENTER), 15383808, 16711680);
            } else {
                drawOutlinedText(g, difficultyNames[i], 88, 60 + i * 18, (byte)(Graphics.TOP | Graphics.HCENTER), 15383808, 16777215);
            }
        }

        g.setColor(16777215);
        g.drawString("返回", 136, 190, Graphics.TOP | Graphics.LEFT);
        switch (keyAction) {
            case 1:
                if (menuCursor > 0) {
                    --menuCursor;
                }
                break;
            case 2:
                if (menuCursor < difficultyNames.length - 1) {
                    ++menuCursor;
                }
                break;
            case 5:
            case 21:
                newGame = true;
                // Music is stopped before the battle scene starts.
                if (player != null) {
                    player.close();
                    player = null;
                }

                // The cursor index 0, 1 or 2 becomes the battle difficulty.
                Battle.difficulty = menuCursor;
                goToScene((byte)2);
                break;
            case 22:
                returnToScene();
        }

    }

    /**
     * Lists the two save slots from the headers loaded by loadAssets, and reads the chosen slot in
     * full. The key arrives as slotAction, so it is 0 while a message box is showing.
     */
    private void drawSlotMenu(Graphics g, byte slotAction) {
        fillBackground(g, 0);
        g.drawImage(icons[1], 88, 5, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(icons[0], 106, 190, Graphics.TOP | Graphics.LEFT);

        for(byte i = 0; i < 2; ++i) {
            // The slot boxes sit at y = 58 and y = 118.
            short y = (short)(58 + i * 60);
            g.drawImage(icons[2], 0, y, Graphics.TOP | Graphics.LEFT);
            if (i == menuCursor) {
                g.setColor(16711680);
                if (slotRounds[i] != 0) {
                    // Only the selected slot shows its round, as the stored round minus 1, at the
                    // bottom of the screen.
                    g.drawString("第 " + (slotRounds[i] - 1) + " 回", 121, 203, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.setColor(0);
            }

            if (slotChapters[i] == 0) {
                g.drawString("无 记 录", 88, y + 18, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("第 " + slotChapters[i] + " 章", 28, y + 18, Graphics.TOP | Graphics.LEFT);
                g.drawString(texts[slotChapters[i] - 1], 103, y + 18, Graphics.TOP | Graphics.LEFT);
            }
        }

        switch (slotAction) {
            // Up picks slot 0 and down picks slot 1.
            case 1:
                menuCursor = 0;
                break;
            case 2:
                menuCursor = 1;
                break;
            case 5:
            case 21:
                // Selecting an empty slot (chapter 0) does nothing.
                if (slotChapters[menuCursor] != 0) {
                    selectedSlot = menuCursor;
                    newGame = false;
                    slotLoaded = true;
                    // A full read, including slotState, happens only once a non-empty slot is
                    // chosen.
                    loadSlot(menuCursor, false);
                    goToScene((byte)2);
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                }
                break;
            case 22:
                returnToScene();
        }

    }

    /**
     * Prints to standard output, like the direct println calls elsewhere in this class.
     */
    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * Draws the text in shadowColor at four 1-pixel offsets, then in textColor on top, which gives
     * an outline. The text is always centered at x = 88, the middle of the 176-pixel screen, at
     * the caller's y.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, byte anchor, int shadowColor, int textColor) {
        g.setColor(shadowColor);
        g.drawString(text, 87, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, 89, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, 88, y - 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, 88, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(textColor);
        g.drawString(text, 88, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Game actions are checked first, and codes with no mapped action fall back to the raw key
     * code. Internal actions: 1 up, 2 down, 3 left, 4 right, 5 fire. 21 and 22 come from the key
     * codes listed with them. Only the latest press is kept.
     */
    protected final void keyPressed(int keyCode) {
        byte action;
        switch (getGameAction(keyCode)) {
            case UP:
                action = 1;
                break;
            case LEFT:
                action = 3;
                break;
            default:
                // Keys that have no game action are mapped by their raw code. Number keys 2, 4, 5,
                // 6 and 8 repeat the direction and fire actions, and 0, star and pound give 10, 11
                // and 12.
                switch (keyCode) {
                    case -22:
                    case -7:
                    case 22:
                        action = 22;
                        break;
                    case -21:
                    case -6:
                    case 21:
                        action = 21;
                        break;
                    case KEY_POUND:
                        action = 12;
                        break;
                    case KEY_STAR:
                        action = 11;
                        break;
                    case KEY_NUM0:
                        action = 10;
                        break;
                    case KEY_NUM2:
                        action = 1;
                        break;
                    case KEY_NUM3:
                    default:
                        action = 0;
                        break;
                    case KEY_NUM4:
                        action = 3;
                        break;
                    case KEY_NUM5:
                        action = 5;
                        break;
                    case KEY_NUM6:
                        action = 4;
                        break;
                    case KEY_NUM8:
                        action = 2;
                }
                break;
            case RIGHT:
                action = 4;
                break;
            case DOWN:
                action = 2;
                break;
            case FIRE:
                action = 5;
        }

        // Replaces any action that has not been read yet.
        keyAction = action;
    }

    /**
     * Clears the action. Until then a held key repeats its action on every frame, unless the scene
     * clears it first.
     */
    protected final void keyReleased(int keyCode) {
        keyAction = 0;
    }

    /**
     * Wraps the text to 144 pixels. The key is cleared so the press that raised the message does
     * not close it at once.
     */
    public static void setMessage(String message) {
        showingMessage = true;
        instance.keyAction = 0;
        messageLines = wrapText(message, 144);
    }

    /**
     * Draws a framed box sized by the wrapped lines and centered on screen, then the text on top.
     * The next key closes it.
     */
    private void drawMessage(Graphics g, byte messageAction) {
        // The width counts 16 pixels per character of the first line. Example: 8 characters and 2
        // lines give startX = (176 - 128) / 2 = 24 and startY = (220 - 32) / 2 = 94.
        short startX = (short)((176 - (messageLines[0].length() << 4)) / 2);
        short startY = (short)((220 - (messageLines.length << 4)) / 2);

        byte row;
        // Fills each 16x16 cell black and adds edge tiles along the outer rows and columns: 3
        // above, 5 below, 1 on the left, 7 on the right.
        for(row = 0; row < messageLines.length; ++row) {
            for(byte col = 0; col < messageLines[0].length(); ++col) {
                g.setColor(0);
                g.setClip(startX + (col << 4), startY + (row << 4), 16, 16);
                g.fillRect(startX + (col << 4), startY + (row << 4), 16, 16);
                if (row == 0) {
                    drawIcon(g, (byte)3, startX + (col << 4), startY + (row << 4) - 16);
                }

                if (row == messageLines.length - 1) {
                    drawIcon(g, (byte)5, startX + (col << 4), startY + (row << 4) + 16);
                }

                if (col == 0) {
                    drawIcon(g, (byte)1, startX + (col << 4) - 16, startY + (row << 4));
                }

                if (col == messageLines[0].length() - 1) {
                    drawIcon(g, (byte)7, startX + (col << 4) + 16, startY + (row << 4));
                }
            }
        }

        // The corner tiles 0, 2, 6 and 8 go just outside the cell area.
        drawIcon(g, (byte)0, startX - 16, startY - 16);
        drawIcon(g, (byte)2, startX - 16, startY + (messageLines.length << 4));
        drawIcon(g, (byte)6, startX + (messageLines[0].length() << 4), startY - 16);
        drawIcon(g, (byte)8, startX + (messageLines[0].length() << 4), startY + (messageLines.length << 4));
        // The clip is reset so the text is not cut down to the last tile drawn.
        g.setClip(0, 0, 176, 220);
        g.setColor(16777215);

        for(row = 0; row < messageLines.length; ++row) {
            g.drawString(messageLines[row], 88, startY + (row << 4), Graphics.TOP | Graphics.HCENTER);
        }

        // Any nonzero key closes the box. If the battle has input locked, it first gets a
        // handleKey call with 0.
        if (messageAction != 0) {
            if (Battle.instance.inputLocked) {
                Battle.instance.handleKey((byte)0);
            }

            showingMessage = false;
        }

    }

    // Draws one 16x16 tile of the frame sheet; tiles are laid out three per column
    public final void drawIcon(Graphics g, byte iconIndex, int x, int y) {
        g.setClip(x, y, 16, 16);
        // Tiles form a 3x3 frame: the column is left, middle or right, and the row is top, middle
        // or bottom. Example: index 7 gives column 2, row 1, so the sheet is drawn 32 pixels left
        // and 16 up, and its tile at (32, 16) falls in the clip.
        short imageX = (short)(x - ((iconIndex / 3) << 4));
        short imageY = (short)(y - ((iconIndex % 3) << 4));
        g.drawImage(iconImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes saveData to one record id in the named store, creating the store if needed, and
     * returns whether it worked. Any exception, including a null saveData, gives false.
     */
    private boolean writeRecord(String recordStoreName, int recordId) {
        boolean written = false;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);

            try {
                // getRecord is only a probe. If the id does not exist it throws
                // InvalidRecordIDException, and the data is appended with addRecord instead of
                // overwritten. Empty records take the free ids below recordId, so the data lands on it.
                recordStore.getRecord(recordId);
                recordStore.setRecord(recordId, saveData, 0, saveData.length);
            } catch (InvalidRecordIDException notFound) {
                // Example: in a new store whose next id is 1, writing id 2 first adds an empty
                // record 1, and the data then becomes record 2.
                while (recordStore.getNextRecordID() < recordId) {
                    recordStore.addRecord(null, 0, 0);
                }
                recordStore.addRecord(saveData, 0, saveData.length);
            } finally {
                // The store is closed on every path, including failures in the inner block.
                recordStore.closeRecordStore();
            }
            written = true;
        } catch (Exception ex) {
        }

        // saveData is cleared whether the write worked or not; the result tells which.
        saveData = null;
        return written;
    }

    /**
     * Leaves the record's bytes in saveData, or null if opening, the record lookup or the read
     * fails. Opening with create set to true makes an empty store on the first read.
     */
    private void readRecord(String recordStoreName, int recordId) {
        saveData = null;

        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            try {
                saveData = recordStore.getRecord(recordId);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Writes the battle's current chapter, round and difficulty as a header, then the body length
     * and the body from Battle.saveState, into record slot + 1 of GAME_WR3. Returns true only if
     * both serializing and writing worked.
     */
    public final boolean saveGame(byte slot) {
        boolean saveSuccess = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);

        try {
            // saveData holds only the body until it is copied into the stream; it is then replaced
            // by the full record.
            saveData = Battle.instance.saveState();
            data.writeByte(Battle.instance.chapter);
            data.writeByte(Battle.instance.round);
            data.writeByte(Battle.difficulty);
            data.writeInt(saveData.length);
            data.write(saveData);
        } catch (Exception ex) {
            saveSuccess = false;
            System.out.println("saveField:" + ex.toString());
        }

        // After a failure, the bytes written so far are still stored, and false is returned.
        saveData = out.toByteArray();
        // RMS record ids start at 1, so slot 0 is record 1 and slot 1 is record 2.
        return writeRecord("GAME_WR3", slot + 1) && saveSuccess;
    }

    /**
     * Record layout is byte chapter, byte round, byte difficulty (slotDifficulties), then the int
     * length of the body, then the body, Battle's saved state, read into slotState. A chapter of 0
     * marks an empty slot in the slot menu.
     */
    public final void loadSlot(byte slot, boolean slotSelectionMode) {
        // If the record is missing, the slot's entries keep their current values, which are 0 in
        // the fresh arrays that loadAssets creates.
        readRecord("GAME_WR3", slot + 1);
        if (saveData != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(saveData);
            DataInputStream data = new DataInputStream(in);

            try {
                slotChapters[slot] = data.readByte();
                slotRounds[slot] = data.readByte();
                slotDifficulties[slot] = data.readByte();
                slotState = new byte[data.readInt()];
                // Header mode stops after allocating slotState; the array is filled only on a full
                // read.
                if (slotSelectionMode) {
                    return;
                }

                data.read(slotState);
            } catch (Exception ex) {
                System.out.println("loadField er:" + ex.toString());
            }
        }

    }

    /**
     * Four bytes: musicOff, musicVolume, effectVolume and gameSpeed, in the order loadSettings
     * reads them back.
     */
    public final void saveSettings() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);

        try {
            data.writeByte(musicOff);
            data.writeByte(musicVolume);
            data.writeByte(effectVolume);
            data.writeByte(gameSpeed);
        } catch (Exception ex) {
        }

        saveData = out.toByteArray();
        writeRecord("SYS_SET", 1);
    }

    /**
     * Any missing or short record falls through to the defaults. With a one-byte record the second
     * read fails, and all four values, musicOff included, are reset.
     */
    private void loadSettings() {
        readRecord("SYS_SET", 1);
        if (saveData != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(saveData);
            DataInputStream data = new DataInputStream(in);

            try {
                musicOff = data.readByte();
                musicVolume = data.readByte();
                effectVolume = data.readByte();
                gameSpeed = data.readByte();
                saveData = null;
                return;
            } catch (Exception ex) {
            }
        }

        // Defaults: music on, music volume 5, effects 0, speed 3.
        musicVolume = 5;
        effectVolume = 0;
        gameSpeed = 3;
        musicOff = 0;
    }

    /**
     * Writes heroes 1 to 3 (index 0 is not saved) in a fixed order: a level byte, then maxHp,
     * attack, defense and speed as shorts, then each equipment byte and each skill level byte. No
     * counts are stored, so loadHeroes depends on finding the same array lengths.
     */
    public final void saveHeroes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);

        try {
            for(byte heroIndex = 1; heroIndex < 4; ++heroIndex) {
                data.writeByte(Battle.instance.heroes[heroIndex].level);
                data.writeShort(Battle.instance.heroes[heroIndex].maxHp);
                data.writeShort(Battle.instance.heroes[heroIndex].attack);
                data.writeShort(Battle.instance.heroes[heroIndex].defense);
                data.writeShort(Battle.instance.heroes[heroIndex].speed);

                for(byte equipIndex = 0; equipIndex < Battle.instance.heroes[heroIndex].equipment.length; ++equipIndex) {
                    data.writeByte(Battle.instance.heroes[heroIndex].equipment[equipIndex]);
                }

                for(byte levelIndex = 0; levelIndex < Battle.instance.heroes[heroIndex].skillLevels.length; ++levelIndex) {
                    for(byte propIndex = 0; propIndex < Battle.instance.heroes[heroIndex].skillLevels[levelIndex].length; ++propIndex) {
                        data.writeByte(Battle.instance.heroes[heroIndex].skillLevels[levelIndex][propIndex]);
                    }
                }
            }
        } catch (Exception ex) {
            // After a failure, the bytes written so far are still stored below.
            System.out.println("临时英雄记录无法打开");
        }

        saveData = out.toByteArray();
        writeRecord("GAME_HERO", 1);
    }

    /**
     * Reads back the layout that saveHeroes writes and applies each hero with setupHero. A record
     * that ends early stops at the exception, and the heroes already read stay changed.
     */
    public final void loadHeroes() {
        readRecord("GAME_HERO", 1);
        if (saveData != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(saveData);
            DataInputStream data = new DataInputStream(in);

            try {
                for(byte heroIndex = 1; heroIndex < 4; ++heroIndex) {
                    Battle.instance.heroes[heroIndex].level = data.readByte();
                    Battle.instance.heroes[heroIndex].maxHp = data.readShort();
                    Battle.instance.heroes[heroIndex].attack = data.readShort();
                    Battle.instance.heroes[heroIndex].defense = data.readShort();
                    Battle.instance.heroes[heroIndex].speed = data.readShort();

                    for(byte equipIndex = 0; equipIndex < Battle.instance.heroes[heroIndex].equipment.length; ++equipIndex) {
                        Battle.instance.heroes[heroIndex].equipment[equipIndex] = data.readByte();
                        // -1 marks an empty equipment slot. Any other value builds a Skill from
                        // that id in the skills entry with the same index.
                        if (Battle.instance.heroes[heroIndex].equipment[equipIndex] != -1) {
                            Battle.instance.heroes[heroIndex].skills[equipIndex] = new Skill(Battle.instance.heroes[heroIndex].equipment[equipIndex]);
                        }
                    }

                    for(byte levelIndex = 0; levelIndex < Battle.instance.heroes[heroIndex].skillLevels.length; ++levelIndex) {
                        for(byte propIndex = 0; propIndex < Battle.instance.heroes[heroIndex].skillLevels[levelIndex].length; ++propIndex) {
                            Battle.instance.heroes[heroIndex].skillLevels[levelIndex][propIndex] = data.readByte();
                        }
                    }

                    Battle.instance.setupHero(heroIndex, true, false);
                }

                // The buffer is cleared only when every hero was read.
                saveData = null;
            } catch (Exception ex) {
                System.out.println("临时英雄数据读取错误");
            }

        } else {
            System.out.println("无临时英雄数据");
        }
    }

    /**
     * Splits text greedily, character by character, into lines no wider than width pixels in the
     * small system font. A width of 0 or less gives null, and null or empty text gives one empty
     * line.
     */
    public static String[] wrapText(String text, int width) {
        if (width <= 0) {
            return null;
        } else if (text != null && !text.equals("")) {
            String[] result = null;
            StringBuffer buffer = new StringBuffer("");

            int i;
            for(i = 0; i < text.length(); ++i) {
                buffer.append(text.charAt(i));
                // The character that made the line too wide is removed, the line is kept, and i
                // steps back so that character starts the next line. Example: if every glyph were
                // 16 pixels wide, width 144 would fit 9 characters, so 20 characters would give
                // lines of 9, 9 and 2.
                if (font.stringWidth(buffer.toString()) > width) {
                    buffer.deleteCharAt(buffer.length() - 1);
                    if (result == null) {
                        result = new String[1];
                    } else {
                        // The array grows by one entry per line, copying the old entries across.
                        String[] temp = new String[result.length + 1];
                        System.arraycopy(result, 0, temp, 0, result.length);
                        result = temp;
                    }

                    result[result.length - 1] = buffer.toString();
                    buffer.delete(0, buffer.length());
                    --i;
                }
            }

            // Whatever is left after the loop becomes the last line.
            if (buffer.length() > 0) {
                if (result == null) {
                    result = new String[1];
                } else {
                    String[] temp = new String[result.length + 1];
                    System.arraycopy(result, 0, temp, 0, result.length);
                    result = temp;
                }

                result[result.length - 1] = buffer.toString();
            }

            return result;
        } else {
            return new String[]{""};
        }
    }

    /**
     * Pauses the game loop while the canvas is hidden; showNotify resumes it.
     */
    protected final void hideNotify() {
        paused = true;
    }

    protected final void showNotify() {
        paused = false;
    }
}
