/*
 * Parses a sprite resource once into region, frame and action tables that Sprite's data
 * constructor then uses. The binary layout and the packed flag are read the same way as in
 * Sprite.loadSprite. The image is stored before parsing starts. Any failure is logged to
 * MainCanvas.logForm and printed, and the fields read so far stay set.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Sprite copies actions from here but shares frames and regions, so changes to those two arrays
 * show in every sprite built from this data.
 */
class SpriteData {
	int actionCount;
	int[][] actions;
	int startAction;
	int paletteIndex;
	boolean flipped;
	boolean dirty;
	int frameCount;
	int[][] frames;
	Image sheet;
	long duration;
	int frameIndex;
	int regionCount;
	int[][] regions;
	boolean packed;
	int[] frameDurations;
	SpriteData(String filename, Image image) {
		this.sheet = image;
		try {
			InputStream dis = getClass().getResourceAsStream(filename); 
			
			final DataInputStream stream = new DataInputStream(dis);
	
			// A leading int and byte are read and discarded before the flags byte.
			stream.readInt();
	
			stream.readByte();
			int flags = stream.readByte();
			if (0 != (flags & Sprite.FLAG_MASK))
			{
				packed = true;
			}
	
			regionCount = stream.readInt();
	
			if (!packed)
			{
				// Only non-packed data has a region table; for packed data regions stays null.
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
				// Shadows the field, which keeps the header's region count; this counts the
				// four-int entries after the parts.
				int regionCount = stream.readInt(); 
				int hotspotCount = stream.readInt(); 
				
				//ints to store: 8 header values + transCount*4 + regionCount*4 + hotspotCount*2
				size = 8 + 
					(transCount << 2) + (regionCount << 2) + (hotspotCount << 1);
				
				// Two parts, one four-int entry and three hotspots give 8 + 8 + 4 + 6 = 26 ints.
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
				if (1 == extended)
				{
					// Extended actions keep a pair per frame: three frames need 4 + 6 = 10 ints,
					// and Sprite reads the first of each pair.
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
				// Action transform, read by Sprite.getTransform.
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
	
			dis.close();

		}
		catch (Exception ex)
		{
			MainCanvas.logForm.append("SpriteActionData=" + ex.toString());

			ex.printStackTrace();
		}
	}
}
