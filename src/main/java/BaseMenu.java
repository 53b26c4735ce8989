/*
 * Shows a full-screen base menu for player slot 1 with four pages: build, train, buy items and
 * upgrade. The caller invokes render once per input step with an action code. render draws the
 * background, the tab strip, three rows of the current page's list and a scrolling description,
 * and then applies the action: change page, move the cursor, go back, or OK. OK spends gold and
 * wood from Battle.instance.players[1]. refreshAvailability recomputes the canBuild and canTrain
 * flags and the tooltip reasons; the constructor calls it, and so does each successful build,
 * training, purchase or upgrade. On every page the selected entry is scrollOffset + cursorRow, and
 * the drawing, description and OK code all read that same sum.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Entry numbering shared by all pages: build entries 0–6 are ordinary buildings and 7 is the base;
 * training entries 0–6 are ordinary units and 7–9 are heroes in unit slots 1–3 (entry minus 6);
 * upgrade entries run from 7 to 12; item entries are shop rows 0–12.
 */
public final class BaseMenu {

    /**
     * Nine images named 4001 to 4009. This class draws index 0 (training icons), 1 (tab sheet), 2
     * (bottom panel), 5 (background tile), 6 (building icons), 7 (top strip) and 8 (cost icons).
     */
    private Image[] images;
    /**
     * Current page, 0 to 3; the previous and next page actions keep it inside that range.
     */
    private byte tab;// 页选项
    /**
     * Highlighted row among the three visible rows, kept in 0..2 by the up and down handlers.
     */
    private byte cursorRow;// 光标所在行（0,1,2）
    /**
     * Entry shown in the top row. Build and train pages allow 0 up to the flag array length minus
     * 3, the item page 0 to 10, and the upgrade page 7 to 10.
     */
    private byte scrollOffset;// 当前滚动值
    /**
     * Reason text for build entries 0–7, shown when OK is pressed on a disabled build entry.
     * refreshAvailability writes it, so it must exist before that method runs.
     */
    private String[] tooltips;
    /**
     * Description per build entry, indexed by entry number; the cursor handlers re-wrap the
     * selected one.
     */
    private String[] buildItems;
    /**
     * Description per training entry, indexed by entry number, heroes included.
     */
    private String[] trainItems;
    /**
     * Description per upgrade entry, indexed by entry minus 7, so element 0 belongs to entry 7.
     */
    private String[] upgradeItems;
    /**
     * Current description wrapped to layout[42] (166 px), the width of the description box; it is
     * replaced whenever the page or selection changes.
     */
    private String[] infoLines;
    /**
     * Vertical pixel offset of the description inside its box; drawInfoText lowers it by one every
     * frame and wraps it back to the bottom.
     */
    private byte infoScroll;
    public static BaseMenu instance;
    /**
     * Copy of the action code passed to the current render call; the per-page input switch reads
     * this copy.
     */
    private byte action;
    /**
     * Screen geometry in pixels, read by index: [0] bottom panel y; [1] top strip y; [2],[3] tab
     * box size; [4..15] x, y and sheet offset for tabs 0–3; [16..21] build rows (icon width, icon
     * height, visible rows, icon x, first row y, row pitch); [22..27] the same for training rows;
     * [28],[29] cost icon size; [30],[31] number offset from its icon; [32..34] training cost icon
     * x, y and line step; [35..37] other pages' cost icon x, y and line step; [38],[39] tab label
     * position; [40..43] description box x, y, width and height.
     */
    private final static short[] layout = {
        164, 16,
        43, 43,
        1, 17, 0,
        22, 17, 86,
        43, 17, 43,
        64, 17, 129,
        31, 31, 3, 5, 68, 32,
        31, 31, 3, 5, 68, 32,
        15, 10, 30, 2,
        135, 68, 10,
        135, 70, 15,
        130, 20,
        5, 174, 166, 34
    };

    /**
     * Loads resources and prepares the build page at row 0. tooltips is allocated before
     * refreshAvailability runs because that method writes into it. The first description comes
     * from buildItems[0], which matches tab 0, cursorRow 0 and scrollOffset 0.
     */
    public BaseMenu() {
        images = new Image[9];
        for (byte i = 0; i < images.length; i++) {
            // Concatenating with the empty string turns i + 4001 into the name passed to
            // ImageLoader, so images[0] gets 4001 and images[8] gets 4009.
            images[i] = ImageLoader.load("" + (i + 4001));
        }

        tab = 0;
        cursorRow = 0;// 光标所在行（0,1,2）
        scrollOffset = 0;// 当前滚动值
        // layout[43] is 34, so the description starts 17 px below the top of its box, half the box
        // height.
        infoScroll = (byte) (layout[43] >> 1);// 简介滚动循环的开始位置
        tooltips = new String[8];
        // Text file 2030 holds build descriptions, 2031 upgrade descriptions and 2032 training
        // descriptions, each indexed like the entries it describes.
        buildItems = new TextFile("2030").readLines();
        upgradeItems = new TextFile("2031").readLines();
        TextFile tf = new TextFile("2032");
        trainItems = tf.readLines();
        tf.close();

        infoLines = GameScreen.wrapText(buildItems[0], layout[42]);
        // Sets the game screen's sceneState to 1 while this menu is built.
        GameScreen.instance.sceneState = 1;
        // Fills canBuild, canTrain and tooltips so the first frame already shows which icons are
        // enabled.
        refreshAvailability();

    }

    /**
     * Drops the image and text references. render dereferences all of them, so render must not be
     * called on this object after release.
     */
    public final void release() {
        images = null;
        tooltips = null;
        infoLines = null;
        buildItems = null;
        trainItems = null;
        upgradeItems = null;
    }

