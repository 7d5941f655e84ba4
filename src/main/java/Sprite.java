/*
 * Holds an animated sprite made of actions, frames and drawable parts, and draws it with one of
 * eight flip or rotate transforms. Its tables come either from a SpriteData parse or from
 * loadSprite, which reads the same binary layout from a resource. From SpriteData, actions are
 * copied but frames and regions are shared. An action lists frame indices, and a frame lists
 * parts. Each part names a sheet region (or, when packed, an entry of images) plus an offset and
 * its own transform. drawAt walks the current frame's parts and passes each to drawTransformed,
 * which clips to the destination, paints through the DirectGraphics API and restores the caller's
 * clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position comes from the inherited posX and posY; the getTop, getBottom, getLeft and getRight
 * methods add them to the current frame's stored bounds.
 */
public class Sprite extends Box {

	public static final int EDGE_RIGHT = 4;
	public static final int EDGE_BOTTOM = 2;
	public static final int EDGE_TOP = 1;
	public static final int EDGE_LEFT = 3;
	/**
	 * Anchor used for every part drawn by drawAt, so each part's offset marks its top-left corner.
	 */
	static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	static final int ANCHOR_TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;
	public static final int BOX_NONE = 0;
	public static final int BOX_ATTACK = 2;
	public static final int BOX_BODY = 1;
	public static final int PLAY_FORWARD = 1;
	public static final int PLAY_BACKWARD = 2;
	public static final int PLAY_PINGPONG = 3;
	public static final int PLAY_STOP = 0;
	public static final int PLAY_LOOP = 4;
	public static final int DIR_UP = 1;
	public static final int DIR_UP_LEFT = 5;
	public static final int DIR_DOWN = 2;
	public static final int DIR_DOWN_RIGHT = 8;
	public static final int DIR_UP_RIGHT = 6;
	public static final int DIR_LEFT = 3;
	public static final int DIR_DOWN_LEFT = 7;
	public static final int ACTION_EXTENDED = 1;
	public static final int DIR_RIGHT = 4;

	/**
	 * header flag: frames are drawn from separate images instead of regions of one sheet
	 */
	public static final int FLAG_MASK = 2;

	/**
	 * transform bit that swaps the width and height of the drawn region
	 */
	public static final int FLAG_TRANSPOSE = 4;

	public static final int[][] FRAME_TABLE = 
		{{6,5,2,1}, {7,4,3,0}, {4,7,0,3}, {5,6,1,2}, {1,2,5,6}, {0,3,4,7}, { 3, 0,7,4}, {2,1,6,5}};

	/**
	 * combined transform: ROTATION_TABLE[regionTransform][spriteTransform]
	 */
	public static final int[][] ROTATION_TABLE = 
	{
		{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}
	};

	/**
	 * Values 0 to 7 index ROTATION_TABLE; those from 4 up carry the FLAG_TRANSPOSE bit and swap
	 * width and height when drawn.
	 */
	public static final int TRANSFORM_FLIP_H = 2;
	public static final int TRANSFORM_FLIP_V = 1;
	public static final int TRANSFORM_FLIP_H_ROT_270 = 4;
	public static final int TRANSFORM_FLIP_H_ROT_90 = 7;

	/**
	 * no flip or rotation
	 */
	public static final int TRANSFORM_NONE = 0;
	public static final int TRANSFORM_ROT_180 = 3;
	public static final int TRANSFORM_ROT_270 = 6;
	public static final int TRANSFORM_ROT_90 = 5;
	public static final int TRANSFORM_FLIP_MASK = 3;
	
	/**
	 * actionIndex indexes actions; frameIndex is a position inside that action's frame list, not
	 * an index into frames.
	 */
	int actionIndex;
	int frameIndex;
	int frameCount;
	int regionCount;
	/**
	 * Set when the header's FLAG_MASK bit is on; parts then index images instead of regions, and
	 * no region table is read.
	 */
	boolean packed;
	int paletteIndex;
	long duration;
	int[] frameDurations;
	boolean flipped;
	
