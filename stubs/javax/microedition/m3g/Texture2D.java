/*
 * Stand-in for M3G's Texture2D (JSR 184, which no registry serves): keeps its image and modes.
 */
package javax.microedition.m3g;

public class Texture2D {
	public Image2D image;
	public int levelFilter, imageFilter, wrappingS, wrappingT, blending;

	public Texture2D(Image2D image) {
		// Any size is accepted, though M3G requires power-of-two dimensions.
		this.image = image;
	}

	public void setImage(Image2D image) {
		this.image = image;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT) {
		wrappingS = wrapS;
		wrappingT = wrapT;
	}

	public void setBlending(int func) {
		blending = func;
	}
}
