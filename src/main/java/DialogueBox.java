/*
 * Turns a dialogue script into pages and shows them one page at a time, with the speaker's
 * portrait. Each page is a line of the form "[n](speaker)body" ended by '\n'. The constructors
 * store their arguments, reset the paging state and then call loadText. loadText reads or builds
 * the script, splits it into pages and wraps each body into lines. The owner then passes key codes
 * to handleKey and calls drawText and drawPortraits each frame. On "empty" pages, repeated
 * isEmptyPage calls count idle ticks, and autoAdvance moves on once enough have passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogueBox {

    /**
     * Picks the script in loadText; 19 is the script built in code, and isEmptyPage never treats
     * it as empty.
     */
    private byte dialogueId;
    private String text;
    /**
     * Raw text of each page, taken from after the "[i]" marker up to the newline.
     */
    private String pageLines[];
    private String pageBodies[];
    /**
     * Speaker tag of each page, read between '(' and ')'; only "me", "girl", "soldier" and "empty"
     * change the portraits.
     */
    private String speakers[];
    /**
     * Wrapped lines of each page body at 182 pixels wide; lineCounts holds the length of each row.
     */
    private String wrappedLines[][];
    private int lineCounts[];
    /**
     * How many wrapped lines fit at once; scrollOffset moves through a long page in steps of this
     * size.
     */
    private int linesPerPage;
    private int scrollOffset;
    private Image images[];
    /**
     * At most one of these three flags is set after a known speaker; an unknown speaker leaves the
     * flags as they were.
     */
    private boolean meVisible;
    private boolean soldierVisible;
    private boolean girlVisible;
    /**
     * Number of '\n' characters in the script, so a script without a final newline loses its last
     * page.
     */
    private int pageCount;
    /**
     * Runs from 0 up to pageCount; pageCount itself means the dialogue is over.
     */
    private int pageIndex;
    /**
     * Counts consecutive isEmptyPage calls that found an "empty" page; autoAdvance acts once this
     * reaches 9.
     */
    private int idleTicks;
    private int rank;
    private int unitType;
    private boolean showCongrats;

    DialogueBox(byte dialogueId, Image images[]) {
        rank = 0;
        unitType = 0;
        this.dialogueId = dialogueId;
        this.images = images;
       // resetState runs before loadText, because loadText adds newline counts onto pageCount and
       // the wrapping depends on fontHeight.
       resetState();
        loadText();
    }

    /**
     * Always loads dialogue 19, whose text is built here instead of read from a file; the
     * dialogueId argument is not used. rank is read only when showCongrats is true.
     */
    DialogueBox( byte dialogueId, Image images[],int rank,int unitType,boolean showCongrats){
	this.dialogueId = 19;
	this.images = images;
	this.rank = rank;
	this.unitType = unitType;
	this.showCongrats = showCongrats;
	resetState();
	loadText();
   }
   

    private void resetState() {
        pageCount = 0;
        pageIndex = 0;
        scrollOffset = 0;
        // Integer division over a 60-pixel text band, so a fontHeight of 16 gives 3 lines and the
        // remaining 12 pixels stay unused.
        linesPerPage = 60 / GameView.fontHeight;
        idleTicks = 0;
    }

    /**
     * Returns false only when a confirm key moves past the last page, which tells the caller to
     * close the box. While an "empty" page is showing, every key returns true and nothing moves.
     * Keys other than -6, -5 and '5' also return true and change nothing.
     */
    public final boolean handleKey(int keyCode) {
        if(!isEmptyPage()) {
            switch(keyCode) {
            default:
                return true;

            case -6: 
            case -5: 
            case 53: // '5'
                if(pageIndex < pageCount) {
                    // With 7 lines and linesPerPage 3, presses move the offset 0 to 3 to 6. At
                    // offset 6, 6+3 is not below 7, so the next press turns the page.
                    if(scrollOffset + linesPerPage < lineCounts[pageIndex]) {
                        scrollOffset += linesPerPage;
                        return true;
                    }
                    nextPage();
                    // Each new page starts at its first line.
                    scrollOffset = 0;
                    if(pageIndex < pageCount)
                        return true;
                    else
                        return false;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    public final void drawText(Graphics g) {
        // Draws nothing once pageIndex has reached pageCount.
        if(pageIndex < pageCount && pageIndex >= 0) {
            // A page shorter than the window is drawn from its first line, whatever scrollOffset
            // holds.
            if(lineCounts[pageIndex] < linesPerPage) {
                for(int i = 0; i < lineCounts[pageIndex]; i++)
                    GraphicsUtil.drawString(g, wrappedLines[pageIndex][i], 20, 243 + i * GameView.fontHeight, 0xffff, 20);

            } else {
                // Draws at most linesPerPage lines from scrollOffset, stops at the page end, and
                // shifts rows up so the first shown line sits at y 243.
                for(int j = scrollOffset; j < scrollOffset + linesPerPage && j < lineCounts[pageIndex]; j++)
                    GraphicsUtil.drawString(g, wrappedLines[pageIndex][j], 20, 243 + (j - scrollOffset) * GameView.fontHeight, 0xffff, 20);

            }
        }
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so "me" stands in the bottom-right corner.
     * The soldier and girl images share the bottom-left corner.
     */
    public final void drawPortraits(Graphics g) {
        if(meVisible)
            GraphicsUtil.drawImage(g, images[0], 240, 320, 40);
        if(soldierVisible)
            GraphicsUtil.drawImage(g, images[1], 0, 320, 36);
        if(girlVisible)
            GraphicsUtil.drawImage(g, images[2], 0, 320, 36);
    }

    /**
     * Ids 0 to 3 and 5 to 7 read dialogue_a_<id>. Ids 10 to 13 and 15 to 17 read
     * dialogue_b_<id-10>, so 12 reads dialogue_b_2.bmt. Ids 18 and 20 to 25 read fixed files, and
     * 19 builds its text in code. Any other id, or 19 with unitType 0, leaves text null, so callers
     * must stay within these ids.
     */
    private void loadText() {
        GameView.messageLog.addMessage("Loading Text...");
        int i;
        switch(dialogueId) {
        case 20:
            text = Util.readTextResource("dialogues/dialogue_a_4_1.bmt");
            break;
        case 21:
            text = Util.readTextResource("dialogues/dialogue_a_4_2.bmt");
            break;
        case 22:
            text = Util.readTextResource("dialogues/dialogue_a_4_3.bmt");
            break;
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
        case 17:
            // dialogueId - 10 is int arithmetic, so id 15 appends 5.
            text = Util.readTextResource((new StringBuffer("dialogues/dialogue_b_")).append(dialogueId - 10).append(".bmt").toString());
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
            text = Util.readTextResource((new StringBuffer("dialogues/dialogue_a_")).append(dialogueId).append(".bmt").toString());
            break;

        case 18:
            text = Util.readTextResource("dialogues/dialogue_over.bmt");
            break;
        case 19:
            // The text starts with page marker 0 and speaker "girl". A rank of 1 to 9 adds one
            // message, then a unit type of 1 to 8 adds a unit description; type 4 adds text only
            // when GameState.clearedSlotCount is 0. The closing newline ends the one page.
            if(unitType!=0){
                // The "[0]" marker lets the page split below find page 0.
                text = "[0](girl)";
	             if(showCongrats){
                 	switch(rank) {
                 	case 1:
                 		text = (new StringBuffer(String.valueOf(text))).append("Xin ch\u00FAc m\u1EEBng. Có th\u1EC3 ch\u1EC9 huy 15, và ba lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	case 2:
                 		text = (new StringBuffer(String.valueOf(text))).append("Chúc m\u1EEBng b\u1EA1n. Có th\u1EC3 ch\u1EC9 huy dân s\u1ED1 20, và ba lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	case 3:
                 		text = (new StringBuffer(String.valueOf(text))).append("Chúc m\u1EEBng b\u1EA1n có th\u1EC3 ch\u1EC9 huy dân s\u1ED1 35, và b\u1ED1n lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	case 4:
                 		text = (new StringBuffer(String.valueOf(text))).append("Chúc m\u1EEBng. Có th\u1EC3 ch\u1EC9 huy dân s\u1ED1 50, và b\u1ED1n lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	case 5:
                 		text = (new StringBuffer(String.valueOf(text))).append("Có th\u1EC3 ch\u1EC9 huy dân s\u1ED1 70, và b\u1ED1n lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	case 6:
                 		text = (new StringBuffer(String.valueOf(text))).append("Chúc m\u1EEBng b\u1EA1n có th\u1EC3 ch\u1EC9 huy dân s\u1ED1 90, và n\u0103m lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	case 7:
                 		text = (new StringBuffer(String.valueOf(text))).append("Chúc m\u1EEBng b\u1EA1n có th\u1EC3 ch\u1EC9 huy dân s\u1ED1 115, và n\u0103m lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	case 8:
                 		text = (new StringBuffer(String.valueOf(text))).append("Chúc m\u1EEBng b\u1EA1n. Có th\u1EC3 ch\u1EC9 huy dân s\u1ED1 140, và n\u0103m lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	case 9:
                 		text = (new StringBuffer(String.valueOf(text))).append("Xin ch\u00FAc m\u1EEBng b\u1EA1n. Có th\u1EC3 ch\u1EC9 huy dân s\u1ED1 170, và sáu lo\u1EA1i l\u1EF1c l\u01B0\u1EE3ng.").toString();
                 		break;
                 	}
	             }

	             switch(unitType) {
	             	case 1:
	             		text = (new StringBuffer(String.valueOf(text))).append("\u0110\u01A1n v\u1ECB m\u1EDBi: S\u00FAng l\u00E0m cho\u00E1ng").toString();
	             		break;
	
	             	case 3:
	             		text = (new StringBuffer(String.valueOf(text))).append("\u0110\u01A1n v\u1ECB m\u1EDBi: Th\u1EE7y qu\u00E2n l\u1EE5c chi\u1EBFn. Th\u1EE7y qu\u00E2n l\u1EE5c chi\u1EBFn c\u00F3 th\u1EC3 c\u00F3 hi\u1EC7u qu\u1EA3 \u0111\u1EC3 l\u00E0m gi\u1EA3m t\u1ED1c \u0111\u1ED9 di chuy\u1EC3n c\u1EE7a \u0111\u1ED1i ph\u01B0\u01A1ng.").toString();
	             		break;
			 case 4:
				 if(GameState.clearedSlotCount == 0)
				 {
					 text  = (new StringBuffer(String.valueOf(text))).append("\u0110\u01A1n v\u1ECB m\u1edbi: xe t\u00ean l\u1eeda. Xe t\u00ean l\u1eeda l\u00e0 m\u1ed9t \u0111\u01a1n v\u1ecb \u0111\u00e1nh gi\u00e1 cao hi\u1ec7u qu\u1ea3 v\u00e0 chi ph\u00ed.").toString();
				 }
				 break;
				 case 2:
					 text = (new StringBuffer(String.valueOf(text))).append("\u0110\u01A1n v\u1ECB m\u1EDBi: xe t\u0103ng. C\u00E1c xe t\u0103ng c\u00F3 th\u1EC3 \u0111\u01B0\u1EE3c \u0111\u00E1nh gi\u00E1 cao hi\u1EC7u qu\u1EA3 ch\u1ED1ng l\u1EA1i c\u00E1c k\u1EBB th\u00F9 tr\u00EAn m\u1EB7t \u0111\u1EA5t.").toString();
					 break;				 

				 case 5:
					 text =(new StringBuffer(String.valueOf(text))).append("\u0110\u01A1n v\u1ECB m\u1EDBi: s\u00FAng \u0111\u00E1nh tr\u00EAn kh\u00F4ng").toString();
					 break;
	             	case 6:
	             		text = (new StringBuffer(String.valueOf(text))).append("\u0110\u01A1n v\u1ECB m\u1EDBi: b\u1EAFn t\u1EC9a v\u1EDBi ph\u1EA1m vi t\u1EA5n c\u00F4ng cao").toString();
	             		break;
	             	case 7:
	             		text = (new StringBuffer(String.valueOf(text))).append("\u0110\u01A1n v\u1ECB m\u1EDBi: s\u00FAng laser. C\u00E1c kh\u1EA9u s\u00FAng laser ph\u00E1 h\u1EE7y \u00E1o gi\u00E1p c\u1EE7a \u0111\u1ED1i ph\u01B0\u01A1ng, s\u00E1t th\u01B0\u01A1ng r\u1EA5t t\u1ED1t.").toString();
	             		break;
	             	case 8:
	             		text = (new StringBuffer(String.valueOf(text))).append("\u0110v\u1ECB m\u1EDBi: ICBM. S\u1EE9c m\u1EA1nh c\u1EE7a n\u00F3 t\u1EA5n c\u00F4ng v\u00E0 ph\u1EA1m vi ch\u1EC9 c\u00F3 th\u1EC3 \u0111\u01B0\u1EE3c m\u00F4 t\u1EA3 nh\u01B0 l\u00E0 kh\u1EE7ng b\u1ED1.").toString();
	             		break;
	             }
	             // Without this newline pageCount would stay 0 and no page would be built.
	             text = (new StringBuffer(String.valueOf(text))).append("\n").toString();
             }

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
        // One page per newline, counted from the pageCount of 0 set by resetState.
        for(i = 0; i < text.length(); i++)
            if(text.charAt(i) == '\n')
                pageCount++;

        pageLines = new String[pageCount];
        pageBodies = new String[pageCount];
        speakers = new String[pageCount];
        wrappedLines = new String[pageCount][];
        lineCounts = new int[pageCount];
        for(i = 0; i < pageCount; i++) {
            if(i < pageLines.length)
                pageLines[i] = Util.extractBetween(text, (new StringBuffer("[")).append(i).append("]").toString(), "\n", 0);
            
            String line=pageLines[i];
            if(i < pageBodies.length)
                pageBodies[i] = Util.extractBetween(line, ")", "",0);
            
            if(i < this.speakers.length) {
               this.speakers[i] = Util.extractBetween(line, "(", ")",0);
            }
            
            if(i < this.wrappedLines.length) {
                this.wrappedLines[i] = Util.wrapText(pageBodies[i], GameView.font, 182);
            }
            
            if(i < this.lineCounts.length) {
                // This count bounds both scrolling in handleKey and drawing in drawText.
                this.lineCounts[i] = this.wrappedLines[i].length;
            }
        }

       // Sets the portrait for page 0; nextPage does the same for each later page.
       String speaker=speakers[0];
        if(speaker.equals("me")) {
            meVisible = true;
            soldierVisible = false;
            girlVisible = false;
        } else if(speaker.equals("girl")) {
            meVisible = false;
            soldierVisible = false;
            girlVisible = true;
        } else if(speaker.equals("soldier")) {
            meVisible = false;
            soldierVisible = true;
            girlVisible = false;
        } else if(speaker.equals("empty")) {
            meVisible = false;
            soldierVisible = false;
            girlVisible = false;
        }
        GameView.messageLog.addMessage("Text loaded");
        
        GameView.messageLog.addMessage((new StringBuffer("TotalPages : ")).append(pageCount).toString());
    }

    /**
     * lineCounts is kept, but the other arrays are dropped, so the box must not be drawn or
     * advanced after this.
     */
    public final void release() {
        pageLines = null;
        pageBodies = null;
        speakers = null;
        wrappedLines = null;
        images = null;
    }

    
    /**
     * Dialogue 19 never counts as empty, and neither does the end past the last page.
     */
    public final boolean isEmptyPage() {
        // Has a side effect: each call on an "empty" page adds an idle tick, and a call on any
        // other page resets the count to 0.
        if(dialogueId != 19 && pageIndex < pageCount)
            if(speakers[pageIndex].equals("empty")) {
                idleTicks++;
                return true;
            } else {
                idleTicks = 0;
                return false;
            }
        else
            return false;
    }

    public final void autoAdvance() {
        // The box moves on after nine calls on an empty page, at one call per loop this is about
        // nine frames. The tick count restarts on the new page.
        if(idleTicks >= 9) {
            idleTicks = 0;
            nextPage();
        }
    }

    private void nextPage() {
        // May reach pageCount, which ends the dialogue; the portraits then stay as they were.
        pageIndex++;
        if(pageIndex < pageCount) {
            String speaker = speakers[pageIndex];
            if(speaker.equals("me")) {
                meVisible = true;
                soldierVisible = false;
                girlVisible = false;
            } else
            if(speaker.equals("girl")) {
                meVisible = false;
                soldierVisible = false;
                girlVisible = true;
            } else
            if(speaker.equals("soldier")) {
                meVisible = false;
                soldierVisible = true;
                girlVisible = false;
            } else
            if(speaker.equals("empty")) {
                meVisible = false;
                soldierVisible = false;
                girlVisible = false;
            }
        }
    }


}
