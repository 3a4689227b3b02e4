/*
 * Plays one loaded animation: it tracks the current action, the page within that action's frame
 * list, how long the page has shown, and child instances attached at hotspots. changeAction picks
 * an action. When the animation manages its own heap, it marks the images that action needs and
 * loads any that are missing. If a load started while another action was showing, the next
 * updateAnimation call frees the images no longer needed and then switches. Image states are 0 not
 * loaded, 1 to release, 2 in use and 3 waiting.
 */
package animation;

import kernel.KRes;
import kernel.KResource;

public final class AnimInstance {
	public KRes m_animRes;
	public Animation m_anim;
	
	public int m_currentActionID;
	public int m_nextActionID = -1;
	public int m_frameIndex;
	public int m_pageID;
	private int m_endPage;
	private int m_animDir;
	public byte m_frameTime;
	public boolean m_animLoop;

	public AnimInstance[] m_hotspotAnim;
	public boolean m_update_hotspot;
	public boolean m_hotspotAutoReleased; // released by the owning instance when true

	public int m_X;
	public int m_Y;
	public int m_vX;
	public boolean m_facingRight;
	public boolean m_facingUp;
	public boolean m_dirDependentX;
	public boolean m_dirDependentY;

	/**
	 * One state byte per image, indexed like m_anim.m_images.
	 */
	public byte[] m_imageStates;
	public boolean m_imageLoading;

	public AnimInstance(short resId) {
		m_animRes = KResource.load(resId, 4);
		m_anim = (Animation) m_animRes.ro_ref;
		m_imageStates = new byte[m_anim.m_images.length];
		
		m_dirDependentY = true;
		m_dirDependentX = true;
		m_facingRight = false;
		m_facingUp = true;
		m_currentActionID = -1;
		
		if (m_anim.m_numHotspot >= 0) {
			m_hotspotAnim = new AnimInstance[m_anim.m_numHotspot];
		}
		m_update_hotspot = false;
		m_hotspotAutoReleased = true;
		
		m_animDir = 1;
	}
	
	/**
	 * Returns null so callers can clear their reference in one statement; a second call only sets
	 * m_animRes to null again.
	 */
	public final AnimInstance release() {
		if(m_animRes != null) {
			removeHotspots();
			releaseImages();
			KResource.releaseRes(m_animRes.ro_hHandle);
		}
		m_animRes = null;
		return null;
	}
	
	private int getFrameIndex(int actionID) {
		// Each action row holds two entries per page: the even entry is the frame index, read
		// unsigned, and the odd entry is the display time. Page 3 reads entries 6 and 7.
		return (0xFF & m_anim.m_frames[actionID][m_pageID << 1]);
	}
	
	private void initMech(boolean facingHori) {
		// Bit 0 of the action's flags means a speed is given; the model holds four values per
		// action and the first is vX, negated when facing right.
		if (((m_anim.m_mechModelFlags[m_currentActionID]) & 1) != 0) {
			m_vX = m_anim.m_mechModel[m_currentActionID << 2];	
			m_vX = facingHori ? -m_vX : m_vX;
		}
	}
	
	public final void removeHotspots() {
		if (m_hotspotAnim != null) {
			int i = m_hotspotAnim.length - 1;
			for (; i >= 0; i--) {
				// Children whose m_hotspotAutoReleased is false are only unlinked, not released.
				if(m_hotspotAnim[i] != null && m_hotspotAnim[i].m_hotspotAutoReleased){
					m_hotspotAnim[i].release();
				}
				m_hotspotAnim[i] = null;
			}
		}
	}
	
	private void removeHotspot(int hotspotID) {
		if (m_hotspotAnim[hotspotID] != null && m_hotspotAnim[hotspotID].m_hotspotAutoReleased) {
			m_hotspotAnim[hotspotID].release();
		}
		m_hotspotAnim[hotspotID] = null;
	}
	
	public final void setHotspot(int hotspotID, AnimInstance anim_instance) {
		removeHotspot(hotspotID);
		m_hotspotAnim[hotspotID] = anim_instance;
	}