	Image sheet;
	boolean frameDirty;
	/**
	 * Per action: [0] array size, [1] frame count, [2] extended flag, [3] transform, then one
	 * frame index per frame, or a pair per frame when extended with the frame index first.
	 */
	int[][] actions;
	/**
	 * Per frame: [0] size, [1] part count, [2] count of four-int entries after the parts, [3]
	 * hotspot count, [4..7] bottom, top, left, right, then four-int parts, the four-int entries
	 * and two-int hotspots.
	 */
	int[][] frames;
	/**
	 * Source rectangles x, y, w, h in sheet, indexed by a part's first value when not packed.
	 */
	int[][] regions;
	int actionCount;
	/**
	 * Indexed by a part's first value when packed; each image is drawn whole.
	 */
	Image[] images;
	boolean visible = true;

	
	/**
	 * actions is deep-copied because setTransform writes into it, so one sprite's transform change
	 * does not reach other sprites built from the same data; frames, regions and frameDurations
	 * are shared by reference.
	 */
	public Sprite(SpriteData data) {
		final int actionCount = data.actions.length;
		actions = new int[actionCount][];
		for (int i = 0 ; i < actionCount; i++)
		{
			final int len = data.actions[i].length;
			actions[i] = new int[len];
			System.arraycopy(data.actions[i], 0, actions[i], 0, len);
		}
		this.actionCount = data.actionCount;
		frames = data.frames;
		frameCount = data.frameCount;
		regions = data.regions;
		regionCount = data.regionCount;
		actionIndex = data.startAction;
		frameIndex = data.frameIndex;
		frameDurations = data.frameDurations;
		packed = data.packed;
		paletteIndex = data.paletteIndex;
		duration = data.duration;
		frameDirty = data.dirty;
		flipped = data.flipped;
		setImage(data.sheet);
	}

	/**
	 * On a read failure loadSprite logs the error, and the sprite keeps whatever was read so far.
	 */
	public Sprite(String name, Image image)
	{
		loadSprite(name, image);
	}

	/**
	 * Draws a region of the source image with the given transform, placed by the anchor at x_dest, y_dest.
	 */
	public static void drawRegion(Graphics g, Image src, int x_src, 
								  int y_src, int width, int height,
								  int transforms, 
								  int x_dest, int y_dest, int anchor)
	{
		drawTransformed(g, src, x_src, y_src, width, height, transforms, x_dest, y_dest, anchor);
	}

