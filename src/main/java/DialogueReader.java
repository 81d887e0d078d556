/*
 * Loads one numbered dialogue, splits it into pages and steps through them on key presses while
 * drawing the current page's text and the speaker's portrait. loadText gets the text from a
 * resource chosen by dialogueId, or builds it from rank and unitType for dialogue 19. It counts
 * pages by newline, extracts each page's speaker and body, wraps the body into lines and sets the
 * portrait flags from the first speaker. handleKey scrolls through a page one view at a time and
 * then calls nextPage, which updates the flags. Pages whose speaker is "empty" ignore keys and are
 * turned by autoAdvance once isBlankPage has counted enough consecutive calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogueReader
{
    /**
     * Raw dialogue text, in which each page is one line ending in a newline.
     */
    public String text;
    /**
     * pageLines, pageBodies, speakers, wrappedLines and lineCounts are all indexed by page number
     * and sized to pageCount by loadText.
     */
    public String[] pageLines;
    public String[] pageBodies;
    public String[] speakers;
    public String[][] wrappedLines;

    private byte dialogueId;        // which dialogue (0-25)
    private int[] lineCounts;
    /**
     * Number of lines shown at once, 60 / GameView.fontHeight in integer division; with a font
     * height of 15 that is 4.
     */
    private int linesPerView;
    /**
     * Index of the first wrapped line shown on the current page. It moves in steps of linesPerView
     * and returns to 0 when handleKey turns the page.
     */
    private int scrollOffset;
    private Image[] images;         // portrait images (Me, Soldier, Girl)
    private boolean showMe;
    private boolean showSoldier;
    private boolean showGirl;
    private int pageCount;
    private int pageIndex;
    /**
     * Counts consecutive isBlankPage calls that found an empty-speaker page; autoAdvance turns the
     * page once it reaches 9.
     */
    private int idleTicks;
    /**
     * rank, unitType and showCongrats only affect the text built for dialogue 19.
     */
    private int rank = 0;
    private int unitType = 0;
    private boolean showCongrats;

    public DialogueReader(byte id, Image[] imgs)
    {
        dialogueId = id;
        images = imgs;
        // resetFields must run before load, because loadText counts pages upward from pageCount.
        resetFields();
        load();
    }

    // Overload with congratulation and unit-unlock parameters
    public DialogueReader(byte id, Image[] imgs, int rank, int unitType, boolean showCongrats)
    {
        dialogueId = id;
        images = imgs;
        this.rank = rank;
        this.unitType = unitType;
        this.showCongrats = showCongrats;
        resetFields();
        load();
    }

    private void resetFields()
    {
        pageCount = 0;
        pageIndex = 0;
        scrollOffset = 0;
        linesPerView = 60 / GameView.fontHeight;
        idleTicks = 0;
    }

    // Returns false when dialogue should close
    public final boolean handleKey(int keyCode)
    {
        // isBlankPage also adds an idle tick here, so key presses on a blank page bring
        // autoAdvance closer even though they are ignored.
        if(isBlankPage())
            return true;

        // Only key code 53 (the '5' key), select and the left soft key advance. Any other key
        // leaves the state unchanged and returns true.
        switch(keyCode)
        {
            case -6: // left soft key
            case -5: // select
            case 53:
                // Once the reader is past the last page, every advance key returns false.
                if(pageIndex >= pageCount)
                    return false;
                // Example with 10 wrapped lines and 4 per view: the offset goes 0, 4, 8. At 8 the
                // sum 12 is not below 10, so the next press turns the page.
                if(scrollOffset + linesPerView < lineCounts[pageIndex])
                {
                    scrollOffset += linesPerView;
                    return true;
                }
                else
                {
                    nextPage();
                    scrollOffset = 0;
                    // False is returned as soon as the last page has been left, so the caller can
                    // close on the same key press.
                    if(pageIndex >= pageCount)
                        return false;
                }
                break;
        }
        return true;
    }

    public final void drawText(Graphics g)
    {
        if(pageIndex >= pageCount || pageIndex < 0)
            return;
        // Short pages are drawn whole; longer ones from the current scroll offset
        if(lineCounts[pageIndex] < linesPerView)
        {
            // Lines start at y 243 and move down by the font height for each line.
            for(int i = 0; i < lineCounts[pageIndex]; i++)
                GraphicsUtil.drawString(g, wrappedLines[pageIndex][i], 20, 243 + i * GameView.fontHeight, 65535, 20);
        }
        else
        {
            // A page of exactly linesPerView lines lands here and, with offset 0, draws the same
            // lines as the short-page branch.
            for(int j = scrollOffset; j < scrollOffset + linesPerView && j < lineCounts[pageIndex]; j++)
                GraphicsUtil.drawString(g, wrappedLines[pageIndex][j], 20, 243 + (j - scrollOffset) * GameView.fontHeight, 65535, 20);
        }
    }

    public final void drawPortraits(Graphics g)
    {
        // The speaker checks set at most one flag true. The soldier and girl portraits share one
        // position, so only one of them is drawn at a time.
        if(showMe)    GraphicsUtil.drawImage(g, images[0], 240, 320, 40);
        if(showSoldier) GraphicsUtil.drawImage(g, images[1], 0,   320, 36);
        if(showGirl)    GraphicsUtil.drawImage(g, images[2], 0,   320, 36);
    }

    public final void load()
    {
        loadText();
    }

    public final void release()
    {
        // Drops the page arrays and portrait images; text, lineCounts, pageCount and pageIndex
        // keep their values.
        clearText();
        clearImages();
    }

    private void loadText()
    {
        GameView.messageLog.addMessage("Loading Text...");

        switch(dialogueId)
        {
            // Ids 0-3 and 5-7 read dialogue_a_ followed by the id itself.
            case 0: case 1: case 2: case 3:
            case 5: case 6: case 7:
                text = Util.readTextResource(new StringBuffer("dialogues/dialogue_a_").append(dialogueId).append(".bmt").toString());
                break;
            // Ids 10-13 and 15-17 have 10 subtracted, so id 12 reads dialogue_b_2.bmt. Ids 4 and
            // 14 have no case; the _4_ files are read by ids 20 to 25 instead.
            case 10: case 11: case 12: case 13:
            case 15: case 16: case 17:
                text = Util.readTextResource(new StringBuffer("dialogues/dialogue_b_").append(dialogueId - 10).append(".bmt").toString());
                break;
            case 18:
                text = Util.readTextResource("dialogues/dialogue_over.bmt");
                break;
            case 19:
                // Dialogue 19 is built in code rather than read from a resource, and its page is
                // spoken by "girl". Congratulation text is added only when showCongrats is set and
                // rank is 1-9.
                if(unitType != 0)
                {
                    text = "[0](girl)";
                    if(showCongrats)
                    {
                        switch(rank)
                        {
                            case 1: text += "Xin ch\u00fac m\u1eebng th\u0103ng c\u00e2\u0301p.ba\u0323n C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb d\u00e2n s\u1ed1 c\u1ee7a 15, v\u00e0 3 lo\u1ea1i l\u1ef1c l\u01b0\u1ee3ng."; break;
                            case 2: text += "Ch\u00fac m\u1eebng th\u0103ng c\u00e2\u0301p.ba\u0323n C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb d\u00e2n s\u1ed1 c\u1ee7a 20, v\u00e0 3 lo\u1ea1i l\u1ef1c l\u01b0\u1ee3ng."; break;
                            case 3: text += "Ch\u00fac m\u1eebng th\u0103ng c\u00e2\u0301p . C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb d\u00e2n s\u1ed1 35, v\u00e0 4 lo\u1ea1i l\u1ef1c l\u01b0\u1ee3ng."; break;
                            case 4: text += "Ch\u00fac m\u1eebng th\u0103ng c\u00e2\u0301p.ba\u0323n C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb m\u1ed9t d\u00e2n s\u1ed1 50, v\u00e0 4 lo\u1ea1i l\u1ef1c l\u01b0\u1ee3ng."; break;
                            case 5: text += "Xin chu\u0301c m\u01b0\u0300ng th\u0103ng c\u00e2\u0301p.ba\u0323n C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb d\u00e2n s\u1ed1 c\u1ee7a 70, v\u00e0 4 lo\u1ea1i l\u1ef1c l\u01b0\u1ee3ng."; break;
                            case 6: text += "Ch\u00fac m\u1eebng th\u0103ng c\u00e2\u0301p .ba\u0323n C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb d\u00e2n s\u1ed1 c\u1ee7a 90, v\u00e0 5 lo\u1ea1i c\u1ee7a c\u00e1c l\u1ef1c l\u01b0\u1ee3ng."; break;
                            case 7: text += "Ch\u00fac m\u1eebng th\u0103ng c\u00e2\u0301p.ba\u0323n C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb d\u00e2n s\u1ed1 c\u1ee7a 115, v\u00e0 5 lo\u1ea1i c\u1ee7a c\u00e1c l\u1ef1c l\u01b0\u1ee3ng."; break;
                            case 8: text += "Ch\u00fac m\u1eebng th\u0103ng c\u00e2\u0301p.ba\u0323n C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb m\u1ed9t d\u00e2n s\u1ed1 140, v\u00e0 5 lo\u1ea1i c\u1ee7a c\u00e1c l\u1ef1c l\u01b0\u1ee3ng."; break;
                            case 9: text += "Xin ch\u00fac m\u1eebng th\u0103ng c\u00e2\u0301p .ba\u0323n C\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb m\u1ed9t d\u00e2n s\u1ed1 170, v\u00e0 6 lo\u1ea1i c\u1ee7a c\u00e1c l\u1ef1c l\u01b0\u1ee3ng."; break;
                        }
                    }
                    switch(unitType)
                    {
                        case 1: text += "\u0111\u01a1n v\u1ecb m\u01a1\u0301i: Stormtrooper m\u1edf. Stormtrooper \u0111\u01a1n v\u1ecb t\u1ea5n c\u00f4ng r\u00e2\u0301t nhanh. "; break;
                        case 2: text += "\u0111\u01a1n v\u1ecb m\u01a1\u0301i : xe t\u0103ng m\u1edf. C\u00e1c xe t\u0103ng c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c \u0111\u00e1nh gi\u00e1 cao hi\u1ec7u qu\u1ea3 ch\u1ed1ng l\u1ea1i c\u00e1c k\u1ebb th\u00f9 tr\u00ean m\u1eb7t \u0111\u1ea5t. "; break;
                        case 3: text += "\u0111\u01a1n v\u1ecb m\u1edbi: Th\u1ee7y qu\u00e2n l\u1ee5c chi\u1ebfn \u0111\u00e3 m\u1edf. Th\u1ee7y qu\u00e2n l\u1ee5c chi\u1ebfn c\u00f3 hi\u1ec7u qu\u1ea3 \u0111\u1ec3 l\u00e0m gi\u1ea3m t\u1ed1c \u0111\u1ed9 di chuy\u1ec3n c\u1ee7a \u0111\u1ed1i ph\u01b0\u01a1ng. "; break;
                        case 4:
                            // Unit type 4 adds text only when GameState.clearedSlotCount is 0.
                            if(GameState.clearedSlotCount == 0) text += "\u0110\u01a1n v\u1ecb m\u1edbi: chi\u1ebfc xe t\u00ean l\u1eeda \u0111\u01b0\u1ee3c b\u1eadt. Xe t\u00ean l\u1eeda l\u00e0 m\u1ed9t \u0111\u01a1n v\u1ecb \u0111\u00e1nh gi\u00e1 cao hi\u1ec7u qu\u1ea3 chi ph\u00ed. ";
                            // When clearedSlotCount is not 0, no unit text is added, and the page
                            // body may end up empty.
                            break;
                        case 5: text += "\u0110\u01a1n v\u1ecb m\u1edbi: s\u00fang ch\u1ed1ng m\u00e1y bay m\u1edf. S\u00fang ch\u1ed1ng m\u00e1y bay \u0111\u1ec3 \u0111\u00e1p \u1ee9ng kh\u1ea3 n\u0103ng c\u1ee7a L\u1ef1c l\u01b0\u1ee3ng Kh\u00f4ng qu\u00e2n. "; break;
                        case 6: text += "\u0111\u01a1n v\u1ecb m\u01a1\u0301i: m\u1edf tay s\u00fang b\u1eafn t\u1ec9a. Sniper v\u00e0 ph\u1ea1m vi quy\u1ec1n l\u1ef1c t\u1ea5n c\u00f4ng cao s\u1ebd cho ph\u00e9p b\u1ea1n \u0111\u1eb7t n\u00f3 \u01a1\u0309 nhi\u00ea\u0300u vi\u0323 tri\u0301. "; break;
                        case 7: text += "\u0110\u01a1n v\u1ecb m\u1edbi: s\u00fang laser \u0111\u01b0\u1ee3c b\u1eadt. C\u00e1c kh\u1ea9u s\u00fang laser t\u00e2\u0301n qua \u00e1o gi\u00e1p c\u1ee7a \u0111\u1ed1i ph\u01b0\u01a1ng, g\u00e2y ch\u1ebft l\u00e0 r\u1ea5t t\u1ed1t. "; break;
                        case 8: text += "\u0111\u01a1n vi m\u01a1\u0301i:ICBM m\u1edf. S\u1ee9c m\u1ea1nh c\u1ee7a n\u00f3 t\u1ea5n c\u00f4ng v\u00e0 ph\u1ea1m vi r\u00e2\u0301t r\u00e2\u0301t l\u01a1\u0301n. "; break;
                    }
                    text += "\n";
                }
                break;
            case 20:
                text = Util.readTextResource("dialogues/dialogue_a_4_1.bmt");
                break;
            case 21:
                text = Util.readTextResource("dialogues/dialogue_a_4_2.bmt");
                break;
            case 22:
                text = Util.readTextResource("dialogues/dialogue_a_4_3.bmt");
                break;
            case 23:
                text = Util.readTextResource("dialogues/dialogue_b_4_1.bmt");
                break;
            case 24:
                text = Util.readTextResource("dialogues/dialogue_b_4_2.bmt");
                break;
            case 25:
                text = Util.readTextResource("dialogues/dialogue_b_4_3.bmt");
                break;
        }

        // Count pages from '\n' characters
        for(int i = 0; i < text.length(); i++)
        {
            // Only newline-terminated pages count, and any text after the last newline is not a
            // page.
            if(text.charAt(i) == '\n')
                pageCount++;
        }

        pageLines    = new String[pageCount];
        pageBodies   = new String[pageCount];
        speakers     = new String[pageCount];
        wrappedLines = new String[pageCount][];
        lineCounts   = new int[pageCount];

        // Parse each page: "[N](speaker)text\n"
        for(int k = 0; k < pageCount; k++)
        {
            // Each page is located by its own "[k]" marker rather than by position, up to the next
            // newline. The body and speaker are then cut from that line.
            if(k < pageLines.length)
                pageLines[k] = Util.extractBetween(text, new StringBuffer("[").append(k).append("]").toString(), "\n", 0);
            if(k < pageBodies.length)
                pageBodies[k] = Util.extractBetween(pageLines[k], ")", "", 0);
            if(k < speakers.length)
                speakers[k] = Util.extractBetween(pageLines[k], "(", ")", 0);
            if(k < wrappedLines.length)
                wrappedLines[k] = Util.wrapText(pageBodies[k], GameView.font, 182);
            if(k < lineCounts.length)
                lineCounts[k] = wrappedLines[k].length;
        }

        // Set initial portrait state from first page's speaker
        String sp = speakers[0];
        // speakers[0] is read unconditionally, so the text must contain at least one page. A
        // speaker other than the four names leaves the flags as they were, which is all false on a
        // fresh reader.
        if(sp.equals("me"))
        {
            showMe = true; showSoldier = false; showGirl = false;
        }
        else if(sp.equals("girl"))
        {
            showMe = false; showSoldier = false; showGirl = true;
        }
        else if(sp.equals("soldier"))
        {
            showMe = false; showSoldier = true; showGirl = false;
        }
        else if(sp.equals("empty"))
        {
            showMe = false; showSoldier = false; showGirl = false;
        }

        GameView.messageLog.addMessage("Text loaded");
        GameView.messageLog.addMessage(new StringBuffer("TotalPages : ").append(pageCount).toString());
    }

    private void clearText()
    {
        pageLines = null;
        pageBodies = null;
        speakers = null;
        wrappedLines = null;
    }

    private void clearImages()
    {
        images = null;
    }

    public final boolean isBlankPage()
    {
        // Dialogue 19 never counts as blank, so it is never auto-advanced and never swallows keys.
        // Neither does the end past the last page.
        if(dialogueId != 19 && pageIndex < pageCount)
        {
            // Each call on an empty-speaker page adds one tick, and any other page resets the
            // count. Ticks therefore build up only over consecutive blank-page calls, including
            // those made from handleKey.
            if(speakers[pageIndex].equals("empty"))
            {
                idleTicks++;
                return true;
            }
            idleTicks = 0;
        }
        return false;
    }

    // Auto-advances blank pages after 9 ticks
    public final void autoAdvance()
    {
        // Does not check the page itself; it relies on idleTicks being non-zero only after
        // blank-page calls. After nine isBlankPage calls on a blank page, the next call here moves
        // on and restarts the count.
        if(idleTicks >= 9)
        {
            idleTicks = 0;
            nextPage();
        }
    }

    public final void nextPage()
    {
        // Stepping past the last page skips the speaker checks, so the flags from the last page
        // remain and drawPortraits keeps showing that speaker. Unrecognised speaker names also
        // leave the flags unchanged.
        pageIndex++;
        if(pageIndex < pageCount)
        {
            String sp = speakers[pageIndex];
            if(sp.equals("me"))
            {
                showMe = true; showSoldier = false; showGirl = false;
            }
            else if(sp.equals("girl"))
            {
                showMe = false; showSoldier = false; showGirl = true;
            }
            else if(sp.equals("soldier"))
            {
                showMe = false; showSoldier = true; showGirl = false;
            }
            else if(sp.equals("empty"))
            {
                showMe = false; showSoldier = false; showGirl = false;
            }
        }
    }
}
