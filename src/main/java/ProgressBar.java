/*
 * Draws a vertical position bar: black background, an orange segment placed by value within 0 to
 * max, and darker triangles at both ends. setRange must run before drawBar, which draws nothing
 * while the maximum is zero or less.
 */
import javax.microedition.lcdui.Graphics;

class ProgressBar {
	int spare;
	int innerHeight;
	int segmentHeight = 0;
	int maxValue = 0;
	int margin = 6;
	int height;
	int padding;
	int width;
	int lastValue;
	public void drawBar(Graphics g, int value, int x, int y) {
		
		if (0 < maxValue)
		{
				g.setColor(0);
				g.fillRect(x, y, width + 1, height);
				g.setColor(0xFF, 0x90, 0x00);
				g.fillRect(x, y + margin + value *innerHeight/ maxValue, width + 1, segmentHeight);

				int topY = y + margin;
				int bottomY = y + height - margin;
				g.setColor(0xb9,0x6e,0x08);
				final int wHalf = width / 2;
				g.fillTriangle(x, topY, x + width, topY, x + wHalf, y);
				g.fillTriangle(x, bottomY, x + width, bottomY, x + wHalf, y + height);
		}
	}

	public  ProgressBar ()
	{
		innerHeight = 0;
	}

	public void setRange(int max, int width, int height) {
		maxValue  = max;
		this.width = width;
		this.height = height;
		if (maxValue > 0)
		{
			// For height 60 and margin 6, innerHeight is 48; max 4 gives 12-pixel segments, and
			// value 2 puts the segment at y + 30.
			innerHeight = height - 2 * margin;
			segmentHeight = innerHeight / maxValue;
		}
	}
}