    /**
     * Draws the whole frame first and applies the action afterwards, so any state change made by
     * the action is seen on the next call. The existing comments label the codes: 1 moves up, 2
     * down, 3 and 4 change page, 5 is OK and 22 goes back; any other code only redraws. No branch
     * returns early, so keyAction is cleared at the end on every path.
     */
    public final void render(Graphics g, byte action) {
        this.action = action;

        GameScreen.fillBackground(g, 0);

        {
            // Tiles the background over a 176×220 area. The tile counts use integer division, so a
            // partial tile is never drawn: a 50 px wide tile gives 3 columns covering 150 px.
            short tileW = (short) images[5].getWidth();
            short tileH = (short) images[5].getHeight();
            for (byte i = 0; i < (176 / tileW); i++) {
                for (byte j = 0; j < (220 / tileH); j++) {
                    g.drawImage(images[5], i * tileW, j * tileH, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The top strip sits at layout[1] = 16, just above the tab boxes, which start at y 17.
            g.drawImage(images[7], 0, layout[1], Graphics.TOP | Graphics.LEFT);
        }
        
        // Bottom panel at layout[0] = 164, then the battle HUD drawn over it.
        g.drawImage(images[2], 0, layout[0], Graphics.TOP | Graphics.LEFT);
        Battle.instance.drawHud(g);
        
        // 绘制tab选项条目
        {
            // 绘制顺序
            byte[] drawTab = {0, 1, 2, 3};
            // Each pass j searches the first 4 − j entries of drawTab for the tab farthest from
            // the selected one, draws it, and swaps it into slot 3 − j so later passes skip it.
            // Ties go to the later index because the test is >=. Far tabs are drawn first and the
            // selected tab, at distance 0, last. The 43 px boxes overlap on a 21 px spacing, so
            // nearer tabs paint over farther ones.
            byte maxDrawDelta = 0;
            byte drawDelta;
            byte firstDraw = 0;
            byte temp;
            String str1 = null;
            String str2 = null;
            // Example with tab = 1: distances 1, 0, 1, 2 pick tab 3 first; among slots 0–2 the tie
            // at distance 1 goes to slot 2, which is tab 2; among slots 0–1 tab 0 wins and is
            // swapped into slot 1; the last pass draws tab 1. Drawing order: 3, 2, 0, 1.
            for (byte j = 0; j < 4; j++) {
                for (byte i = 0; i < (4 - j); i++) {
                    // drawDelta is never negative, so the >= test always sets firstDraw at least
                    // once per pass.
                    drawDelta = (byte) Math.abs(tab - drawTab[i]);
                    if (drawDelta >= maxDrawDelta) {
                        maxDrawDelta = drawDelta;
                        firstDraw = i;
                    }
                }
                // Only the selected tab also prints its two-line label, build/buildings,
                // train/units, buy/items or upgrade/attack-defense, in the 50×32 box at (130, 20).
                if (tab == drawTab[firstDraw]) {
                    switch (tab) {
                        case 0: {
                            str1 = "建造";
                            str2 = "建筑";
                            break;
                        }
                        case 1: {
                            str1 = "训练";
                            str2 = "兵种";
                            break;
                        }
                        case 2: {
                            str1 = "购买";
                            str2 = "道具";
                            break;
                        }
                        case 3: {
                            str1 = "升级";
                            str2 = "攻防";
                            break;
                        }
                    }
                    // The clip keeps the label inside its box; the second line sits 16 px below
                    // the first.
                    g.setClip(layout[38], layout[39], 50, 32);
                    g.setColor(0xffffff);
                    g.drawString(str1, layout[38], layout[39], Graphics.TOP | Graphics.LEFT);
                    g.drawString(str2, layout[38], layout[39] + 16, Graphics.TOP | Graphics.LEFT);
                    // Tab t uses layout[4+3t] as x, layout[5+3t] as y and layout[6+3t] as a
                    // horizontal offset into images[1]. Drawing the sheet at x minus that offset
                    // shows only this tab's 43×43 window. Example for tab 2: clip at (43, 17),
                    // sheet drawn at x = 43 − 43 = 0, so sheet columns 43–85 show.
                    g.setClip(layout[4 +
                        drawTab[firstDraw] * 3], layout[5 +
                        drawTab[firstDraw] *
                        3], layout[2], layout[3]);
                    // The selected tab shows the top band of the sheet.
                    g.drawImage(images[1], layout[4 +
                        drawTab[firstDraw] *
                        3] - layout[6 +
                        drawTab[firstDraw] *
                        3], layout[5 +
                        drawTab[firstDraw] *
                        3], Graphics.TOP | Graphics.LEFT);
                } else {
                    // Unselected tabs use the same clip window.
                    g.setClip(layout[4 +
                        drawTab[firstDraw] * 3], layout[5 +
                        drawTab[firstDraw] *
                        3], layout[2], layout[3]);
                    // Drawing the sheet layout[3] = 43 px higher shows its second band, the
                    // unselected look.
                    g.drawImage(images[1], layout[4 +
                        drawTab[firstDraw] *
                        3] - layout[6 +
                        drawTab[firstDraw] *
                        3], layout[5 +
                        drawTab[firstDraw] *
                        3] - layout[3], Graphics.TOP | Graphics.LEFT);
                }
                // Reset so the next pass finds its own maximum; the swap then moves the drawn tab
                // outside the shrinking search range.
                maxDrawDelta = 0;
                temp = drawTab[3 - j];
                drawTab[3 - j] = drawTab[firstDraw];
                drawTab[firstDraw] = temp;
            }

        }

        // 根据tab不同，绘制不同的项目列表
        switch (tab) {
            // Build list: layout[18] = 3 rows starting at y 68 with a 32 px pitch. Each row shows
            // the entry icon, a status label and two cost icons with their numbers.
            case 0: {
                // 绘制建筑列表
                for (byte i = 0; i < layout[18]; i++) {
                    // 如果指针在此级
                    if (cursorRow % layout[18] == i) {
                        // Red frame around the cursor row, 171 px wide and one pixel taller than
                        // the 31 px icon, drawn with the full screen as clip.
                        g.setClip(0, 0, 176, 220);
                        g.setColor(0xff0000);
                        g.drawRect(2, layout[20] + i * layout[21] - 1, 171,
                            layout[17] + 1);
                    }
                    // The icons form a strip in images[6] with one 31 px column per entry. Drawing
                    // at x = 5 − entry × 31 puts that entry's column under the clip. Enabled
                    // entries use the top band and disabled ones the band 31 px lower. Example:
                    // entry 4 in row 1 is drawn at x = 5 − 124 = −119, y = 100.
                    if (Battle.instance.players[1].canBuild[scrollOffset + i]) {
                        g.setClip(layout[19], layout[20] + i * layout[21],
                            layout[16],
                            layout[17]);
                        g.drawImage(images[6], layout[19] - (scrollOffset + i)
                            * layout[16],
                            layout[20] + i * layout[21],
                            Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(layout[19], layout[20] + i * layout[21],
                            layout[16],
                            layout[17]);
                        g.drawImage(images[6], layout[19] - (scrollOffset + i)
                            * layout[16],
                            layout[20] + i * layout[21]
                            - layout[17],
                            Graphics.TOP | Graphics.LEFT);
                    }

                    // Entry 7 is the base: it shows its level where other entries show a built
                    // mark. Labels start at x = 5 + 31 = 36, just right of the icon.
                    if ((scrollOffset + i) == 7) {
                        g.setClip(0, 0, 176, 220);
                        g.setColor(0xffffff);
                        g.drawString("等级" + (Battle.instance.players[1].baseLevel),
                            layout[19] + layout[16],
                            layout[20] + i * layout[21],
                            Graphics.TOP | Graphics.LEFT);
                    } else if (Battle.instance.players[1].built[scrollOffset + i] == 1) {
                        // Ordinary entries get the "built" label only when built[entry] is exactly
                        // 1.
                        g.setClip(0, 0, 176, 220);
                        g.setColor(0xffffff);
                        g.drawString("已建造",
                            layout[19] + layout[16],
                            layout[20] + i * layout[21],
                            Graphics.TOP | Graphics.LEFT);
                    }

                    // 画升级建造图标
                    g.setClip(layout[35], layout[36] + i * layout[21],
                        layout[28], layout[29]);
                    // Two cost icons from images[8] with a 15×10 clip. The first shows column 0 at
                    // (135, 70 + 32 × row); the second is drawn 15 px further left so column 1
                    // shows, and 15 px (layout[37]) lower.
                    g.drawImage(images[8], layout[35],
                        layout[36] + i * layout[21],
                        Graphics.TOP | Graphics.LEFT);
                    g.setClip(layout[35], layout[36] + layout[37] + i * layout[21],
                        layout[28], layout[29]);
                    g.drawImage(images[8], layout[35] - layout[28],
                        layout[36] + layout[37] + i *
                        layout[21],
                        Graphics.TOP | Graphics.LEFT);

                    // 画升级建造金木
                    if ((scrollOffset + i) == 7) {
                        // At base level 3 no costs are drawn. baseUpgradeCost is indexed by
                        // baseLevel − 1, so baseLevel must be at least 1 here; level 1 reads row
                        // 0, with gold in column 0 and wood in column 1. Numbers go 30 px right of
                        // and 2 px below each icon, at x 165.
                        if (Battle.instance.players[1].baseLevel < 3) {
                            Battle.instance.drawNumber(
                                g,
                                Battle.instance.players[1].baseUpgradeCost[Battle.instance.players[1].baseLevel - 1][0],
                                0,
                                layout[35] + layout[30],
                                layout[36] + i *
                                layout[21] + layout[31]);

                            Battle.instance.drawNumber(
                                g,
                                Battle.instance.players[1].baseUpgradeCost[Battle.instance.players[1].baseLevel - 1][1],
                                0,
                                layout[35] + layout[30],
                                layout[36] + i *
                                layout[21]
                                + layout[37] + layout[31]);

                        }

                    } else {
                        // Ordinary buildings read gold from buildCost[entry][2] and wood from [3];
                        // columns 0 and 1 hold the level and prerequisite that refreshAvailability
                        // checks.
                        Battle.instance.drawNumber(
                            g,
                            Battle.instance.players[1].buildCost[scrollOffset + i][2],
                            0,
                            layout[35] + layout[30],
                            layout[36] + i *
                            layout[21] + layout[31]);

                        Battle.instance.drawNumber(
                            g,
                            Battle.instance.players[1].buildCost[scrollOffset + i][3],
                            0,
                            layout[35] + layout[30],
                            layout[36] + i *
                            layout[21]
                            + layout[37] + layout[31]);

                    }

                }

                // 画建造描述信息
                drawInfoText(g);

                break;
            }
            // The other pages share the row geometry but draw through their own helpers; every
            // page ends with the scrolling description.
            case 1: {
                drawTrainList(g);
                drawInfoText(g);
                break;
            }
            case 2: {
                drawItemList(g);
                drawInfoText(g);
                break;
            }
            case 3: {
                drawUpgradeList(g);
                drawInfoText(g);
                break;
            }
        }
        // Page changes happen after drawing. Actions 3 and 4 move one page only inside 0..3,
        // resetting the cursor and scroll when the page moves. On every press the description is
        // rebuilt for the first entry of the resulting page, even when the tab is already at
        // either end.
        switch (action) {
            case 3: {
                // 切换到上一页
                if (tab > 0) {
                    tab--;
                    cursorRow = 0;
                    scrollOffset = 0;
                }
                switch (tab) {
                    case 0: {
                        // 建造描述信息
                        infoLines = GameScreen.wrapText(buildItems[0],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    case 1: {
                        // 训练描述信息
                        infoLines = GameScreen.wrapText(trainItems[0],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    // The item page describes the item whose id is in shopItems[0][0], the first
                    // shop row.
                    case 2: {
                        // 道具描述信息
                        infoLines = GameScreen.wrapText(Battle.instance.itemDescriptions[Battle.instance.players[1].shopItems[0][0]],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    case 3: {
                        // The upgrade page starts at entry 7, the first upgrade, whose description
                        // is upgradeItems[7 − 7] = upgradeItems[0].
                        scrollOffset = 7;
                        // 升级描述信息
                        infoLines = GameScreen.wrapText(upgradeItems[0],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);

                        break;
                    }
                }
                break;
            }
            case 4: {
                // 切换到下一页
                if (tab < 3) {
                    tab++;
                    cursorRow = 0;
                    scrollOffset = 0;
                }
                switch (tab) {
                    case 0: {
                        // 建造描述信息
                        infoLines = GameScreen.wrapText(buildItems[0],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    case 1: {
                        // 训练描述信息
                        infoLines = GameScreen.wrapText(trainItems[0],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    case 2: {
                        // 道具描述信息
                        infoLines = GameScreen.wrapText(Battle.instance.itemDescriptions[Battle.instance.players[1].shopItems[0][0]],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    case 3: {
                        // Same start as in the previous-page branch: entry 7 with description
                        // upgradeItems[0].
                        scrollOffset = 7;
                        // 升级描述信息
                        infoLines = GameScreen.wrapText(upgradeItems[0],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                }
                break;
            }
            // Resets to the build page's first row and leaves through returnToScene. The per-page
            // switch below then runs with tab 0 and action 22, which has no case there, so nothing
            // else changes.
            case 22: {
                // 返回
                tab = 0;
                cursorRow = 0;
                scrollOffset = 0;
                GameScreen.instance.returnToScene();
                break;
            }
        }
        // Per-page input uses the tab value after any page change above. Actions 3, 4 and 22 have
        // no case here, so they do nothing further.
        switch (tab) {
            case 0: {
                // 选择建筑效果
                switch (this.action) {
                    // Up moves the highlight until row 0, then scrolls the list; at entry 0
                    // nothing moves. The description is re-wrapped and restarted in every case.
                    case 1: {
                        // 上移光标
                        if (cursorRow != 0) {
                            cursorRow--;
                        } else {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                        infoLines = GameScreen.wrapText(buildItems[scrollOffset
                            + cursorRow],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    // Down moves the highlight to row 2, then scrolls while scrollOffset <
                    // canBuild.length − 3, so the bottom row can reach the last flag. Example:
                    // with 8 flags scrolling stops at 5, showing entries 5–7.
                    case 2: {
                        // 下移光标
                        if (cursorRow != 2) {
                            cursorRow++;
                        } else {
                            if (scrollOffset < Battle.instance.players[1].canBuild.length
                                -
                                layout[18]) {
                                scrollOffset++;
                            }
                        }
                        infoLines = GameScreen.wrapText(buildItems[scrollOffset
                            + cursorRow],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    // OK on a build entry. When canBuild is true, entry 7 upgrades the base and
                    // other entries are built once. A built entry also has canBuild true, set in
                    // refreshAvailability, which leads to the already-built message. When canBuild
                    // is false, the message comes from tooltips, except for the base at level 3.
                    case 5: {
                        // OK键功能
                        if (Battle.instance.players[1].canBuild[scrollOffset
                            + cursorRow]) {
                            // 建造或升级
                            if ((scrollOffset + cursorRow) == 7) {
                                // The cost row is read at the current level before baseLevel is
                                // raised below, so the charge matches the numbers the list showed.
                                if (Battle.instance.players[1].baseLevel < 3) {
                                    Battle.instance.players[1].gold -= Battle.instance.players[1].baseUpgradeCost[Battle.instance.players[1].baseLevel - 1][0];
                                    Battle.instance.players[1].wood -= Battle.instance.players[1].baseUpgradeCost[Battle.instance.players[1].baseLevel - 1][1];
                                    // The postfix ++ stores the level from before the upgrade:
                                    // going from level 1 to 2 sets built[7] to 1 and baseLevel to
                                    // 2.
                                    Battle.instance.players[1].built[scrollOffset
                                        + cursorRow] =
                                        Battle.instance.players[1].baseLevel++;

                                    GameScreen.setMessage("基地升级完成");
                                    GameScreen.log("基地升级完成");
                                }
                            } else if (Battle.instance.players[1].built[scrollOffset
                                + cursorRow] == 0) {
                                // The building is marked first, then gold and wood are taken from
                                // columns 2 and 3, the same values the list drew.
                                Battle.instance.players[1].built[scrollOffset
                                    + cursorRow] = 1;
                                Battle.instance.players[1].gold -= Battle.instance.players[1].buildCost[scrollOffset + cursorRow][2];
                                Battle.instance.players[1].wood -= Battle.instance.players[1].buildCost[scrollOffset + cursorRow][3];

                                GameScreen.setMessage("建造完成");
                                GameScreen.log("建造完成");
                            } else {
                                GameScreen.setMessage("此建筑已建造");
                                GameScreen.log("此建筑已建造");
                            }
                            // Flags and tooltips are recomputed after any OK on an enabled entry,
                            // since gold, wood, built or baseLevel may have changed.
                            refreshAvailability();
                        } else {
                            // 不能建造或升级
                            if (scrollOffset + cursorRow == 7) {
                                // refreshAvailability leaves tooltips[7] untouched at level 3, so
                                // the maximum-level message is chosen here.
                                if (Battle.instance.players[1].baseLevel == 3) {
                                    GameScreen.setMessage("基地已最高级");
                                    GameScreen.log("基地已最高级");
                                } else {
                                    GameScreen.setMessage(tooltips[7]);
                                    GameScreen.log(tooltips[7]);
                                }
                            } else {
                                GameScreen.setMessage(tooltips[scrollOffset
                                    + cursorRow]);
                                GameScreen.log(tooltips[scrollOffset
                                    + cursorRow]);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Training page: the cursor rules match the build page, with scrolling bounded by
            // canTrain.length − layout[24].
            case 1: {
                // 选择兵种效果
                switch (this.action) {
                    case 1: {
                        // 上移光标
                        if (cursorRow != 0) {
                            cursorRow--;
                        } else {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                        infoLines = GameScreen.wrapText(trainItems[scrollOffset
                            + cursorRow],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);

                        break;
                    }
                    case 2: {
                        // 下移光标
                        if (cursorRow != 2) {
                            cursorRow++;
                        } else {
                            if (scrollOffset < Battle.instance.players[1].canTrain.length
                                -
                                layout[24]) {
                                scrollOffset++;
                            }
                        }
                        infoLines = GameScreen.wrapText(trainItems[scrollOffset
                            + cursorRow],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    // OK on a training entry runs four checks in order, canTrain, population cap,
                    // gold and wood, and stops at the first failure with a message. Gold and wood
                    // are taken only when spawnUnit succeeds.
                    case 5: {
                        // OK键功能
                        if (!Battle.instance.players[1].canTrain[scrollOffset
                            + cursorRow]) {
                            GameScreen.setMessage("无法建造");
                            GameScreen.log("无法建造");
                            break;
                        }
                        // 人口不足
                        if (scrollOffset + cursorRow >= 7) {
                            if (Battle.instance.players[1].population + Battle.instance.units[scrollOffset
                                + cursorRow - 6].population >
                                Battle.instance.players[1].populationCap) {
                                GameScreen.setMessage("人口超过上限");
                                GameScreen.log("人口超过上限");
                                break;
                            }

                        } else {
                            if (Battle.instance.players[1].population
                                + (byte) Battle.instance.players[1].trainCost[scrollOffset
                                + cursorRow][4] >
                                Battle.instance.players[1].populationCap) {
                                GameScreen.setMessage("人口超过上限");
                                GameScreen.log("人口超过上限");
                                break;
                            }
                        }
                        // kindId is the unit kind passed to spawnUnit. Heroes use their slot
                        // number 1–3. Entries 0–6 map through the fixed table below; for example
                        // entry 2 spawns kind 8 and entry 6 kind 6.
                        byte kindId = 0;
                        int needGold = 0;
                        int needWood = 0;
                        if ((scrollOffset + cursorRow) >= 7) {
                            kindId = (byte) (scrollOffset + cursorRow - 6);
                            needGold = Battle.instance.units[kindId].goldCost;
                            needWood = Battle.instance.units[kindId].woodCost;

                        } else {
                            switch (scrollOffset + cursorRow) {
                                case 0: {
                                    kindId = 4;
                                    break;
                                }
                                case 1: {
                                    kindId = 5;
                                    break;
                                }
                                case 2: {
                                    kindId = 8;
                                    break;
                                }
                                case 3: {
                                    kindId = 7;
                                    break;
                                }
                                case 4: {
                                    kindId = 9;
                                    break;
                                }
                                case 5: {
                                    kindId = 10;
                                    break;
                                }
                                case 6: {
                                    kindId = 6;
                                    break;
                                }
                            }
                            needGold = Battle.instance.players[1].trainCost[scrollOffset
                                + cursorRow][2];
                            needWood = Battle.instance.players[1].trainCost[scrollOffset
                                + cursorRow][3];

                        }

                        // Subtracting before comparing works like gold < needGold, so an exactly
                        // equal amount passes.
                        if (Battle.instance.players[1].gold - needGold < 0) {
                            GameScreen.setMessage("金钱不足");
                            GameScreen.log("金钱不足");
                            break;
                        }
                        if (Battle.instance.players[1].wood - needWood < 0) {
                            GameScreen.setMessage("木材不足");
                            GameScreen.log("木材不足");
                            break;
                        }
                        // 消耗资源
                        if (Battle.instance.spawnUnit(kindId,
                            (byte) 1,
                            Battle.instance.cursorX,
                            Battle.instance.cursorY, true)) {
                            Battle.instance.players[1].gold -= needGold;
                            Battle.instance.players[1].wood -= needWood;// 扣除资源

                            // 训练完成
                            GameScreen.setMessage("建造完成");
                            GameScreen.log("建造完成");
                            refreshAvailability();
                        } else {
                            GameScreen.setMessage("周围无空间");
                            GameScreen.log("周围无空间");
                        }
                        break;
                    }
                }
                break;
            }
            // Item page: scrolling stops at 13 − 3 = 10, so shopItems needs rows 0 to 12.
            case 2: {

                // 选择购买道具效果
                switch (this.action) {
                    case 1: {
                        // 上移光标
                        if (cursorRow != 0) {
                            cursorRow--;
                        } else {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                        // Item descriptions are looked up by the item id in column 0 of the shop
                        // row, not by the row number.
                        infoLines = GameScreen.wrapText(Battle.instance.itemDescriptions[Battle.instance.players[1].shopItems[scrollOffset
                            + cursorRow][0]],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    case 2: {
                        // 下移光标
                        if (cursorRow != 2) {
                            cursorRow++;
                        } else {
                            if (scrollOffset < 13
                                - layout[18]) {
                                scrollOffset++;
                            }
                        }
                        infoLines = GameScreen.wrapText(Battle.instance.itemDescriptions[Battle.instance.players[1].shopItems[scrollOffset
                            + cursorRow][0]],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    case 5: {
                        // Buying needs built[2] == 1; tryBuy then checks gold, wood and a nearby
                        // hero.
                        if (Battle.instance.players[1].built[2] == 1) {
                            // OK键功能
                            tryBuy((byte) (scrollOffset
                                + cursorRow));

                        } else {
                            GameScreen.setMessage("商店未建造");
                            GameScreen.log("商店未建造");
                        }

                        break;
                    }
                }
                break;
            }
            // Upgrade page: entries 7–12, with scrollOffset kept in 7..10 by the bounds below.
            case 3: {
                // 选择升级效果
                switch (this.action) {
                    case 1: {
                        // 上移光标
                        if (cursorRow != 0) {
                            cursorRow--;
                        } else {
                            // Scrolling up stops at 7, the first upgrade entry.
                            if (scrollOffset > 7) {
                                scrollOffset--;
                            }
                        }
                        // upgradeItems starts at index 0, hence entry minus 7.
                        infoLines = GameScreen.wrapText(upgradeItems[scrollOffset
                            + cursorRow - 7],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    case 2: {
                        // 下移光标
                        if (cursorRow != 2) {
                            cursorRow++;
                        } else {
                            if (scrollOffset < 13
                                - layout[18]) {
                                scrollOffset++;
                            }
                        }
                        infoLines = GameScreen.wrapText(upgradeItems[scrollOffset
                            + cursorRow - 7],
                            layout[42]);
                        infoScroll = (byte) (layout[43] >> 1);
                        break;
                    }
                    // OK on an upgrade checks, in order, gold and wood against
                    // upgradeCost[entry][1] and [2], the upgraded flag, built[4] == 1, and then
                    // the entry's own rule. Gold and wood are taken and flags refreshed only when
                    // isUpgrade ends up true.
                    case 5: {
                        // OK键功能
                        int objId = scrollOffset + cursorRow;
                        boolean isUpgrade = false;

                        if (Battle.instance.players[1].gold >= Battle.instance.players[1].upgradeCost[objId][1]
                            && Battle.instance.players[1].wood >= Battle.instance.players[1].upgradeCost[objId][2]) {
                            // 升级效果
                            if (Battle.instance.players[1].upgraded[objId] != 1) {
                                // 铁匠铺是否建造
                                if (Battle.instance.players[1].built[4] == 1) {
                                    // Entries 7, 9 and 11 step weaponLevel from 0 to 1, 2 and 3,
                                    // and entries 8, 10 and 12 step armorLevel the same way. Each
                                    // step needs the previous level exactly; the second step also
                                    // needs baseLevel above 1 and the third baseLevel above 2.
                                    switch (objId) {
                                        case 7: {
                                            if (Battle.instance.players[1].weaponLevel != 0) {
                                                GameScreen.setMessage("已升级");
                                                GameScreen.log("已升级");
                                            } else {
                                                isUpgrade = true;
                                                Battle.instance.players[1].weaponLevel = 1;
                                                Battle.instance.players[1].upgraded[objId] = 1;
                                            }
                                            break;
                                        }
                                        case 8: {
                                            if (Battle.instance.players[1].armorLevel != 0) {
                                                GameScreen.setMessage("已升级");
                                                GameScreen.log("已升级");
                                            } else {
                                                isUpgrade = true;
                                                Battle.instance.players[1].armorLevel = 1;
                                                Battle.instance.players[1].upgraded[objId] = 1;
                                            }
                                            break;
                                        }
                                        case 9: {
                                            // weaponLevel below 1 means the first step is missing;
                                            // above 1 means this step is already done.
                                            if (Battle.instance.players[1].weaponLevel != 1) {
                                                if (Battle.instance.players[1].weaponLevel < 1) {
                                                    GameScreen.setMessage("不可升级");
                                                    GameScreen.log("不可升级");
                                                } else {
                                                    GameScreen.setMessage("已升级");
                                                    GameScreen.log("已升级");
                                                }
                                            } else {
                                                if (Battle.instance.players[1].baseLevel > 1) {
                                                    isUpgrade = true;
                                                    Battle.instance.players[1].weaponLevel = 2;
                                                    Battle.instance.players[1].upgraded[objId] = 1;
                                                } else {
                                                    GameScreen.setMessage("基地等级太低");
                                                    GameScreen.log("基地等级太低");
                                                }
                                            }
                                            break;
                                        }
                                        case 10: {
                                            if (Battle.instance.players[1].armorLevel != 1) {
                                                if (Battle.instance.players[1].armorLevel < 1) {
                                                    GameScreen.setMessage("不可升级");
                                                    GameScreen.log("不可升级");
                                                } else {
                                                    GameScreen.setMessage("已升级");
                                                    GameScreen.log("已升级");
                                                }
                                            } else {
                                                if (Battle.instance.players[1].baseLevel > 1) {
                                                    isUpgrade = true;
                                                    Battle.instance.players[1].armorLevel = 2;
                                                    Battle.instance.players[1].upgraded[objId] = 1;
                                                } else {
                                                    GameScreen.setMessage("基地等级太低");
                                                    GameScreen.log("基地等级太低");
                                                }
                                            }
                                            break;
                                        }
                                        case 11: {
                                            // With these comparisons weaponLevel 0 or 1 gets the
                                            // not-upgradable message and 3 gets the
                                            // already-upgraded one.
                                            if (Battle.instance.players[1].weaponLevel != 2) {
                                                if (Battle.instance.players[1].weaponLevel < 3) {
                                                    GameScreen.setMessage("不可升级");
                                                    GameScreen.log("不可升级");
                                                } else {
                                                    GameScreen.setMessage("已升级");
                                                    GameScreen.log("已升级");
                                                }
                                            } else {
                                                if (Battle.instance.players[1].baseLevel > 2) {
                                                    isUpgrade = true;
                                                    Battle.instance.players[1].weaponLevel = 3;
                                                    Battle.instance.players[1].upgraded[objId] = 1;
                                                } else {
                                                    GameScreen.setMessage("基地等级太低");
                                                    GameScreen.log("基地等级太低");
                                                }
                                            }
                                            break;
                                        }
                                        case 12: {
                                            if (Battle.instance.players[1].armorLevel != 2) {
                                                if (Battle.instance.players[1].armorLevel < 3) {
                                                    GameScreen.setMessage("不可升级");
                                                    GameScreen.log("不可升级");
                                                } else {
                                                    GameScreen.setMessage("已升级");
                                                    GameScreen.log("已升级");
                                                }
                                            } else {
                                                if (Battle.instance.players[1].baseLevel > 2) {
                                                    isUpgrade = true;
                                                    Battle.instance.players[1].armorLevel = 3;
                                                    Battle.instance.players[1].upgraded[objId] = 1;
                                                } else {
                                                    GameScreen.setMessage("基地等级太低");
                                                    GameScreen.log("基地等级太低");
                                                }
                                            }
                                            break;
                                        }
                                        // Entries outside 7–12 use canTrain[entry] as their
                                        // condition.
                                        default: {
                                            if (Battle.instance.players[1].canTrain[objId]) {
                                                isUpgrade = true;
                                                Battle.instance.players[1].upgraded[objId] = 1;
                                            } else {
                                                GameScreen.setMessage("不可升级");
                                                GameScreen.log("不可升级");
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    GameScreen.setMessage("铁匠铺未建造");
                                    GameScreen.log("铁匠铺未建造");
                                }
                                // Charges happen only after a branch set isUpgrade; branches that
                                // only show a message leave gold and wood alone.
                                if (isUpgrade) {

                                    Battle.instance.players[1].gold -= Battle.instance.players[1].upgradeCost[objId][1];// 扣除资源
                                    Battle.instance.players[1].wood -= Battle.instance.players[1].upgradeCost[objId][2];

                                    // 升级完成
                                    GameScreen.setMessage("升级成功");
                                    GameScreen.log("升级成功");
                                }
                            } else {
                                GameScreen.setMessage("已升级");
                                GameScreen.log("已升级");
                            }
                        } else {
                            // When both are short, gold is the one reported.
                            if (Battle.instance.players[1].gold < Battle.instance.players[1].upgradeCost[objId][1]) {
                                GameScreen.setMessage("金钱不足");
                                GameScreen.log("金钱不足");
                            } else {
                                GameScreen.setMessage("木材不足");
                                GameScreen.log("木材不足");
                            }
                        }
                        // Unlike the build page, which refreshes after any OK on an enabled entry,
                        // this page refreshes only after a successful upgrade.
                        if (isUpgrade) {
                            refreshAvailability();
                        }
                        break;
                    }
                }
                break;
            }
        }

        GameScreen.instance.keyAction = 0;
    }

    private void drawTrainList(Graphics g) {
        // 绘制训练兵种列表
        for (byte i = 0; i < layout[24]; i++) {

            // 如果指针在此级
            if (cursorRow % layout[24] == i) {
                // Clip height is 208 here but 220 on the other pages. The frame uses the build
                // list's row geometry, which has the same values (y 68, pitch 32).
                g.setClip(0, 0, 176, 208);
                g.setColor(0xff0000);
                g.drawRect(2, layout[20] + i * layout[21] - 1, 171,
                    layout[17] + 1);
            }

            // The icon column equals the entry, as on the build page, and disabled entries use the
            // lower band.
            if (Battle.instance.players[1].canTrain[scrollOffset + i]) {
                g.setClip(layout[25], layout[26] + i
                    * layout[27],
                    layout[22],
                    layout[23]);
                g.drawImage(images[0], layout[25] - (scrollOffset + i)
                    * layout[22],
                    layout[26] + i * layout[27],
                    Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(layout[25], layout[26] + i
                    * layout[27],
                    layout[22],
                    layout[23]);
                g.drawImage(images[0], layout[25] - (scrollOffset + i)
                    * layout[22],
                    layout[26] + i * layout[27]
                    - layout[23],
                    Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(layout[32],
                layout[33] + i * layout[27],
                layout[28],
                layout[29]);
            g.drawImage(images[8], layout[32],
                layout[33] + i * layout[27],
                Graphics.TOP | Graphics.LEFT);
            g.setClip(layout[32],
                layout[33] + layout[34] + i
                * layout[27],
                layout[28], layout[29]);
            g.drawImage(images[8], layout[32] - layout[28],
                layout[33] + layout[34] + i * layout[27],
                Graphics.TOP | Graphics.LEFT);
            // Third icon, 20 px below the first, paired with the population number.
            g.setClip(layout[32],
                layout[33] + 2 * layout[34] + i * layout[27],
                layout[28],
                layout[29]);
            g.drawImage(images[8], layout[32] - 2 * layout[28],
                layout[33] + 2 * layout[34] + i *
                layout[27],
                Graphics.TOP | Graphics.LEFT);
            
            // 画训练所需金木人口
            if (scrollOffset + i < 7) {
                // 金
                Battle.instance.drawNumber(
                    g,
                    Battle.instance.players[1].trainCost[scrollOffset
                    + i][2], 0,
                    layout[32] + layout[30],
                    layout[33] + i *
                    layout[27] + layout[31]);
                // 木
                Battle.instance.drawNumber(
                    g,
                    Battle.instance.players[1].trainCost[scrollOffset
                    + i][3], 0,
                    layout[32] + layout[30],
                    layout[33] + i *
                    layout[27]
                    + layout[34] + layout[31]);
                // 人口
                Battle.instance.drawNumber(
                    g,
                    Battle.instance.players[1].trainCost[scrollOffset
                    + i][4], 0,
                    layout[32] + layout[30],
                    layout[33] + i *
                    layout[27]
                    + 2 * layout[34] + layout[31]);
            } else {
                // 金
                Battle.instance.drawNumber(
                    g,
                    Battle.instance.units[(scrollOffset
                    + i - 6)].goldCost, 0,
                    layout[32] + layout[30],
                    layout[33] + i *
                    layout[27] + layout[31]);
                // 木
                Battle.instance.drawNumber(
                    g,
                    Battle.instance.units[(scrollOffset
                    + i - 6)].woodCost, 0,
                    layout[32] + layout[30],
                    layout[33] + i *
                    layout[27]
                    + layout[34] + layout[31]);
                // 人口
                Battle.instance.drawNumber(
                    g,
                    Battle.instance.units[(scrollOffset
                    + i - 6)].population, 0,
                    layout[32] + layout[30],
                    layout[33] + i *
                    layout[27]
                    + 2 * layout[34] + layout[31]);
            }

        }
    }

    /**
     * Each row shows a name, an "upgraded" mark and two costs: gold from upgradeCost[entry][1] and
     * wood from [2]. Entries 7–12 have fixed names, alternating sword and armor techniques of
     * copper, iron and steel; any other entry takes its name from unitNames.
     */
    private void drawUpgradeList(Graphics g) {
        for (byte i = 0; i < layout[18]; i++) {

            // 如果指针在此级
            if (cursorRow % layout[18] == i) {
                g.setClip(0, 0, 176, 220);
                g.setColor(0xff0000);
                g.drawRect(2, layout[20] + i * layout[21] - 1, 171,
                    layout[17] + 1);
            }

            // 升级项名称
            String str;
            // Odd entries from 7 are sword techniques and even entries from 8 armor, matching the
            // weaponLevel and armorLevel chains in render.
            switch (scrollOffset + i) {
                case 7: {
                    str = "铜剑术";
                    break;
                }
                case 8: {
                    str = "铜甲术";
                    break;
                }
                case 9: {
                    str = "铁剑术";
                    break;
                }
                case 10: {
                    str = "铁甲术";
                    break;
                }
                case 11: {
                    str = "钢剑术";
                    break;
                }
                case 12: {
                    str = "钢甲术";
                    break;
                }
                default: {
                    // Column 0 of upgradeCost is used here as a 1-based index into unitNames,
                    // hence the − 1.
                    str = Battle.instance.unitNames[Battle.instance.players[1].upgradeCost[scrollOffset
                        + i][0] - 1];
                    break;
                }
            }
            // 已升级标记
            if (Battle.instance.players[1].upgraded[scrollOffset
                + i] == 1) {
                // The mark is drawn 60 px right of where the name starts.
                g.setClip(0, 0, 176, 220);
                g.setColor(0xffffff);
                g.drawString("已升级",
                    layout[19] + 60,
                    layout[20] + i * layout[21],
                    Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, 176, 220);
            g.setColor(0xffffff);
            g.drawString(str, layout[19],
                layout[20] + i * layout[21],
                Graphics.TOP | Graphics.LEFT);

            // 画升级图标
            g.setClip(layout[35], layout[36] + i * layout[21],
                layout[28], layout[29]);
            // The first cost icon shows column 0 of images[8] next to the gold number.
            g.drawImage(images[8], layout[35],
                layout[36] + i * layout[21],
                Graphics.TOP | Graphics.LEFT);

            // 画升级金木
            Battle.instance.drawNumber(
                g,
                Battle.instance.players[1].upgradeCost[scrollOffset + i][1],
                0,
                layout[35] + layout[30],
                layout[36] + i * layout[21]
                + layout[31]);

            // The second icon is 15 px lower and shifted so column 1 shows, next to the wood
            // number.
            g.setClip(layout[35], layout[36] + layout[37] + i * layout[21],
                layout[28], layout[29]);
            g.drawImage(images[8], layout[35] - layout[28],
                layout[36] + layout[37] + i * layout[21],
                Graphics.TOP | Graphics.LEFT);

            Battle.instance.drawNumber(
                g,
                Battle.instance.players[1].upgradeCost[scrollOffset + i][2],
                0,
                layout[35] + layout[30],
                layout[36] + i * layout[21]
                + layout[37] + layout[31]);

        }
    }

    /**
     * Each row shows the item name, looked up by the item id in shopItems[entry][0], then gold
     * from [1] and wood from [2] with the two cost icons, at the same positions as on the build
     * page.
     */
    private void drawItemList(Graphics g) {
        for (byte i = 0; i < layout[18]; i++) {

            // 如果指针在此级
            if (cursorRow % layout[18] == i) {
                g.setClip(0, 0, 176, 220);
                g.setColor(0xff0000);
                g.drawRect(2, layout[20] + i * layout[21] - 1, 171,
                    layout[17] + 1);
            }

            // 道具名称
            g.setClip(0, 0, 176, 220);
            g.setColor(0xffffff);
            g.drawString(Battle.instance.itemNames[Battle.instance.players[1].shopItems[scrollOffset
                + i][0]], layout[19],
                layout[20] + i * layout[21],
                Graphics.TOP | Graphics.LEFT);

            // 画价格图标
            g.setClip(layout[35], layout[36] + i * layout[21],
                layout[28], layout[29]);
            g.drawImage(images[8], layout[35],
                layout[36] + i * layout[21],
                Graphics.TOP | Graphics.LEFT);

            // 画价格金木
            Battle.instance.drawNumber(
                g,
                Battle.instance.players[1].shopItems[scrollOffset + i][1],
                0,
                layout[35] + layout[30],
                layout[36] + i * layout[21]
                + layout[31]);

            g.setClip(layout[35], layout[36] + layout[37] + i * layout[21],
                layout[28], layout[29]);
            g.drawImage(images[8], layout[35] - layout[28],
                layout[36] + layout[37] + i * layout[21],
                Graphics.TOP | Graphics.LEFT);

            Battle.instance.drawNumber(
                g,
                Battle.instance.players[1].shopItems[scrollOffset + i][2],
                0,
                layout[35] + layout[30],
                layout[36] + i * layout[21]
                + layout[37] + layout[31]);

        }
    }

    private void drawInfoText(Graphics g) {
        // 画滚动的描述信息
        g.setClip(layout[40], layout[41], layout[42],
            layout[43]);
        for (byte i = 0; i < infoLines.length; i++) {

            // i << 4 is i × 16, the line pitch; the sum is narrowed to short.
            short textY = (short) (layout[41] + infoScroll + (i << 4));
            g.setColor(0xffffff);
            g.drawString(infoLines[i], layout[40], textY, Graphics.TOP
                | Graphics.LEFT);

        }
        // With no lines the limit is 0, so the offset just counts down from 34 to 0 and restarts.
        if (infoScroll > -(infoLines.length << 4)) {
            infoScroll--;
        } else {
            infoScroll = (byte) layout[43];
        }
    }

    /**
     * Gives shop item id to the living hero among units[1] to units[3] nearest the map cursor by
     * Manhattan distance. A hero must be under 10 away to be a candidate, and at most 4 away to
     * receive the item. On a tie the lower slot wins, because the comparison is strict. Gold and
     * wood are taken only when giveItem accepts the item.
     */
    private void tryBuy(byte id) {
        // 在光标附近寻找最近的英雄
        byte distance = 10;
        // index stays −1 when no hero qualifies. distance then stays 10 and fails the ≤ 4 test, so
        // giveItem is never called with −1.
        byte index = -1;
        // Gold is tested before wood, so when both are short the not-enough-gold message is shown.
        if (Battle.instance.players[1].gold >= Battle.instance.players[1].shopItems[id][1]) {
            if (Battle.instance.players[1].wood >= Battle.instance.players[1].shopItems[id][2]) {
                // Only unit slots 1 to 3 are searched; empty or dead slots are skipped.
                for (byte j = 1; j < 4; j++) {
                    if (Battle.instance.units[j] != null && Battle.instance.units[j].alive) {
                        byte newDis = (byte) (Math.abs(Battle.instance.cursorX - Battle.instance.units[j].tileX) + Math.abs(Battle.instance.cursorY
                            - Battle.instance.units[j].tileY));
                        if (newDis < distance) {
                            index = j;
                            distance = newDis;
                        }
                    }
                }

                // 英雄在附近
                if (distance <= 4) {
                    // The item id passed is shopItems[id][0]; gold and wood are taken only when
                    // giveItem returns true.
                    if (Battle.instance.giveItem(index,
                        (byte) Battle.instance.players[1].shopItems[id][0])) {
                        // 购买完成
                        Battle.instance.players[1].gold -= Battle.instance.players[1].shopItems[id][1];
                        Battle.instance.players[1].wood -= Battle.instance.players[1].shopItems[id][2];// 扣除资源
                        GameScreen.setMessage("购买成功");
                        GameScreen.log("购买成功");
                        refreshAvailability();
                    } else {
                        // Outside mode 6 the full-inventory message also tells the player to buy
                        // an inventory expansion in the special-service option; in mode 6 the
                        // short form is shown.
                        if (Battle.instance.mode != 6) {
                            GameScreen.setMessage("道具栏已满,无法获得物品!" + "请到＂"
                                + "特殊服务" + "＂选项中购买背包扩充宝物栏使所有英雄可以携带更多的物品");
                            GameScreen.log("道具已满");
                        } else {
                            GameScreen.setMessage("道具已满");
                            GameScreen.log("道具已满");
                        }
                    }
                } else {
                    GameScreen.setMessage("找不到目标");
                    GameScreen.log("找不到目标");
                }
            } else {
                GameScreen.setMessage("木材不足");
                GameScreen.log("木材不足");
            }
        } else {
            GameScreen.setMessage("金钱不足");
            GameScreen.log("金钱不足");
        }
    }

    // 刷新建造功能可用性
    public final void refreshAvailability() {
        // Rebuilds canBuild[0..7], canTrain[0..9] and tooltips[0..7] for player 1 from baseLevel,
        // built, the cost tables and current gold and wood. It prints a trace line to standard
        // output first.
        System.out.println("isbuild");
        // 基地
        Battle.instance.players[1].canBuild[7] = false;
        // Base entry 7 is enabled only below level 3 and when baseUpgradeCost[baseLevel − 1] is
        // affordable. At level 3 the flag stays false and tooltips[7] keeps its previous text.
        if (Battle.instance.players[1].baseLevel < 3) {
            if (Battle.instance.players[1].baseUpgradeCost[Battle.instance.players[1].baseLevel - 1][0] <= Battle.instance.players[1].gold) {
                if (Battle.instance.players[1].baseUpgradeCost[Battle.instance.players[1].baseLevel - 1][1] <= Battle.instance.players[1].wood) {
                    Battle.instance.players[1].canBuild[7] = true;
                } else {
                    tooltips[7] = "木材不足";
                }
            } else {
                tooltips[7] = "金钱不足";
            }
        }

        // Entries 0–6 use one tooltips slot for both training and building. The build checks run
        // second and write the slot on every failing path, so whenever canBuild[i] ends false the
        // text shown on OK is the build reason.
        for (byte i = 0; i < 7; i++) {
            Battle.instance.players[1].canBuild[i] = false;
            Battle.instance.players[1].canTrain[i] = false;

            // trainCost[i][0] is the minimum base level and [1] the index of a required building;
            // a value equal to trainCost.length passes without reading built. Example: a row
            // starting {2, 3} needs baseLevel ≥ 2 and built[3] != 0.
            if (Battle.instance.players[1].trainCost[i][0] <= Battle.instance.players[1].baseLevel) {
                if (Battle.instance.players[1].trainCost[i][1] == Battle.instance.players[1].trainCost.length
                    || Battle.instance.players[1].built[Battle.instance.players[1].trainCost[i][1]] != 0) {
                    Battle.instance.players[1].canTrain[i] = true;
                } else {
                    tooltips[i] = "建造条件不满足";
                }
            } else {
                tooltips[i] = "基地等级太低";
            }

            // Building uses the same level and prerequisite columns in buildCost, then gold in [2]
            // and wood in [3], and stops at the first failure.
            if (Battle.instance.players[1].buildCost[i][0] <= Battle.instance.players[1].baseLevel) {
                if (Battle.instance.players[1].buildCost[i][1] == Battle.instance.players[1].buildCost.length
                    || Battle.instance.players[1].built[Battle.instance.players[1].buildCost[i][1]] != 0) {
                    if (Battle.instance.players[1].buildCost[i][2] <= Battle.instance.players[1].gold) {
                        if (Battle.instance.players[1].buildCost[i][3] <= Battle.instance.players[1].wood) {
                            Battle.instance.players[1].canBuild[i] = true;
                        } else {
                            tooltips[i] = "木材不足";
                        }
                    } else {
                        tooltips[i] = "金钱不足";
                    }
                } else {
                    tooltips[i] = "建造条件不满足";
                }
            } else {
                tooltips[i] = "基地等级太低";
            }

            // A built entry stays enabled so that OK reaches the already-built message instead of
            // a tooltip.
            if (Battle.instance.players[1].built[i] == 1 && i != 7) {
                Battle.instance.players[1].canBuild[i] = true;
                tooltips[i] = "建筑已建造";
            }

        }

        // 是否可训练英雄
        if (Battle.instance.players[1].heroCount < Battle.instance.players[1].baseLevel) {
            // While heroCount < baseLevel, hero entries 7–9 are enabled exactly when unit slots
            // 1–3 are not alive, so units[1] to units[3] must be non-null here. Example: baseLevel
            // 2, heroCount 1, units[1] and units[3] alive and units[2] dead enables only entry 8.
            if (Battle.instance.units[1].alive) {
                Battle.instance.players[1].canTrain[7] = false;
            } else {
                Battle.instance.players[1].canTrain[7] = true;
            }
            if (Battle.instance.units[2].alive) {
                Battle.instance.players[1].canTrain[8] = false;
            } else {
                Battle.instance.players[1].canTrain[8] = true;
            }
            if (Battle.instance.units[3].alive) {
                Battle.instance.players[1].canTrain[9] = false;
            } else {
                Battle.instance.players[1].canTrain[9] = true;
            }
        } else {
            // Once heroCount reaches baseLevel, no hero entry can be trained.
            Battle.instance.players[1].canTrain[7] = false;
            Battle.instance.players[1].canTrain[8] = false;
            Battle.instance.players[1].canTrain[9] = false;
        }

    }
}
