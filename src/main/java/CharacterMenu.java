/*
 * Renders a four-tab character screen and turns key codes into changes to the player's data. In
 * tab state 0, drawTabs shows either the player's stats, the equipment slots, the consumable
 * inventory or a fourth panel from MainCanvas.drawMenu. handleCommand changes tabs, moves the
 * highlighted row, uses potions, or opens a slot. Opening a slot fills itemList with that slot's
 * candidate list and sets state to 1, where useSelectedItem equips or unequips and returns to
 * state 0. selectedIndex carries the chosen slot into state 1, and render must load tabStripImage
 * before drawTabs and drawTabIcon divide by its width.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 角色菜单系统 (CharacterMenu)
 * 
 * 负责处理游戏中的角色信息界面，包括：
 * 1. 属性：显示等级、经验、生命、内力、攻击、防御
 * 2. 装备：查看各装备槽并更换装备
 * 3. 物品：管理玩家携带的可使用道具（如恢复药水），并查看详细说明
 */
public class CharacterMenu {

    // ----------------------- 常量定义 -----------------------
    private static final byte MODE_STATUS = 0;
    /**
     * MODE_ITEMS and MODE_ITEM_ACTION share the value 1, and MODE_SKILLS and MODE_SKILL_ACTION
     * share 2, so they are interchangeable wherever they are compared; drawBody treats modes 0, 1
     * and 2 the same way.
     */
    private static final byte MODE_ITEMS = 1;
    private static final byte MODE_ITEM_ACTION = 1;
    private static final byte MODE_SKILLS = 2;
    private static final byte MODE_SKILL_ACTION = 2;

    /**
     * The detail-list state is checked as the literal 1 in handleKey and render and is set as 1 in
     * handleCommand; STATE_DETAIL's value 2 matches none of those cases.
     */
    private static final byte STATE_TABS = 0;
    private static final byte STATE_DETAIL = 2;

    // ----------------------- 成员变量 -----------------------
    /** 容器及主游戏引用 */
    MainCanvas game;
    /** 面板填充颜色 */
    int fillColor;
    /** 标签页及选中项索引 */
    int tabIndex = 0;
    /**
     * In state 0 this is the highlighted row of the current tab. It stays unchanged while state is
     * 1, where useSelectedItem reads it as the equipment slot index.
     */
    int selectedIndex = 0;
    int listIndex = 0;
    /** 详情模式下的列表类别 */
    private static byte mode;
    /** 当前界面状态：0 标签页，1 详情列表 */
    private static byte state;
    
    // ----------------------- 缓存资源 -----------------------
    static Image frameImage = null;          // 普通面板边框
    static Image selectedFrameImage = null;  // 选中组件边框
    /**
     * Holds one icon per tab side by side; drawTabs and drawTabIcon take its width divided by
     * tabNames.length as the width of one slice.
     */
    static Image tabStripImage = null;       // 标签页图标带
    static Image spareImage = null;          // 预留图片资源
    /**
     * The list widget shown in state 1; handleCommand fills it from one inventorySlots list, and
     * useSelectedItem reads its cursor.
     */
    ItemList itemList = new ItemList();
    /**
     * The array length sets how many tabs keys -3 and -4 cycle through, and how many icon slices
     * tabStripImage is cut into.
     */
    static String[] tabNames = {
        "",
        "",
        "",
        ""
    };

    // ------------------------------------------------
    // 生命周期与初始化
    // ------------------------------------------------

    /**
     * 构造函数：配置UI组件样式
     */
    public CharacterMenu(MainCanvas g) {
        // 设置面板填充颜色
        fillColor = 0xFEDC87;
        game = g;
        // 配置列表区域布局（预留顶部状态栏空间）
        itemList.y = 6;
        itemList.setSize(MainCanvas.screenWidth, MainCanvas.smallFont.getHeight() * 6);
    }

    /** 释放所有静态图片资源 */
    public static void releaseImages() {
        // render reloads all three images once tabStripImage is null, and drawPanel reloads the
        // two frame images, so a release before leaving the screen is undone on the next draw.
        tabStripImage = null;
        spareImage = null;
        frameImage = null;
        selectedFrameImage = null;
        System.gc();
    }

