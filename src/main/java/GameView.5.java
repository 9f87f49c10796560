/*
 * Renders one frame from a shared int state array, with _gameState[0] choosing the layout: modes
 * 12 to 14 draw a scaled board of boxes, tiled images, sprites and text blocks; 15 draws the play
 * field with HUD, touch cursor and dialog; 19 draws the play field alone; 23 and 24 draw the play
 * field under a scrollable list dialog. Positions in the camera, box, tile and text arrays are
 * fixed point with 8 fractional bits, so each is shifted right by 8 before drawing, and
 * GameEngine.params[37] scales board sizes in 1/256 steps. Every mode ends with the text display
 * and option menu when _gameState[4] is 0, and any exception thrown while painting ends the frame
 * silently.
 */
import javax.microedition.lcdui.Graphics;

public class GameView implements Screen{

    private SnoopyRedBaron main;
    private GameEngine engine;
    private GameAssets assets;
    private OptionMenu menu;
    private TextItem display;
    private TextItem dialog;
    /**
     * Shared state read by paint: slot 0 is the mode, 10 and 11 the camera in fixed point, 128 to
     * 130 the box, tile and text counts, and 60 to 63 the dialog rectangle.
     */
    public int[] _gameState = new int[380];
    /**
     * Set to true by paint whenever a board mode has no boxes, tiles or texts to draw.
     */
    public static boolean paused = false;
    /**
     * Read by the drawSprites helper, not directly here.
     */
    private int[][][] _sprites;
    /**
     * Flat records of 8 ints: [1] fill color, [2..5] x, y, width, height in fixed point, [6]
     * border color or negative for none, [7] visible flag.
     */
    private int[] _boxes;
    /**
     * Flat records of 7 ints: [1] low 12 bits are the image, [2..3] fixed-point position, [4..5]
     * repeat counts minus one, [6] visible flag.
     */
    private int[] _tiles;
    /**
     * Flat records of 11 ints: [2] font, [3..6] fixed-point box, [7] alignment code, [8] line
     * count, [9] first index into _texts, [10] visible flag.
     */
    private int[] _textSpace;
    private String[] _texts;
    private Item[] _items;
    private short[][] _tables;
    /**
     * List rows for modes 23 and 24, up to 22 rows of three strings; _gameState[75] is the first
     * visible row.
     */
    private String[][] _entries = new String[22][3];
    /**
     * Shown after the "x" in the mode 24 header unless the first list row holds otherText[78].
     */
    private int _electedCounter = 0;
    public static boolean enabled = false;

