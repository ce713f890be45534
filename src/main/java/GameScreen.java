/*
 * Runs one level of a ball-chain shooter: the constructor loads the level's path, ball, item and
 * map art, then update and render are called each frame. The chain lives in nodes, a Vector of
 * Node objects ordered front to back, each holding a path index pos and a colour, with index 0 a
 * colourless marker at the front. Index pairs such as forwardHead/forwardTail mark the segments
 * between gaps, and updateGame moves through phases (idle, flying, inserting, pulling back,
 * popping, recoil, run-out) that rebuild those ranges before shifting them. A node's pos turns
 * into pixels through the xs and ys path tables, while the shot ball uses 1/256-pixel fixed point.
 * level, score and bestScore are static and shared with the menu screens.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏玩法场景
 * 
 */
public final class GameScreen implements GameState
{
    /**
     * Panel rectangle used only to centre and place the overlay texts in render; it starts as the
     * full game area.
     */
    public int panelX = 0;
    public int panelY = 0;
    public int panelWidth = MainCanvas.gameWidth;
    public int panelHeight = MainCanvas.gameHeight;

    /**
     * While true, update reads only the resume and quit keys and never calls updateGame, so the
     * chain stands still.
     */
    private boolean paused = false;

    /** 发射器位置 */
    public int launcherX;
    /**
     * Launcher position in whole pixels; the constructor places it at a fixed spot and
     * moveLauncher keeps launcherX within 0..MainCanvas.width.
     */
    public int launcherY;

    /** 射出物位置 */
    public int shooterX;
    /**
     * Shot position in 1/256-pixel fixed point: launcherX * 256 puts it on the launcher, and
     * dividing by 256 gives screen pixels, e.g. 25600 → 100.
     */
    public int shooterY;

    /** 射出物速度 */
    public int shooterVx;
    /**
     * Per-update velocity in the same fixed point; fireBubble sets shooterVy to -2048, i.e. 8
     * pixels up per update, and shooterVx is only ever set to 0.
     */
    public int shooterVy;

    /** 当前方块颜色 */
    public int currentBubble;

    /** 下一个方块的颜色 */
    public int nextBubble;

    /**
     * Each head/tail pair is an inclusive index range into nodes, where a gap is a pos step above
     * 16 between neighbours. The forward range is the rearmost segment, from the last gap to the
     * end of the chain, and it is what shiftForwardRange drives along the path.
     */
    public int forwardHead;
    public int forwardTail;
    /**
     * Backward range: the frontmost segment, from index 0 to the node just before the first gap.
     */
    public int backwardHead;
    public int backwardTail;
    /**
     * Insert range: the hit node's segment from its front node down to the hit node, pushed ahead
     * by shiftInsertRange to open a slot.
     */
    public int insertHead;
    public int insertTail;
    /**
     * Destroy range: the run of same-coloured nodes around one index, found by computeDestroyRange
     * without regard to gaps.
     */
    public int destroyHead;
    public int destroyTail;
    /**
     * Pull-back range: the segment in front of a gap whose two sides share a colour, moved back in
     * phase 3; both are set to nodes.size() when there is none.
     */
    public int ugHead;
    public int ugTail;
    /**
     * Recoil range for phase 5, from a given start index to the next gap or the chain end.
     */
    public int ugbHead;
    public int ugbTail;

    /**
     * 0 inserts the shot just behind the hit node; 1 puts it just ahead of node attackIndex + 1
     * across a gap, as chosen by findTouchedBlock.
     */
    public int touchSide;

    /** 总速度 */
    public int speed;
    /** 插入时的推移计数 */
    public int pushCounter;

    /**
     * Growing pull-back step in phase 3; its value at landing becomes shakeCount, which counts
     * down the phase 5 recoil.
     */
    public int dropCounter;
    public int shakeCount;

    /**
     * Index returned by findTouchedBlock for the current shot; phase 2 reads it on every frame
     * until the ball is inserted.
     */
    public int attackIndex;

    /** 当前第几关 */
    public static int level;

    /** 游戏分数 */
    public static int score;

    /** 最高记录挑战分数 */
    public static int bestScore;

    /** 背景地图图片 */
    public Image background;

    /** 路径数据 */
    public int mapLength;
    /**
     * Path tables indexed by a node's pos: sequences picks the ball sprite sequence and xs/ys give
     * pixel coordinates. A pos outside 0..mapLength-1 is off the visible path, and the drawing and
     * hit tests skip such nodes.
     */
    public byte[] sequences;
    public short[] xs;
    public short[] ys;

    /** 当前关卡颜色种类数量 */
    public final int[] colorsPerLevel = { 3, 4, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, };

    /** 本关得分 */
    public int levelScore = 0;

    /** 消除得分 */
    public int bonusPoints = 0;

    /** 连击次数 */
    public int comboCount = 0;

    /** 球链队列 */
    public Vector nodes = new Vector(MAX_NODE_COUNT, 160);

    /** 爆炸精灵 */
    public Sprite explosionSprites;

    /** 道具精灵 */
    public Sprite itemSprites;

    /** 爆炸特效绘制次序 */
    public int effectIndex = Integer.MAX_VALUE;

    /** 爆炸特效个数 */
    public int poppedCount = 0;

    /** 爆炸特效位置 */
    public int[][] poppedPositions = new int[MAX_NODE_COUNT][2];

    /** 弹射器图片 */
    public Image boardImage;

    /** 弹射器发射时爆炸位置X */
    public int targetX;

    /** 弹射器发射时爆炸位置Y */
    public int targetY;

    /** 发射器初始位置X */
    public final int startX = MainCanvas.centerX;

    /** 弹射器发射时特效绘制时间 */
    public int effectTimer = 100+ 10;

    /** 游戏状态 0:游戏中;1:胜利;2:失败 */
    public int state = 0;

    /** 弹射器发射时特效类型 */
    public int lastAction = -1;

    /** 球链初始速度 */
    private static final int MAX_SPEED = 16;

    /** 每关轮数 */
    public final int[] shotsPerLevel = { 2, 2, 3, 3, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8,8, 8 };

    /** 剩余轮数 */
    public int shotsLeft = shotsPerLevel[level];

    /** 一般方块类型数量 */
    public int bubbleTypeCount = colorsPerLevel[level];

    /** 方块图片 */
    public Sprite[] bubbleSprites = new Sprite[bubbleTypeCount];

    /** 方块最大个数 */
    private static final int MAX_NODE_COUNT = 80;

    /** 随机数发生器 */
    public Random random = new Random();

    /** 当前阶段 */
    public int phase = 0;

    /** 调试绘制 */
    public static boolean debugDraw = false;

    /** 是否为最后一关 */
    public static boolean lastLevel;