	public final void changeAction(int newActionID, boolean animLooping, boolean forceReset) {
		changeAction(newActionID, animLooping, forceReset, true);
	}

    /**
     *
     * Same as changeAction(int,boolean,boolean) except action ID will be
     * automatically fixed to up/down-oriented action ID when useDirection is true
     *
     */
	private void changeAction(int newActionID, boolean animLooping, boolean forceReset, boolean useDirection) {

		// Fix distorted direction
		if (useDirection && !m_facingUp && m_dirDependentY) {
			// Setting bit 0 picks the down-facing variant, so action 4 becomes 5 when facing down.
			newActionID |= 1;
		}

		// Fix invalid actionID
		if (newActionID >= m_anim.m_nFrame.length) {
			// With 6 actions, an ID of 9 becomes 5.
			newActionID = m_anim.m_nFrame.length - 1;
		}

		m_animLoop = animLooping;
		
		// Reselecting the same action without forceReset keeps the current page and timing and
		// only refreshes the speed.
		if (newActionID == m_currentActionID && !forceReset) {
			initMech(m_facingRight);
			return;
		}
		
		m_nextActionID = newActionID;
		m_imageLoading = false;
		
		if (m_anim.m_autoManageHeap) {
			updateImagesUsed(m_nextActionID);
			loadUsedImages();
		}
		
		// The switch is deferred while a load runs and an action is already shown; m_nextActionID
		// keeps the request. With no action yet (-1), it switches at once.
		if (m_imageLoading && m_currentActionID != -1) {
			return;
		}
		
		m_nextActionID = -1;
		m_currentActionID = newActionID;
		resetFrameCounter();
		initMech(m_facingRight);
	}

	private void resetFrameCounter() {
		// A direction of 1 plays forward, so with 4 pages m_pageID is 0 and m_endPage is 3;
		// otherwise it plays from 3 down to 0.
		if (m_animDir == 1) {
			m_pageID = 0;
			m_endPage = m_anim.m_nFrame[m_currentActionID] - 1;
		} else {
			m_pageID = m_anim.m_nFrame[m_currentActionID] - 1;
			m_endPage = 0;
		}
		
		m_frameIndex = getFrameIndex(m_currentActionID);
		m_frameTime = 0;
	}
	
	public final void updateAnimation() {
		if (!m_imageLoading) {
			// m_frameTime counts calls, so a duration of 3 shows the page for 3 calls; a
			// non-looping action stays on its end page.
			if (++m_frameTime >= m_anim.m_frames[m_currentActionID][(m_pageID << 1) + 1]) {
				if (m_pageID == m_endPage) {
					if (m_animLoop) resetFrameCounter();
				} else {
					m_pageID += m_animDir;
					m_frameIndex = getFrameIndex(m_currentActionID);
				}
				m_frameTime = 0;
			}
		} else {
			m_imageLoading = false;
			
			if (!m_imageLoading) {
				// With no pending action, the recursive call advances the frame and updates the
				// hotspots, so the return avoids updating them twice.
				if (m_nextActionID == -1) {
					updateAnimation();
					return;
				}
				
				releaseUnusedImages();
				System.gc();
				
				m_currentActionID = m_nextActionID;
				resetFrameCounter();
				initMech(m_facingRight);
				
				m_nextActionID = -1;
			}
		}
		
		// When m_update_hotspot is set, m_hotspotAnim must not be null.
		if (m_update_hotspot) {
			int i = 0;
			
			while (i < m_hotspotAnim.length) {
				if (m_hotspotAnim[i] != null) m_hotspotAnim[i].updateAnimation();
				i++;
			}
		}
	}

	public final void draw(boolean flipY) {
		// The horizontal flip follows facing only when m_dirDependentX is set.
		boolean flipBuffer = m_dirDependentX ? m_facingRight :false;
		m_anim.draw(m_X, m_Y, flipBuffer, flipY, m_frameIndex, m_hotspotAnim);
	}
	
	public final void draw(int x, int y, boolean flipX, boolean flipY) {
		boolean flipBuffer = m_dirDependentX ? flipX : false;
		m_anim.draw(x, y, flipBuffer, flipY, m_frameIndex, m_hotspotAnim);
	}