    public void paint(Graphics g) {
        try {
        int dx = 0,dy = 0;

        switch (_gameState[0]) {
            case 12:
            case 13:
            case 14:
            {
                // nothing to draw: no boxes, no tiles, no texts
                if (_gameState[128]==0 && _gameState[129]==0 && _gameState[130]==0) {
                    paused = true;
                    break;
                }
                // Camera offset in whole pixels, subtracted from every box, tile and text position
                // below.
                dx = (_gameState[10]>>8);
                dy = (_gameState[11]>>8);
                if (_gameState[0] == 14) {
                    g.translate(0,0);
                    g.setColor(0xffffff);
                    g.setClip(dx,dy,250,320);
                    g.fillRect(dx,dy,250,320);
                    g.translate(0,0);
                } else {
                    int shift = 0;
                    g.translate(0,shift);
                    g.setColor(GameAssets.colors[_gameState[117]]);
                    g.setClip(0,0,240,320-shift);
                    g.fillRect(0,0,240,320-shift);
                }
                int unusedX = 0, unusedY = 0;
                int xshift, yshift;
                if (_gameState[0] == 14) {
                    // The board is 3712 units wide, plus a 128-unit margin. With params[37] at 16
                    // this gives 232 + 8 = 240, so xshift is 0 and the board fills the screen
                    // width.
                    int boardWidth = 3712*GameEngine.params[37]>>8;
                    xshift = (240-(boardWidth+(128*GameEngine.params[37]>>8)))/2;
                    g.translate(xshift,0);
                    int lineHeight = assets.getFontHeight(1)+2;
                    int lines = 0;
                    // line count of the first visible text
                    for (int i = 0; i<_gameState[130]; i++) {
                        if (_textSpace[i*11+10]!=0) {
                            lines += _textSpace[i*11+8];
                            break;
                        }
                    }
                    int margin = 128*GameEngine.params[37]>>8;
                    // Board height plus margin plus the text lines. With params[37] at 16, a
                    // margin of 8, a height of 160, and 3 lines of 14 pixels, yshift = 320 - 181 -
                    // 42 = 97, which is not negative, so no upward shift is applied.
                    yshift = 320-(margin+(2560*GameEngine.params[37]>>8)+15-2)-lines*lineHeight;
                    if (yshift < 0) g.translate(0,yshift);
                    else yshift = 0;
                } else {
                    // With params[37] at 24, xshift = (240 - 348)/2 = -54 and yshift = 320 - 360 =
                    // -40, so the content is centred horizontally and lifted 40 pixels.
                    xshift = (240-GameEngine.params[37]*29/2)/2;
                    g.translate(xshift,0);
                    yshift = 320-GameEngine.params[37]*15;
                    if (yshift < 0) g.translate(0,yshift);
                    else yshift = 0;
                }
                // The clip is given in translated coordinates, so -xshift and -yshift put its
                // corner back at the physical top-left of the screen.
                g.setClip(-xshift,-yshift,240,320+50);
                for (int i = 0; i<_gameState[128]; i++) {
                    if (_boxes[(i<<3)+7]!=0) {
                        // Each box is clipped to its own rectangle, widened 5 pixels to the left,
                        // and the wider clip is restored right after so later boxes are not cut.
                        g.setClip((_boxes[(i<<3)+2]>>8)-(dx+5),(_boxes[(i<<3)+3]>>8)-dy,(_boxes[(i<<3)+4]>>8)+5,(_boxes[(i<<3)+5]>>8));
                        g.setColor(_boxes[(i<<3)+1]);
                        g.fillRect((_boxes[(i<<3)+2]>>8)-(dx+5),(_boxes[(i<<3)+3]>>8)-dy,(_boxes[(i<<3)+4]>>8)+5,(_boxes[(i<<3)+5]>>8));
                        if (_boxes[(i<<3)+6]>=0) {
                            g.setColor(_boxes[(i<<3)+6]);
                            g.drawRect((_boxes[(i<<3)+2]>>8)-dx,(_boxes[(i<<3)+3]>>8)-dy,(_boxes[(i<<3)+4]>>8)-1,(_boxes[(i<<3)+5]>>8)-1);
                        }
                        g.setClip(0,0,240,320+50);
                    }
                }
                for (int i = 0; i<_gameState[129]; i++) {
                    if (_tiles[i*7+6]!=0) {
                        int image = _tiles[i*7+1]&0xFFF;
                        int x = (_tiles[i*7+2]>>8);
                        int y = (_tiles[i*7+3]>>8);
                        // Counts are stored minus one, so a tile with both counts at 0 draws a
                        // single image, and 1 and 2 give a 2 by 3 grid stepped by the sprite size.
                        for (int rx = 0; rx<_tiles[i*7+4]+1; rx++)
                            for (int ry=0; ry<_tiles[i*7+5]+1; ry++) {
                                GameAssets.drawSprite(g,image,x+rx*
                                assets.getSpriteWidth(image)-dx,y+ry*
                                assets.getSpriteHeight(image)-dy);
                            }
                    }
                }
                drawSprites(g);
                if (_gameState[0] == 14) {
                    // grey frame around the board
                    g.setColor(0xffffff);
                    g.setClip(-xshift,0,250,320+50);
                    g.setColor(0x999999);
                    int topX = (0*GameEngine.params[37]>>8)-dx;
                    int leftX = (0*GameEngine.params[37]>>8)-dx;
                    int rightX = (3712*GameEngine.params[37]>>8)-dx-1;
                    int bottomX = (0*GameEngine.params[37]>>8)-dx;
                    int frameX = (128*GameEngine.params[37]>>8)-dx;
                    int topY = (0*GameEngine.params[37]>>8)-dy;
                    int leftY = (0*GameEngine.params[37]>>8)-dy;
                    int rightY = (0*GameEngine.params[37]>>8)-dy;
                    int bottomY = (2688*GameEngine.params[37]>>8)-dy;
                    int frameY = (128*GameEngine.params[37]>>8)-dy;
                    int topW = (4096*GameEngine.params[37]>>8)-0;
                    int leftW = 128*GameEngine.params[37]>>8;
                    int rightW = (128*GameEngine.params[37]>>8)-0+1;
                    int bottomW = (4096*GameEngine.params[37]>>8)-0;
                    int frameW = (3584*GameEngine.params[37]>>8)-1;
                    int topH = 128*GameEngine.params[37]>>8;
                    int leftH = 2816*GameEngine.params[37]>>8;
                    int rightH = 2816*GameEngine.params[37]>>8;
                    int bottomH = 320-bottomY-yshift-0;
                    int frameH = (2560*GameEngine.params[37]>>8)-1;
                    // When the board is wider than the screen, delta moves the left pieces right,
                    // the right piece left and narrows the black frame on both sides so the frame
                    // stays 3 pixels inside the screen. With a margin of 8 and xshift -10, delta
                    // is -8 + 3 + 10 = 5.
                    if (xshift < -(128*GameEngine.params[37]>>8)+3) {
                        int delta = -(128*GameEngine.params[37]>>8)+3-xshift;
                        topX += delta;
                        leftX += delta;
                        rightX -= delta;
                        bottomX += delta;
                        frameX += delta;
                        frameW -= delta<<1;
                    }
                    // Likewise, when the top bar would end less than 3 pixels from the screen top,
                    // it and the frame are pushed down and the frame is shortened by the same
                    // amount.
                    if (topY+yshift+0+topH < 3) {
                        int delta = 3-(topY+yshift+0+topH);
                        topY += delta;
                        frameY += delta;
                        frameH -= delta;
                    }
                    int padX = 0;
                    int padY = 0;
                    g.fillRect(topX,topY,topW,topH);
                    g.fillRect(leftX,leftY,leftW,leftH);
                    g.fillRect(rightX,rightY,rightW,rightH);
                    g.fillRect(bottomX,bottomY,bottomW,bottomH);
                    g.setColor(0x00);
                    g.drawRect(frameX,frameY,frameW,frameH);
                }
                // Mode 13 shows two numbers only when the current item's data[7] is 1: the whole
                // part of _gameState[127] at the top left, and params[110 + params[43]] at the
                // right. That second number sits low unless params[46] is 2.
                if (_gameState[0]==13 && _items[_gameState[271]].data[7]==1) {
                    int index = _gameState[271];
                    short[] pack = _items[index].data;
                    int y = 3328*GameEngine.params[37]>>8;
                    String s = Integer.toString(GameEngine.params[110+GameEngine.params[43]]);
                    if (GameEngine.params[46] == 2) {
                        y = 512*GameEngine.params[37]>>8;
                    }
                    int shift = 0;
                    g.translate(0,-shift);
                    GameAssets.drawText(g,2,Integer.toString(_gameState[127]>>8),128*GameEngine.params[37]>>8,128*GameEngine.params[37]>>8,20);
                    g.translate(0,shift);
                    GameAssets.drawText(g,2,s,(3840*GameEngine.params[37]>>8)+0,y-dy,24);
                }
                // Undoes the mode 14 horizontal centring before the text blocks, so their x
                // positions are taken unshifted.
                if (_gameState[0]==14) g.translate(-xshift,0);
                for (int i = 0; i<_gameState[130]; i++) {
                    if (_textSpace[i*11+10]!=0) {
                        int color = _textSpace[i*11+1];
                        int x = (_textSpace[i*11+3]>>8)-dx;
                        int y = (_textSpace[i*11+4]>>8)-dy;
                        int width = (_textSpace[i*11+5])>>8, height = (_textSpace[i*11+6]>>8);
                        int fontNumber = _textSpace[i*11+2];
                        // A block's lines are the consecutive _texts entries starting at index
                        // [9], and [8] of them are used.
                        String pack[] = new String[_textSpace[i*11+8]];
                        int k = 0;
                        for (int j1=_textSpace[i*11+9];j1<_textSpace[i*11+9]+pack.length;j1++) {
                            pack[k++] = _texts[j1];
                        }
                        int line = 0;
                        int l = assets.getFontHeight(fontNumber)+2;
                        int anchor;
                        // Alignment code 0 maps to anchor 17, code 5 to anchor 24, and any other
                        // code to anchor 20.
                        if (_textSpace[i*11+7] == 0) anchor = 17;
                        else if (_textSpace[i*11+7] == 5) anchor = 24;
                        else anchor = 20;
                        // Lines stop at whichever comes first, the end of the block's lines or its
                        // height. With a height of 30 and a line step of 12, at most 3 lines are
                        // drawn, at offsets 0, 12 and 24.
                        for (int ry = 0; ry <= height; ry+=l) {
                            GameAssets.drawText(g,fontNumber,pack[line++],x,y+ry,anchor);
                            if (line>=pack.length) break;
                        }
                    }
                }
                if (_gameState[0]==14) {
                    g.translate(0,0);
                    g.translate(0,0);
                } else {
                    // Restores the origin shifted by xshift for modes 12 and 13, and the yshift
                    // check below restores the upward shift, so the overlays at the end draw in
                    // screen coordinates.
                    g.translate(-xshift,0);
                    g.translate(0,-0);
                }
                if (yshift < 0) {
                    g.translate(0,-yshift);
                }
                break;
            }
            case 15:
            {
                g.setColor(GameAssets.colors[_gameState[116]]);
                g.setClip(0,0,240,320);
                g.fillRect(0,0,240,320);
                int dxo = (_gameState[10]>>8);
                int dyo = (_gameState[11]>>8);
                int shift=0;
                drawStripes(g);
                drawSprites(g);
                drawTiles(g);
                drawTrack(g);
                drawHud(g);
                // draw multi touch cursor
                if(_gameState[109]>=0) {
                    int mw = assets.getSpriteWidth(449);
                    int mx = (240-mw)/2;
                    int my = _gameState[109]-assets.getSpriteHeight(449)/2;
                    if(_gameState[110]>=7)
                        GameAssets.drawSprite(g,449, mx, my);
                    else
                        GameAssets.drawSprite(g,449+_gameState[110], mx, my);
                }

                if(dialog!=null)
                    dialog.paint(g);
                break;
            }
            case 19:
            {
                g.setColor(GameAssets.colors[_gameState[116]]);
                g.setClip(0,0,240,320);
                g.fillRect(0,0,240,320);
                drawStripes(g);
                drawSprites(g);
                drawTiles(g);
                drawTrack(g);
                break;
            }
            case 23:
            {
            	g.setColor(GameAssets.colors[_gameState[116]]);
            	g.setClip(0,0,240,320);
            	g.fillRect(0,0,240,320);
            	drawStripes(g);
            	drawSprites(g);
            	drawTiles(g);
            	drawTrack(g);
            	// The list dialog is drawn only while _gameState[1] is non-zero; the play field
            	// beneath is always drawn.
            	if(_gameState[1]!=0){
            		//paint dialog
            		GameAssets.drawBox(g,9, _gameState[60], _gameState[61], _gameState[62], _gameState[63]);

            		int x = _gameState[60]+10, y = _gameState[61]+10;
            		y += assets.getFontHeight(2)/2;
            		GameAssets.drawText(g,2,GameAssets.otherText[13],x,y,6);

            		int iconX = _gameState[60]+_gameState[62]-10;
            		iconX-=assets.getSpriteWidth(18);
            		int iconY = y-assets.getSpriteHeight(18)/2;
            		GameAssets.drawSprite(g,18,iconX,iconY);
            		// Five copies of icon 18, each 4 pixels further left, are stacked from the
            		// dialog's right edge.
            		iconX-=4;
            		GameAssets.drawSprite(g,18,iconX,iconY);
            		iconX-=4;
            		GameAssets.drawSprite(g,18,iconX,iconY);
            		iconX-=4;
            		GameAssets.drawSprite(g,18,iconX,iconY);
            		iconX-=4;
            		GameAssets.drawSprite(g,18,iconX,iconY);

            		x = _gameState[60]+10;
            		int listY = _gameState[61]+15;
            		listY += assets.getFontHeight(2);
            		int listW = _gameState[62]-20;
            		int rows = _gameState[100];
            		GameAssets.drawBox(g,6,x,listY,listW,rows*(4+assets.getFontHeight(1))+4);
            		listY+=2;
            		// _gameState[100] rows are shown, starting at row _gameState[75], each 4
            		// pixels plus one font-1 line high, with a separator under every row but the
            		// last.
            		for(int i=0;i<_gameState[100];i++){
            			int rowY = listY+(2+assets.getFontHeight(1)/2);
            			GameAssets.drawText(g,0,_entries[i+_gameState[75]][0],_gameState[60]+10+4,rowY,6);
            			GameAssets.drawText(g,0,_entries[i+_gameState[75]][1],_gameState[60]+15+4+_gameState[124],rowY,6);
            			GameAssets.drawText(g,1,_entries[i+_gameState[75]][2],_gameState[60]+_gameState[62]-10-4,rowY,10);
            			listY = rowY+(2+assets.getFontHeight(1)/2);
            			if(i<_gameState[100]-1){
        	        		g.setColor(13290186);
        	        		g.drawLine(_gameState[60]+10+2,listY,_gameState[60]+_gameState[62]-10-2,listY);
            			}
            		}

            		// The scrollbar appears only when some rows are hidden, which also keeps the
            		// divisor non-zero. With 10 rows, 4 shown and the first at 3, the position is
            		// 100*3/6 = 50.
            		if(_gameState[100] != _gameState[99])
            			GameAssets.drawScrollbar(g,
            				240-_gameState[60]/2,
            				_gameState[61],
            				_gameState[63],
            				100*_gameState[75]/(_gameState[99]-_gameState[100]));

            		{
            		// show the number of heli...
	            		int countX = 240-engine.assets.getSpriteWidth(18)-5;
	            		// Centres the icon, a 5-pixel gap and the "x" count as one group in the
	            		// width left of a 5-pixel right margin, half-way down the space above the
	            		// dialog.
	            		countX = (countX-engine.assets.stringWidth2(_gameState[106],"x"+GameEngine.params[41]))/2;
	            		int countY = _gameState[61]/2;
	            		GameAssets.drawSprite(g,18,countX,countY-engine.assets.getSpriteHeight(18)/2);
	            		countX+=engine.assets.getSpriteWidth(18)+5;
	            		GameAssets.drawText(g,_gameState[106],"x"+GameEngine.params[41],countX,countY,6);
             		}
            	}
            	break;
            }
            case 24:
            {
            	g.setColor(GameAssets.colors[_gameState[116]]);
            	g.setClip(0,0,240,320);
            	g.fillRect(0,0,240,320);
            	drawStripes(g);
            	drawSprites(g);
            	drawTiles(g);
            	drawTrack(g);
            	if(_gameState[1]!=0){
            		//paint dialog
            		GameAssets.drawBox(g,9, _gameState[60], _gameState[61], _gameState[62], _gameState[63]);

            		int x = _gameState[60]+10, y = _gameState[61]+10;
            		y += assets.getFontHeight(2)/2;
            		GameAssets.drawText(g,2,GameAssets.otherText[37],x,y+0,6);

             		// The count is placed 5 pixels right of the header text, measured in font 2.
             		x += 5 + assets.stringWidth2(2, GameAssets.otherText[37]);
             		//draw the survivors...

             		if(GameAssets.otherText[78].equals(_entries[0][0])){
            			GameAssets.drawText(g,1,"x0",x,y,6);
             		}else{
             			GameAssets.drawText(g,1,"x"+_electedCounter,x,y,6);
             		}

            		int iconX = _gameState[60]+_gameState[62]-10;
            		iconX-=assets.getSpriteWidth(408);
            		GameAssets.drawSprite(g,408,iconX,y-assets.getSpriteHeight(408)/2+0);

            		x = _gameState[60]+10;
            		int listY = y+(assets.getFontHeight(2)/2+5);
            		int listW = _gameState[62]-20;
            		int rows = _gameState[100];
            		GameAssets.drawBox(g,6,x,listY,listW,rows*(4+assets.getFontHeight(1))+4);
            		listY+=2;
            		for(int i=0;i<_gameState[100];i++){
            			int rowY = listY+(2+assets.getFontHeight(1)/2);
            			GameAssets.drawText(g,0,_entries[i+_gameState[75]][0],_gameState[60]+10+6,rowY,6);
            			GameAssets.drawText(g,1,_entries[i+_gameState[75]][1],_gameState[60]+_gameState[62]-10-6,rowY,10);
            			listY = rowY+(2+assets.getFontHeight(1)/2);
            			if(i<_gameState[100]-1){
        	        		g.setColor(13290186);
        	        		g.drawLine(_gameState[60]+10+2,listY,_gameState[60]+_gameState[62]-10-2,listY);
            			}
            		}

            		if(_gameState[100] != _gameState[99])
            			GameAssets.drawScrollbar(g,
            				240-_gameState[60]/2,
            				_gameState[61],
            				_gameState[63],
            				100*_gameState[75]/(_gameState[99]-_gameState[100]));

            		{ // show the number of heli...
	            		int countX = 240-engine.assets.getSpriteWidth(18)-5;
	            		countX = (countX-engine.assets.stringWidth2(_gameState[106],"x"+GameEngine.params[41]))/2;
	            		int countY = _gameState[61]/2;
	            		GameAssets.drawSprite(g,18,countX,countY-engine.assets.getSpriteHeight(18)/2);
	            		countX+=engine.assets.getSpriteWidth(18)+5;
	            		GameAssets.drawText(g,_gameState[106],"x"+GameEngine.params[41],countX,countY,6);
             		}
            	}
            	break;
            }
            default:
                break;
        }
        // Runs after every mode, including unknown ones, so the text display and menu stay on top
        // of whatever was drawn.
        if (_gameState[4] == 0) {
            if (display != null) {
                display.paint(g);
            }
            if (menu != null) {
                menu.paint(g);
            }
        }
        } catch (Exception e) {

        }
	}
}