    /**
     * Field initializers have already sized shotsLeft, bubbleTypeCount and bubbleSprites from the
     * static level before this body runs, so level must be set before construction.
     */
    public GameScreen()
    {
        MainCanvas.hidden = false;

        paused = false;

        GameMIDlet.effectVol = 40;

        MainCanvas.ready = true;
        MainCanvas.updating = true;
        MainCanvas.rendering = true;

        byte[] data;
        int idx;

        // Map entries are keyed by the level as two digits, e.g. level 7 → "07". The header is two
        // launcher bytes and a 16-bit path length at offset 2, followed by three bytes per path
        // point.
        data = SaveStorage.loadData("/MapData/MapData.pak", new StringBuffer().append(level / 10).append(level % 10).toString());
        idx = 0;
        launcherX = data[idx++] & 0xFF;
        launcherY = data[idx++] & 0xFF;
        // The two stored launcher bytes are still read so that idx moves past them; the launcher
        // is then placed at startX and y 192.
        launcherX=startX;
        launcherY = 192;

        // The first current and next balls share one random colour in 0..bubbleTypeCount-1;
        // Math.abs turns the negative remainders of nextInt() % n positive.
        nextBubble = Math.abs(random.nextInt() % bubbleSprites.length);
        shooterX = launcherX * 256;
        shooterY = launcherY * 256;
        shooterVx = 0;
        shooterVy = 0;
        currentBubble = nextBubble;

        mapLength = SaveStorage.readShort(data, 2) & 0xFFFF;
        // idx now stands at 4, the first path record.
        idx += 2;

        sequences = new byte[mapLength];
        xs = new short[mapLength];
        ys = new short[mapLength];
        for (int i = 0; i < mapLength; i++)
        {
            sequences[i] = data[idx++];
            // x and y are unsigned bytes, so every path point lies within 0..255 pixels on each
            // axis.
            xs[i] = (short) (data[idx++] & 0xFF);
            ys[i] = (short) (data[idx++] & 0xFF);
        }
        // Sixteen animation rows. Row j becomes frames j*4..j*4+3, using image column k plus the
        // row's first value times 4 and passing the second value on as the frame's extra argument.
        // Sequence j then plays row j, and drawNodes picks it through the path's sequences table.
        final byte[][] bubbleAnims =
                { { 0, 0, }, { 1, 0, }, { 2, 0, }, { 1, Sprite.pack((byte) 5, (byte) 2), }, { 0, 5, },
                        { 1, 5, }, { 2, 5, }, { 1, Sprite.pack((byte) 3, (byte) 1), }, { 0, 3, }, { 1, 3, },
                        { 2, 3, }, { 1, Sprite.pack((byte) 6, (byte) 2), }, { 0, 6, }, { 1, 6, }, { 2, 6, },
                        { 1, Sprite.pack((byte) 0, (byte) 1), }, };
        for (int i = 0; i < bubbleSprites.length; i++)
        {
            SpriteSheet spriteSheet;
            spriteSheet = new SpriteSheet(null, 12);
            // Twelve images per colour, named j_0k.png for j in 0..2 and k in 0..3, are stacked
            // into one sheet from that colour's own pack, e.g. colour 1 → /Ball/Ball_01.pak.
            for (int j = 0; j < 3; j++)
            {
                for (int k = 0; k < 4; k++)
                {
                    spriteSheet.image = SaveStorage.loadImage(new StringBuffer("/Ball/Ball_").append(i / 10).append(i % 10).append(".pak").toString(),
                            new StringBuffer().append(j).append("_0").append(k).append(".png").toString());
                    spriteSheet.addImage();
                }
            }

            SaveStorage.releaseCache();
            spriteSheet.build();
            bubbleSprites[i] = new Sprite(spriteSheet, i, 64, 1);
            for (int j = 0; j < bubbleAnims.length; j++)
            {
                for (int k = 0; k < 4; k++)
                {
                    bubbleSprites[i].addFrame(-8, -8, k + bubbleAnims[j][0] * 4, bubbleAnims[j][1]);
                }
            }
            // Sequence 0 is set first, then addSequence appends 1..15 in order, so a sequence
            // number always equals its row number.
            bubbleSprites[i].setSequence(0, new byte[] { 0, 1, 2, 3, });
            for (int j = 1; j < bubbleAnims.length; j++)
            {
                bubbleSprites[i].addSequence(new byte[] { (byte) (j * 4 + 0), (byte) (j * 4 + 1), (byte) (j * 4 + 2), (byte) (j * 4 + 3) });
            }
            bubbleSprites[i].select(0);
            bubbleSprites[i].setOffset(0, 0);
            bubbleSprites[i].setBounds(0, 255, -5, -5, 10, 10);
            bubbleSprites[i].cyclic = true;
        }

        SpriteSheet spriteSheet;
        spriteSheet = new SpriteSheet(SaveStorage.loadImage("/exploding.pak", "exp00.png"), 4);
        spriteSheet.addImage();
        spriteSheet.image = SaveStorage.loadImage("/exploding.pak", "exp01.png");
        spriteSheet.addImage();
        spriteSheet.image = SaveStorage.loadImage("/exploding.pak", "exp02.png");
        spriteSheet.addImage();
        spriteSheet.image = SaveStorage.loadImage("/exploding.pak", "exp03.png");
        spriteSheet.addImage();
        // Explosion sequence 0 shows each of the four frames twice, giving the 8 steps that
        // drawPopEffects and drawLauncher index with 0..7.
        explosionSprites = new Sprite(spriteSheet, 0, 8, 1);
        explosionSprites.addFrame(-13, -14, 0, 0);
        explosionSprites.addFrame(-13, -14, 1, 0);
        explosionSprites.addFrame(-13, -14, 2, 0);
        explosionSprites.addFrame(-13, -14, 3, 0);
        explosionSprites.setSequence(0, new byte[] { 0, 0, 1, 1, 2, 2, 3, 3, });

        spriteSheet = new SpriteSheet(SaveStorage.loadImage("/Item.pak", "Aboom.png"), 5);
        spriteSheet.addImage();
        spriteSheet.image = SaveStorage.loadImage("/Item.pak", "Pause.png");
        spriteSheet.addImage();
        spriteSheet.image = SaveStorage.loadImage("/Item.pak", "Boom.png");
        spriteSheet.addImage();
        spriteSheet.image = SaveStorage.loadImage("/Item.pak", "Light.png");
        spriteSheet.addImage();
        spriteSheet.image = SaveStorage.loadImage("/Item.pak", "Lights.png");
        spriteSheet.addImage();
        spriteSheet.build();
        // Item frames 0-3 are the four icons centred on the point, and sequences 0-3 show them, so
        // select(type - 100, 0) maps item 100..103 to its icon. Frames 4 and 5 reuse tile 4
        // anchored bottom-centre and alternate in sequence 4, the effect drawn for item 103.
        itemSprites = new Sprite(spriteSheet, 0, 8, 4);
        itemSprites.addFrame(-8, -8, 0, 0);
        itemSprites.addFrame(-8, -8, 1, 0);
        itemSprites.addFrame(-8, -8, 2, 0);
        itemSprites.addFrame(-8, -8, 3, 0);
        int x = -spriteSheet.tileWidth(4) / 2;
        int y = -spriteSheet.tileHeight(4);
        itemSprites.addFrame(x, y, 4, 0);
        itemSprites.addFrame(x, y, 4, 2);
        itemSprites.setColor(255, 4);
        itemSprites.setSequence(0, new byte[] { 0, });
        itemSprites.addSequence(new byte[] { 1, });
        itemSprites.addSequence(new byte[] { 2, });
        itemSprites.addSequence(new byte[] { 3, });
        itemSprites.addSequence(new byte[] { 4, 4, 5, 5, 4, 4, 5, 5, });

        // 重置地图
        resetLevel();

        // The map layer image is built for the same level, with level % 3 as the second argument.
        background = buildMapImage(level, level % 3);

        boardImage = SaveStorage.loadImage("/gfx.pak", "Board.png");
        try
        {
            final Image scoreBack = SaveStorage.loadImage("/gfx.pak", "Score.png");
            // Image.createImage(width, height) yields a mutable image, so drawHud can paint digits
            // onto this copy of Score.png.
            scoreImage = Image.createImage(scoreBack.getWidth(), scoreBack.getHeight());
            scoreGraphics = scoreImage.getGraphics();
            scoreGraphics.drawImage(scoreBack, 0, 0, 0);
            final SpriteSheet infoSheet = new SpriteSheet(SaveStorage.loadImage("/gfx.pak", "InfoSpr.png"), 10);
            infoSheet.addRegion(0, 0, 30, 5, 3, 5);

            TextRenderer.setDigitSheet(infoSheet, 1);// 初始化文字

            drawHud();

        }
        catch (RuntimeException error)
        {
            error.printStackTrace();
        }

        // loadSounds first closes any players still held in the static sounds array.
        loadSounds();
    }