    // ------------------------------------------------
    // 面板与组件绘制
    // ------------------------------------------------

    /** 绘制全屏边框面板 */
    public static void drawFrame(Graphics g) {
        // Draws the panel one pixel in from the top-left screen corner, with its right and bottom
        // edges at screenWidth - 1 and screenHeight - 1.
        drawPanel(g, 0x5E6679, 0xFFFEA1, 0x562A03, 1, 1, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
    }

    /**
     * 通用面板绘制：结合 drawBox 填充颜色与四角图片装饰
     */
    public static void drawPanel(Graphics g, int color1, int color2, int color3, int x, int y, int width, int height) {
        // Loads only the two frame images, so panels can be drawn outside render; tabStripImage is
        // left to render.
        if (frameImage == null) {
            frameImage = Util.loadImage("/c1.png");
            selectedFrameImage = Util.loadImage("/c2.png");
        }
        drawBox(g, color1, color2, color3, x, y, width, height);
        // The corner image is drawn at all four corners. The right-hand copies are anchored
        // TOP|RIGHT, so they end at x + width.
        g.drawImage(frameImage, x, y - 1, Graphics.TOP | Graphics.LEFT);
        Sprite.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, x + width, y - 1, Graphics.TOP | Graphics.RIGHT);
        // The bottom copies start one image height above y + height, so their lower edge meets the
        // panel's bottom.
        Sprite.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 1, x, y + height - frameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        Sprite.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 3, x + width, y + height - frameImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
    }

    /** 快捷仅绘制底层面板 */
    public static void drawPanelBox(Graphics g, int color1, int color2, int color3, int x, int y, int width, int height) {
        drawBox(g, color1, color2, color3, x, y, width, height);
    }

    /** 绘制带背景的装饰文本标签 */
    public static void drawLabel(Graphics g, String label, int x, int y) {
        // The backing box reaches 2 px beyond the text on every side: it starts at (x-2, y-2) and
        // is 4 px wider and taller than the text.
        drawBox(g, 0xE59311, 0xFEFC3F, 0x562A03, x - 2, y - 2, 4 + MainCanvas.smallFont.stringWidth(label), 4 + MainCanvas.smallFont.getHeight());
        MainCanvas.drawOutlinedText(g, label, x, y, 0, 0xFEDC87, Graphics.TOP | Graphics.LEFT);
    }

    /** 
     * 核心装备/状态选择列表绘制
     */
    private void drawStatList(Graphics g, int x, int y, int width, int height) {
        // The slot rows, the equipmentSlots array and Item.SLOT_NAMES all use the same index.
        DragonPlayer p = game.game.playerData;
        int anchor = Graphics.LEFT | Graphics.TOP;

        // The highlight row sits at y + selectedIndex font heights. The slot names are drawn at x
        // = 8, not at the x parameter.
        drawBox(g, fillColor, 0xFFFEA1, 0x562A03, x, y, width, height);
        g.setColor(0xE59311);
        g.fillRect(x, y + selectedIndex * MainCanvas.smallFont.getHeight(), width - 2, MainCanvas.smallFont.getHeight());
        g.setColor(0x000000);
        
        // 遍历类别栏
        for (int i = 0; i < Item.SLOT_NAMES.length; i++) {
            // Each row shows the slot label with a full-width colon and, only when something is
            // equipped, that item's name.
            String slotName = Item.SLOT_NAMES[i] + "：";
            if (p.equipmentSlots[i] != null) slotName = slotName + p.equipmentSlots[i].name;
            g.drawString(slotName, 8, y + i * MainCanvas.smallFont.getHeight(), anchor);
        }
        // The detail box sits 2 px below the list and reaches 4 px short of the screen bottom. For
        // example, y 27 and height 96 on a 320 px screen give a box at y 125 that is 193 px tall.
        // An empty slot passes null, which draws an empty box.
        drawItemDetail(g, p.equipmentSlots[selectedIndex], x, y + height + 2, width, MainCanvas.screenHeight - y - height - 4);
    }

