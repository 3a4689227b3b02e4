package core;

import animation.AnimInstance;
import animation.Animation;

public final class SimUI {
    private static int GetAnimationActionFrameInfos(AnimInstance m_animInstances, int m_curActionFrame)
    {
        Animation mAnim = m_animInstances.m_anim;
        // A frame index of -1 means the instance's current frame; otherwise it picks that entry of
        // the current action's frame list.
        int frameId = (m_curActionFrame == -1)?
                m_animInstances.m_frameIndex : (int) mAnim.getActionFrames(m_animInstances.m_currentActionID)[m_curActionFrame];
        byte[] frameImgBuf = mAnim.m_sprites[frameId];

        byte l, t;
        int r, b;
        // The box starts at the origin, so the bounds always include it even when every module
        // lies away from it.
        l=t=0;
        r=b=0;

        int frameDataSize = frameImgBuf.length;
        for (int idx = 0; idx < frameDataSize; idx+=4)
        {
            byte imgId	= frameImgBuf[idx + 3];
            if (imgId == -1)
                continue;
            // Entries whose image id byte is -1 are hotspots, not modules; every other id indexes
            // five shorts per module, with width at +3 and height at +4.
            int baseIdx = imgId & 0xff;
            baseIdx *= 5;

            byte modX = frameImgBuf[idx + 1];
            byte modY = frameImgBuf[idx + 2];

            short modW	= mAnim.m_modules[baseIdx + 3];
            short modH	= mAnim.m_modules[baseIdx + 4];

            int modR = modX + modW;
            int modB = modY + modH;

            if (modX < l)
                l = modX;
            if (modY < t)
                t = modY;
            if (modR > r)
                r = modR;
            if (modB > b)
                b = modB;
        }
        int x = m_animInstances.m_X;
        int y = m_animInstances.m_Y;
        // Packs the bounds as one byte each: left, right, top, bottom
        return (((x+l + Animation.s_offsetX)&0xff)<< 24) | (((x+r + Animation.s_offsetX)&0xff)<< 16) |
                (((y+t + Animation.s_offsetY)&0xff )<< 8) | ((y+b+ Animation.s_offsetY)&0xff);
    }

    private static short GetHotspotPosition(AnimInstance m_animInstances,int m_curActionFrame, int iHotspot)
    {
        Animation mAnim = m_animInstances.m_anim;
        int frameId = (m_curActionFrame == -1)?
                m_animInstances.m_frameIndex : (int) mAnim.getActionFrames(m_animInstances.m_currentActionID)[m_curActionFrame];
        byte[] frameImgBuf = mAnim.m_sprites[frameId];
        int count = 0;
        int frameDataSize = frameImgBuf.length;
        for (int idx = 0; idx < frameDataSize; idx+=4)
        {
            byte imgId = frameImgBuf[idx + 3];
            // Only hotspot entries count; the iHotspot-th one (zero-based) returns x in the high
            // byte and y in the low byte, and -1 means none matched.
            if (imgId != -1)
                continue;
            if (count++ != iHotspot)
                continue;
            return (short) ((((int)frameImgBuf[idx + 1]&0xff) << 8) | (int)frameImgBuf[idx + 2]&0xff);
        }
        return  -1;
    }
}