    /** 重置关卡 */
    private void resetLevel()
    {
        // 初始球的位置和颜色
        nodes.removeAllElements();
        // Builds 80 nodes 16 units apart at pos 0, -16, -32 and so on, so the chain starts behind
        // the path start and each ball appears only once its pos reaches 0. Index 0 gets colour
        // -1: drawing, hit tests and popping all skip it, and it can never match a real colour.
        for (int i = 0; i < MAX_NODE_COUNT; i++)
        {
            if (i == 0)
            {
                nodes.addElement(new Node(0 - i * 16, -1));
            }
            else
            {
                Node t = new Node(0 - i * 16, Math.abs(random.nextInt() % bubbleSprites.length));
                nodes.addElement(t);
            }
        }
        // With no gaps, both ranges cover the whole chain, and speed goes back to its start value
        // of 16.
        computeForwardRange();
        computeBackwardRange();
        speed = MAX_SPEED;

    }

    /** 计算整体球前向队列起始索引 */
    private void computeForwardRange()
    {
        // Walks from the rear, so the first gap found is the last one, and forwardHead is the node
        // just behind it; with no gap the whole chain is the range. Example: pos 0, -16, -50, -66
        // → the step of 34 between index 1 and 2 makes the range 2..3.
        for (int i = nodes.size() - 1; i >= 1; i--)
        {
            if (((Node) nodes.elementAt(i - 1)).pos - ((Node) nodes.elementAt(i)).pos > 16)
            {
                forwardHead = i;
                forwardTail = nodes.size() - 1;
                return;
            }
        }
        forwardHead = 0;
        forwardTail = nodes.size() - 1;
    }

    /** 计算整体球后向队列起始索引 */
    private void computeBackwardRange()
    {
        // Walks from the front, and the first gap ends the range, so pos 0, -16, -50, -66 give
        // 0..1.
        for (int i = 1; i < nodes.size(); i++)
        {
            if (((Node) nodes.elementAt(i - 1)).pos - ((Node) nodes.elementAt(i)).pos > 16)
            {
                backwardHead = 0;
                backwardTail = i - 1;
                return;
            }
        }
        backwardHead = 0;
        backwardTail = nodes.size() - 1;

    }

    /** 查找断口两侧颜色相同的前段，找到返回true */
    private boolean findUngroupedRange()
    {
        // j holds the first index of the segment in front of the current gap. When the nodes on
        // both sides of a gap share a colour, that segment j..i-1 is returned for pulling back; a
        // gap with different colours just starts the next segment at i.
        for (int j = 0, i = 1; i < nodes.size(); i++)
        {
            if (((Node) nodes.elementAt(i - 1)).pos - ((Node) nodes.elementAt(i)).pos > 16)
            {
                if (((Node) nodes.elementAt(i - 1)).color == ((Node) nodes.elementAt(i)).color)
                {
                    ugHead = j;
                    ugTail = i - 1;
                    return true;
                }
                j = i;
            }
        }
        ugHead = nodes.size();
        ugTail = nodes.size();
        return false;
    }

    /**
     * Runs from startIndex to the node before the next gap, or to the chain end when none follows;
     * a gap just before startIndex does not move the head.
     */
    private void computeUngroupedBackRange(int startIndex)
    {
        for (int i = startIndex; i < nodes.size() - 1; i++)
        {
            if (((Node) nodes.elementAt(i)).pos - ((Node) nodes.elementAt(i + 1)).pos > 16)
            {
                ugbHead = startIndex;
                ugbTail = i;
                return;
            }
        }
        ugbHead = startIndex;
        ugbTail = nodes.size() - 1;
    }

    /** insert队列向后递归找到最下面的球的索引 */
    private void computeInsertRange(int startIndex)
    {
        // Walks from startIndex toward the front until a gap, so the range runs from the segment's
        // front node to the hit node itself. Nodes behind the hit stay put, which lets the slot
        // open just behind it.
        for (int i = startIndex; i >= 1; i--)
        {
            if (((Node) nodes.elementAt(i - 1)).pos - ((Node) nodes.elementAt(i)).pos > 16)
            {
                insertHead = i;
                insertTail = startIndex;
                return;
            }
        }
        insertHead = 0;
        insertTail = startIndex;
    }

    /** 计算从nodes数组中给定position处向两端所有的颜色相同的球的边界索引 */
    private void computeDestroyRange(int startIndex)
    {
        // Scans outward in both directions while the colour matches, crossing gaps. Example:
        // colours A B B B C with start 2 → head 1, tail 3; tail - head = 2, which callers treat as
        // a run of three.
        final int centralValue = ((Node) nodes.elementAt(startIndex)).color;
        int before;
        int after;
        for (before = startIndex - 1; before >= 0; before--)
        {
            if (centralValue == ((Node) nodes.elementAt(before)).color)
            {
                continue;
            }
            break;
        }
        for (after = startIndex + 1; after <= nodes.size() - 1; after++)
        {
            if (centralValue == ((Node) nodes.elementAt(after)).color)
            {
                continue;
            }
            break;
        }
        destroyHead = before + 1;
        destroyTail = after - 1;
    }

    /**
     * Absolute pos distance. An index outside the chain gives Integer.MAX_VALUE, so a caller's <
     * 16 test fails when a range starts at index 0 and has no node in front of it.
     */
    private int gapBetween(int a, int b)
    {
        if (a < 0 || a >= nodes.size() || b < 0 || b >= nodes.size())
        {
            return Integer.MAX_VALUE;
        }
        return Math.abs(((Node) nodes.elementAt(a)).pos - ((Node) nodes.elementAt(b)).pos);
    }

    /**
     * Signed pos[a] - pos[b]. Out-of-range indices give Integer.MAX_VALUE, so a range ending at
     * the last node never snaps; a negative result means a has moved past b, and it still counts
     * as < 16.
     */
    private int diffBetween(int a, int b)
    {
        if (a < 0 || a >= nodes.size() || b < 0 || b >= nodes.size())
        {
            return Integer.MAX_VALUE;
        }
        return ((Node) nodes.elementAt(a)).pos - ((Node) nodes.elementAt(b)).pos;
    }

    /** position属性整体向后平移n个单位 */
    private void shiftForwardRange(int n)
    {
        // Moves the rear segment ahead by n. If that closes it to under 16 from the node in front,
        // it is pulled back to exactly 16 and the range is re-found; a step of 16 is not a gap, so
        // the two segments merge and move on together. Example: front node at 100, head at 80, n =
        // 6 → 86, gap 14, pulled back 2 to 84.
        for (int i = forwardHead; i <= forwardTail; i++)
        {
            ((Node) nodes.elementAt(i)).pos += n;
        }
        final int gap = gapBetween(forwardHead, forwardHead - 1);
        if (gap < 16)
        {
            for (int i = forwardHead; i <= forwardTail; i++)
            {
                ((Node) nodes.elementAt(i)).pos -= 16 - gap;
            }
            computeForwardRange();
        }
    }

    /** position属性整体向后平移n个单位 */
    private void shiftInsertRange(int n)
    {
        // Pushes the insert range ahead by n. When that closes on the segment in front, every node
        // ahead (0..insertHead-1) is pushed by the shortfall so the spacing stays 16, and the
        // range is re-found over the merged segment. Example: gap 18, n = 2 → 16, no push; on the
        // next frame the gap would be 14, so the front part moves 2.
        for (int i = insertHead; i <= insertTail; i++)
        {
            ((Node) nodes.elementAt(i)).pos += n;
        }
        final int gap = gapBetween(insertHead, insertHead - 1);
        if (gap < 16)
        {
            for (int i = 0; i <= insertHead - 1; i++)
            {
                ((Node) nodes.elementAt(i)).pos += 16 - gap;
            }
            computeInsertRange(insertTail);
        }
    }

