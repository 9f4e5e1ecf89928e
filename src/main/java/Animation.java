/*
 * Parses a packed little-endian animation resource into parallel arrays and draws its frames with
 * MIDP Graphics and DirectGraphics. loadData reads per-image sizes and offsets, part entries (an
 * image or nested group, x, y, flip flags), groups of part entries, five-byte frame records and
 * sequences, then either palettes with compressed indexed pixels or one encoded image blob with
 * per-palette colour blocks. createImages turns one palette's pixels into Image objects or ARGB
 * arrays in pixelCache. Drawing goes from sequence frame to group, part entry and image, XORing
 * flip bits and mirroring offsets at each level. The static pixelBuffer, bounds, manipulations and
 * crcTable are shared by all instances and overwritten by each call that uses them; loadData must
 * run first, and pixelBuffer and crcTable must exist before decoding or building blob images.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation {
	/**
	 * Per-image source offsets, allocated only when flag 0x02 or 0x20 is set; in blob mode they
	 * are the image's x and y inside the decoded blob.
	 */
	short[] offsetX, offsetY;
	/**
	 * Per-image size stored as unsigned 16-bit, so every reader masks with 0xFFFF.
	 */
	short[] widths, heights;
	byte[] frameCounts;
	/**
	 * Index of each sequence's first frame record: frame f of sequence s starts at byte
	 * (seqStart[s] + f) * 5 of frameRecords.
	 */
	short[] seqStart;
	/**
	 * Five bytes per frame: group index, delay, signed x offset, signed y offset, and flip bits in
	 * the low nibble.
	 */
	byte[] frameRecords;
	short[] partCount;
	short[] partStart;
	/**
	 * Four shorts per part entry: image or group index, x offset, y offset, part flags; entry n
	 * starts at n << 2.
	 */
	short[] partData;
	/**
	 * Palette per part entry, present only with flag 0x4000; drawSequence applies it before
	 * drawing each entry.
	 */
	short[] partExtra;

	/**
	 * currentPalette picks the row of palettes, images and pixelCache used by decoding and
	 * drawing.
	 */
	int paletteCount, paletteSize, currentPalette;
	/**
	 * Two uses: renderMode 4 scales pixel alpha by alpha/256, and renderMode 7 treats pixels whose
	 * RGB equals this value as the key colour to outline.
	 */
	int alpha;
	byte[][] rawPalettes;
	/**
	 * ARGB palettes; the array has 16 slots, of which the first paletteCount are filled.
	 */
	int[][] palettes;
	/**
	 * Indexed [palette][image]; in blob mode each palette row has one entry holding the whole
	 * decoded blob.
	 */
	Image[][] images;
	byte[] animData;
	/**
	 * Either all images' compressed pixel blocks back to back, or the encoded blob whose palette
	 * bytes createImages patches in place.
	 */
	byte[] pixelData;
	int[] imageOffsets;
	
	static boolean filtered;
	/**
	 * 0 draws through drawSprite and lets createImages build Image objects; any other value makes
	 * createImages fill pixelCache and sends bitmap parts to drawSpritePixels, which acts on 4 and
	 * 7.
	 */
	int renderMode = 0;
	/**
	 * 0 uses widths and heights; any other value uses scaledWidths and scaledHeights, and 2 makes
	 * createImages pre-render scaled frames into mutable images.
	 */
	int format = 0;
	int pending = 0;
	short[] scaledWidths = null;
	short[] scaledHeights = null;
	
	/**
	 * Read only by outline mode 7: fadeLevel scales the outline alpha, outlineMode picks the
	 * colour and whether neighbours get a soft edge.
	 */
	int fadeLevel, outlineMode;
	int formatFlags;
	short pixelFormat;
	/**
	 * Split of an indexed-shift byte: the bits under indexMask pick the colour, the bits above
	 * indexShift give the run length minus one.
	 */
	int indexMask, indexShift;	
	/**
	 * 0 for a bitmap image, 1 for an outlined rectangle and 2 for a filled rectangle, both
	 * coloured from partColor.
	 */
	byte[] partType;
	int[] partColor;
	int imageCount;
	/**
	 * Colour left by a 1×1 colour image; the next filled rectangle draws a gradient towards it and
	 * resets it to -1, meaning none.
	 */
	int pendingColor;
	
	/**
	 * Decoded ARGB pixels as [palette][image][pixel], used instead of images when debugDraw is on
	 * or renderMode is non-zero.
	 */
	int[][][] pixelCache;
	int blobWidth;
	/**
	 * Shared scratch area of 32768 ints; a returned pixel array that is this buffer stays valid
	 * only until the next decode, scale or fill.
	 */
	static int[] pixelBuffer = null;
	static int scratchValue;
	
	/**
	 * Arrays of arrays are emptied element by element, so images keeps its outer array and a later
	 * createImages rebuilds the null rows; pixelCache is dropped only when debugDraw is on.
	 */
	final void release() {
		offsetX = offsetY = null;
		widths = heights = null;
		
		partCount = partStart = partData = partExtra = null;
		frameCounts = null;
		seqStart = null;
		frameRecords = null;
		if(rowCache != null) { 
			for(int i = 0; i < rowCache.length; i++) {
				rowCache[i] = null;
			}
		}

		if(palettes != null) {
			for(int i = 0; i < palettes.length; i++) palettes[i] = null;
		}
		if(rawPalettes != null) {
			for(int i = 0; i < rawPalettes.length; i++) rawPalettes[i] = null;
		}		
		animData = null;
		pixelData = null; imageOffsets = null;
		
		if(images != null) {
			for(int i = 0; i < images.length; i++) images[i] = null;
		}

		if(Settings.debugDraw) {
			pixelCache = null;
		}
	}
	
	/**
	 * Sections follow in fixed order (header, images, part entries, groups, frames, sequences,
	 * pixel data), so each must be consumed exactly for the next to line up. Any exception, such
	 * as reading past the end of short data, is printed and the fields filled so far remain.
	 */
	final void loadData(byte[] data, int pos) {
		try {
			// The table is static, so it is built once for all instances, and only when debugDraw
			// is on.
			if(manipulations == null && Settings.debugDraw) {
				manipulations = new int[8];
				manipulations[0] = 0;
				manipulations[1] = DirectGraphics.FLIP_HORIZONTAL;
				// 90 and 270 are rotation degrees. Entries are indexed by the 3 flip bits.
				manipulations[2] = DirectGraphics.FLIP_VERTICAL;
				manipulations[3] = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
				manipulations[4] = 270;
				manipulations[5] = DirectGraphics.FLIP_HORIZONTAL | 90;
				manipulations[6] = DirectGraphics.FLIP_VERTICAL | 90;
				manipulations[7] = 90;
			}
			GameCanvas.collectGarbage();
			// Two leading bytes are skipped unread.
			pos++;
			pos++;
			// Bits tested here: 0x02 and 0x20 select 8-bit signed or 16-bit offsets, 0x10 16-bit
			// sizes, 0x400 wide part entries, 0x4000 per-entry palettes, 0x01000000 palettes with
			// indexed pixels, 0x20000000 an encoded blob.
			formatFlags = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8) +
				((data[pos++] & 0x000000FF) << 16) + ((data[pos++] & 0x000000FF) << 24);
			
			imageCount = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
			if(imageCount > 0) {
				if((formatFlags & 0x00000002) != 0 || (formatFlags & 0x00000020) != 0) {
					offsetX = new short[imageCount];
					offsetY = new short[imageCount];
				}
				widths = new short[imageCount];
				heights = new short[imageCount];
				
				partType = new byte[imageCount];
				partColor = new int[imageCount];
				pendingColor = -1;
				for (int i = 0; i < imageCount; i++) {
					// A leading 0xFF or 0xFE marks a colour image: four colour bytes, then
					// one-byte width and height and no offsets. Any other byte is not consumed and
					// begins a bitmap image's offsets or size.
					if((data[pos] & 0xFF) == 0xFF) {
						pos++;
						partType[i] = 1;
						partColor[i] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)
							+ ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
						pos += 4;				
						widths[i] = (short)(data[pos++] & 0xff);
						heights[i] = (short)(data[pos++] & 0xff);
					} else if((data[pos] & 0xFF) == 0xFE) {
						pos++;
						partType[i] = 2;
						partColor[i] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)
							+ ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
						pos += 4;				
						widths[i] = (short)(data[pos++] & 0xff);
						heights[i] = (short)(data[pos++] & 0xff);
					} else {
						partType[i] = 0;
					}
					if(partType[i] == 0) {
						// If both 0x02 and 0x20 are set, both pairs are read and the 16-bit pair
						// overwrites the first.
						if((formatFlags & 0x00000002) != 0) {
							offsetX[i] = (short)data[pos++];
							offsetY[i] = (short)data[pos++];
						}
												
						if((formatFlags & 0x00000020) != 0) {
							offsetX[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
							offsetY[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
						}
						if((formatFlags & 0x00000010) != 0) {
							widths[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
							heights[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
						} else {
							widths[i] = (short)(data[pos++] & 0xff);
							heights[i] = (short)(data[pos++] & 0xff);
						}
					}
				}
			}
			//read modules
			int count;
			count = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
			if (count > 0) {
				partData = new short[count << 2];
				if((formatFlags & 0x00004000) != 0) {
					partExtra = new short[count];
				}
				int i;
				// Wide form: one index byte, 16-bit x and y, an optional palette byte and a flag
				// byte, so 6 or 7 bytes per entry.
				if((formatFlags & 0x00000400) != 0) {				
					for (i = 0; i < count; i++) {
						partData[i << 2] = (short)(data[pos++] & 0x000000FF);//image index
						partData[(i << 2) + 1] = (short)((data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8)); //offsetX
						partData[(i << 2) + 2] = (short)((data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8));//offsetY
						if((formatFlags & 0x00004000) != 0) {
							partExtra[i] = (short)data[pos++]; //palette
						}
						partData[(i << 2) + 3] = (short)data[pos++];	//flags			
					}
				} else {
					// Compact form: four signed bytes per entry, so an index above 127 is stored
					// negative and getPartWidth and getPartHeight mask it back with 0xFF.
					for (i = 0; i < partData.length; i++) {
						partData[i] = (short)data[pos++];
					}
				}
			}
			//read sprite modules
			count = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
			int i;
			if (count > 0) {
				partCount = new short[count];
				partStart = new short[count];
				for (i = 0; i < count; i++) {
					partCount[i] = (short)((data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8));
					partStart[i] = (short)((data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8));
				}
				// After the count/start pairs, another four bytes per group follow and are
				// skipped.
				pos += (count << 2);
			}
			
			//read frame data
			count = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
			if (count > 0) {
				frameRecords = new byte[count * 5];
				System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
				pos += frameRecords.length;
			}
			
			//read sequences
			count = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
			if (count > 0) {
				frameCounts = new byte[count];
				seqStart = new short[count];
				for (i = 0; i < count; i++) {
					// Each sequence takes four bytes: frame count, one skipped byte, then a 16-bit
					// first-record index.
					frameCounts[i] = data[pos++];
					pos++;
					seqStart[i] = (short)((data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8));
				}
			}
			
			// Without images the pixel sections are not parsed.
			if(imageCount <= 0) {
				GameCanvas.collectGarbage();
				return;
			}
			
			if((formatFlags & 0x01000000) != 0) {
				//read palettes
				short colorFormat = (short)((data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8));
				
				paletteCount = data[pos++] & 0x000000FF;
				paletteSize = data[pos++] & 0x000000FF;
				// A stored size of 0 means 256 entries, the full range of a byte index.
				if(paletteSize == 0) paletteSize = 256;
				
				palettes = new int[16][];
				for(int j = 0; j < paletteCount; j++) {
					palettes[j] = new int[paletteSize];
					if(colorFormat == (short)0x8888) { //ARGB	
						for (int k = 0; k < paletteSize; k++) {
							palettes[j][k] = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8) +
								((data[pos++] & 0x000000FF) << 16) + ((data[pos++] & 0x000000FF) << 24);
						}
					} else if(colorFormat == (short)0x4444) { //ARGB4444					
						for (int k = 0; k < paletteSize; k++) {
							int rgb = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);						
							// Each 4-bit channel fills both nibbles of its byte: 0xF842 becomes
							// 0xFF884422.
							palettes[j][k] = ((rgb & 0xF000) << 16) | ((rgb & 0xF000) << 12) |
								((rgb & 0x0F00) << 12) | ((rgb & 0x0F00) << 8) | 
								((rgb & 0x00F0) <<  8) | ((rgb & 0x00F0) << 4) |
								((rgb & 0x000F) <<  4) | (rgb & 0x000F);
						}
					} else if(colorFormat == (short)0x5515) { //ARGB1555
						for (int k = 0; k < paletteSize; k++) {
							int rgb = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
							int alpha = 0;
							// Only bit 15 decides alpha, fully opaque or fully clear; each 5-bit
							// channel moves to the top of its byte, so 0x1F becomes 0xF8.
							if((rgb & 0x8000) == 0x8000) alpha = 0xFF000000;
							palettes[j][k] = (alpha) | ((rgb & 0x7C00) <<  9) | ((rgb & 0x03E0) << 6) |
								((rgb & 0x001F) << 3);
						}						
					} else if(colorFormat == (short)0x6505) { //RGB565
						for (int k = 0; k < paletteSize; k++) {
							int rgb = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
							int alpha = 0xFF000000;
							// Only the value 0xF81F becomes fully transparent.
							if(rgb == 0xF81F) alpha = 0;
							palettes[j][k] = (alpha) | ((rgb & 0xF800) << 8) | ((rgb & 0x07E0) << 5) |
								((rgb & 0x001F) << 3);
						}	
					}
				}
				pixelFormat = (short)((data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8));
				if(pixelFormat == (short)0x64F0) { //IndexedShift
					// Counts the bits needed for paletteSize - 1: size 16 gives four passes,
					// indexShift 4 and indexMask 15.
					int bits = paletteSize - 1;
					indexMask = 1;
					indexShift = 0;
					while(bits != 0) {
						bits >>= 1;
						indexMask <<= 1;
						indexShift++;
					}
					indexMask--;
				}
				
				if(imageCount > 0) { //read images
					imageOffsets = new int[imageCount];
					int offset = 0;
					int savePos = pos;
					// The first pass only walks the length-prefixed blocks, so pixelData can be
					// allocated once at the total size. imageOffsets[j] records where image j starts
					// in it.
					for(int j = 0; j < imageCount; j++) {//skip through to calc buffer length
						count = (data[savePos++] & 0x000000FF) + ((data[savePos++] & 0x000000FF) << 8);
						imageOffsets[j] = offset;
						savePos += count;
						offset += count;
					}
					pixelData = new byte[offset];
					for(int j = 0; j < imageCount; j++) {
						count = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
						System.arraycopy(data, pos, pixelData, imageOffsets[j], count);
						pos += count;
					}
				}				
			}
			
			if((formatFlags & 0x20000000) != 0) {
				// The blob goes whole into pixelData; the palette bytes after it are kept in
				// animData for createImages to splice in.
				int length = (data[pos++] & 0x000000FF) + ((data[pos++] & 0x000000FF) << 8);
				pixelData = new byte[length];
				System.arraycopy(data, pos, pixelData, 0, length);
				pos += length;
				
				paletteCount = data[pos++] & 0x000000FF;
				paletteSize = data[pos++] & 0x000000FF;
				if(paletteSize == 0) paletteSize = 256;
				
				//per palette: colours, CRC, alpha values, CRC
				length = paletteSize * 3 + 4 + paletteSize + 4;
				
				animData = new byte[paletteCount * length];
				System.arraycopy(data, pos, animData, 0, paletteCount * length);
			}
			GameCanvas.collectGarbage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void createImages(int palette, int start, int end, int source) {
		createImages(palette, start, end, source, null);
	}
	
	/**
	 * Builds images start..end inclusive, end -1 meaning the last, for one palette. With source >=
	 * 0 it shares the entries already built for that palette instead of decoding. A mask supplies
	 * alpha from the low byte of its palette 0 entry, reading its pixel bytes as one index per
	 * pixel.
	 */
	final void createImages(int palette, int start, int end, int source, Animation mask) {
		if(imageCount == 0) return;
		if(end == -1) end = imageCount - 1;
		
		if(!Settings.debugDraw && renderMode == 0) {
			if(images == null) images = new Image[paletteCount][];
		} else {
			if(pixelCache == null) pixelCache = new int[paletteCount][][];
		}		
		
		if((formatFlags & 0x01000000) != 0) {
			if(!Settings.debugDraw && renderMode == 0) {
				if(images[palette] == null) images[palette] = new Image[imageCount];
			} else {
				if(pixelCache[palette] == null) pixelCache[palette] = new int[imageCount][];
			}
			
			// Only references are copied, so palette source must already be built for this range.
			if(source >= 0) {
				if(!Settings.debugDraw && renderMode == 0) {
					for(int i = start; i <= end; i++) {
						images[palette][i] = images[source][i];
					}
				} else {
					for(int i = start; i <= end; i++) {
						pixelCache[palette][i] = pixelCache[source][i];
					}
				}
			} else {
				int savePalette = currentPalette;
				// getFramePixels reads palettes[currentPalette], so the target palette is selected
				// for the loop and the caller's restored afterwards.
				currentPalette = palette;
				GameCanvas.collectGarbage();			
				boolean hasAlpha;
				for(int i = start; i <= end; i++) {
					// The mutable image must exist first: for format 2 decodeScaledFrame draws
					// into it and returns null, so the entry keeps this image.
					if(!Settings.debugDraw && format == 2) images[palette][i] = Image.createImage(scaledWidths[i], scaledHeights[i]);
					// The result is the shared pixelBuffer, so it is consumed by createRGBImage or
					// copied into pixelCache before the next image is decoded.
					int[] pixels = getFramePixels(i, 0);
					int w = 0, h = 0;
					if(format == 0) {
						w = widths[i] & 0x0000FFFF;
						h = heights[i] & 0x0000FFFF;
					} else {
						w = scaledWidths[i] & 0x0000FFFF;
						h = scaledHeights[i] & 0x0000FFFF;
					}
					if(pixels != null) {
						hasAlpha = false;
						if(mask != null) {
							hasAlpha = true;
							byte[] alphaPixels = mask.pixelData;
							int alphaOffset = mask.imageOffsets[i];
							int[] alphaPalette = mask.palettes[0];
							int count = w * h;						
							for(int j = 0; j < count; j++) {
								int index = alphaPixels[alphaOffset + j] & 0xFF;
								pixels[j] = ((alphaPalette[index] & 0xFF) << 24) | (pixels[j] & 0x00FFFFFF);
							}							
						}
						
						if(!Settings.debugDraw && renderMode == 0) {
							if(mask == null) {
								// Without a mask, alpha processing is requested only if some pixel
								// is not fully opaque.
								int count = w * h;							
								for(int j = 0; j < count; j++) {
									if((pixels[j] & 0xFF000000) != 0xFF000000) {
										hasAlpha = true;
										break;
									}
								}
							}
							images[palette][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
						} else {
							pixelCache[palette][i] = new int[w * h];
							System.arraycopy(pixels, 0, pixelCache[palette][i], 0, w * h);
						}
					}
				}
				GameCanvas.collectGarbage();
				currentPalette = savePalette;
			}
		}
		
		// Blob mode keeps one image per palette at index 0. Any exception, including crcTable not
		// yet built by initCrcTable, is swallowed and leaves that entry unset.
		if((formatFlags & 0x20000000) != 0) {
			try {
				if(Settings.debugDraw) {
					if(pixelCache[palette] == null) pixelCache[palette] = new int[1][];
				} else if(images[palette] == null) images[palette] = new Image[1];
				
				// With paletteSize 16, length is 52 and alphaLength 20, so palette 1's block in
				// animData starts at 72.
				int length = paletteSize * 3 + 4;
				int alphaLength = paletteSize + 4;
				
				//palette colours and CRC
				System.arraycopy(animData, palette * (length + alphaLength), pixelData, 41, length);
				// The CRC covers the four bytes before the colours plus the colours, and is
				// written big-endian right after them, replacing the copied CRC bytes.
				int crc = crc32(pixelData, 37, 4 + paletteSize * 3, 0);
				int paletteIndex = 41 + paletteSize * 3;
				pixelData[paletteIndex++] = (byte) ((crc >> 24) & 0xFF);
				pixelData[paletteIndex++] = (byte) ((crc >> 16) & 0xFF);
				pixelData[paletteIndex++] = (byte) ((crc >> 8) & 0xFF);
				pixelData[paletteIndex++] = (byte) (crc & 0xFF);
				
				//palette alpha and CRC
				System.arraycopy(animData, palette * (length + alphaLength) + length, pixelData, 41 + length + 8, alphaLength);
				int alphaIndex = 41 + paletteSize * 3 + 4 + 4;
				crc = crc32(pixelData, alphaIndex, 4 + paletteSize, 0);
				paletteIndex = alphaIndex + 4 + paletteSize;
				pixelData[paletteIndex++] = (byte) ((crc >> 24) & 0xFF);
				pixelData[paletteIndex++] = (byte) ((crc >> 16) & 0xFF);
				pixelData[paletteIndex++] = (byte) ((crc >> 8) & 0xFF);
				pixelData[paletteIndex++] = (byte) (crc & 0xFF);

				Image image = Image.createImage(pixelData, 0, pixelData.length);
				if(Settings.debugDraw) {
					// Kept as ARGB with blobWidth as the row stride, which drawSprite uses to find
					// each image's region.
					blobWidth = image.getWidth();
					pixelCache[palette][0] = new int[blobWidth * image.getHeight()];
					image.getRGB(pixelCache[palette][0], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				} else {
					images[palette][0] = image;
				}
			} catch(Exception e) {
			}
		}
		
		GameCanvas.collectGarbage();
	}
	
	
	/**
	 * Afterwards getFramePixels returns null, so bitmaps can be drawn only from images already
	 * built.
	 */
	final void releasePixels() {
		pixelData = null;
		imageOffsets = null;
		palettes = null;
		GameCanvas.collectGarbage();
	}
	
	int[][] rowCache;
	
	int getFrameDelay(int seq, int frame) {
		return (frameRecords[(seqStart[seq] + frame) * 5 + 1] & 0xFF);
	}
	
	final int getFrameCount(int seq) {
		return (frameCounts[seq] & 0xFF);
	}
	
	final int getPartCount(int seq) {
		return partCount[seq] & 0x000000FF;
	}
	
	/**
	 * The index is an image index; with format non-zero the scaled size is returned.
	 */
	final int getWidth(int seq) {
		return ((format == 0 ? widths[seq] : scaledWidths[seq]) & 0x0000FFFF);
	}
	
	final int getHeight(int seq) {
		return ((format == 0 ? heights[seq] : scaledHeights[seq]) & 0x0000FFFF);
	}
		
	final int getBoundsWidth(int frame) {
		// Writes the static bounds array; frame is a group index. A group with no entries keeps
		// the sentinels and yields 1999998.
		getSpriteRect(bounds, frame, 0, 0, 0, 0, 0);
		return FixedMath.abs(bounds[2] - bounds[0]);
	}
	
	final int getBoundsHeight(int frame) {
		getSpriteRect(bounds, frame, 0, 0, 0, 0, 0);
		return FixedMath.abs(bounds[3] - bounds[1]);
	}

	final int getPartX(int seq, int part) {
		// Entry n of group seq starts at short (partStart[seq] + n) * 4; x is the second short, a
		// signed offset from the group origin.
		final int i = (partStart[seq] + part) << 2;
		return partData[i + 1];
	}
	
	final int getPartY(int seq, int part) {
		int i = (partStart[seq] + part) << 2;
		return partData[i + 2];
	}
	
	final int getPartWidth(int seq, int part) {
		int i = (partStart[seq] + part) << 2;
		int p = partData[i] & 0x000000FF;
		return ((format == 0 ? widths[p] : scaledWidths[p]) & 0x0000FFFF);
	}
	
	final int getPartHeight(int seq, int part) {
		int i = (partStart[seq] + part) << 2;
		int p = partData[i] & 0x000000FF;
		return ((format == 0 ? heights[p] : scaledHeights[p]) & 0x0000FFFF);
	}
		
	/**
	 * Flip bits to drawRegion transform codes: 1 gives 2 (mirror), 2 gives 1 (mirror with rotate
	 * 180, a vertical flip), 3 gives 3 (rotate 180), and bit 2 selects rotated forms.
	 */
	static final int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6};
	
	static int[] manipulations = null;

	/**
	 * With flag 0x20 the record's signed byte offsets adjust anchorX and anchorY, which
	 * getSpriteRect subtracts from x and y. The record's flip nibble is XORed in, so
	 * matching flips cancel.
	 */
	final void getFrameRect(int[] rect, int seq, int frame, int x, int y, int flags, int anchorX, int anchorY) {
		// With 0x20 this matches where drawFrameTransformed places the frame: unflipped, rect[0]
		// comes out as x + dx + minX.
		int frameOffset = (seqStart[seq] + frame) * 5;
		int part = frameRecords[frameOffset] & 0x000000FF;
		
		if((flags & 0x20) != 0) {
			if((flags & 1) != 0) anchorX += frameRecords[frameOffset + 2];
			else anchorX -= frameRecords[frameOffset + 2];
			if((flags & 2) != 0) anchorY += frameRecords[frameOffset + 3];
			else anchorY -= frameRecords[frameOffset + 3];
		}
		
		getSpriteRect(rect, part, x, y, flags ^ (frameRecords[frameOffset + 4] & 0x0F), anchorX, anchorY);
	}
	
	final void getFrameRect(int[] rect, int part, int x, int y, int flags) {
		getSpriteRect(rect, part, x, y, flags, 0, 0);
	}
	
	/**
	 * The sprite's box is the union of its module rectangles, with rect itself used as scratch
	 * during the loop. With flip bit 0 the box is anchored from maxX: modules spanning x -4..12
	 * with anchorX 0 give x-4..x+12 unflipped and x-12..x+4 flipped. A sprite with no modules keeps
	 * the ±999999 sentinels and yields a negative size.
	 */
	final void getSpriteRect(int[] rect, int sprite, int x, int y, int flags, int anchorX, int anchorY) {
		int minX = 999999, minY = 999999;
		int maxX = -999999, maxY = -999999;
		
		int count = partCount[sprite] & 0x0000FFFF;
		for(int i = 0; i < count; i++) {
			getPartRect(rect, sprite, i);
			if(rect[0] < minX) minX = rect[0];
			if(rect[1] < minY) minY = rect[1];
			if(rect[2] > maxX) maxX = rect[2];
			if(rect[3] > maxY) maxY = rect[3];
		}
		
		int ox;
		if((flags & 0x01) != 0) {
			ox = (anchorX + maxX);
		} else ox = anchorX - minX;
		
		int oy;
		if((flags & 0x02) != 0) {
			oy = anchorY + maxY;
		} else oy = anchorY - minY;
		
		rect[0] = x - ox;
		rect[1] = y - oy;
		
		rect[2] = rect[0] + (maxX - minX);
		rect[3] = rect[1] + (maxY - minY);
	}
	
	static int[] bounds = new int[4];		
	
	/**
	 * Group-local box [left, top, right, bottom] of one entry, sized by the entry's image.
	 */
	private void getPartRect(int[] rect, int sprite, int part) {
		rect[0] = getPartX(sprite, part);
		rect[1] = getPartY(sprite, part);
		
		rect[2] = rect[0] + getPartWidth(sprite, part);
		rect[3] = rect[1] + getPartHeight(sprite, part);
	}
	
	final void drawFrame(Graphics g, int seq, int frame, int x, int y, int flags) {
		drawFrameTransformed(g, seq, frame, x, y, flags);
	}
	
	final void drawFrameTransformed(Graphics g, int seq, int frame, int x, int y, int flags) {
		// The caller's flip bits mirror the record's offsets before the record's own nibble is
		// combined for the group.
		int frameOffset = (seqStart[seq] + frame) * 5;
		int part = frameRecords[frameOffset] & 0x000000FF;
		
		if((flags & 1) != 0) x -= frameRecords[frameOffset + 2];
		else x += frameRecords[frameOffset + 2];
		if((flags & 2) != 0) y -= frameRecords[frameOffset + 3];
		else y += frameRecords[frameOffset + 3];
		
		drawSequence(g, part, x, y, flags ^ (frameRecords[frameOffset + 4] & 0x0F));
	}

	final void drawSequence(Graphics g, int seq, int x, int y, int flags) {
		// Entries draw in stored order, later ones over earlier ones. Palette switches are not
		// undone, so currentPalette stays at the last entry's palette.
		int count = partCount[seq] & 0x0000FFFF;
		for(int i = 0; i < count; i++) {
			if(partExtra != null) {
				int index = partStart[seq] + i;
				setPalette(partExtra[index]);
			}
			drawPart(g, seq, i, x, y, flags);
		}
	}
	
	private void drawPart(Graphics g, int seq, int part, int x, int y, int flags) {
		// Offsets mirror along flipped axes and the image's size is then subtracted: offset 10,
		// width 8, flipped at x covers x-18..x-10 instead of x+10..x+18.
		int i = (partStart[seq] + part) << 2;
		int partFlags = partData[i + 3];
				
		int p = partData[i];
		int px = partData[i + 1];
		int py = partData[i + 2];
		if((flags & 1) != 0) x -= px;
		else x += px;
		if((flags & 2) != 0) y -= py;
		else y += py;			
			
		// With part flag 0x04 and exactly one flip bit set, that bit is swapped for the other and
		// the position shifts by the other dimension; with both or neither it acts like the plain
		// case.
		if((partFlags & 0x04) != 0) {
			if((flags & 2) != 0 && (flags & 1) == 0) {
				flags |= 1;
				flags &= ~2;
				if(format == 0) y -= (widths[p] & 0x0000FFFF);
				else y -= (scaledWidths[p] & 0x0000FFFF);
			} else if((flags & 1) != 0 && (flags & 2) == 0) {
				flags |= 2;
				flags &= ~1;
				if(format == 0) x -= (heights[p] & 0x0000FFFF);
				else x -= (scaledHeights[p] & 0x0000FFFF);
			} else {
				if((flags & 1) != 0) {
					if(format == 0) x -= (widths[p] & 0x0000FFFF);
					else x -= (scaledWidths[p] & 0x0000FFFF);
				}
				if((flags & 2) != 0) {
					if(format == 0) y -= (heights[p] & 0x0000FFFF);
					else y -= (scaledHeights[p] & 0x0000FFFF);
				}
			}
		} else {
			if((flags & 1) != 0) {
				if(format == 0) x -= (widths[p] & 0x0000FFFF);
				else x -= (scaledWidths[p] & 0x0000FFFF);
			}
			if((flags & 2) != 0) {
				if(format == 0) y -= (heights[p] & 0x0000FFFF);
				else y -= (scaledHeights[p] & 0x0000FFFF);
			}
		}
		
		// Flag 0x10 makes the index a nested group, drawn recursively with the combined flip bits.
		if((partFlags & 0x10) != 0) {
			drawSequence(g, p, x, y, flags ^ (partFlags & 0x0F));
		} else {
			if(renderMode == 0) {
				drawSprite(g, p, x, y, flags ^ (partFlags & 0x0F));
			} else {
				// Failures in pixel mode are swallowed and the part is skipped for this draw.
				try {
					drawSpritePixels(g, p, x, y, flags ^ (partFlags & 0x0F));
				} catch(Exception e) {
				}
			}
		}
	}
	
	/**
	 * Partly transparent colours with netEnabled are blitted from pixelBuffer in 8-row strips,
	 * needing pixelBuffer allocated and 8 * w at most 32768. Height 19 draws strips at y and y+8,
	 * then 3 rows at y+16.
	 */
	static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int color) {
		int a = (color >> 24) & 0xff;
		
		if(Settings.netEnabled && a > 0 && a < 255) {
			int pos = 0;
			for(int i = 0; i < w; i++) {
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
			}
			
			int j = 0;
			for(j = 0; j < h >> 3; j++) {
				if(Settings.testMode) {
					DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
					directGraphics.drawPixels(pixelBuffer, true, 0, w, x, y + (j << 3), w, 8, 0, DirectGraphics.TYPE_INT_8888_ARGB);
				} else {
					GameCanvas.drawRGB(g, pixelBuffer, 0, w, x, y + (j << 3), w, 8, true);
				}
			}
			if(!Settings.testMode) {
				if((h & 0x7) != 0)
					GameCanvas.drawRGB(g, pixelBuffer, 0, w, x, y + (j << 3), w, h & 0x7, true);
			} else {
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				directGraphics.drawPixels(pixelBuffer, true, 0, w, x, y + (j << 3), w, h & 0x7, 0, DirectGraphics.TYPE_INT_8888_ARGB);
			}
		} else {
			// DirectGraphics blends a partial alpha; alpha 0 or 255 fills with the opaque RGB.
			if(a > 0 && a < 255) {
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				directGraphics.setARGBColor(color);
			} else {
				g.setColor(color & 0xFFFFFF);
			}
			g.fillRect(x, y, w, h);
		}
	}
	
	private static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to) {
		// Channels are kept in 8.8 fixed point, each moved into bits 8..15, so per-row steps keep
		// fractions.
		int top_a = (from & 0xFF000000) >>> 16;
		int top_r = (from & 0x00FF0000) >> 8;
		int top_g = from & 0x0000FF00;
		int top_b = (from & 0x000000FF) << 8;
		
		boolean hasAlpha = true;
		int bottom_a = ((to & 0xFF000000) >>> 16);
		
		// Integer division by h, so h must be non-zero; from 0x000000 to 0x0000FF over 64 rows the
		// blue step is 1020, giving 127 at row 32.
		int step_a = (bottom_a - (top_a)) / h;
		int step_r = (((to & 0x00FF0000) >> 8) - (top_r)) / h;
		int step_g = (((to & 0x0000FF00)) - (top_g)) / h;
		int step_b = (((to & 0x000000FF) << 8) - (top_b)) / h;
		
		// A gradient that starts and stays at alpha 0 is drawn as opaque RGB through setColor.
		if(top_a == 0 && step_a == 0) hasAlpha = false;	
		
		for(int j = 0; j < h; j++) {
			// The colour advances every row but is drawn only on even rows, as a two-row band.
			if((j & 1) == 0) {
				int color = ((top_a & 0x0000FF00) << 16) | ((top_r & 0x0000FF00) << 8) |
					(top_g & 0x0000FF00) | ((top_b & 0x0000FF00) >> 8);

				if(Settings.netEnabled && hasAlpha) {
					int pos = 0;
					for(int i = 0; i < w; i++) {
						pixelBuffer[pos++] = color;
						pixelBuffer[pos++] = color;
					}
					if(Settings.testMode) {
						DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
						directGraphics.drawPixels(pixelBuffer, hasAlpha, 0, w, x, y + j, w, 2, 0, DirectGraphics.TYPE_INT_8888_ARGB);
					} else {
						GameCanvas.drawRGB(g, pixelBuffer, 0, w, x, y + j, w, 2, hasAlpha);
					}
				} else {
					if(hasAlpha) {
						DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
						directGraphics.setARGBColor(color);
					} else {
						g.setColor(color);
					}
					g.fillRect(x, y + j, w, 2);
				}
			}
	
			top_a += step_a;
			top_r += step_r;
			top_g += step_g;
			top_b += step_b;
		}
	}
	
	/**
	 * Images wholly outside the clip are skipped, except a 1×1 filled colour image, which draws
	 * nothing but must still record pendingColor.
	 */
	final void drawSprite(Graphics g, int part, int x, int y, int flags) {
		int w = widths[part] & 0x0000FFFF;
		int h = heights[part] & 0x0000FFFF;
		if(w <= 0 || h <= 0) return;		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		if((x + w < clipX) || (y + h < clipY) || (x >= clipX + clipWidth)
				|| (y >= clipY + clipHeight)) {
			if(partType[part] != 2 || w != 1 || h != 1) return;
		}

		if(Settings.debugDraw) {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
			if((formatFlags & 0x20000000) == 0) {
				if((formatFlags & 0x01000000) == 0) return;
				if(partType[part] == 0) {
					int[] pixels;
					int width = 0;
					int height = 0;
					if(format == 0) {
						width = widths[part] & 0x0000FFFF;
						height = heights[part] & 0x0000FFFF;
					} else {
						width = scaledWidths[part] & 0x0000FFFF;
						height = scaledHeights[part] & 0x0000FFFF;
					}
					if(pixelCache == null || pixelCache[currentPalette] == null || pixelCache[currentPalette][part] == null) {
						if((pixels = getFramePixels(part, 0)) == null) return;
						directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, manipulations[flags & 0x07], DirectGraphics.TYPE_INT_8888_ARGB);
					} else { //draw from pixelCache
						directGraphics.drawPixels(pixelCache[currentPalette][part], true, 0, width, x, y, width, height, manipulations[flags & 0x07], DirectGraphics.TYPE_INT_8888_ARGB);
					}
				} else {
					int width = 0;
					int height = 0;
					if(format == 0) {
						width = widths[part] & 0x0000FFFF;
						height = heights[part] & 0x0000FFFF;
					} else {
						width = scaledWidths[part] & 0x0000FFFF;
						height = scaledHeights[part] & 0x0000FFFF;
					}
					int color = partColor[part];
					// A 1×1 colour image only stores its colour for the next filled rectangle;
					// colour 0xFF00FF is ignored.
					if(width == 1 && height == 1) {
						if(color == 0xFF00FF) return;
						pendingColor = color;
						return;
					}
					// drawRect covers width + 1 by height + 1 pixels.
					if(partType[part] == 1) {
						g.setColor(color);
						g.drawRect(x, y, width, height);
						
						return;
					}
					
					if(pendingColor != -1) {
						fillGradient(g, x, y, width, height, color, pendingColor);
						pendingColor = -1;
						return;
					}
					// A colour with any alpha bits goes through fillTranslucentRect; otherwise it
					// is filled as plain RGB.
					if((color & 0xFF000000) != 0)
						fillTranslucentRect(g, x, y, width, height, color);
					else {					
						g.setColor(color);
						g.fillRect(x, y, width, height);
					}
				}
			} else {
				if(pixelCache == null || pixelCache[currentPalette] == null) {
					createImages(currentPalette, 0, 0, 0);
				}
				// The region starts at offsetX + offsetY * blobWidth and is read with blobWidth as
				// the stride.
				directGraphics.drawPixels(pixelCache[currentPalette][0], true, (offsetX[part] & 0x0000FFFF) + (offsetY[part] & 0x0000FFFF) * blobWidth, blobWidth, x, y, w, h, manipulations[flags & 0x07], DirectGraphics.TYPE_INT_8888_ARGB);
				return;
			}
		} else {
			Image image = null;
			if((formatFlags & 0x20000000) != 0) {
				if(images == null || images[currentPalette] == null) {
					createImages(currentPalette, 0, 0, 0);
				}
				image = images[currentPalette][0];
				g.drawRegion(image, (offsetX[part] & 0x0000FFFF), (offsetY[part] & 0x0000FFFF), w, h, transformMap[(flags & 0x07)], x, y, 0);			
			} else {
				if((formatFlags & 0x01000000) == 0) return;
				// Without a prebuilt image, bitmaps are decoded on every draw.
				if(images != null && images[currentPalette] != null) image = images[currentPalette][part];
								
				if(image == null) {
					if(partType[part] == 0) {
						int[] ip;
						if((ip = getFramePixels(part, flags)) == null) return;
						// Untransformed pixels are blitted straight from pixelBuffer; a transform
						// needs a temporary Image so drawRegion can rotate or mirror it.
						if(transformMap[(flags & 0x07)] == 0) {
							GameCanvas.drawRGB(g, ip, 0, w, x, y, w, h, true);
						} else {
							g.drawRegion(Image.createRGBImage(ip, w, h, true), 0, 0, w, h, transformMap[(flags & 0x07)], x, y, 0);
						}
					} else {
						int width = 0;
						int height = 0;
						if(format == 0) {
							width = widths[part] & 0x0000FFFF;
							height = heights[part] & 0x0000FFFF;
						} else {
							width = scaledWidths[part] & 0x0000FFFF;
							height = scaledHeights[part] & 0x0000FFFF;
						}
						int color = partColor[part];
						if(width == 1 && height == 1) {
							if(color == 0xFF00FF) return;
							pendingColor = color;
							return;
						}
						if(partType[part] == 1) {
							g.setColor(color);
							g.drawRect(x, y, width, height);
							return;
						}
						
						if(pendingColor != -1) {
							fillGradient(g, x, y, width, height, color, pendingColor);
							pendingColor = -1;
							return;
						}
						if((color & 0xFF000000) != 0)
							fillTranslucentRect(g, x, y, width, height, color);
						else {
							g.setColor(color);
							g.fillRect(x, y, width, height);
						}
					}
				} else {
					g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformMap[(flags & 0x07)], x, y, 0);
				}
			}
		}
	}
		
	/**
	 * Indices at or above paletteCount are ignored and the previous palette stays.
	 */
	void setPalette(int palette) {
		if(palette < paletteCount) currentPalette = palette;
	}
	
	/**
	 * Applies renderMode 4 (alpha scaling) or 7 (outline) to a bitmap image. Images wholly outside
	 * the clip are skipped; images crossing a clip edge go to drawSprite and are drawn without the
	 * effect.
	 */
	private void drawSpritePixels(Graphics g, int part, int x, int y, int flags) {
		if(part < 0) return;
		int w = widths[part] & 0x0000FFFF;
		int h = heights[part] & 0x0000FFFF;
		if(w <= 0 || h <= 0) return;
		
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		if((x + w < clipX) || (y + h < clipY) || (x >= clipX + clipWidth) 
		  || (y >= clipY + clipHeight)) return;

		if(x < clipX || y < clipY || (x + w >= clipX + clipWidth) || (y + h >= clipY + clipHeight)) {
			drawSprite(g, part, x, y, flags);
			return;
		}
		
		// Without pixelCache the loops index pixelData one byte per pixel, which matches only
		// format 0x5602.
		if(pixelCache == null && (pixelFormat != 0x5602)) return;
		if(pixelBuffer == null) pixelBuffer = new int[32768];
		int[] pixels = pixelBuffer;
		byte[] data = null;
		int offset = 0;
		int[] cacheData = null;
		
		int width = widths[part] & 0x0000FFFF;
		int height = heights[part] & 0x0000FFFF;
		
		
		// Mode 4 multiplies each pixel's alpha by this.alpha and divides by 256: an opaque pixel
		// with alpha 128 becomes 127.
		if(renderMode == 4) { //transparency 
			int length = width * height;
			if(pixelCache != null && pixelCache[currentPalette] != null && pixelCache[currentPalette][part] != null) {
				cacheData = pixelCache[currentPalette][part];
			} else {
				data = pixelData;
				offset = imageOffsets[part];
			}
			
			int index = 0;
			int alpha;
			for(int i = length; i > 0; i--) {
				if(cacheData != null) {
					pixels[index] = cacheData[index];
				} else {
					pixels[index] = palettes[currentPalette][data[offset + index] & 0xFF];
				}
				alpha = ((pixels[index] >> 24) & 0xFF);
				alpha = (alpha * this.alpha) >> 8;
				pixels[index] = (((alpha & 0xFF) << 24)) | (pixels[index] & 0x00FFFFFF);
				index++;
			}
			
			if(!Settings.testMode) {
				GameCanvas.drawRGB(g, pixels, 0, width, x, y, width, height, true);
			} else {
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
			}
		} else if(renderMode == 7) { //outline
			int length = width * height;
			if(pixelCache != null && pixelCache[currentPalette] != null && pixelCache[currentPalette][part] != null) {
				cacheData = pixelCache[currentPalette][part];
			} else {
				data = pixelData;
				offset = imageOffsets[part];
			}
			
			// Mode 7 starts from the pixels already under the image, so untouched pixels keep the
			// background.
			if(Settings.cheat) {
				GameCanvas.backBuffer.getRGB(pixels, 0, width, x, y, width, height);
			} else {
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				directGraphics.getPixels(pixels, 0, width, x, y, width, height, DirectGraphics.TYPE_INT_888_RGB);
			}
			
			int alpha;
			// Outline alpha is 255 or 119 times fadeLevel over 256; fadeLevel 128 in mode 0 gives
			// 127, and edge2 is white at half that alpha.
			int edge = outlineMode == 0 ? 0x81FD12 : 0x75F8F3;
			alpha = (outlineMode == 0 ? 255 : 119) * fadeLevel;
			alpha = (alpha >> 8) & 0xFF;
			edge = (alpha << 24) | edge;
			int edge2 = (alpha >> 1 << 24) | 0xFFFFFF;
		
			int index = 0;
			for(int i = length; i > 0; i--) {
				int pp = cacheData != null ? (cacheData[index]) : (palettes[currentPalette][data[offset + index] & 0xFF]);
				//pixels of the key colour get the outline colour, other opaque pixels are copied
				if((pp & 0x00FFFFFF) == this.alpha) {
					if(outlineMode == 0) {
						pixels[index] = edge;
						// The right neighbour is visited next and keeps edge2 only if its colour
						// is exactly 0x00FF00FF; the left neighbour is already done and keeps it.
						if(((index + 1) % width) != 0 && ((cacheData != null ? (cacheData[index + 1]) : (palettes[currentPalette][data[offset + index + 1] & 0xFF])) & 0x00FFFFFF) != this.alpha) {
							pixels[index + 1] = edge2;
						}
						if((index % width) != 0 && ((cacheData != null ? (cacheData[index - 1]) : (palettes[currentPalette][data[offset + index - 1] & 0xFF])) & 0x00FFFFFF) != this.alpha) {
							pixels[index - 1] = edge2;
						}
					} else {
						pixels[index] = edge;
					}
				} else if(pp != 0xFF00FF) {
					pixels[index] = pp;
				}
				index++;
			}
			
			if(Settings.testMode) {
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
			} else {			
				GameCanvas.drawRGB(g, pixels, 0, width, x, y, width, height, true);	
			}
		}
	}
	
	/**
	 * Decodes one image for the current palette into pixelBuffer and returns it, or null when
	 * pixel data, palette or a bitmap image is missing. Scaled sizes go through decodeScaledFrame;
	 * unknown format codes leave pixelBuffer as it was.
	 */
	private int[] getFramePixels(int part, int flags) {
		if(pixelData == null || imageOffsets == null) return null;
		if(partType[part] != 0) return null;
		int width = widths[part] & 0x0000FFFF;
		int height = heights[part] & 0x0000FFFF;
		
		if(format != 0 && (scaledWidths[part] != width || scaledHeights[part] != height))
			return decodeScaledFrame(part);
		
		byte[] data = pixelData;
		int offset = imageOffsets[part];

		int index = 0;
		int length = width * height;
		int[] palette;
		int[] pixels = pixelBuffer;
		if((palette = palettes[currentPalette]) == null) return null;
		int indexValue;
		int rep;
		if(pixelFormat == 0x64F0) { //indexed shift
			while(index < length) {
				rep = data[offset++] & 0x000000FF;
				// With indexShift 4, byte 0x35 gives colour 5 for 3 + 1 = 4 pixels.
				indexValue = palette[rep & indexMask];
				rep >>= indexShift;
				for(; rep >= 0; rep--) {
					pixels[index++] = indexValue;
				}
			}
		} else if(pixelFormat == 0x27F1) { //RLE (each pixel is either flagged as RL or as read next)
			while(index < length) {
				rep = data[offset++] & 0x000000FF;
				// 0x83 0x07 gives 3 pixels of colour 7; a byte of 127 or less is itself the index,
				// so literals use indices 0..127.
				if(rep > 127) {
					indexValue = (data[offset++] & 0x000000FF);
					indexValue = palette[indexValue];
					for(rep -= 128; rep > 0; rep--) {
						pixels[index++] = indexValue;
					}
				} else {
					indexValue = rep;
					indexValue = palette[indexValue];
					pixels[index++] = indexValue;
				}
			}
		} else if(pixelFormat == 0x56F2) { //RLEV2 (each pixel is read either as RL or read next)
			while(index < length) {
				rep = data[offset++] & 0x000000FF;
				// 0x03 0x07 gives 3 pixels of colour 7; 0x82 0x01 0x02 gives colours 1 and 2. A
				// run of 0 adds no pixels.
				if(rep <= 127) {
					indexValue = (data[offset++] & 0x000000FF);
					indexValue = palette[indexValue];
					for(; rep > 0; rep--) {
						pixels[index++] = indexValue;
					}
				} else {
					for(rep -= 128; rep > 0; rep--) {
						indexValue = (data[offset++] & 0x000000FF);
						indexValue = palette[indexValue];
						pixels[index++] = indexValue;
					}
				}
			}
		} else if(pixelFormat == 0x1600) { //4 bit per pixel
			// High nibble first; whole bytes are written, so an odd pixel count writes one entry
			// past length.
			while(index < length) {
				rep = data[offset++];
				pixels[index++] = palette[(rep >> 4) & 0x0F];
				pixels[index++] = palette[(rep) & 0x0F];
			}
		} else if(pixelFormat == 0x0400) { //2 bits per pixel
			while(index < length) {
				rep = data[offset++];//read next value
				pixels[index++] = palette[(rep >> 6) & 0x03];
				pixels[index++] = palette[(rep >> 4) & 0x03];
				pixels[index++] = palette[(rep >> 2) & 0x03];
				pixels[index++] = palette[(rep) & 0x03];
			}
		} else if(pixelFormat == 0x0200) { //1 bit per pixel
			while(index < length) {
				rep = data[offset++];//read next value
				pixels[index++] = palette[(rep >> 7) & 0x01];
				pixels[index++] = palette[(rep >> 6) & 0x01];
				pixels[index++] = palette[(rep >> 5) & 0x01];
				pixels[index++] = palette[(rep >> 4) & 0x01];
				pixels[index++] = palette[(rep >> 3) & 0x01];
				pixels[index++] = palette[(rep >> 2) & 0x01];
				pixels[index++] = palette[(rep >> 1) & 0x01];
				pixels[index++] = palette[(rep) & 0x01];
			}
		} else if(pixelFormat == 0x5602) {
			while(index < length) { //one palette index per byte
				pixels[index++] = palette[data[offset++] & 0x000000FF];
			}
		}
		return pixels;
	}
	
	
	/**
	 * Same decoding as getFramePixels, writing R, G, B and, when alpha is true, A last. Output
	 * above 32768 bytes is refused: 100×100 fits at 3 bytes (30000) but not at 4 (40000). The
	 * 1-bit format has no branch, so data stays unchanged for it.
	 */
	void copyPixelsToBytes(byte[] data, int part, boolean alpha) {
		if(pixelData == null || imageOffsets == null) return;

		int width = widths[part] & 0x0000FFFF;
		int height = heights[part] & 0x0000FFFF;
		
		if(data == null) return;

		byte[] sbuffer = pixelData;
		int offset = imageOffsets[part];
		
		int index = 0;
		int length = width * height;
		int bpp = alpha ? 4 : 3;
		if(length * bpp > 32768) return;
		
		int[] palette;

		if((palette = palettes[currentPalette]) == null) return;
		
		int indexValue;
		int rep;
		int o = 0;
		if(pixelFormat == 0x64F0) { //indexed shift
			while(index < length) {
				rep = sbuffer[offset++] & 0x000000FF;
				indexValue = palette[rep & indexMask];
				rep >>= indexShift;
				for(; rep >= 0; rep--) {
					data[o++] = (byte)((indexValue >> 16) & 0x000000FF);
					data[o++] = (byte)((indexValue >> 8) & 0x000000FF);
					data[o++] = (byte)(indexValue & 0x000000FF);
					if(bpp == 4) data[o++] = (byte)((indexValue >> 24) & 0x000000FF);
					index++;
				}
			}
		} else if(pixelFormat == 0x27F1) { //RLV1 (step forward twice to read next value)
			while(index < length) {
				rep = sbuffer[offset++] & 0x000000FF;
				if(rep > 127) {
					indexValue = (sbuffer[offset++] & 0x000000FF);
					indexValue = palette[indexValue];
					for(rep -= 128; rep > 0; rep--) {
						data[o++] = (byte)((indexValue >> 16) & 0x000000FF);
						data[o++] = (byte)((indexValue >> 8) & 0x000000FF);
						data[o++] = (byte)(indexValue & 0x000000FF);
						if(bpp == 4) data[o++] = (byte)((indexValue >> 24) & 0x000000FF);
						index++;
					}
				} else {
					indexValue = rep;
					indexValue = palette[indexValue];
					data[o++] = (byte)((indexValue >> 16) & 0x000000FF);
					data[o++] = (byte)((indexValue >> 8) & 0x000000FF);
					data[o++] = (byte)(indexValue & 0x000000FF);
					if(bpp == 4) data[o++] = (byte)((indexValue >> 24) & 0x000000FF);
					index++;
				}
			}
		} else if(pixelFormat == 0x56F2) { //RLV2
			while(index < length) {
				rep = sbuffer[offset++] & 0x000000FF;
				if(rep <= 127) {
					indexValue = (sbuffer[offset++] & 0x000000FF);
					indexValue = palette[indexValue];
					for(; rep > 0; rep--) {
						data[o++] = (byte)((indexValue >> 16) & 0x000000FF);
						data[o++] = (byte)((indexValue >> 8) & 0x000000FF);
						data[o++] = (byte)(indexValue & 0x000000FF);
						if(bpp == 4) data[o++] = (byte)((indexValue >> 24) & 0x000000FF);
						index++;
					}
				} else {
					for(rep -= 128; rep > 0; rep--) {
						indexValue = (sbuffer[offset++] & 0x000000FF);
						indexValue = palette[indexValue];
						data[o++] = (byte)((indexValue >> 16) & 0x000000FF);
						data[o++] = (byte)((indexValue >> 8) & 0x000000FF);
						data[o++] = (byte)(indexValue & 0x000000FF);
						if(bpp == 4) data[o++] = (byte)((indexValue >> 24) & 0x000000FF);
						index++;
					}
				}
			}
		} else if(pixelFormat == 0x1600) { //4 bit per pixel
			while(index < length) {
				rep = sbuffer[offset];
				// Pass 0 shifts by 4 for the high nibble, pass 1 by 0.
				for(int i = 0; i < 2; i++) {
					indexValue = palette[(rep >> (4 - (i * 4))) & 0x0F];
					data[o++] = (byte)((indexValue >> 16) & 0x000000FF);
					data[o++] = (byte)((indexValue >> 8) & 0x000000FF);
					data[o++] = (byte)(indexValue & 0x000000FF);
					if(bpp == 4) data[o++] = (byte)((indexValue >> 24) & 0x000000FF);
					index++;
				}
				offset++;
			}
		} else if(pixelFormat == 0x0400) { //2 bits per pixel
			while(index < length) {
				rep = sbuffer[offset];
				for(int i = 0; i < 4; i++) { //4 pixels per byte
					indexValue = palette[(rep >> (6 - (i * 2))) & 0x03];
					data[o++] = (byte)((indexValue >> 16) & 0x000000FF);
					data[o++] = (byte)((indexValue >> 8) & 0x000000FF);
					data[o++] = (byte)(indexValue & 0x000000FF);
					if(bpp == 4) data[o++] = (byte)((indexValue >> 24) & 0x000000FF);
					index++;
				}
				offset++;
			}
		} else if(pixelFormat == 0x5602) {
			while(index < length) {
				indexValue = palette[sbuffer[offset++] & 0x000000FF];
				data[o++] = (byte)((indexValue >> 16) & 0x000000FF);
				data[o++] = (byte)((indexValue >> 8) & 0x000000FF);
				data[o++] = (byte)(indexValue & 0x000000FF);
				if(bpp == 4) data[o++] = (byte)((indexValue >> 24) & 0x000000FF);
				index++;
			}
		}
	}
	
	static byte[] scratchBytes;
	
	/**
	 * Decodes to one palette index per byte in GameCanvas.byteBuffer, then scales; the packed 1, 2
	 * and 4 bit formats return null.
	 */
	private int[] decodeScaledFrame(int part) {
		if(pixelData == null || imageOffsets == null) return null;

		int width = widths[part] & 0x0000FFFF;
		int height = heights[part] & 0x0000FFFF;
		
		byte[] sbuffer = pixelData;
		int offset = imageOffsets[part];

		int index = 0;
		int length = width * height;

		byte[] pixels = GameCanvas.byteBuffer;
		int[] palette;
		if((palette = palettes[currentPalette]) == null) return null;
		int indexValue;
		int rep;

		if(pixelFormat == 0x64F0) { //indexed shift
			while(index < length) {
				rep = (sbuffer[offset++] & 0x000000FF);
				indexValue = rep & indexMask;
				rep >>= indexShift;
				for(; rep >= 0; rep--) {
					pixels[index++] = (byte)indexValue;
				}
			}
		} else if(pixelFormat == 0x27F1) { //RLV1
			while(index < length) {
				rep = sbuffer[offset++] & 0x000000FF;
				if(rep > 127) {
					indexValue = (sbuffer[offset++] & 0x000000FF);
					for(rep -= 128; rep > 0; rep--) {
						pixels[index++] = (byte)indexValue;
					}
				} else {
					indexValue = rep;
					pixels[index++] = (byte)indexValue;
				}
			}
		} else if(pixelFormat == 0x56F2) { //RLV2
			while(index < length) {
				rep = sbuffer[offset++] & 0x000000FF;
				if(rep <= 127) {
					indexValue = (sbuffer[offset++] & 0x000000FF);
					for(; rep > 0; rep--) {
						pixels[index++] = (byte)indexValue;
					}
				} else {					
					for(rep -= 128; rep > 0; rep--) {
						indexValue = (sbuffer[offset++] & 0x000000FF);
						pixels[index++] = (byte)indexValue;
					}
				}
			}
		} else if(pixelFormat == 0x5602) {
			pixels = sbuffer; //same as if raw
		} else {
			return null;
		}
		
		Graphics g = null;
		// Format 2 draws into the mutable image made by createImages.
		if(format == 2) g = images[currentPalette][part].getGraphics();
		return scaleFrame(pixels, palette, width, height, scaledWidths[part], scaledHeights[part], g);
	}
	
	/**
	 * Uses 16.16 fixed-point steps: w 10 to nw 20 gives xRatio 32768, so column 3 samples column 1
	 * at fraction 0.5. Rows collect in pixelBuffer and, for format 2, are flushed into g in
	 * batches placed at batch * rowsPerBatch.
	 */
	private int[] scaleFrame(byte[] src, int[] palette, int w, int h, int nw, int nh, Graphics g) {
		int rowsPerBatch = nh;
		if(format == 2) {	
			// As many whole rows as fit in pixelBuffer: nw 200 gives 163. Otherwise all nh rows
			// form one batch, so nw * nh must fit.
			rowsPerBatch = pixelBuffer.length / nw;
		}
		int dstI = 0;
		int batch = 0;
		
		int xRatio = (w << 16) / nw;//x
		int yRatio = (h << 16) / nh;//y		
		
		int c0, c1, c2, c3;
		int a0, a1, a2, a3;
		int b0, b1, b2, b3;
		int g0, g1, g2, g3;
		int r0, r1, r2, r3;

		int x, y, x0, y0, x1, y1;
		if(Animation.filtered) {
			for(int row = 0; row < nh; row++) { //per row
			  y0 = row * yRatio >> 16;
			  y1 = y0 + 1;
			  // Edge samples reuse the last row or column instead of reading past it.
			  if(y1 >= h) {
				y1 = y0;
			  }
			  y = row * yRatio - (y0 << 16);
			  int yI0 = y0 * w;
			  int yI1 = y1 * w;
			  for(int col = 0; col < nw; col++) { //per col
				x0 = ((col * xRatio >> 16));
				x1 = x0 + 1;
				if(x1 >= w) {
				  x1 = x0;
				}
				x = col * xRatio - (x0 << 16);
				
				c0 = palette[src[x0 + yI0] & 0xFF];
				c1 = palette[src[x1 + yI0] & 0xFF];
				c2 = palette[src[x0 + yI1] & 0xFF];
				c3 = palette[src[x1 + yI1] & 0xFF];
				
				a0 = ((c0 >> 24) & 0xFF);
				a1 = ((c1 >> 24) & 0xFF);
				a2 = ((c2 >> 24) & 0xFF);
				a3 = ((c3 >> 24) & 0xFF);
				// Samples that are not fully opaque blend as black, while their own alpha still
				// enters the alpha blend.
				if(a0 < 255) c0 = 0xFF000000;
				if(a1 < 255) c1 = 0xFF000000;
				if(a2 < 255) c2 = 0xFF000000;
				if(a3 < 255) c3 = 0xFF000000;
				
				b0 = c0 & 0x000000FF; g0 = ((c0 >> 8) & 0x000000FF); r0 = ((c0 >> 16) & 0x000000FF);
				b1 = c1 & 0x000000FF; g1 = ((c1 >> 8) & 0x000000FF); r1 = ((c1 >> 16) & 0x000000FF);
				b2 = c2 & 0x000000FF; g2 = ((c2 >> 8) & 0x000000FF); r2 = ((c2 >> 16) & 0x000000FF);
				b3 = c3 & 0x000000FF; g3 = ((c3 >> 8) & 0x000000FF); r3 = ((c3 >> 16) & 0x000000FF);
				
				x0 = a0 + ((((a1 - (a0))) * x) >> 16);
				x1 = a2 + ((((a3 - (a2))) * x) >> 16);		
				
				a0 = (x0 + ((((x1 - (x0))) * y) >> 16)) & 0x000000FF;
				// Alpha becomes opaque only above 127: halfway between opaque and clear gives 127,
				// which is clear.
				a0 = a0 > 127 ? 0xFF000000 : 0;
				
				x0 = b0 + ((((b1 - (b0))) * x) >> 16);
				x1 = b2 + ((((b3 - (b2))) * x) >> 16);
				b0 = (x0 + ((((x1 - (x0))) * y) >> 16)) & 0x000000FF;
				
				x0 = g0 + ((((g1 - (g0))) * x) >> 16);
				x1 = g2 + ((((g3 - (g2))) * x) >> 16);
				g0 = (x0 + ((((x1 - (x0))) * y) >> 16)) & 0x000000FF;
				
				x0 = r0 + ((((r1 - (r0))) * x) >> 16);
				x1 = r2 + ((((r3 - (r2))) * x) >> 16);		
				r0 = (x0 + ((((x1 - (x0))) * y) >> 16)) & 0x000000FF;
				
				pixelBuffer[dstI + col] =  a0 | (((r0) << 16) | ((g0) << 8) | (b0));
			  }
			  dstI += nw;
			  
			  if(dstI >= rowsPerBatch * nw || row == nh - 1) {
					if(format == 2) {
						if(Settings.debugDraw) {
							DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
							directGraphics.drawPixels(pixelBuffer, true, 0, nw, 0, batch * rowsPerBatch, nw, rowsPerBatch, 0, DirectGraphics.TYPE_INT_8888_ARGB);
						} else {
							GameCanvas.drawRGB(g, pixelBuffer, 0, nw, 0, batch * rowsPerBatch, nw, rowsPerBatch, true);
						}
					}
					batch++;
					dstI = 0;
				}
			}
	
		} else { //no filter
			// Nearest neighbour: each output pixel takes source pixel (j * xRatio >> 16, i *
			// yRatio >> 16).
			for(int i = 0; i < nh; i++) {
			  int sy = (i * yRatio) >> 16;
			  for(int j = 0; j < nw; j++) {
				int sx = (j * xRatio) >> 16;
				int indexValue = src[sx + (sy * w)] & 0xFF; 
				pixelBuffer[dstI + j] = palette[indexValue];
			  }
			  dstI += nw;
	  
			  if(dstI >= rowsPerBatch * nw || i == nh - 1) {
					if(format == 2) {
						if(Settings.debugDraw) {
							DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
							directGraphics.drawPixels(pixelBuffer, true, 0, nw, 0, batch * rowsPerBatch, nw, rowsPerBatch, 0, DirectGraphics.TYPE_INT_8888_ARGB);
						} else {
							GameCanvas.drawRGB(g, pixelBuffer, 0, nw, 0, batch * rowsPerBatch, nw, rowsPerBatch, true);
						}
					}
					batch++;
					dstI = 0;
				}
			}
		}
		// For format 2 the frame is already in the image, so no buffer is returned.
		if(format == 2) return null; //no buffer
		return pixelBuffer;
	}
	
	final int getBaseHeight() {
		return heights[0] & 0x000000FF;
	}
	
	public static int[] crcTable;

	/**
	 * Table for the reflected CRC-32 polynomial 0xEDB88320; it must be built before createImages
	 * handles a blob.
	 */
	public static void initCrcTable() {
		crcTable  = new int[256];
	  	for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 8; k > 0; k--) {
				if((c & 1) == 1) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = (c >>> 1);
				}			
			}
			crcTable[i] = c;
		}
	  
	}

	/**
	 * Standard CRC-32; pass 0 to start, or an earlier result to continue over more bytes, since
	 * the value is inverted on entry and exit.
	 */
	private static int crc32(byte[] in, int offset, int length, int crc) {
	//Initially, the contents of the LFSR are set to all 1's i.e. 0xFFFFFFFF
	  crc = crc ^ 0xFFFFFFFF;
	  for (int i = 0; i < length; i++) {
		crc = crcTable[(crc ^ in[offset + i]) & 0xff] ^ (crc >>> 8);
	  }
	  // Finalize the CRC-32 value by inverting all the bits (1's complement)
	  crc = crc ^ 0xFFFFFFFF;
	  return crc;
	}

}