	/**
	 * Draws the whole source image shifted so the wanted region lands on the destination, with a
	 * clip that limits output to that region. The anchor moves the destination first. For
	 * FLAG_TRANSPOSE transforms the drawn box is height wide and width tall, so the shifts and the
	 * clip swap the two. The caller's clip is saved first and restored on both return paths, since
	 * clipRect only narrows it.
	 */
	public static void drawTransformed(Graphics g, Image src, int x_src, 
									   int y_src, int width, int height,  
									   int transform, int x_dest, int y_dest, int anchor)
	{
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
	
		if (0 != (transform & FLAG_TRANSPOSE))
		{
			if (0 != anchor)
			{
				//y shift
				if (0 != (anchor & Graphics.BOTTOM))
				{
					// With width 10 and height 30, a bottom anchor lifts y_dest by 10 and the clip
					// becomes 30 wide by 10 tall.
					y_dest -= width;
				}

				//x shift
				if (0 != (anchor & Graphics.RIGHT))
				{
					x_dest -= height;
				}
				if (0 != (anchor & Graphics.HCENTER))
				{
					x_dest -= (height / 2);
				}
				//y shift
				if (0 != (anchor & Graphics.VCENTER))
				{
					y_dest -= (width / 2);
				}
			}

			g.clipRect(x_dest, y_dest, height, width);
		}
		else
		{
			if (0 != anchor)
			{
				//y shift
				if (0 != (anchor & Graphics.BOTTOM))
				{
					y_dest -= height;
				}
				
				//x shift
				if (0 != (anchor & Graphics.RIGHT))
				{
					x_dest -= width;
				}
				if (0 != (anchor & Graphics.HCENTER))
				{
					x_dest -= (width / 2);
				}
				//y shift
				if (0 != (anchor & Graphics.VCENTER))
				{
					y_dest -= (height / 2);
				}
			}
			
			g.clipRect(x_dest, y_dest, width, height);
		}

		// offsetX and offsetY locate the region's top-left corner inside the whole image after the
		// transform, so drawing the image at dest minus that offset puts the region at dest.
		int paintTransform = 0;
		int offsetX = 0;
		int offsetY = 0;

		switch (transform)
		{
			case TRANSFORM_NONE:
				// With the region at (10, 20), the image is drawn at (x_dest - 10, y_dest - 20).
				g.drawImage(src, x_dest - x_src, y_dest - y_src, 0);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				return;
			case TRANSFORM_FLIP_V:
				// A vertical flip is a horizontal flip combined with a 180-degree turn; x_src is
				// kept and the y offset is mirrored from the bottom edge.
				paintTransform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
				offsetX = x_src;
				offsetY = src.getHeight() - (y_src + height);
				break;
			case TRANSFORM_FLIP_H:
				paintTransform = DirectGraphics.FLIP_HORIZONTAL;
				// Mirroring moves the region's left edge to the far side: image width 100, x_src
				// 10 and width 20 give offsetX 70.
				offsetX = src.getWidth()  - (x_src + width);
				offsetY = y_src;
				break;
			case TRANSFORM_ROT_180:
				paintTransform = DirectGraphics.ROTATE_180;
				offsetX = src.getWidth()  - (x_src + width);
				offsetY = src.getHeight() - (y_src + height);
				break;
			case TRANSFORM_FLIP_H_ROT_270:
				paintTransform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
				offsetX = y_src;
				offsetY = x_src;
				break;			
			case TRANSFORM_ROT_90:
				// DirectGraphics rotates anti-clockwise
				paintTransform = DirectGraphics.ROTATE_270;
				// After the quarter turn the image's height lies along x, so the x offset is
				// measured from the mirrored y edge and the y offset is x_src.
				offsetX = src.getHeight() - (y_src + height);
				offsetY = x_src;
				break;
			case TRANSFORM_ROT_270:
				paintTransform = DirectGraphics.ROTATE_90;
				offsetX = y_src;
				offsetY = src.getWidth()  - (x_src + width);
				break;
			case TRANSFORM_FLIP_H_ROT_90:
				paintTransform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
				offsetX = src.getHeight() - (y_src + height);
				offsetY = src.getWidth()  - (x_src + width);
				break;
		}
		
		DirectUtils.getDirectGraphics(g).drawImage(src, x_dest - offsetX,   y_dest - offsetY,   0, paintTransform);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public int getActionIndex()
	{
		return actionIndex;
	}


	public int getFrameIndex()
	{
		return frameIndex;
	}

	public int getTop()
	{
		// Top is stored at index 5; getFrameHeight subtracts getBottom, which reads index 4.
		return frames[getCurrentFrame()][5] + posY;
	}

	public int getFrameHeight() {
		return getTop() - getBottom();
	}


	public int getLeft()
	{
		return frames[getCurrentFrame()][6] + posX;
	}

	public int getRight()
	{
		return frames[getCurrentFrame()][7] + posX;
	}

	public int getBottom()
	{
		return frames[getCurrentFrame()][4] + posY;
	}

	public int getFrameWidth() {
		return getRight() - getLeft();
	}

	public Image getImage()
	{
		return sheet;
	}


	/**
	 * Plain actions hold one entry per frame after the 4-int header and extended ones hold a pair,
	 * so frameIndex 3 reads slot 7, or slot 10 when extended.
	 */
	public int getCurrentFrame()
	{
		if (isExtended())
		{
			return actions[actionIndex][4+  frameIndex * 2];
		}

		return actions[actionIndex][4+  frameIndex];
	}

	public int getFrameCount()
	{
		return actions[actionIndex][1];
	}

	public int getTransform()
	{
		return actions[actionIndex][3];
	}

	public boolean isExtended()
	{
		// Only the exact value 1 counts, matching the loader's test.
		if (actions[actionIndex][2] == 1)
			return true;
		return false;
	}

	public final boolean isVisible()
	{
		return visible;
	}
	
	/**
	 * Reads, in order: an int and a byte that are discarded, a flags byte, the region count and,
	 * when not packed, the regions; then frames; then actions. Any exception is logged to
	 * MainCanvas.logForm and printed.
	 */
	public void loadSprite(String name, Image image)
	{
		try
		{
			InputStream dis = getClass().getResourceAsStream(name);
	
			final DataInputStream stream = new DataInputStream(dis);
	
			stream.readInt();
	
			stream.readByte();
			int flags = stream.readByte();
			if (0 != (flags & FLAG_MASK))
			{
				packed = true;
			}
	
			regionCount = stream.readInt();
	
			if (!packed)
			{
				regions = new int[regionCount][4];
	
				// region header
				for (int i = 0; i < regionCount; i++)
				{
					regions[i][0] = stream.readInt(); //x
					regions[i][1] = stream.readInt(); //y
					regions[i][2] = stream.readInt(); //w
					regions[i][3] = stream.readInt(); //h
				}
			}
	
			// frame header
			frameCount = stream.readInt();
			frames = new int[frameCount][];
	
			 int size;
			for (int i = 0; i < frameCount; i++)
			{
				int transCount = stream.readInt();
				// This local shadows the field, so the field keeps the header's region count; here
				// it counts the four-int entries stored after the parts.
				int regionCount = stream.readInt(); 
				int hotspotCount = stream.readInt(); 
				
				//ints to store: 8 header values + transCount*4 + regionCount*4 + hotspotCount*2
				size = 8 + 
					(transCount << 2) + (regionCount << 2) + (hotspotCount << 1);
				
				// Two parts, one entry and three hotspots give 8 + 8 + 4 + 6 = 26 ints.
				frames[i] = new int[size];
				frames[i][0] = size;
				frames[i][1] = transCount;
				frames[i][2] = regionCount;
				frames[i][3] = hotspotCount;
				
				frames[i][4] = stream.readInt();//bottom
				frames[i][5] = stream.readInt();//top
				frames[i][6] = stream.readInt();//left
				frames[i][7] = stream.readInt();//right
				
				int offset = 8;
				
				//drawn parts: region or image index, x offset, y offset, transform
				for (int j = 0; j < transCount; j++)
				{
					frames[i][0 + offset]  = stream.readInt();
					frames[i][1 + offset] = stream.readInt();
					frames[i][2 + offset] = stream.readInt();
					frames[i][3 + offset] = stream.readInt();
					
					offset += 4;
				}

				// Stored after the parts; drawAt only walks the part count, so it does not read
				// these.
				for (int j = 0; j < regionCount; j++)
				{
					frames[i][0 + offset]  = stream.readInt();
					frames[i][1 + offset] = stream.readInt();
					frames[i][2 + offset] = stream.readInt();
					frames[i][3 + offset] = stream.readInt();
					
					offset += 4;
				}

				//hotspots
				for (int j = 0; j < hotspotCount; j++)
				{
					frames[i][0 + offset]  = stream.readInt();
					frames[i][1 + offset] = stream.readInt();
					
					offset += 2;
				}
			}
	
			// action header
			actionCount = stream.readInt();
			actions = new int[actionCount][];
	
			for (int i = 0; i < actionCount; i++)
			{
				final int frameCount = stream.readInt();
				final byte extended = stream.readByte();
				
				int iterations;
				// Extended actions store two ints per frame, so three frames need 4 + 6 = 10 ints.
				if (1 == extended)
				{
					iterations = frameCount * 2;
					size = 4 + iterations;
				}
				else
				{
					iterations = frameCount ;
					size = 4 + iterations;
				}

				actions[i] = new int[size];
				actions[i][0] = size;
				
				actions[i][1] = frameCount;
				actions[i][2] = extended;
				// Action transform, read by getTransform and overwritten by setTransform.
				actions[i][3] = stream.readInt();
				
				int offset = 4;

				if (1 == extended)
				{
					for (int j = 0; j < frameCount; j++)
					{
						actions[i][offset] = stream.readInt();
						actions[i][offset + 1] = stream.readInt();
						offset += 2; 
					}
				}
				else
				{
					for (int j = 0; j < frameCount; j++)
					{
						actions[i][offset] = stream.readInt();
						offset ++; 
					}
				}
			}
	
			// The image is assigned only after a full parse; a failure earlier leaves sheet
			// unchanged.
			setImage(image);

			visible = true;
			
			dis.close();

		}
		catch (Exception ex)
		{
			MainCanvas.logForm.append("loadSpx=" + ex.toString());

			ex.printStackTrace();
		}
	}

	public void nextFrame()
	{
		// Wraps to 0 after the last frame: with 4 frames, index 3 goes to 0. An action with zero
		// frames makes the modulo throw ArithmeticException.
		frameIndex = (frameIndex + 1) % getFrameCount();
		frameDirty = false;
	}

	public void paint(Graphics g)
	{
		drawAt(g, posX, posY);
	}

	/**
	 * Throws for a null g even when invisible. Part offsets are relative to destX and destY. With
	 * no action transform, each part keeps its own transform. Otherwise the part transform is
	 * combined through ROTATION_TABLE and its offset is mirrored or swapped, so the whole frame
	 * turns about the destination point.
	 */
	public void drawAt(Graphics g, final int destX, final int destY)
	{
		if (null == g)
			throw new NullPointerException();

		int x, y, w, h;

		if (!visible)
		{
			return;
		}

		final int transform = getTransform();

		if (transform == Sprite.TRANSFORM_NONE)
		{
			int currentFrame = getCurrentFrame();
			int transformCount = frames[currentFrame][1];

			int ptr = 8;
			for (int k = 0; k < transformCount; k++)
			{
				if (packed)
				{
					final int imageIndex = frames[currentFrame][0 + ptr];

					x = destX + frames[currentFrame][1 + ptr];
					y = destY + frames[currentFrame][2 + ptr];

					// Packed parts are whole images, so the source rectangle is the full image.
					drawRegion(g, images[imageIndex], 0, 0,
							images[imageIndex].getWidth(), images[imageIndex].getHeight(), 
							frames[currentFrame][3 + ptr], x, y,  ANCHOR_TOP_LEFT);
				}
				else
				{
					final int imageIndex = frames[currentFrame][0 + ptr];
					x = destX + frames[currentFrame][1 + ptr];
					y = destY + frames[currentFrame][2 + ptr];

					// Non-packed parts take their source rectangle from regions.
					final int srcX = regions[imageIndex][0];
					final int srcY = regions[imageIndex][1];
					w = regions[imageIndex][2];
		
					h = regions[imageIndex][3];

					drawRegion(g, sheet, srcX, srcY, w, h, frames[currentFrame][3 + ptr], x, y,  ANCHOR_TOP_LEFT);
				}
				ptr += 4;
			}
		}
		else
		{
			int currentFrame = getCurrentFrame();
			int transformCount = frames[currentFrame][1];

			int ptr = 8;
			for (int i = 0; i < transformCount; i++)
			{
				if (packed)
				{
					int imageIndex = frames[currentFrame][0 + ptr];

					x = destX + frames[currentFrame][1 + ptr];
					y = destY + frames[currentFrame][2 + ptr];
					w =  images[imageIndex].getWidth();
					h =  images[imageIndex].getHeight();
					
					int partTransform = frames[currentFrame][3 + ptr];

					// frame offset / translation
					int leftFrameOffset = -frames[currentFrame][1 + ptr];
					int topFrameOffset   = -frames[currentFrame][2 + ptr];

					// Row is the part's transform and column the action's; a FLIP_H part under a
					// FLIP_H action gives 0 and is drawn unflipped.
					partTransform = ROTATION_TABLE[partTransform][transform];

					// The part offsets are mirrored or swapped to match the action transform; for
					// TRANSFORM_FLIP_H, a part at offset 4 with width 10 lands at destX - 14.
					switch (transform)
					{

					case TRANSFORM_FLIP_V:
						y = destY - (h - topFrameOffset);
						break;
					case TRANSFORM_FLIP_H:
						x= destX - (w  - leftFrameOffset);
						break;
					case TRANSFORM_ROT_180:
						x = destX - (w - leftFrameOffset);
						y = destY - (h - topFrameOffset);
						break;
					// Transposed cases swap the axes: the part's y offset decides x and its x
					// offset decides y.
					case TRANSFORM_FLIP_H_ROT_270:
						x= destX - topFrameOffset;
						y = destY - leftFrameOffset;
						break;
					case TRANSFORM_ROT_90:
						x = destX - (h - topFrameOffset);
						y = destY - leftFrameOffset;
						break;
					case TRANSFORM_ROT_270:
						x = destX - topFrameOffset;
						y = destY - (w - leftFrameOffset);
						break;
					case TRANSFORM_FLIP_H_ROT_90:
						x = destX - (h - topFrameOffset);
						y = destY - (w - leftFrameOffset);
						break;
					}

					drawRegion(g, images[imageIndex], 0, 0, w, h, partTransform, x, y,  ANCHOR_TOP_LEFT);
					
					ptr += 4;
				}
				else
				{
					final int imageIndex = frames[currentFrame][0 + ptr];
					x = destX + frames[currentFrame][1 + ptr];
					y = destY + frames[currentFrame][2 + ptr];
					
					int partTransform = frames[currentFrame][3 + ptr];
					
					final int srcX = regions[imageIndex][0];
					final int srcY = regions[imageIndex][1];
					w = regions[imageIndex][2];
					h = regions[imageIndex][3];

					// frame offset / translation
					int leftFrameOffset = -frames[currentFrame][1 + ptr];
					int topFrameOffset   = -frames[currentFrame][2 + ptr];

					partTransform = ROTATION_TABLE[partTransform][transform];

					
					// Same placement as the packed branch, using the region size. For ROT_90, a
					// part at y offset -30 with height 20 gives x = destX - (20 - 30) = destX +
					// 10.
					switch (transform)
					{
					case TRANSFORM_FLIP_V:
						y = destY - (h - topFrameOffset);
						break;
					case TRANSFORM_FLIP_H:
						x= destX - (w - leftFrameOffset);
						break;
					case TRANSFORM_ROT_180:
						x = destX - (w - leftFrameOffset);
						y = destY - (h - topFrameOffset);
						break;
					case TRANSFORM_FLIP_H_ROT_270:
						x = destX - topFrameOffset;
						y = destY - leftFrameOffset;
						break;
					case TRANSFORM_ROT_90:
						x = destX - (h - topFrameOffset);
						y = destY - leftFrameOffset;
						break;
					case TRANSFORM_ROT_270:
						x = destX - topFrameOffset;
						y = destY - (w - leftFrameOffset);
						break;
					case TRANSFORM_FLIP_H_ROT_90:
						x = destX - (h - topFrameOffset);
						y = destY - (w - leftFrameOffset);
						break;
					}
					
		
					drawRegion(g, sheet, srcX, srcY, w, h, partTransform, x, y,  ANCHOR_TOP_LEFT);
					
					ptr += 4;
				}
			}
		}

	}


	public void setAction(int act) {
		// Restarts at the first frame of the new action; an index outside 0 to actionCount - 1
		// throws IndexOutOfBoundsException and leaves the state unchanged.
		if (act >= 0 && act < actionCount)
		{
			actionIndex = act;
			frameIndex = 0;
			frameDirty = false;
		}
		else
		{
			throw new IndexOutOfBoundsException();
		}

	}

	/**
	 * 
	 * @param index relative to action frame index, not the sprite class frames array index
	 */
	public void setFrameIndex(int index)
	{
		// Stored as given; getCurrentFrame uses it to index the action's frame list, so it must
		// stay below getFrameCount.
		frameIndex = index;
		frameDirty = false;
	}

	public void setImage(Image img)
	{
		sheet = img;
	}

	/**
	 * @param index transform of the current action, 0 to 7
	 */
	public void setTransform(int index)
	{
		// Writes into the current action's array, so the transform stays with that action and
		// applies on the next drawAt; values outside 0 to 7 throw IllegalArgumentException.
		if (!(index >= 0 && index <= 7))
		{
			throw new IllegalArgumentException();
		}

		actions[actionIndex][3] = index;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