    /**
     * 背包物品列表绘制
     */
    private void drawItemList(Graphics g, int x, int y, int width, int height) {
        DragonPlayer p = game.game.playerData;
        int anchor = Graphics.LEFT | Graphics.TOP;
        
        drawBox(g, fillColor, 0xFFFEA1, 0x562A03, x, y, width, height);
        int drawX = 8;
        int k = 0;
        // Rows follow the enumeration order of inventory. handleCommand and moveListSelection
        // count through the same enumeration, so selectedIndex means the same item only while the
        // collection is unchanged.
        Enumeration e = p.inventory.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            if (k == selectedIndex) {
                g.setColor(0xE59311);
                // Inventory rows are placed at (2 + k) font heights from the screen top, not from
                // the y parameter.
                g.fillRect(x, (2 + selectedIndex) * MainCanvas.smallFont.getHeight(), width - 2, MainCanvas.smallFont.getHeight());
                drawItemDetail(g, item, x, y + height + 2, width, MainCanvas.screenHeight - y - height - 4);   
            }
            g.setColor(0x000000);
            g.drawString(item.name + "：X" + item.count, drawX, (2 + k) * MainCanvas.smallFont.getHeight(), anchor);
            k++;
        }
    }
    
    /** 绘制物品的属性详细说明（换行区间） */
    private void drawItemDetail(Graphics g, Item item, int x, int y, int width, int height) {
        // The box is always drawn; text is added only for a non-null item, and kinds other than 2,
        // 3, 5, 6 and 7 give no text.
        drawBox(g, fillColor, 0xFFFEA1, 0x562A03, x, y, width, height);
        g.setColor(0x000000);
        if (item != null) {
            StringBuffer sb = new StringBuffer();
            switch (item.kind) {
                case 2: // 攻防加成类
                case 3:
                    sb.append("攻击：+" + item.a + '\n');
                    sb.append("防御：+" + item.b + '\n');
                    sb.append(item.description + '\n');
                    break;

                case 5: // 生命回复类
                    sb.append("生命回复：+" + item.a + '\n');
                    sb.append(item.description + '\n');
                    break;

                case 6: // 内力回复类
                    sb.append("内力回复：+" + item.a + '\n');
                    sb.append(item.description + '\n');
                    break;

                case 7: // 技能类
                    sb.append("【技能说明】\n" + item.description + '\n');
                    break;

                default:
                    break;
            }
            Vector infoVec = new Vector();
            // Lines are wrapped to screenWidth - 20 whatever the width argument is, then drawn one
            // font height apart, starting 2 px below y.
            Util.splitText(sb.toString(), infoVec, MainCanvas.screenWidth - 20, MainCanvas.smallFont);
            for (int i = 0; i < infoVec.size(); i++) {
                g.drawString((String) infoVec.elementAt(i), x, y + 2 + MainCanvas.smallFont.getHeight() * i, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** 
     * 主界面渲染分发器 
     */
    private void drawTabs(Graphics g) {
        drawFrame(g);
        // y here is the height of the tab bar, one font height plus 4. The tab panels start at y1
        // + y + 2; for example, a 16 px font gives 5 + 20 + 2 = 27.
        int y = MainCanvas.smallFont.getHeight() + 4;
        int x1 = 5;
        int y1 = 5;
        
        drawBox(g, 0xFFFEA1, 0xFFFEA1, 0x562A03, x1, y1, MainCanvas.screenWidth - x1 * 2, y);
        int iconWidth = tabStripImage.getWidth() / tabNames.length;
        
        for (int i = 0; i < tabNames.length; i++) {
            int tabWidth = MainCanvas.smallFont.stringWidth(tabNames[i]) + iconWidth;
            // Each tab's x is its own width times its index. For example, a 24 px name and a 16 px
            // icon give tabWidth 40, which puts tab 2 at x 85.
            int tabDrawX = x1 + tabWidth * i;
            
            if (i != tabIndex) {
                g.setColor(0x000000);
                drawTabIcon(g, tabDrawX, y1, i);
                g.drawString(tabNames[i], tabDrawX + iconWidth, y1, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(0xFEDC87);
                g.fillRect(tabDrawX, y1, tabWidth, MainCanvas.smallFont.getHeight());
                g.drawImage(selectedFrameImage, tabDrawX, y1, Graphics.LEFT | Graphics.TOP);
                Sprite.drawRegion(g, selectedFrameImage, 0, 0, selectedFrameImage.getWidth(), selectedFrameImage.getHeight(), 2, tabDrawX + tabWidth, y1, Graphics.TOP | Graphics.RIGHT);
                g.setColor(255, 0, 0);
                drawTabIcon(g, tabDrawX, y1, i);
                g.drawString(tabNames[i], tabDrawX + iconWidth, y1, Graphics.LEFT | Graphics.TOP);
                
                // 根据当前活动标签页执行对应面板绘制
                switch (tabIndex) {
                    case 0: // 状态
                        // The status and fourth panels run to two font heights above the screen
                        // bottom; the equipment and item lists are fixed at six rows.
                        drawStatus(g, x1, y1 + y + 2, MainCanvas.screenWidth - x1 * 2,
                                MainCanvas.screenHeight - 2 * MainCanvas.smallFont.getHeight());
                        break;
                    case 1: // 装备
                        drawStatList(g, x1, y1 + y + 2, MainCanvas.screenWidth - x1 * 2,
                                6 * MainCanvas.smallFont.getHeight());
                        break;
                    case 2: // 物品
                        drawItemList(g, x1, y1 + y + 2, MainCanvas.screenWidth - x1 * 2,
                                6 * MainCanvas.smallFont.getHeight());
                        break;
                    case 3:
                        drawPlaceholder(g, x1, y1 + y + 2, MainCanvas.screenWidth - x1 * 2,
                                MainCanvas.screenHeight - 2 * MainCanvas.smallFont.getHeight());
                        break;
                }
            }
        }
    }

    /** 详情模式下绘制物品列表及选中项说明 */
    private void drawBody(Graphics g) {
        int drawY;
        switch (mode) {
            case MODE_STATUS:
            case MODE_ITEMS:
            case MODE_SKILLS:
                itemList.paint(g);
                // The detail box is skipped for an empty list. Its top, 6 + 2 + six font heights,
                // is the first pixel below the list as sized in the constructor.
                if (itemList.items.size() > 0) {
                    drawY = 6 + 2 + MainCanvas.smallFont.getHeight() * 6;
                    drawItemDetail(g, itemList.getSelected(), 0, drawY, MainCanvas.screenWidth, MainCanvas.screenHeight - drawY);
                }
                break;
        }
    }
    
    private void drawBlankTab(Graphics g) {
    }
    
    private void drawBlankBody(Graphics g) {
    }
    
    private void drawBlankFooter(Graphics g) {
    }

    /** 底层基础矩形块渲染 */
    public static void drawBox(Graphics g, int fillStyle, int topLeftLine, int bottomRightLine, int drawX, int drawY, int width, int height) {
        g.setColor(fillStyle);
        g.fillRect(drawX, drawY, width, height);
        // With lineWidth 1 each loop runs once; a larger value would add lines stepping inward
        // from every edge.
        int lineWidth = 1;
        // The shift by one puts the top and left lines one pixel outside the fill, and the right
        // and bottom lines on its last column and row.
        drawX -= lineWidth;
        drawY -= lineWidth;

        // 上边框与左边框高光
        g.setColor(topLeftLine);
        for (int i = 0; i < lineWidth; i++) {
            g.drawLine(drawX + i, drawY, drawX + i, drawY + height);
            g.drawLine(drawX, drawY + i, drawX + width - i, drawY + i);
        }

        // 下边框与右边框阴影
        g.setColor(bottomRightLine);
        for (int i = 0; i < lineWidth; i++) {
            g.drawLine(drawX + width - i, drawY + i, drawX + width - i, drawY + height);
            g.drawLine(drawX, drawY + height - i, drawX + width, drawY + height - i);
        }

        // 中间细节过渡线
        g.setColor(0xe8a95f);
        for (int i = 0; i < lineWidth; i++) {
            g.drawLine(drawX + width - lineWidth - i, drawY + lineWidth, drawX + width - lineWidth - i, drawY + height - lineWidth);
            g.drawLine(drawX, drawY + height - i + lineWidth, drawX + width, drawY + height - i + lineWidth);
            g.drawLine(drawX + lineWidth, drawY + height - i - lineWidth, drawX + width - lineWidth, drawY + height - i - lineWidth);
        }
    }

    private void drawBlankHeader(Graphics g) {
    }

    private void drawSkillList(Graphics g, int x, int y, int width, int height) {
        DragonPlayer p = game.game.playerData;
        int anchor = Graphics.LEFT | Graphics.TOP;
        drawBox(g, fillColor, 0xFFFEA1, 0x562A03, x, y, width, height);
        int drawX = 8;
        int k = 0;
        Vector items = p.inventorySlots[5];
        int len = items.size();
        for (k = 0; k < len; k++) {
            Item item = (Item) items.elementAt(k);
            if (k == selectedIndex) {
                g.setColor(0xE59311);
                g.fillRect(x, (2 + selectedIndex) * MainCanvas.smallFont.getHeight(), width - 2, MainCanvas.smallFont.getHeight());
                drawItemDetail(g, item, x, y + height + 2, width, MainCanvas.screenHeight - y - height - 4);
            }
            g.setColor(0x000000);
            g.drawString("【" + item.name + "】", drawX, (2 + k) * MainCanvas.smallFont.getHeight(), anchor);
            String levelStr = "等级：" + item.level;
            g.drawString(levelStr, width - MainCanvas.smallFont.stringWidth(levelStr) - 20, (2 + k) * MainCanvas.smallFont.getHeight(), anchor);
        }
    }

    /** 玩家实时数据面板 */
    private void drawStatus(Graphics g, int x, int y, int width, int height) {
        DragonPlayer p = game.game.playerData;
        int anchor = Graphics.LEFT | Graphics.TOP;
        int fontHeight = MainCanvas.smallFont.getHeight();

        drawBox(g, fillColor, 0xFFFEA1, 0x562A03, x, y, width, height);
        g.setColor(0x000000);
        int drawX = 8;

        // The name is drawn in outlined text, 16 px further right than the stat lines below it;
        // every line is placed in whole font heights from the screen top.
        MainCanvas.drawOutlinedText(g, p.name, drawX + 16, fontHeight * 2, 0xFF8D2A10, 0xFFFFFF, anchor);

        // Graphics.setColor(int) uses only the low 24 bits, so the leading FF byte has no effect.
        g.setColor(0xFF8D2A10);
        g.drawString("【等级】：" + p.level, drawX, fontHeight * 3, anchor);
        g.drawString("【经验】：" + p.experience + "/" + p.experienceToNext, drawX, fontHeight * 4, anchor);
        g.drawString("【生命】：" + p.getHealth() + "/" + p.getMaxHealth(), drawX, fontHeight * 5, anchor);
        g.drawString("【内力】：" + p.getMana() + "/" + p.getMaxMana(), drawX, fontHeight * 6, anchor);
        g.drawString("【攻击】：" + p.getAttack(), drawX, fontHeight * 7, anchor);
        g.drawString("【防御】：" + p.getDefense(), drawX, fontHeight * 8, anchor);
        return;
    }

    /** 第四个标签页面板 */
    private void drawPlaceholder(Graphics g, int x, int y, int width, int height) {
        drawBox(g, fillColor, 0xFFFEA1, 0x562A03, x, y, width, height);
        // The fourth tab's content comes from MainCanvas.drawMenu, and its confirm and up/down
        // keys go to game.handleSelectKey.
        MainCanvas.drawMenu(g, 0, 0);
    }

    /** 绘制标签图标切片 */
    private void drawTabIcon(Graphics g, int x, int y, int index) {
        int iconWidth = tabStripImage.getWidth() / tabNames.length;
        // Copies slice index from the strip; a 64 px strip with four tabs gives 16 px slices, so
        // tab 2 starts at x 32.
        MainCanvas.drawClippedImage(g, x, y, tabStripImage, iconWidth, tabStripImage.getHeight(), index * iconWidth, 0);
    }

    // ------------------------------------------------
    // 输入处理
    // ------------------------------------------------

    /** 按键分发入口 */
    public void handleKey(int key) {
        // Keys are ignored for any state value other than 0 or 1.
        switch (state) {
            case STATE_TABS:
                handleCommand(key);
                break;
            case 1:
                handleItemAction(key);
                break;
        }
    }

    /** 标签页状态下的键值响应 */
    private void handleCommand(int key) {
        switch (key) {
            case -7: // 返回
                // Leaves the menu by changing the canvas screen state, and releases the images so
                // they are reloaded on the next visit.
                MainCanvas.screenState = 3;
                releaseImages();
                break;
            case -6: // 确定
            case -5:
                // On tab 0 confirm does nothing; tab 1 opens a slot, tab 2 uses the highlighted
                // item, and tab 3 passes the key on.
                switch (tabIndex) {
                    case 1: // 装备
                        switch (selectedIndex) {
                            case 0:
                                // selectedIndex selects both the slot row and the matching
                                // inventorySlots list. Any other index keeps the list from before.
                                itemList.setItems(game.game.playerData.inventorySlots[0]);
                                mode = MODE_STATUS;
                                break;
                            case 1:
                                itemList.setItems(game.game.playerData.inventorySlots[1]);
                                mode = MODE_ITEMS;
                                break;
                            case 2:
                                itemList.setItems(game.game.playerData.inventorySlots[2]);
                                mode = MODE_SKILLS;
                                break;
                            case 3:
                                itemList.setItems(game.game.playerData.inventorySlots[3]);
                                mode = MODE_SKILLS;
                                break;
                            case 4:
                                itemList.setItems(game.game.playerData.inventorySlots[4]);
                                mode = MODE_SKILLS;
                                break;
                        }
                        // The list cursor is reset so the first row is selected. In
                        // useSelectedItem a cursor of 0 unequips, and a positive cursor is used
                        // directly as an index into inventorySlots[selectedIndex].
                        state = 1; // 进入动作状态
                        itemList.cursor = 0;
                        break;
                    case 2: // 物品使用触发
                        // Walks the same enumeration order drawItemList uses to reach the
                        // highlighted item.
                        Enumeration e = game.game.playerData.inventory.elements();
                        int k = 0;
                        while (e.hasMoreElements()) {
                            Item item = (Item) e.nextElement();
                            if (k == selectedIndex) {
                                switch (item.kind) {
                                    case 5: // 加血药水
                                        game.game.playerData.setHealth(game.game.playerData.getHealth() + item.a);
                                        break;
                                    case 6: // 内力药水
                                        game.game.playerData.setMana(game.game.playerData.getMana() + item.a);
                                        break;
                                }
                                // The decrement always happens, and a count that was already 0 or
                                // less is reset to 0. So a count of 1 becomes 0 and a count of 0
                                // stays at 0, and either way the item is removed.
                                if (item.count-- <= 0) item.count = 0;
                                if (item.count == 0) {
                                    // Removes the entry using item.name as the key. The highlight
                                    // then steps back one row without going below 0; removing the
                                    // third of three items moves it from 2 to 1.
                                    game.game.playerData.inventory.remove(item.name);
                                    if (selectedIndex-- <= 0) selectedIndex = 0;
                                }
                                // The consumables are saved and the record store closed after
                                // every single use; the break then ends the walk.
                                game.game.saveConsumables();
                                MainCanvas.closeRecordStore();
                                break;
                            }
                            k++;
                        }
                        break;
                    case 3:
                        game.handleSelectKey(key);
                        break;
                }
                break;

            case -4: // 下一个标签
                // Post-increment wraps: from the last tab, index 3 becomes 4 and is reset to 0.
                // selectedIndex is reset because each tab's rows mean different things.
                if (tabIndex++ >= tabNames.length - 1) tabIndex = 0;
                selectedIndex = 0;
                break;

            case -3: // 上一个标签
                if (tabIndex-- <= 0) tabIndex = tabNames.length - 1;
                selectedIndex = 0;
                break;

            case -2:
            case -1:
                // On tab 0 the up and down keys do nothing.
                switch (tabIndex) {
                    case 1: // 装备
                        moveTabSelection(key);
                        break;
                    case 2: // 物品
                        moveListSelection(key);
                        break;
                    case 3:
                        game.handleSelectKey(key);
                        break;
                }
                break;
        }
    }

    /** 动作详情状态下的键值处理 */
    private void handleItemAction(int key) {
        useSelectedItem(key);
    }

    /** 装备槽位选择循环控制 */
    private void moveTabSelection(int key) {
        switch (key) {
            case -2:
                // Wraps at both ends of the slot list; with five slots, moving down from 4 goes to
                // 0 and moving up from 0 goes to 4.
                if (selectedIndex++ >= Item.SLOT_NAMES.length - 1) selectedIndex = 0;
                break;
            case -1:
                if (selectedIndex-- <= 0) selectedIndex = Item.SLOT_NAMES.length - 1;
                break;
        }
    }

    /** 项目选择循环控制 */
    private void moveListSelection(int key) {
        switch (key) {
            case -2:
                // With an empty inventory the bound is -1, so key -2 stays at 0 while key -1 sets
                // selectedIndex to -1, which matches no row.
                if (selectedIndex++ >= game.game.playerData.inventory.size() - 1) selectedIndex = 0;
                break;
            case -1:
                if (selectedIndex-- <= 0) selectedIndex = game.game.playerData.inventory.size() - 1;
                break;
        }
    }

    /** 装备/卸下 核心执行函数 */
    private void useSelectedItem(int key) {
        // Key -7 returns to the tabs without changing anything.
        switch (key) {
            case -7: // 返回
                state = STATE_TABS;
                break;
            case -6: // 确定
            case -5:
                // Unequipping clears the slot selectedIndex names, recalculates the stats, puts
                // the old item back into the inventory, and then saves.
                if (itemList.getCursor() == 0) {
                    // 卸载当前装备至背包
                    Item unequipped = game.game.playerData.equipmentSlots[selectedIndex];
                    game.game.playerData.equipmentSlots[selectedIndex] = null;
                    game.game.playerData.recalcStats();
                    game.game.playerData.addItemToSlot(unequipped, true);
                    game.game.savePlayerData();
                    MainCanvas.closeRecordStore();
                } else if (itemList.getCursor() > 0 && itemList.items.size() > 0) {
                    // 从背包装备新物品
                    Item equipping = (Item) game.game.playerData.inventorySlots[selectedIndex].elementAt(itemList.getCursor());
                    game.game.playerData.inventorySlots[selectedIndex].removeElementAt(itemList.getCursor());
                    try {
                        game.game.playerData.equip(equipping, true);
                        MainCanvas.closeRecordStore();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
                // Confirm always returns to the tab view, whichever branch ran.
                state = STATE_TABS;
                break;
            case -2:
            case -1:
                // 组件内交互
                itemList.moveCursor(key);
        }
    }

    /** 技能列表索引切换 */
    private void moveSkillSelection(int key) {
        switch (key) {
            case -2:
                if (selectedIndex++ >= game.game.playerData.inventorySlots[5].size() - 1) selectedIndex = 0;
                break;

            case -1:
                if (selectedIndex-- <= 0) selectedIndex = game.game.playerData.inventorySlots[5].size() - 1;
                break;
        }
    }

    // ------------------------------------------------
    // 渲染逻辑 (Draw)
    // ------------------------------------------------

    /** 主渲染入口 */
    public void render(Graphics g) {
        // A null tabStripImage triggers loading of all three images, which drawTabs and
        // drawTabIcon need before they divide by the strip's width.
        if (tabStripImage == null) {
            tabStripImage = Util.loadImage("/icon1.png");
            frameImage = Util.loadImage("/c1.png");
            selectedFrameImage = Util.loadImage("/c2.png");
        }
        g.setFont(MainCanvas.smallFont);
        switch (state) {
            case STATE_TABS: // 标签浏览状态
                drawTabs(g);
                break;
            case 1: // 详情展示状态
                drawFrame(g); 
                drawBody(g);
                break;
        }
        // 底部硬键盘提示覆盖绘制
        String s1 = "确定";
        String s2 = "返回";
        drawLabel(g, s1, 2, MainCanvas.screenHeight - MainCanvas.smallFont.getHeight() - 2);
        drawLabel(g, s2, MainCanvas.screenWidth - MainCanvas.smallFont.stringWidth(s2), MainCanvas.screenHeight - MainCanvas.smallFont.getHeight());
    }
}
