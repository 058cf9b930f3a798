/*
 * Replaces one picture with another tile by tile in random order. reset sets tile size and tiles
 * per step from the size mode, copies nextImage into an off-screen buffer and lists every whole
 * tile. Each start call then copies up to tilesPerStep random pending tiles from currentImage onto
 * the buffer and sets finished once none remain, and paint draws the buffer. configure changes the
 * size only for the next reset, and end drops all images.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileRevealEffect extends Transition {

    /* 0 = small, 1 = medium, 2 = big */
    private int sizeMode = 1;

    private Image buffer;

    private TranslatedGraphics bufferCanvas;

    private Vector pendingTiles;

    private int tileSize;

    private int tilesPerStep;

    private Random random;

    private int tileX;

    private int tileY;

    private int pickIndex;

    private String currentTile;

    public final void reset() {
        super.reset();
        // Example: medium mode, the default, uses 24-pixel tiles, 12 per step; configure only ever
        // sets modes 0 to 2.
        switch (this.sizeMode) {
            case 0: {
                this.tileSize = 10;
                this.tilesPerStep = 25;
                break;
            }
            case 1: {
                this.tileSize = 24;
                this.tilesPerStep = 12;
                break;
            }
            case 2: {
                this.tileSize = 30;
                this.tilesPerStep = 6;
                break;
            }
        }
        // The buffer takes nextImage's size, which fixes the tile grid.
        this.buffer = Image.createImage( super.nextImage.getWidth(), super.nextImage.getHeight() );
        (this.bufferCanvas = new TranslatedGraphics( this.buffer.getGraphics() )).drawRegion( super.nextImage, 0, 0, super.nextImage.getWidth(), super.nextImage.getHeight(), Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT );
        this.pendingTiles = new Vector();
        fillTiles();
        this.random = new Random();
    }

    private void fillTiles() {
        // Only whole tiles are listed: a 240x320 buffer with 24-pixel tiles gives 10 columns and
        // 13 rows, and the 8-pixel strip at the bottom is never copied.
        for (int i = 0; i < this.buffer.getWidth() / this.tileSize; i++)
            for (int j = 0; j < this.buffer.getHeight() / this.tileSize; j++)
                pendingTiles.addElement( new String( i + "-" + j ) );
    }

    public final void start() {
        if (!finished) {
            // The last step draws fewer tiles when fewer remain.
            for (int i = 0; i < this.tilesPerStep; i++)
                if (!this.pendingTiles.isEmpty()) {
            /* picks a random pending tile and draws it from the current image */
                    this.pickIndex = this.random.nextInt( this.pendingTiles.size() );
                    this.currentTile = (String) this.pendingTiles.elementAt( pickIndex );

                    // Removing the picked tile makes each tile drawn exactly once.
                    this.pendingTiles.removeElementAt( pickIndex );

                    this.tileX = Integer.parseInt( this.currentTile.substring( 0, currentTile.indexOf( "-" ) ) );
                    this.tileY = Integer.parseInt( this.currentTile.substring( this.currentTile.indexOf( "-" ) + 1, this.currentTile.length() ) );

                    this.bufferCanvas.drawRegion( this.currentImage, tileX * this.tileSize, this.tileY * this.tileSize, this.tileSize, this.tileSize, Sprite.TRANS_NONE, this.tileX * this.tileSize, this.tileY * this.tileSize, Graphics.TOP | Graphics.LEFT );
                }
        }
        // Checked after every step, so the transition finishes on the step that copies the last
        // tile; an image smaller than one tile has no tiles and finishes on the first call.
        super.finished = this.pendingTiles.isEmpty();
    }

    public final void paint( Graphics graphics ) {
        graphics.drawImage( this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
    }

    public final void configure( String info ) {
        super.configure( info );
        // Unrecognised info keeps the previous mode.
        if ("small".equals( info )) {
            this.sizeMode = 0;
        } else if ("medium".equals( info )) {
            this.sizeMode = 1;
        } else if ("big".equals( info )) {
            this.sizeMode = 2;
        }
    }

    public final void stop() {
    }

    /**
     * After this, reset fails until a new nextImage is set, since it reads nextImage's size.
     */
    public final void end() {
        this.pendingTiles.removeAllElements();
        this.pendingTiles = null;
        this.currentTile = null;
        this.bufferCanvas = null;
        this.buffer = null;
        this.currentImage = null;
        super.nextImage = null;
    }
}
