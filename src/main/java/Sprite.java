/*
 * Frame-based animated sprite that draws through an Animation set. update, called once per tick,
 * counts down delayTimer, then records the previous position and advances frames while state is 1;
 * render draws only in that state, so setting state to 0 ends both. Flag bit 0x40000 hides and
 * freezes the sprite, 0x80000 only freezes it, and 0x10000 and 0x100000 decide whether the last
 * frame loops, holds or ends the sprite.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
	int posX, posY;
	int prevX, prevY;
	int offsetX, offsetY;
	int flags;
	Animation animSet;
	int palette;
	short animId, frameIndex;
	short frameTick;
	boolean frameChanged;
	byte delayTimer;
	byte layer;
	byte state;

	Sprite() {}

	Sprite(Animation animSet, int x, int y) {
		posX = x;
		posY = y;
		state = 1;
		this.animSet = animSet;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public final void setPalette(int palette) {
		this.palette = palette;
	}

	final void update() {
		if (delayTimer > 0) { delayTimer--; return; }
		if ((flags & 0x40000) != 0) return;
		if ((flags & 0x80000) != 0) return;
		prevX = posX;
		prevY = posY;
		switch (state) {
		case 1:
			updateAnimation();
			break;
		}
	}

	final void render(Graphics g) {
		if (delayTimer > 0) return;
		if ((flags & 0x40000) != 0) return;
		switch (state) {
		case 1:
			animSet.setPalette(palette);
			drawSelf(g);
			break;
		}
	}

	private void drawSelf(Graphics g) {
		drawAt(g);
	}

	/**
	 * Only a different id restarts playback, so calling it every tick with the same id keeps the
	 * animation running.
	 */
	final void setAnim(int animId) {
		if (animId != this.animId) {
			this.animId = (short) animId;
			frameIndex = 0;
			frameTick = 0;
			offsetX = 0;
			offsetY = 0;
			frameChanged = false;
		}
	}

	final void resetAnim() {
		animId = -1;
		frameTick = 0;
		frameIndex = 0;
		state = 1;
	}

	/**
	 * True on the final frame when its delay is zero, or else on its last tick; e.g. with delay 3
	 * that is frameTick 2.
	 */
	final boolean isLastFrame() {
		if (frameIndex != animSet.getFrameCount(animId) - 1) return false;
		int dur = animSet.getFrameDelay(animId, frameIndex);
		if (dur == 0) return true;
		if (frameTick != dur - 1) return false;
		return true;
	}

	/**
	 * A negative frameTick switches to drawing a whole sequence by animId, or, if that is negative
	 * too, a single sprite by frameIndex; bit 0x10000 is cleared before flags are passed on.
	 */
	final void drawFrame(Graphics g, int x, int y) {
		if (frameTick >= 0) {
			animSet.drawFrame(g, animId, frameIndex, x, y, flags & ~0x10000);
		} else if (animId >= 0) {
			animSet.drawSequence(g, animId, x, y, flags & ~0x10000);
		} else if (frameIndex >= 0) {
			animSet.drawSprite(g, frameIndex, x, y, flags & ~0x10000);
		}
	}

	private void drawAt(Graphics g) {
		if (animSet == null) return;
		drawFrame(g, posX + offsetX, posY + offsetY);
	}

	private void updateAnimation() {
		if (isLastFrame() && (flags & 0x10000) == 0 && (flags & 0x100000) == 0) {
			state = 0;
		} else {
			nextFrame();
		}
	}

	/**
	 * Each frame lasts its delay in update calls: with delay 3, ticks 1 and 2 return early and the
	 * third advances. A zero delay stops advancing. Past the end, bit 0x100000 without 0x10000
	 * holds the last frame; otherwise playback wraps and the offsets reset.
	 */
	private void nextFrame() {
		if (animSet == null) return;
		if (frameTick < 0) return;
		int dur = animSet.getFrameDelay(animId, frameIndex);
		if (dur == 0) return;
		frameTick++;
		if (dur > frameTick) return;
		frameTick = 0;
		frameIndex++;
		frameChanged = false;
		if (frameIndex >= animSet.getFrameCount(animId)) {
			if ((flags & 0x10000) == 0 && (flags & 0x100000) != 0) {
				frameIndex = (short)(animSet.getFrameCount(animId) - 1);
			} else {
				frameIndex = 0;
				offsetX = 0;
				offsetY = 0;
			}
		}
	}
}