    /** 突出的掉落段整体向上平移n个单位 */
    private boolean shiftUngroupedRange(int n)
    {
        // Pulls the segment back by n. Once its rear node comes within 16 of the node behind it
        // (an overshoot makes the difference negative), it is set to exactly 16 and true marks the
        // landing. Example: rear at 60, node behind at 30, steps 0+1+…+5 = 15 → 45, difference 15,
        // moved forward 1.
        boolean down = false;
        for (int i = ugHead; i <= ugTail; i++)
        {
            ((Node) nodes.elementAt(i)).pos -= n;
        }
        final int gap = diffBetween(ugTail, ugTail + 1);
        if (gap < 16)
        {
            down = true;
            for (int i = ugHead; i <= ugTail; i++)
            {
                ((Node) nodes.elementAt(i)).pos += 16 - gap;
            }
        }
        return down;
    }

    /** 突出的掉落段后段整体向上平移n个单位 */
    private boolean shiftUngroupedBackRange(int n)
    {
        // Same pull-back and snap for the recoil range. After a snap the range is re-found from
        // ugbHead, so it takes in the segment it has joined.
        boolean down = false;
        for (int i = ugbHead; i <= ugbTail; i++)
        {
            ((Node) nodes.elementAt(i)).pos -= n;
        }
        final int gap = diffBetween(ugbTail, ugbTail + 1);
        if (gap < 16)
        {
            down = true;
            for (int i = ugbHead; i <= ugbTail; i++)
            {
                ((Node) nodes.elementAt(i)).pos += 16 - gap;
            }
            computeUngroupedBackRange(ugbHead);
        }
        return down;
    }

    /**
     * Removing moves every later node down one index, which is why the pop loops either step i
     * back or walk from high to low.
     */
    private void removeNode(int index)
    {
        nodes.removeElementAt(index);
    }

    /**
     * Inserting at index moves the node that was there, and all nodes after it, one index toward
     * the rear.
     */
    private void insertNode(int value, int index, int position)
    {
        nodes.insertElementAt(new Node(position, value), index);
    }

    /** 绘制所有球 */
    private void drawNodes(Graphics g)
    {
        // Draws from the rear forward, so front balls are painted last and sit on top where balls
        // overlap; index 0 and any node off the path are skipped.
        for (int i = nodes.size() - 1; i >= 1; i--)
        {
            if (((Node) nodes.elementAt(i)).pos < 0 || ((Node) nodes.elementAt(i)).pos >= mapLength)
            {
                continue;
            }
            // sequences[pos] picks the sprite sequence for that path point, and pos % 4 picks one
            // of its 4 frames, so a ball cycles frames as it advances.
            bubbleSprites[((Node) nodes.elementAt(i)).color].select(sequences[((Node) nodes.elementAt(i)).pos],
                    ((Node) nodes.elementAt(i)).pos % 4);
            bubbleSprites[((Node) nodes.elementAt(i)).color].setPosition(xs[((Node) nodes.elementAt(i)).pos], ys[((Node) nodes.elementAt(i)).pos]);
            bubbleSprites[((Node) nodes.elementAt(i)).color].draw(g);

            if (debugDraw)
            {
                bubbleSprites[((Node) nodes.elementAt(i)).color].drawDebug(g, -1);
            }
        }
    }

    /**
     * Runs for effectIndex 0..7, one explosion step per render after a pop resets it to 0; the
     * starting Integer.MAX_VALUE keeps it idle until the first pop. Every popped spot shows the
     * same bonusPoints text. score and levelScore grow by bonusPoints on each of those 8 frames,
     * and drawHud runs before the add, so the HUD trails the score by one frame.
     */
    private void drawPopEffects(Graphics g)
    {
        if (effectIndex < 8)
        {
            for (int i = 0; i < poppedCount; i++)
            {
                explosionSprites.select(0, effectIndex);
                explosionSprites.setPosition(poppedPositions[i][0], poppedPositions[i][1]);
                explosionSprites.draw(g);
                TextRenderer.drawText(g, new StringBuffer().append(bonusPoints).toString(), poppedPositions[i][0], poppedPositions[i][1], 0xFFffff00, 0xFF000000,
                        253456);
            }

            effectIndex++;
            drawHud();
            score += bonusPoints;
            levelScore += bonusPoints;
        }
    }

    /**
     * Counts calls to updateGame that reach the end of it; the chain slows by one speed step when
     * the count is a multiple of 4.
     */
    public int frameCount = 0;

