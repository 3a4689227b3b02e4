/*
 * Parses an animation resource from a KFileBuffer into module, sprite, collision and action
 * tables, then draws one sprite as a list of image regions. The constructor reads blocks in a
 * fixed order (image source, encoding flags, bounding box, modules, collisions, sprites, actions)
 * and then loads images, either from the resource list or from embedded sub-files. The draw and
 * query methods walk the byte layout of one sprite, using the static offsets s_offsetX and
 * s_offsetY and sharing static scratch fields. Because those fields are static, a nested draw of
 * an attached instance overwrites currentSprite, and the caller restores it.
 */
package animation;

import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;

public final class Animation {
  public short[] m_collisions;
  protected byte[] m_collIndices;
  public static int s_offsetX;
  public static int s_offsetY;
  protected byte m_encodingFlags;
  public byte[] m_nFrame;
  public byte m_numHotspot;
  public byte[] m_mechModelFlags;
  public short[] m_mechModel;
  protected byte[][] m_frames;
  public byte[][] m_sprites;
  public short[] m_modules;
  protected boolean m_moduleUseShort = false;
  protected static boolean s_turnOnAutoManageHeap;
  protected boolean m_autoManageHeap;

  /**
   * The value is copied into m_autoManageHeap at construction, so it must be set before an
   * Animation is built and only affects later ones.
   */
  public static void setDefaultAutoManageHeapSetting(boolean turnOn) {
    s_turnOnAutoManageHeap = turnOn;
  }

  /**
   * Takes extra references only when images are loaded as one list resource, adding one to every
   * image and one to the list itself.
   */
  public final void incImageRefCount() {
    if(!m_autoManageHeap) {
      for(int i = 0; i < m_images.length; ++i) {
        ++m_images[i].ro_count;
      }

      ++m_imgRes.ro_count;
    }

  }

  /**
   * Reloads the list and takes images from the resource queue in the same order as
   * m_imgLoadingList; the forceLoading argument is not read here.
   */
  protected final void reloadAllImages(boolean forceLoading) {
    m_imgRes = KResource.loadList(m_imgLoadingList);

    for(int i = 0; i < m_images.length; ++i) {
      m_images[i] = KResource.dequeueRes();
    }

  }

  /**
   * Auto-managed animations release each image handle, walking from the last image to the first.
   * Otherwise only the list resource that owns them is released.
   */
  protected final void releaseAllImages() {
    if(m_autoManageHeap) {
      for(int i = m_images.length - 1; i >= 0; --i) {
        if(m_images[i] != null) {
          KResource.releaseRes(m_images[i].ro_hHandle);
        }
      }
    } else if(m_imgRes != null) {
      KResource.releaseRes(m_imgRes.ro_hHandle);
    }

  }

  protected short[] m_bbox = new short[8];
  public short m_width;
  public short m_height;
  public KRes[] m_images;
  public int[] m_imgLoadingList;
  private KRes m_imgRes;
  public int m_nBaseImage;
  protected boolean externalImages;