    /**
     *
     * Release image if its state is 1 (NEED_RELEASE) and set its state to 0
     *
     */
	private void releaseUnusedImages() {
		for (int i = m_imageStates.length - 1; i >= 0; i--) {
			if(m_imageStates[i] == 1) {
				KResource.releaseRes(m_anim.m_images[i].ro_hHandle);
				m_imageStates[i] = 0;
			}
		}
	}

    /**
     *
     * Load image if its state is 3 (WAITING)
     *
     */
	private void loadUsedImages() {
		for (int i = m_imageStates.length - 1; i >= 0; i--) {
			if(m_imageStates[i] == 3){
				// The state becomes 2 before loading, and m_imageLoading tells changeAction and
				// updateAnimation that a load happened.
				m_imageStates[i] = 2;
				m_anim.m_images[i] = KResource.load(m_anim.m_imgLoadingList[i], 1);
				m_imageLoading = true;
			}
		}
	}

	public final void reloadImages(boolean forceSetCompleted) {
		if (m_anim.m_autoManageHeap) {
			// With heap management only the current action's images are reloaded; owned children
			// reload theirs too.
			updateImagesUsed(m_currentActionID);
			loadUsedImages();
		} else {
			m_anim.reloadAllImages(forceSetCompleted);
		}
		
		int i = m_hotspotAnim.length - 1;
		while(i >= 0){
			if (m_hotspotAnim[i] != null && m_hotspotAnim[i].m_hotspotAutoReleased){
				m_hotspotAnim[i].reloadImages(forceSetCompleted);
			}
			i--;
		}
	}

	private void releaseImages() {
		int i;
				
		if (m_anim.m_autoManageHeap) {
			i = m_imageStates.length - 1;
			while (i >= 0) {
				// Turning every in-use image into state 1 lets releaseUnusedImages free them all.
				if(m_imageStates[i] == 2){
					m_imageStates[i] = 1;
				}
				i--;
			}
			releaseUnusedImages();
		} else {
			m_anim.releaseAllImages();
		}
		
		i = m_hotspotAnim.length - 1;
		while(i >= 0){
			if (m_hotspotAnim[i] != null && m_hotspotAnim[i].m_hotspotAutoReleased){
				m_hotspotAnim[i].releaseImages();
			}
			i--;
		}
	}

    /**
     *
     * This function sets images in use (state 2) to 1 (NEED_RELEASE) temporarily, then
     * marks images used by the given action as 2 (in use) if already loaded, or
     * 3 (WAITING) if not loaded yet.
     *
     */
	private void updateImagesUsed(int actionID) {
		if (actionID == -1) return;
		
		// Mark images currently in use as 'NEED_RELEASE'
		for (int i = m_imageStates.length - 1; i >= 0; i--) {
			if(m_imageStates[i] == 2){
				m_imageStates[i] = 1;
			}
		}
		
		// getFrameIndex reads m_pageID, so it serves as the loop counter and is restored
		// afterwards.
		int oldPageID = m_pageID;
		for (m_pageID = m_anim.m_nFrame[actionID] - 1; m_pageID >= 0; m_pageID--) {
			int frameIndex = getFrameIndex(actionID);
			for (int i = m_anim.getModuleCountInFrame(frameIndex) - 1; i >= 0; i--) {
				int[] moduleInfo = m_anim.getModuleInFrame(i, frameIndex);
				// Modules with -1 at index 3 are skipped; otherwise that value is an offset into
				// m_modules giving the image index.
				if (moduleInfo[3] != -1) {
					short imgIndex = m_anim.m_modules[moduleInfo[3] + 0];
					// If the old action used images 0 and 1 and this one uses 0 and 2, then 0 goes
					// back to 2, 1 stays at 1 to be freed, and 2 goes from 0 to 3 to be loaded.
					if (m_imageStates[imgIndex] == 1) {
						m_imageStates[imgIndex] = 2;
					} else if (m_imageStates[imgIndex] == 0) {
						m_imageStates[imgIndex] = 3;
					}
				}
			}
		}
		
		m_pageID = oldPageID;
	}
}