    /**
     * Called once per update while state is 0. Launcher keys are read in every phase, and the
     * empty-chain and run-out checks come before the phase switch.
     */
    public final void updateGame()
    {
        // 左移发射器
        if (MainCanvas.isKeyHeld(16400))
        {
            moveLauncher(-4);
        }
        // 右移发射器
        if (MainCanvas.isKeyHeld(32832))
        {
            moveLauncher(4);
        }
        // effectTimer counts up to 9 once it is set to 0, or to -30 for item 101. From 9 on,
        // lastAction is cleared, which ends both the effect drawing and the freeze for 101.
        // Example: from -30 it takes 39 increments to reach 9, and lastAction is cleared on the
        // next update.
        if (effectTimer < 9)
        {
            effectTimer++;
        }
        else
        {
            lastAction = -1;
        }
        // Only the marker is left and the pop effect is nearly done. With lastLevel set, the chain
        // refills and the || skips the decrement; otherwise a round is used up and the level is
        // won when none remain. Example: shotsLeft 2 → 1 refills, 1 → 0 wins.
        if (nodes.size() <= 1 && effectIndex >= 7)
        {
            if (lastLevel || --shotsLeft > 0)
            {
                resetLevel();
            }
            else
            {
                state = 1;
            }
            return;
        }

        // 红线限制
        if (phase != 6 && Math.abs(((Node) (nodes.elementAt(0))).pos) >= mapLength)
        {
            speed = 1;
            phase = 6;
        }

        // Phases: 0 idle with the chain creeping, 1 shot in flight, 2 opening a slot and
        // inserting, 3 pulling a same-coloured front segment back, 4 popping the run it landed on,
        // 5 recoil, 6 chain running out.
        switch (phase)
        {
        case 0:
            // 方块等待发射，如果不尾随发射器，则整体向后流动
            if (lastAction != 101)
            {
                // 每4帧减速一次
                if (frameCount % 4 == 0)
                {
                    // Speed stops at 1, so from 16 it reaches 1 after about 60 counted frames.
                    if (speed > 1)
                    {
                        speed--;
                    }
                }
                shiftForwardRange(speed);
            }
            // 发射
            if (MainCanvas.isKeyPressed(262176))
            {
                // fireBubble moves the item shown as next into currentBubble, so the test below
                // sees what was just fired.
                fireBubble(-2048);
                // Item 103 acts at once from the launcher: every node whose path x is within 16
                // pixels of the launcher column is removed, and the shot never flies.
                if (currentBubble == 103)
                {
                    lastAction = 103;
                    targetX = shooterX / 256;
                    targetY = shooterY / 256;
                    effectTimer = 0;
                    poppedCount = 0;
                    effectIndex = 0;
                    for (int i = 1; i < nodes.size(); i++)
                    {
                        // Nodes at pos 0 or behind are skipped. i steps back after each removal,
                        // so the node that slides into index i is checked as well.
                        if (((Node) nodes.elementAt(i)).pos <= 0)
                        {
                            continue;
                        }
                        if (Math.abs(xs[((Node) nodes.elementAt(i)).pos] - targetX) < 16)
                        {
                            poppedPositions[poppedCount][0] = xs[((Node) nodes.elementAt(i)).pos];
                            poppedPositions[poppedCount][1] = ys[((Node) nodes.elementAt(i)).pos];
                            removeNode(i);
                            poppedCount++;
                            i--;
                        }
                    }
                    // If popping left the marker more than 16 from node 1, it is moved 32 ahead of
                    // node 1, which keeps node 0 in front of the new chain head.
                    if (nodes.size() > 1 && Math.abs(((Node) nodes.elementAt(0)).pos - ((Node) nodes.elementAt(1)).pos) > 16)
                    {
                        ((Node) nodes.elementAt(0)).pos = ((Node) nodes.elementAt(1)).pos + 32;
                    }

                    comboCount++;
                    // Each later pop in a combo scores more: 5 balls on the third pop give 15.
                    bonusPoints = poppedCount * comboCount;

                    computeForwardRange();
                    computeBackwardRange();

                    // A gap whose two sides now share a colour starts the phase 3 pull-back from a
                    // step of 0.
                    if (findUngroupedRange())
                    {
                        dropCounter = 0;
                        phase = 3;
                    }
                    else
                    {
                        phase = 0;
                    }
                    // The shot goes back to the launcher and the next item becomes current; the
                    // early return also skips the frame counter.
                    shooterX = launcherX * 256;
                    shooterY = launcherY * 256;
                    shooterVx = 0;
                    shooterVy = 0;
                    currentBubble = nextBubble;
                    return;
                }
                else
                {
                    playSound(0);
                }
            }
            break;
        case 1:
            // 球链前进
            if (lastAction != 101)
            {
                // 每4帧减速一次
                if (frameCount % 4 == 0)
                {
                    if (speed > 1)
                    {
                        speed--;
                    }
                }
                shiftForwardRange(speed);
            }

            // 方块飞行
            moveShooter(1);

            // 检查碰撞
            attackIndex = findTouchedBlock();
            // Items act on contact instead of being inserted.
            if (attackIndex >= 0)
            {
                if (currentBubble >= 100)
                {
                    lastAction = currentBubble;
                    targetX = shooterX / 256;
                    targetY = shooterY / 256;
                    effectTimer = 0;
                    // findTouchedNode repeats the hit test without the side choice, so index is
                    // the rearmost touching node and value is its colour.
                    int index = findTouchedNode();
                    byte value = ((Node) (nodes.elementAt(index))).color;
                    switch (currentBubble)
                    {
                    // 100 removes every node of the hit colour with pos ≥ 0, anywhere on the
                    // chain.
                    case 100:
                        poppedCount = 0;
                        effectIndex = 0;
                        for (int i = 1; i < nodes.size(); i++)
                        {
                            if (((Node) nodes.elementAt(i)).pos >= 0)
                            {
                                if (((Node) nodes.elementAt(i)).color == value)
                                {
                                    poppedPositions[poppedCount][0] = xs[((Node) nodes.elementAt(i)).pos];
                                    poppedPositions[poppedCount][1] = ys[((Node) nodes.elementAt(i)).pos];
                                    removeNode(i);
                                    poppedCount++;
                                    i--;
                                }
                            }
                        }
                        if (nodes.size() > 1 && Math.abs(((Node) nodes.elementAt(0)).pos - ((Node) nodes.elementAt(1)).pos) > 16)
                        {
                            ((Node) nodes.elementAt(0)).pos = ((Node) nodes.elementAt(1)).pos + 32;
                        }

                        comboCount++;
                        bonusPoints = poppedCount * comboCount;
                        break;
                    // 101 pops nothing; the -30 timer holds the chain still for about 40 updates,
                    // as traced at the effectTimer check.
                    case 101:
                        effectTimer = -30;
                        lastAction = 101;
                        break;
                    case 102:
                        poppedCount = 0;
                        effectIndex = 0;
                        // 102 removes up to ten nodes, indices index+5 down to index-4, walking
                        // from high to low so a removal does not shift the indices still to visit;
                        // the marker and off-path nodes are skipped.
                        for (int i = index + 5; i > index - 5; i--)
                        {
                            if (i >= nodes.size() || i <= 0)
                            {
                                continue;
                            }
                            if (((Node) nodes.elementAt(i)).pos >= 0 && ((Node) nodes.elementAt(i)).pos < mapLength)
                            {
                                poppedPositions[poppedCount][0] = xs[((Node) nodes.elementAt(i)).pos];
                                poppedPositions[poppedCount][1] = ys[((Node) nodes.elementAt(i)).pos];
                                removeNode(i);
                                poppedCount++;
                            }
                        }
                        if (nodes.size() > 1 && Math.abs(((Node) nodes.elementAt(0)).pos - ((Node) nodes.elementAt(1)).pos) > 16)
                        {
                            ((Node) nodes.elementAt(0)).pos = ((Node) nodes.elementAt(1)).pos + 32;
                        }

                        comboCount++;
                        bonusPoints = poppedCount * comboCount;

                        break;
                    default:
                        break;
                    }
                    // After an item the ranges are rebuilt, and the chain goes to phase 3 or back
                    // to phase 0.
                    computeForwardRange();
                    computeBackwardRange();

                    if (findUngroupedRange())
                    {
                        dropCounter = 0;
                        phase = 3;
                    }
                    else
                    {
                        phase = 0;
                    }
                    shooterX = launcherX * 256;
                    shooterY = launcherY * 256;
                    shooterVx = 0;
                    shooterVy = 0;
                    currentBubble = nextBubble;
                    return;
                }
                // A normal ball: the hit node's segment is pushed 16 units over the next 8 frames,
                // 2 per frame, to make a slot.
                computeInsertRange(attackIndex);
                pushCounter = 16;
                phase = 2;
                playSound(1);
                return;
            }
            // 飞出屏幕
            if (shooterX / 256 < 0 || shooterY / 256 < 0 || (shooterX / 256) > MainCanvas.width || (shooterY / 256) > MainCanvas.height)
            {
                phase = 0;
                shooterX = launcherX * 256;
                shooterY = launcherY * 256;
                shooterVx = 0;
                shooterVy = 0;
                currentBubble = nextBubble;
            }
            break;
        case 2:
            // Each frame moves the insert range by 2 and brings the flying ball halfway toward the
            // slot: pushCounter goes 16 → 14 → … → 0 over 8 frames.
            if (pushCounter >= 1)
            {
                pushCounter -= 2;
                shiftInsertRange(2);
                if (touchSide == 0)
                {
                    // The slot is 16 behind the hit node, which itself moves forward with the
                    // insert range.
                    alignToNode(((Node) (nodes.elementAt(attackIndex))).pos - 16);
                    if (pushCounter == 1)
                    {
                        snapToNode(((Node) (nodes.elementAt(attackIndex))).pos - 16);
                    }
                }
                else
                {
                    // The slot is 16 ahead of the node just behind the gap.
                    alignToNode(((Node) (nodes.elementAt(attackIndex + 1))).pos + 16);
                    if (pushCounter == 1)
                    {
                        snapToNode(((Node) (nodes.elementAt(attackIndex + 1))).pos + 16);
                    }
                }
            }
            else
            {
                if (touchSide == 0)
                {
                    // The new node goes right after the hit node in index order, and its pos is
                    // the freed slot.
                    insertNode(currentBubble, attackIndex + 1, ((Node) (nodes.elementAt(attackIndex))).pos - 16);
                }
                else
                {
                    insertNode(currentBubble, attackIndex + 1, ((Node) (nodes.elementAt(attackIndex + 1))).pos + 16);
                }
                computeDestroyRange(attackIndex + 1);
                // tail - head > 1 means at least three of a colour in a row.
                if (destroyTail - destroyHead > 1)
                {
                    popRange();
                }
                computeForwardRange();
                computeBackwardRange();
                if (findUngroupedRange())
                {
                    dropCounter = 0;
                    phase = 3;
                }
                else
                {
                    phase = 0;
                    // comboCount resets only when nothing more falls back, so chained pops keep
                    // raising the multiplier.
                    comboCount = 0;
                }

                shooterX = launcherX * 256;
                shooterY = launcherY * 256;
                shooterVx = 0;
                shooterVy = 0;
                currentBubble = nextBubble;
            }
            break;
        case 3:
            // The step grows 0, 1, 2 … frame by frame, so the segment speeds up as it moves back;
            // on landing, the step count becomes shakeCount for the recoil.
            if (shiftUngroupedRange(dropCounter++))
            {
                shakeCount = dropCounter;
                dropCounter = 0;
                // The landing node ugTail decides whether the meeting colours pop. With no pop,
                // the recoil acts on the range from ugHead to the next gap, which after landing
                // takes in the segment it joined.
                computeDestroyRange(ugTail);
                if (destroyTail - destroyHead > 1)
                {
                    phase = 4;
                }
                else
                {
                    computeForwardRange();
                    computeBackwardRange();
                    computeUngroupedBackRange(ugHead);
                    phase = 5;
                    playSound(1);
                }
            }
            break;
        case 4:
            // Phase 4 pops the run, then the recoil range starts just behind the front segment, at
            // backwardTail + 1.
            popRange();
            computeForwardRange();
            computeBackwardRange();
            computeUngroupedBackRange(backwardTail + 1);
            phase = 5;
            break;
        case 5:
            // shakeCount drops before it is used, so a value of 6 gives pull-backs of 2, 2, 1, 1,
            // 0 and then ends.
            shakeCount--;
            if (shakeCount > 0)
            {
                shiftUngroupedBackRange(shakeCount / 2);
            }
            else
            {
                // Another matching gap starts a new pull-back; otherwise play returns to idle.
                if (findUngroupedRange())
                {
                    dropCounter = 0;
                    phase = 3;
                }
                else
                {
                    phase = 0;
                    comboCount = 0;
                }
                shooterX = launcherX * 256;
                shooterY = launcherY * 256;
                shooterVx = 0;
                shooterVy = 0;
                currentBubble = nextBubble;
            }
            break;
        case 6:
            // Speed grows by 1 each frame here. The level ends once the rearmost node passes the
            // path end: a win when lastLevel is set, otherwise a loss (state 2).
            shiftForwardRange(speed++);
            if (((Node) (nodes.elementAt(nodes.size() - 1))).pos >= mapLength)
            {
                nodes.removeAllElements();

                if (lastLevel)
                {
                    state = 1;
                    return;
                }
                state = 2;
                return;
            }
            break;
        default:
            break;
        }

        frameCount++;

    }