  /**
   * When the boolean is false, images are embedded sub-files, so their start is remembered and
   * skipped until the animation data has been read.
   */
  public Animation(KFileBuffer buffer, short resId) {
    int imagesStart = 0;
    m_autoManageHeap = s_turnOnAutoManageHeap;
    externalImages = (buffer.readBoolean());
    if(externalImages) {
      m_nBaseImage = buffer.readByte();
      m_imgLoadingList = new int[m_nBaseImage];
      m_images = new KRes[m_nBaseImage];
      for(int i = 0; i < m_nBaseImage; ++i) {
        m_imgLoadingList[i] = buffer.readShort();
      }

    } else {
      m_nBaseImage = (byte)buffer.getNumOfSubFiles();
      m_images = new KRes[m_nBaseImage];
      // embedded images are read after the animation data
      imagesStart = buffer.m_pos;
      buffer.skipBlockData();
    }

    this.m_encodingFlags = buffer.readByte();
    this.m_bbox[0] = buffer.readShort();
    this.m_bbox[1] = buffer.readShort();
    this.m_bbox[2] = buffer.readShort();
    this.m_bbox[3] = buffer.readShort();
    this.m_width = (short)(this.m_bbox[2] - this.m_bbox[0]);
    this.m_height = (short)(this.m_bbox[3] - this.m_bbox[1]);
    // Entries 4 to 7 hold the box mirrored about the origin: -b0 - (b2 - b0) reduces to -b2, so
    // b0=-10, b2=30 gives width 40, [4]=-30 and [6]=10.
    this.m_bbox[4] = (short)(-this.m_bbox[0] - this.m_width);
    this.m_bbox[5] = (short)(-this.m_bbox[1] - this.m_height);
    this.m_bbox[6] = (short)(-this.m_bbox[2] + this.m_width);
    this.m_bbox[7] = (short)(-this.m_bbox[3] + this.m_height);
    this.m_numHotspot = buffer.readByte();
    int count;
    // Module ids of 255 or 65535 mark attached-instance slots, so more than 254 modules need
    // 16-bit ids in every sprite entry.
    if((count = buffer.readUnsignedShort()) > 254) {
      this.m_moduleUseShort = true;
    }

    // Each module takes five values: image index, source x, source y, width and height, which draw
    // reads as m_modules[id+0..4].
    count *= 5;
    this.m_modules = new short[count];

    for(int i = 0; i < count; ++i) {
      // Encoding bit 1 makes each value a signed big-endian 16-bit number; otherwise each is one
      // unsigned byte, 0 to 255.
      if((this.m_encodingFlags & 1) != 0) {
        this.m_modules[i] = (short)(buffer.readByte() << 8 | buffer.readByte() & 255);
      } else {
        this.m_modules[i] = (short)(buffer.readByte() & 255);
      }
    }

    byte flag;
    // Flags 0 and 2 give a counted collision table plus a per-sprite index byte. Flags 2 and 3
    // multiply the count by four, so flag 3 reads exactly four shorts.
    boolean hasCollIdx = (flag = buffer.readByte()) == 0 || flag == 2;
    int nL;
    if(hasCollIdx) {
      nL = buffer.readByte();
    } else {
      nL = 1;
    }

    if(flag == 3 || flag == 2) {
      nL <<= 2;
    }

    this.m_collisions = new short[nL];

    int len;
    for(len = 0; len < nL; ++len) {
      this.m_collisions[len] = buffer.readShort();
    }

    int nSprite;
    this.m_collIndices = new byte[nSprite = buffer.readUnsignedShort()];
    this.m_sprites = new byte[nSprite][];

    // Sprite entries are 4 bytes (flags, x, y, id), plus 2 when bit 2 widens x and y to 16 bits,
    // plus 1 for 16-bit ids; with both set, an entry takes 7 bytes.
    len = 4;
    if((this.m_encodingFlags & 2) != 0) {
      len += 2;
    }

    if(this.m_moduleUseShort) {
      ++len;
    }

    for(int i = 0; i < nSprite; ++i) {
      if(hasCollIdx) {
        this.m_collIndices[i] = buffer.readByte();
      }

      byte nModule = buffer.readByte();
      this.m_sprites[i] = new byte[nModule * len];
      buffer.readFully(this.m_sprites[i], nModule * len);
    }

    // Each action holds a frame count, two bytes per frame, one flag byte and four shorts stored
    // at m_mechModel[i*4..i*4+3].
    this.m_nFrame = new byte[len = buffer.readUnsignedShort()];
    this.m_frames = new byte[len][];
    this.m_mechModelFlags = new byte[len];
    this.m_mechModel = new short[len * 4];

    for(int i = 0; i < len; ++i) {
      byte nFrame;
      this.m_nFrame[i] = nFrame = buffer.readByte();
      this.m_frames[i] = new byte[nFrame * 2];
      buffer.readFully(this.m_frames[i], nFrame * 2);
      this.m_mechModelFlags[i] = buffer.readByte();

      for(int j = 0; j < 4; ++j) {
        this.m_mechModel[j + i * 4] = buffer.readShort();
      }
    }

    // With auto-managed heap, external images are not loaded here and m_images stays null until
    // reloadAllImages is called.
    if(externalImages) {
      if(!m_autoManageHeap) {
        m_imgRes = KResource.loadList(m_imgLoadingList);
        for(int i = 0; i < m_images.length; ++i) {
          m_images[i] = KResource.dequeueRes();
        }
      }
    } else {
      buffer.Seek(imagesStart);
      for(int i = 0; i < m_images.length; ++i) {
        m_images[i] = KResource.createImage(new KFileBuffer(buffer, i));
      }
    }

  }

