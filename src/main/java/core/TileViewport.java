/*
 * Draws a tiled map through an off-screen buffer that wraps at its edges and is two tiles larger
 * than the screen in each axis, capped at the map size. loadViewport reads the map header and the
 * compacted tile codes, and the constructor loads the tileset and sizes the buffer. Each Draw
 * either rebuilds the whole buffer after a large jump, or steps m_scroll_x and m_scroll_y one
 * pixel at a time toward the request while IncrementalScroll repaints slices of the incoming
 * column or row. UpdateTile puts map tile (c, r) in buffer slot (c mod columns, r mod rows), and
 * the map repeats past its own edges.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

public final class TileViewport
{

    private short m_tilesetName;
    private KRes m_tileset;
    /**
     * Floored base-2 log of the tileset's width in tiles; it splits a tile code into tileset row
     * and column by shifting.
     */
    private int m_log_tileset_cols;
    /**
     * Base-2 log of the tile width in pixels; every tile position is computed by shifting, so tile
     * sizes must be powers of two.
     */
    private int m_log_tile_w;
    private int m_log_tile_h;
    private KRes m_buffer_image;
    private Graphics m_buffer_graphics;
    private int m_buffer_cols;
    private int m_buffer_rows;
    /**
     * When false, Draw repaints every buffer tile; it is cleared when a scroll jump reaches a full
     * buffer size.
     */
    private boolean m_buffer_valid;
    /**
     * Per-tile codes in row-major order, m_map_cols per row: bit 7 mirrors the tile and bits 0 to
     * 6 index the tileset.
     */
    private byte m_compactedBitmap_map[];
    public int m_map_cols;
    public int m_map_rows;
    /**
     * Map pixel position that the buffer content currently matches; Draw moves it toward the
     * requested position one pixel per IncrementalScroll.
     */
    private int m_scroll_x;
    private int m_scroll_y;
    /**
     * Centering offset, nonzero only when the buffer is narrower than the canvas.
     */
    public int m_offset_x;
    public int m_offset_y;
    /**
     * Tile size as read from the file; the drawing code uses m_log_tile_w and m_log_tile_h
     * instead.
     */
    public int m_tileW;
    public int m_tileH;
    /**
     * Log tile sizes that loadViewport passes on: 4 gives 16-pixel-wide tiles and 3 gives
     * 8-pixel-high tiles.
     */
    public static int s_mapLogTileWidth = 4;
    public static int s_mapLogTileHeight = 3;

    private TileViewport(short tilesetName, int tileW, int tileH, int log_tile_w, int log_tile_h,
                         byte compactedBitmap_map[], int map_cols, int map_rows, int canvasWidth, int canvasHeight)
    {
        try
        {
            m_tilesetName = tilesetName;
            m_tileset = KResource.load(m_tilesetName, 1);
            m_tileW = tileW;
            m_tileH = tileH;
            m_log_tile_w = log_tile_w;
            m_log_tile_h = log_tile_h;
            // Number of tile columns in the tileset image; the loop turns it into its floored log,
            // so a 128-pixel sheet of 16-pixel tiles gives 8 columns and a log of 3.
            int tileCols = ((Image)m_tileset.ro_ref).getWidth() >> log_tile_w;
            m_log_tileset_cols = 0;
            for(;tileCols > 1;tileCols >>= 1){
            m_log_tileset_cols++;
            }

            m_compactedBitmap_map = compactedBitmap_map;
            m_map_cols = map_cols;
            m_map_rows = map_rows;
            // Tiles needed to cover the canvas, rounded up, plus two spare: a 176-pixel canvas
            // with 16-pixel tiles gives (176 + 47) >> 4 = 13.
            m_buffer_cols = canvasWidth + (3 << m_log_tile_w) - 1 >> m_log_tile_w;
            m_buffer_rows = canvasHeight + (3 << m_log_tile_h) - 1 >> m_log_tile_h;
            // Capped at the map size, so a small map fills the buffer exactly once and buffer
            // slots wrap together with map columns.
            if(m_buffer_cols > m_map_cols)
                m_buffer_cols = m_map_cols;
            if(m_buffer_rows > m_map_rows)
                m_buffer_rows = m_map_rows;
            int buffer_width = m_buffer_cols << m_log_tile_w;
            int buffer_height = m_buffer_rows << m_log_tile_h;
            m_buffer_image = KResource.createImage(buffer_width, buffer_height);
            m_buffer_graphics = ((Image)m_buffer_image.ro_ref).getGraphics();
            // Centers a buffer narrower than the canvas: a 176-pixel canvas and a 160-pixel buffer
            // give an offset of 8.
            if(buffer_width < canvasWidth)
                m_offset_x = canvasWidth - buffer_width >> 1;
            if(buffer_height < canvasHeight)
                m_offset_y = canvasHeight - buffer_height >> 1;
        }
        catch(Exception exception) { }
    }

    /**
     * Reads a map record from the file's current position: the tileset id, columns, rows, tile
     * width and tile height as shorts, then an int byte count and that many tile-code bytes.
     * Returns null if any read throws.
     */
    public static TileViewport loadViewport(KFileBuffer file, int canvas_width, int canvas_height)
    {
        try
        {
        	short tilesetName = file.readShort();
            int map_cols = file.readShort();
            int map_rows = file.readShort();
            int tile_w = file.readShort();
            int tile_h = file.readShort();
            byte compactedBitmap_map[] = new byte[file.readInt()];
            file.readFully(compactedBitmap_map, compactedBitmap_map.length);
            return new TileViewport(tilesetName, tile_w, tile_h, s_mapLogTileWidth, s_mapLogTileHeight, compactedBitmap_map, map_cols, map_rows, canvas_width, canvas_height);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Frees the tileset and the buffer image, then returns null so a caller can clear its
     * reference with v = v.release().
     */
    public final TileViewport release()
    {
        if(m_tileset != null)
        {
            m_tileset = KResource.releaseRes(m_tileset.ro_hHandle);
        }
        if(m_buffer_image != null)
        {
            m_buffer_image = KResource.releaseRes(m_buffer_image.ro_hHandle);
        }
        return null;
    }

    /**
     * Draws the map window whose top-left map pixel is (map_x, map_y) into the given screen
     * rectangle, clipped to that rectangle.
     */
    public final void Draw(Graphics graphics, int screen_x, int screen_y, int screen_w, int screen_h, int map_x, int map_y)
    {
        if(screen_h < 0)
            screen_h = 0;
        int buffer_width = m_buffer_cols << m_log_tile_w;
        int buffer_height = m_buffer_rows << m_log_tile_h;
        graphics.setClip(screen_x, screen_y, screen_w, screen_h);
        
            if(screen_w > buffer_width || KCanvas.m_width > buffer_width)
                screen_x += m_offset_x;
            if(screen_h > buffer_height || KCanvas.m_height > buffer_height)
                screen_y += m_offset_y;
        
        
            // If either axis has moved by at least a full buffer size since the last draw,
            // incremental scrolling would touch every tile anyway, so the buffer is rebuilt
            // instead.
            int scroll_delta_x = map_x - m_scroll_x;
            int scroll_delta_y = map_y - m_scroll_y;
            scroll_delta_x = scroll_delta_x >= 0 ? scroll_delta_x : -scroll_delta_x;
            scroll_delta_y = scroll_delta_y >= 0 ? scroll_delta_y : -scroll_delta_y;
            if(scroll_delta_x >= buffer_width || scroll_delta_y >= buffer_height)
                m_buffer_valid = false;
        
        if(!m_buffer_valid)
        {
            int rows;
            // Snaps the scroll origin down to the tile containing map_x and map_y. The buffer is
            // then filled starting one tile up and left, so it covers tiles col-1 through
            // col+buffer_cols-2, which is the one-tile margin that IncrementalScroll assumes.
            int cols = map_x >> m_log_tile_w;
            m_scroll_x = cols << m_log_tile_w;
            rows = map_y >> m_log_tile_h;
            m_scroll_y = rows << m_log_tile_h;
            --cols;
            --rows;
            for(int count_y = 0; count_y < m_buffer_rows; ++count_y)
            {
                for(int count_x = 0; count_x < m_buffer_cols; ++count_x)
                    UpdateTile(count_x + cols, count_y + rows);

            }

            m_buffer_valid = true;
        }
        // Steps one pixel at a time until the buffer matches the request. After a rebuild this
        // takes at most tile size minus one steps per axis, but a jump just under the buffer size
        // costs that many steps.
        for(; map_x < m_scroll_x; IncrementalScroll(-1, 0));
        for(; map_x > m_scroll_x; IncrementalScroll(1, 0));
        for(; map_y < m_scroll_y; IncrementalScroll(0, -1));
        for(; map_y > m_scroll_y; IncrementalScroll(0, 1));
        // Position of map_x inside the wrapping buffer, kept non-negative: with a 208-pixel
        // buffer, 500 gives 84 and -10 gives 198.
        map_x %= buffer_width;
        if(map_x < 0)
            map_x += buffer_width;
        map_y %= buffer_height;
        if(map_y < 0)
            map_y += buffer_height;
        map_x = screen_x - map_x;
        map_y = screen_y - map_y;
        // Four copies, each shifted one buffer size right and/or down, cover the screen past the
        // buffer's wrap seam; the clip discards the rest.
        KGraphics.drawImage(m_buffer_image,map_x , map_y);
        KGraphics.drawImage(m_buffer_image, map_x + buffer_width, map_y);
        KGraphics.drawImage(m_buffer_image, map_x, map_y + buffer_height);
        KGraphics.drawImage(m_buffer_image, map_x + buffer_width, map_y + buffer_height);
    }

    /**
     * Paints map tile (idx_col, idx_row) into its wrapped buffer slot. Indices may be negative or
     * past the map and are reduced modulo the map size.
     */
    private void UpdateTile(int idx_col, int idx_row)
    {
        int buf_col;
        // Java's % keeps the sign of the dividend, so a negative result is shifted up: column -1
        // with 13 buffer columns lands in slot 12.
        if((buf_col = idx_col % m_buffer_cols) < 0)
            buf_col += m_buffer_cols;
        int buf_row;
        if((buf_row = idx_row % m_buffer_rows) < 0)
            buf_row += m_buffer_rows;
        int dest_x = buf_col << m_log_tile_w;
        int dest_y = buf_row << m_log_tile_h;
        if((idx_col = idx_col % m_map_cols) < 0)
            idx_col += m_map_cols;
        if((idx_row = idx_row % m_map_rows) < 0)
            idx_row += m_map_rows;
        byte tileCode = KUtils.compactedBitmap_getValue(m_compactedBitmap_map, idx_row * m_map_cols + idx_col);
        // the high bit selects a mirrored tile
        int transform = (0x80 & tileCode) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        tileCode &= 0x7f;
        // Splits the 7-bit code into tileset row and column: with 8 tileset columns (log 3), code
        // 19 is row 2, column 3.
        idx_row = tileCode >> m_log_tileset_cols;
        idx_col = tileCode - (idx_row << m_log_tileset_cols);
        m_buffer_graphics.drawRegion((Image)m_tileset.ro_ref, idx_col << m_log_tile_w, idx_row << m_log_tile_h, 1 << m_log_tile_w, 1 << m_log_tile_h, transform, dest_x,dest_y, Graphics.TOP | Graphics.LEFT);
        
    }

    /**
     * Moves the scroll origin one pixel, with dir_x taking priority over dir_y. It repaints one
     * slice of the tile column or row entering the buffer, which spreads a full repaint of that
     * column or row over the pixels of one tile.
     */
    private void IncrementalScroll(int dir_x, int dir_y)
    {
        // Decrementing before the work and incrementing after it means both directions compute
        // with the lower of the two pixel positions. A given pixel step therefore repaints the
        // same slice whichever way it is crossed.
        if(dir_x < 0)
            --m_scroll_x;
        else if(dir_y < 0)
            --m_scroll_y;
        int col = m_scroll_x >> m_log_tile_w;
        int row = m_scroll_y >> m_log_tile_h;
        int sub_x = m_scroll_x - (col << m_log_tile_w);
        int sub_y = m_scroll_y - (row << m_log_tile_h);
        // col_0 and col_1 differ by m_buffer_cols, so they share one buffer column: moving right
        // rewrites it with col_1 and moving left with col_0. Rows work the same way.
        int col_0 = col - 1;
        int row_0 = row - 1;
        int col_1 = col_0 + m_buffer_cols;
        int row_1 = row_0 + m_buffer_rows;
        // row0 up to row1 (exclusive) is the slice owed at this sub_x: with 28 buffer rows and
        // 16-pixel tiles, sub_x 0 repaints row and sub_x 15 repaints row+25 and row+26. col0 and
        // col1 do the same for vertical steps.
        int col0 = col + ((m_buffer_cols - 1) * sub_y >> m_log_tile_h);
        int col1 = col + ((m_buffer_cols - 1) * (sub_y + 1) >> m_log_tile_h);
        int row0 = row + ((m_buffer_rows - 1) * sub_x >> m_log_tile_w);
        int row1 = row + ((m_buffer_rows - 1) * (sub_x + 1) >> m_log_tile_w);
        if(dir_x != 0)
        {
            // True only on the last pixel of a tile, when sub_x is the tile width minus one; then
            // the corner tiles outside the sliced range are also repainted.
            boolean lastStepInTile = sub_x + 1 >> m_log_tile_w != 0;
            if(dir_x > 0)
            {
                for(int p = row0; p < row1; ++p)
                    UpdateTile(col_1, p);

                if(lastStepInTile)
                {
                    UpdateTile(col_1, row_0);
                    if(col0 > col)
                        UpdateTile(col0, row_1);
                }
            } else
            {
                for(int p = row0; p < row1; ++p)
                    UpdateTile(col_0, p);

                if(lastStepInTile)
                {
                    UpdateTile(col0, row_0);
                    if(col0 > col)
                        UpdateTile(col, row_1);
                }
            }
        } else
        {
            // Vertical counterpart: true only on the last pixel row of a tile.
            boolean lastStepInTile = sub_y + 1 >> m_log_tile_h != 0;
            if(dir_y > 0)
            {
                for(int p = col0; p < col1; ++p)
                    UpdateTile(p, row_1);

                if(lastStepInTile)
                {
                    UpdateTile(col_0, row_1);
                    if(row0 > row)
                        UpdateTile(col_1, row0);
                }
            } else
            {
                for(int p = col0; p < col1; ++p)
                    UpdateTile(p, row_0);

                if(lastStepInTile)
                {
                    UpdateTile(col_0, row0);
                    if(row0 > row)
                        UpdateTile(col_1, row);
                }
            }
        }
        if(dir_x > 0)
            ++m_scroll_x;
        else if(dir_y > 0)
            ++m_scroll_y;
    }
}