    /**
     * Removes the destroy range from tail to head so lower indices stay valid, skipping the
     * marker, indices past the end and nodes off the path, and saves each position for the
     * explosion. The touch sound plays only when this is not the combo's first pop, and
     * bonusPoints = popped × combo, e.g. 3 balls as the second pop give 6.
     */
    private void popRange()
    {
        poppedCount = 0;
        effectIndex = 0;

        for (int i = destroyTail; i >= destroyHead; i--)
        {
            if (i >= nodes.size() || i <= 0)
            {
                continue;
            }
            if (((Node) nodes.elementAt(i)).pos >= 0 && ((Node) nodes.elementAt(i)).pos < mapLength)
            {
                poppedPositions[poppedCount][0] = xs[((Node) nodes.elementAt(i)).pos];
                poppedPositions[poppedCount][1] = ys[((Node) nodes.elementAt(i)).pos];
                removeNode(i);
                poppedCount++;
            }
        }
        if (nodes.size() > 1 && Math.abs(((Node) nodes.elementAt(0)).pos - ((Node) nodes.elementAt(1)).pos) > 16)
        {
            ((Node) nodes.elementAt(0)).pos = ((Node) nodes.elementAt(1)).pos + 32;
        }
        if (comboCount > 0)
        {
            playSound(1);
        }
        comboCount++;

        bonusPoints = poppedCount * comboCount;

    }

    /**
     * Adds velocity and holds launcherX within 0..MainCanvas.width. The shot is not moved here,
     * but drawLauncher puts an idle shot back on the launcher every render.
     */
    private void moveLauncher(int velocity)
    {
        launcherX += velocity;
        if (launcherX < 0)
        {
            launcherX = 0;
        }
        if (launcherX > MainCanvas.width)
        {
            launcherX = MainCanvas.width;
        }
    }