  /**
   * Divides the sprite's byte length by the entry size from the constructor, so the argument
   * indexes m_sprites.
   */
  public final int getModuleCountInFrame(int frm) {
    int mI = 4;
    if((this.m_encodingFlags & 2) != 0) {
      mI += 2;
    }

    if(this.m_moduleUseShort) {
      ++mI;
    }

    return this.m_sprites[frm].length / mI;
  }

  /**
   * Returns the internal array itself, two bytes per frame.
   */
  public final byte[] getActionFrames(int actIdx) {
    return this.m_frames[actIdx];
  }

  private static int[] s_transient_module;

  /**
   * Returns one shared static array that the next call overwrites, and it also resets
   * currentSprite. Slot 0 is the raw signed flags byte, slots 1 and 2 are the offset position
   * negated by flag bits 1 and 2, and slot 3 is the module id times five, or -1 for the marker id.
   */
  public final int[] getModuleInFrame(int modIdx, int frmIdx) {
    if(s_transient_module == null) {
      s_transient_module = new int[4];
    }

    currentSprite = m_sprites[frmIdx];
    int pos = 4;
    if((m_encodingFlags & 2) != 0) {
      pos += 2;
    }

    if(m_moduleUseShort) {
      ++pos;
    }

    pos *= modIdx;
    s_transient_module[0] = currentSprite[pos + 0];
    s_transient_module[1] = s_offsetX;
    s_transient_module[2] = s_offsetY;
    int mf = currentSprite[pos + 0] & 255;
    if((m_encodingFlags & 2) != 0) {
      // Each ++pos keeps the wide reads aligned. With both wide options, entry base p reads x from
      // p+1 and p+2, y from p+3 and p+4, and the id from p+5 and p+6.
      ++pos;
      if((mf & 1) != 0) {
        s_transient_module[1] -= currentSprite[pos - 1 + 1] << 8 | currentSprite[pos + 1] & 255;
      } else {
        s_transient_module[1] += currentSprite[pos - 1 + 1] << 8 | currentSprite[pos + 1] & 255;
      }

      ++pos;
      if((mf & 2) != 0) {
        s_transient_module[2] -= currentSprite[pos - 1 + 2] << 8 | currentSprite[pos + 2] & 255;
      } else {
        s_transient_module[2] += currentSprite[pos - 1 + 2] << 8 | currentSprite[pos + 2] & 255;
      }
    } else {
      if((mf & 1) != 0) {
        s_transient_module[1] -= currentSprite[pos + 1];
      } else {
        s_transient_module[1] += currentSprite[pos + 1];
      }

      if((mf & 2) != 0) {
        s_transient_module[2] -= currentSprite[pos + 2];
      } else {
        s_transient_module[2] += currentSprite[pos + 2];
      }
    }

    if(m_moduleUseShort) {
      ++pos;
      s_transient_module[3] = 65535 & (currentSprite[pos - 1 + 3] << 8 | currentSprite[pos + 3] & 255);
      if(s_transient_module[3] == '\uffff') {
        s_transient_module[3] = -1;
      } else {
        s_transient_module[3] *= 5;
      }
    } else {
      s_transient_module[3] = currentSprite[pos + 3] & 255;
      if(s_transient_module[3] == 255) {
        s_transient_module[3] = -1;
      } else {
        s_transient_module[3] *= 5;
      }
    }

    return s_transient_module;
  }

  private static int modID;
  private static int modFlags;
  private static int modX;
  private static int modY;
  private static int modW;
  private static int modH;
  private static byte[] currentSprite;
  private static int posX;
  private static int posY;
  private static int dgflag;
  private static boolean flipXs;
  private static boolean flipYs;
  private static boolean rotate;

  /**
   * The loop adds 4 per entry, and the ++module steps inside add the extra bytes, so every stride
   * from the constructor is covered.
   */
  public final void draw(int x, int y, boolean flipX, boolean flipY, int frmIdx, AnimInstance[] trait) {
    currentSprite = m_sprites[frmIdx];
    int traitIdx = 0;
    int sx = KGraphics.getGraphics().getClipX();
    int sy = KGraphics.getGraphics().getClipY();
    int accw = sx + KGraphics.getGraphics().getClipWidth();
    int acch = sy + KGraphics.getGraphics().getClipHeight();

    for(int module = 0; module < currentSprite.length; module += 4) {
      modFlags = currentSprite[module + 0] & 255;
      // Module flag bits 1 and 2 toggle the caller's mirroring and bit 4 rotates, but the position
      // offsets follow only the caller's flipX and flipY.
      flipXs = flipX ^ (modFlags & 1) != 0;
      flipYs = flipY ^ (modFlags & 2) != 0;
      rotate = (modFlags & 4) != 0;
      posX = x + s_offsetX;
      posY = y + s_offsetY;
      if((m_encodingFlags & 2) != 0) {
        ++module;
        posX = flipX ? posX - (currentSprite[module - 1 + 1] << 8 | currentSprite[module + 1] & 255) : posX + (currentSprite[module - 1 + 1] << 8 | currentSprite[module + 1] & 255);
        ++module;
        posY = flipY ? posY - (currentSprite[module - 1 + 2] << 8 | currentSprite[module + 2] & 255) : posY + (currentSprite[module - 1 + 2] << 8 | currentSprite[module + 2] & 255);
      } else {
        posX = flipX ? posX - currentSprite[module + 1] : posX + currentSprite[module + 1];
        posY = flipY ? posY - currentSprite[module + 2] : posY + currentSprite[module + 2];
      }

      if(m_moduleUseShort) {
        ++module;
        modID = currentSprite[module - 1 + 3] << 8 | currentSprite[module + 3] & 255;
      } else {
        modID = currentSprite[module + 3] & 255;
      }

      modID = modID * 5;

      // a module id of all ones marks a slot for an attached instance
      if((currentSprite[module + 3] != -1) || (m_moduleUseShort && (currentSprite[module - 1 + 3] != -1))) {
        modW = m_modules[modID + 3];
        modH = m_modules[modID + 4];
        if(!rotate) {
          posX -= flipXs ? modW : 0;
          posY -= flipYs ? modH : 0;
          // Modules wholly left of or above the clip, or left of or above zero, or starting past
          // the clip's right or bottom edge are skipped. Rotated modules swap width and height in
          // this test.
          if(posX + modW < sx || posX + modW < 0 || posY + modH < sy || posY + modH < 0 || posX > accw || posY > acch) {
            continue;
          }

          // The eight flip and rotate combinations map to codes 0 to 7 that drawRegion receives;
          // code 0 means no transform.
          dgflag = !flipXs && !flipYs ? 0 : (flipXs && !flipYs ? 2 : (!flipXs && flipYs ? 1 : 3));
        } else {
          posX -= !flipXs ? modH : 0;
          posY -= flipYs ? modW : 0;
          if(posX + modH < sx || posX + modH < 0 || posY + modW < sy || posY + modW < 0 || posX > accw || posY > acch) {
            continue;
          }

          if(flipYs) {
            dgflag = flipXs ? 6 : 7;
          } else {
            dgflag = flipXs ? 4 : 5;
          }
        }

        Image img;
        if((img = (Image)m_images[m_modules[modID + 0]].ro_ref) == null) {
          // A missing image stops the whole sprite, not just this module.
          return;
        }

        modX = m_modules[modID + 1];
        modY = m_modules[modID + 2];
        int srcY = modY;
        int modHeight = modH;
        int drawY = posY;
        // untransformed modules are clipped against the screen height
        if(dgflag == 0) {
          // Only the untransformed case is trimmed. With posY=-5, modY=20, modH=16 the source
          // starts at 25, 11 rows are drawn, and they start at y 0.
          if(posY + modH > KCanvas.m_height) {
            modHeight = KCanvas.m_height - posY;
          } else if(posY < 0) {
            srcY = modY - posY;
            modHeight = modH + posY;
            drawY = 0;
          }
        }

        KGraphics.drawRegion(img, modX, srcY, modW, modHeight, dgflag, posX, drawY);

      } else if(trait != null && traitIdx < trait.length && trait[traitIdx] != null) {
        // Instances get the position without the static offsets, presumably because their own draw
        // adds them again. currentSprite is restored afterwards since that call overwrites the
        // shared field.
        posX -= s_offsetX;
        posY -= s_offsetY;
        trait[traitIdx].draw(posX, posY, flipXs, flipYs);
        currentSprite = m_sprites[frmIdx];
        ++traitIdx;
      } else {
        // An empty or missing slot still uses up one instance index, so later markers stay matched
        // to their entries in trait.
        ++traitIdx;
      }
    }
  }

}