    /**
     * Same test as findTouchedBlock, but it returns the rearmost touching node as it is, with no
     * side choice and no change to touchSide; -1 if none touches.
     */
    private int findTouchedNode()
    {
        final int bubbleX = shooterX / 256;
        final int bubbleY = shooterY / 256;
        final int offset = 8;
        final int minY = bubbleY - 16 - offset;
        final int maxY = bubbleY + 16 + offset;
        final int collisionWidth = 5;
        final int collisionHeight = 5;

        final int minX = bubbleX - 16 - offset;
        final int maxX = bubbleX + 16 + offset;
        final int bubbleCollisionWidth = 5;
        final int bubbleCollisionHeight = 5;
        for (int i = nodes.size() - 1; i >= 1; i--)
        {
            if (((Node) nodes.elementAt(i)).pos < 0 || ((Node) nodes.elementAt(i)).pos >= mapLength)
            {
                continue;
            }
            if (xs[((Node) nodes.elementAt(i)).pos] > minX && xs[((Node) nodes.elementAt(i)).pos] < maxX && ys[((Node) nodes.elementAt(i)).pos] > minY
                    && ys[((Node) nodes.elementAt(i)).pos] < maxY)
            {
                if (Collision.intersects(bubbleX - offset - bubbleCollisionWidth, bubbleY - offset - bubbleCollisionHeight, 2 * collisionWidth, 2 * collisionHeight,
                        xs[((Node) nodes.elementAt(i)).pos] - offset - collisionWidth, ys[((Node) nodes.elementAt(i)).pos] - offset - collisionHeight,
                        2 * collisionWidth, 2 * collisionHeight))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A quick ±24-pixel box around the shot filters the nodes, then Collision.intersects compares
     * two 10×10 boxes. Both get the same -13 offset, so only where they sit relative to each other
     * counts. Nodes are tried from the rear, index 0 and off-path nodes are skipped, and -1 means
     * no hit.
     */
    private int findTouchedBlock()
    {
        final int bubbleX = shooterX / 256;
        final int bubbleY = shooterY / 256;
        final int offset = 8;
        final int minY = bubbleY - 16 - offset;
        final int maxY = bubbleY + 16 + offset;
        final int collisionWidth = 5;
        final int collisionHeight = 5;
        final int minX = bubbleX - 16 - offset;
        final int maxX = bubbleX + 16 + offset;
        final int bubbleCollisionWidth = 5;
        final int bubbleCollisionHeight = 5;
        for (int i = nodes.size() - 1; i >= 1; i--)
        {
            if (((Node) nodes.elementAt(i)).pos < 0 || ((Node) nodes.elementAt(i)).pos >= mapLength)
            {
                continue;
            }
            if (xs[((Node) nodes.elementAt(i)).pos] > minX && xs[((Node) nodes.elementAt(i)).pos] < maxX && ys[((Node) nodes.elementAt(i)).pos] > minY
                    && ys[((Node) nodes.elementAt(i)).pos] < maxY)
            {
                if (Collision.intersects(bubbleX - offset - bubbleCollisionWidth, bubbleY - offset - bubbleCollisionHeight, 2 * collisionWidth, 2 * collisionHeight,
                        xs[((Node) nodes.elementAt(i)).pos] - offset - collisionWidth, ys[((Node) nodes.elementAt(i)).pos] - offset - collisionHeight,
                        2 * collisionWidth, 2 * collisionHeight))
                {
                    touchSide = 0;
                    // The points ahead and behind are clamped to the path ends before they index
                    // xs and ys; squared distances are compared, so no square root is needed.
                    final int ahead = Math.min(((Node) nodes.elementAt(i)).pos + 16, mapLength - 1);
                    final int behind = Math.max(((Node) nodes.elementAt(i)).pos - 16, 0);
                    int dx1 = Math.abs(xs[ahead] - bubbleX);
                    int dy1 = Math.abs(ys[ahead] - bubbleY);
                    int dx2 = Math.abs(xs[behind] - bubbleX);
                    int dy2 = Math.abs(ys[behind] - bubbleY);
                    // Compares the ball's distance to the path points 16 units ahead of and behind
                    // the hit node, held to the path's ends. If the point ahead is closer, the node
                    // in front (i - 1) becomes the hit, and touchSide is 1 only when a gap separates
                    // i - 1 from i.
                    if (dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2)
                    {
                        if (Math.abs(((Node) nodes.elementAt(i - 1)).pos - ((Node) nodes.elementAt(i)).pos) > 16)
                        {
                            touchSide = 1;
                        }
                        return i - 1;
                    }
                    else
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /** 随机选取下一个方块，有一定几率为道具 */
    private int pickNextBubble()
    {
        // The colour is drawn from a random node in 1..size-1, so only colours still on the chain
        // are offered. With only the marker left, any of the level's colours is drawn.
        int type = nodes.size() > 1 ? ((Node) (nodes.elementAt(1 + Math.abs(random.nextInt() % (nodes.size() - 1))))).color
                : Math.abs(random.nextInt() % bubbleSprites.length);
        // Each test below hits only when the remainder is exactly 0, about one time in 10, 5, 20
        // and 10. A later hit overwrites an earlier one, so 101 wins over 102, 102 over 103, and
        // 103 over 100.
        int rand = random.nextInt() % 10;
        if (rand == 0)
        {
            type = 100;
        }
        rand = random.nextInt() % 5;
        if (rand == 0)
        {
            type = 103;
        }
        rand = random.nextInt() % 20;
        if (rand == 0)
        {
            type = 102;
        }

        rand = random.nextInt() % 10;
        if (rand == 0)
        {
            type = 101;
        }
        return type;
    }

    /**
     * Starts the flight. Only x is taken from the launcher; y keeps the launcher value set by the
     * last reset or by drawLauncher in phase 0. The item shown as next becomes current, and a new
     * next is picked from the colours still on the chain.
     */
    private void fireBubble(int velocityY)
    {
        phase = 1;
        shooterX = (launcherX << 8);
        shooterVy = velocityY;
        currentBubble = nextBubble;
        nextBubble = pickNextBubble();
    }

    /**
     * One fixed-point step; dt is 1 in the only call.
     */
    private void moveShooter(int dt)
    {
        shooterX += shooterVx * dt;
        shooterY += shooterVy * dt;
    }

    /** 射击时前一个方块对射击中的方块的碰撞影响 */
    private void alignToNode(int pathIndex)
    {
        // Moves the flying ball halfway to the path point at pathIndex. Over the 8 insert
        // frames it closes in on the slot.
        pathIndex = Math.max(0, Math.min(pathIndex, mapLength - 1));
        final int dx = xs[pathIndex] - shooterX / 256;
        final int dy = ys[pathIndex] - shooterY / 256;
        shooterX += dx / 2 * 256;
        shooterY += dy / 2 * 256;
    }

    /** 射击时前一个方块对射击中的方块的碰撞影响 */
    private void snapToNode(int pathIndex)
    {
        // Clamps the path index, then moves the shot the whole way onto that path point, where
        // alignToNode moves it only halfway.
        pathIndex = Math.max(0, Math.min(pathIndex, mapLength - 1));
        final int dx = xs[pathIndex] - shooterX / 256;
        final int dy = ys[pathIndex] - shooterY / 256;
        shooterX += dx * 256;
        shooterY += dy * 256;
    }

    /**
     * Draws the item effect at the hit point while effectTimer is 0..7 (items 100–102 share the
     * explosion, 103 plays item sequence 4), then the next item at the launcher and the current
     * one at the shot. It also changes state: in phase 0 the shot is put back on the launcher
     * every render, so an idle shot follows the launcher.
     */
    private void drawLauncher(Graphics g)
    {
        switch (lastAction)
        {
        case 100:
        case 101:
        case 102:
            if (effectTimer >= 0 && effectTimer < 8)
            {
                explosionSprites.setPosition(targetX, targetY);
                explosionSprites.select(0, effectTimer);
                explosionSprites.draw(g);
            }
            break;
        case 103:
            if (effectTimer >= 0 && effectTimer < 8)
            {
                itemSprites.setPosition(targetX, targetY);
                itemSprites.select(4, effectTimer);
                itemSprites.draw(g);
            }
            break;
        default:
            break;
        }
        // Values from 100 up are items, drawn with item sequence value - 100; smaller values are
        // colour indices into bubbleSprites.
        if (nextBubble < 100)
        {
            bubbleSprites[nextBubble].setPosition(launcherX, launcherY);
            bubbleSprites[nextBubble].draw(g);
        }
        else
        {
            itemSprites.select(nextBubble - 100, 0);
            itemSprites.setPosition(launcherX, launcherY);
            itemSprites.draw(g);
        }
        if (phase == 0 || phase == 1 || phase == 2)
        {
            if (phase == 0)
            {
                shooterX = launcherX * 256;
                shooterY = launcherY * 256;
            }
            if (currentBubble < 100)
            {
                bubbleSprites[currentBubble].setPosition(shooterX / 256, shooterY / 256);
                bubbleSprites[currentBubble].draw(g);
            }
            else
            {
                itemSprites.select(currentBubble - 100, 0);
                itemSprites.setPosition(shooterX / 256, shooterY / 256);
                itemSprites.draw(g);
            }
        }

        g.drawImage(boardImage, launcherX - 17, launcherY, 0);
        if (debugDraw)
        {
            bubbleSprites[currentBubble].drawDebug(g, -1);
        }
    }

    /***************************************** HUD ************************************************************************************************************************/

    /** 预绘制的数字和文字 */
    public final void drawHud()
    {
        // Digits are drawn into the cached scoreImage, not onto the screen, and level is shown
        // counting from 1, e.g. level 0 → 1. The HUD shows new score or bestScore values only
        // after this runs again.
        TextRenderer.drawDigits(scoreGraphics, String.valueOf(level + 1), 19, 2);
        TextRenderer.drawDigits(scoreGraphics, String.valueOf(score), 58, 2);
        TextRenderer.drawDigits(scoreGraphics, String.valueOf(bestScore), 124, 2);
    }

    /** 当前的数字和文字图 */
    public Image scoreImage;

    /** 数字和文字图的绘制对象 */
    public Graphics scoreGraphics;

    /***************************************** 地图块绘制 ************************************************************************************************************************/

    public final Image buildMapImage(int number, int title)
    {
        // Loads the 16 tiles t00..t15 into one sheet; the last one, at count - 1, is the fill
        // tile.
        SpriteSheet tileSheet = new SpriteSheet(null, 16);
        for (int i = 0; i < 16; i++)
        {
            tileSheet.image = SaveStorage.loadImage("/MapTile.pak", "t" + (i / 10) + (i % 10) + ".png");
            tileSheet.addImage();
        }
        tileSheet.build();
        // Layer entries use the same two-digit key as the path data. Layout: width and height as
        // 16-bit values at 0 and 2, an entry count byte at 4, then 6 bytes per entry: tile index,
        // x and y as 16-bit values, and a flag byte passed to drawFlagged.
        final byte[] data = SaveStorage.loadData("/MapData/Layer.pak", new StringBuffer().append(number / 10).append(number % 10).toString());
        int pos = 0;
        final int width = SaveStorage.readShort(data, 0) & 0xFFFF;
        pos += 2;
        final int height = SaveStorage.readShort(data, 2) & 0xFFFF;
        pos += 2;
        // Skips the count byte, which is read straight from data[4], so the records start at
        // offset 5.
        pos++;
        final int count = data[4] & 0xFF;
        final byte[] worldIndices = new byte[count];
        final short[] worldXs = new short[count];
        final short[] worldYs = new short[count];
        final byte[] flags = new byte[count];

        for (int i = 0; i < count; i++)
        {
            worldIndices[i] = data[pos++];
            worldXs[i] = SaveStorage.readShort(data, pos);
            pos += 2;
            worldYs[i] = SaveStorage.readShort(data, pos);
            pos += 2;
            flags[i] = data[pos++];
        }

        // Create map image and graphics.
        Image mapImage = Image.createImage(width, height);
        Graphics g = mapImage.getGraphics();

        // Fill background with the last tile.
        for (int y = 0; y < 10; y++)
        {
            for (int x = 0; x < 10; x++)
            {
                // The fill covers a 10 × 10 grid of fill tiles from the top-left corner, whatever
                // size the image has.
                tileSheet.drawTile(g, tileSheet.count - 1, x * tileSheet.tileWidth(tileSheet.count - 1), y * tileSheet.tileHeight(tileSheet.count - 1));
            }

        }

        // Draw all tiles.
        for (int i = 0; i < count; i++)
        {
            tileSheet.drawFlagged(g, worldIndices[i], worldXs[i], worldYs[i], flags[i]);
        }

        // Return created image.
        return mapImage;
    }

    /***************************************** 声音 ************************************************************************************************************************/

    /** 音效播放器 */
    public static MidiPlayer[] sounds = new MidiPlayer[2];

    /** 声音读取 */
    public final void loadSounds()
    {
        // The players are static, so any left from an earlier screen are closed before new ones
        // are made. Index 0 plays the launch sound and index 1 the touch sound, as the playSound
        // calls use them.
        stopSounds();
        sounds[0] = new MidiPlayer("/sound/sLaunch.mid", "audio/midi", 1);
        sounds[0].setVolume(MenuScreen.effectVolume);
        sounds[1] = new MidiPlayer("/sound/sTouch.mid", "audio/midi", 1);
        sounds[1].setVolume(MenuScreen.effectVolume);
    }

    /** 声音播放 */
    public final void playSound(int index)
    {
        // Every player is stopped first, so only one effect plays at a time; the volume is set
        // again after play from the menu setting.
        for (int i = 0; i < sounds.length; i++)
        {
            sounds[i].stop();
        }
        sounds[index].play();
        sounds[index].setVolume(MenuScreen.effectVolume);
    }

    /** 声音停止 */
    public final void stopSounds()
    {
        // The null check covers the first load, when the array has no players yet.
        for (int i = 0; i < sounds.length; i++)
        {
            if (sounds[i] != null)
            {
                sounds[i].close();
            }
        }
    }

    /***************************************** 事件  ***************************************************************************************************************************/

    public final void update()
    {
        // While paused, 131072 resumes and 65536 saves and switches to screen 2; nothing else
        // runs.
        if (paused)
        {
            if (MainCanvas.isKeyPressed(131072))
            {
                MainCanvas.hidden = false;
                paused = false;
            }
            else if (MainCanvas.isKeyPressed(65536))
            {
                stopSounds();
                MenuScreen.writeSaveData();
                MainCanvas.switchTo(2);
            }
        }
        else if (MainCanvas.hidden)
        {
            // While hidden, only 131072 clears the flag, and the game does not advance.
            if (MainCanvas.isKeyPressed(131072))
            {
                MainCanvas.hidden = false;
            }
        }
        else
        {

            // In play, 65536 pauses and 131072 hides; each returns at once, so that frame runs no
            // game logic.
            if (MainCanvas.isKeyPressed(65536))
            {
                paused = true;
                return;
            }
            if (MainCanvas.isKeyPressed(131072))
            {
                MainCanvas.hidden = true;
                return;
            }
            switch (state)
            {
            case 0:
                updateGame();
                // bestScore rises as soon as score passes it.
                if (score > bestScore)
                {
                    bestScore = score;
                }
                break;
            case 1:
                if (lastLevel == false)
                {
                    if (MainCanvas.isKeyPressed(-1))
                    {
                        stopSounds();
                        // levelStars keeps the best levelScore for each level. The next level
                        // index wraps at 15, e.g. 14 → 0, and becomes the unlocked level.
                        if (MenuScreen.levelStars[level] < levelScore)
                        {
                            MenuScreen.levelStars[level] = levelScore;
                        }

                        level++;
                        level = (level % 15);
                        MenuScreen.unlockedLevel = level;
                        MenuScreen.writeSaveData();
                        MainCanvas.switchToWithMessage(6, "载入第" + (level + 1) + "关,请等待！");
                    }
                }
                else if (lastLevel)
                {
                    // On the lastLevel path no key is needed: the flag is cleared at once, and a
                    // new best is saved and opens level select on this level; otherwise the main
                    // menu opens.
                    stopSounds();
                    lastLevel = false;
                    if (MenuScreen.levelStars[level] < levelScore)
                    {
                        MenuScreen.levelStars[level] = levelScore;
                        MenuScreen.writeSaveData();
                        MenuScreen.menuState = MenuScreen.LEVEL_SELECT;
                        MenuScreen.cursorRow = level;

                    }
                    else
                    {
                        MenuScreen.menuState = MenuScreen.MAIN_MENU;
                    }
                    MainCanvas.switchTo(2);
                }
                break;
            case 2:
                if (MainCanvas.isKeyPressed(-1))
                {
                    // A loss reloads screen 6 with the same level, since level is left as it was.
                    stopSounds();
                    MenuScreen.writeSaveData();
                    MainCanvas.switchToWithMessage(6, "载入第" + (level + 1) + "关,请等待！");
                }
                break;
            default:
                break;
            }
        }
    }

    /***************************************** 绘制 ************************************************************************************************************************/

    public final void render(Graphics g)
    {
        // Drawing order: map, chain, launcher and shot, pop effects, then the HUD image on top.
        g.drawImage(background, 0, 0, 0);

        drawNodes(g);

        drawLauncher(g);

        drawPopEffects(g);

        g.drawImage(scoreImage, 0, 0, 0);
        if (state == 1)
        {
            // Overlay texts go to MainCanvas.graphics, not g, and flash by switching colour on the
            // parity of MainCanvas.frameCount.
            TextRenderer.drawText(MainCanvas.graphics, "胜利！", panelX + (panelWidth - TextRenderer.textWidth("胜利！")) / 2, panelY + (panelHeight - TextRenderer.lineHeight) / 2,
                    MainCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00, 0xFF000000, 253456);
            TextRenderer.drawText(MainCanvas.graphics, "按任意键继续", panelX + (panelWidth - TextRenderer.textWidth("按任意键继续")) / 2, panelY + panelHeight - TextRenderer.lineHeight - 4,
                    MainCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00, 0xFF000000, 253456);
        }
        if (state == 2)
        {
            TextRenderer.drawText(MainCanvas.graphics, "失败！", panelX + (panelWidth - TextRenderer.textWidth("失败！")) / 2, panelY + (panelHeight - TextRenderer.lineHeight) / 2,
                    MainCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00, 0xFF000000, 253456);
            TextRenderer.drawText(MainCanvas.graphics, "按任意键继续", panelX + (panelWidth - TextRenderer.textWidth("按任意键继续")) / 2, panelY + panelHeight - TextRenderer.lineHeight - 4,
                    MainCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFFFF0000, 0xFF000000, 253456);
        }
        // The hidden overlay is drawn instead of the pause prompt when both flags are set.
        if (MainCanvas.hidden)
        {
            TextRenderer.drawText(MainCanvas.graphics, "继续", panelX + panelWidth - TextRenderer.textWidth("继续") - 2, panelY + panelHeight - TextRenderer.lineHeight - 4, 0xFFFFFFFF,
                    0xFF000000, 253456);
        }
        else if (paused)
        {
            TextRenderer.drawText(MainCanvas.graphics, "返回主菜单？", panelX + (panelWidth - TextRenderer.textWidth("返回主菜单？")) / 2, panelY + (panelHeight - TextRenderer.lineHeight) / 2,
                    MainCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00, 0xFF000000, 253456);
            TextRenderer.drawText(MainCanvas.graphics, "是", panelX + 2, panelY + panelHeight - TextRenderer.lineHeight - 4, 0xFFFFFFFF, 0xFF000000, 253456);
            TextRenderer.drawText(MainCanvas.graphics, "否", panelX + panelWidth - TextRenderer.textWidth("否") - 2, panelY + panelHeight - TextRenderer.lineHeight - 4, 0xFFFFFFFF,
                    0xFF000000, 253456);
        }
    }

}
