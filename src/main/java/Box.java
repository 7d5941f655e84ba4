import javax.microedition.lcdui.Graphics;

/**
 * Axis-aligned rectangle with posX/posY as the origin. All overlap tests include the edges, so
 * boxes that share just a border count as overlapping.
 */
abstract class Box {

  public int height;
  public int width;
  public int posX;
  public int posY;

  /**
   * Create a new box.
   */
  public Box(int posX, int posY, int width, int height) {
    setPosX(posX);
    setPosY(posY);
    setWidth(width);
    setHeight(height);
  }

  public final void setBounds(int posX, int posY, int width, int height) {
    this.posX = posX;
    this.posY = posY;
    this.width = width;
    this.height = height;
  }

  /**
   * Create a new box.
   */
  public Box() {
  }

  /**
   * Determine whether this box, shifted by the given offset and sized as
   * given, overlaps another box.
   */
  public final boolean overlapsBox(int offsetX, int offsetY, int widthA, int heightA,
          int otherX, int otherY, int widthB, int heightB) {
    return ((posX + offsetX <= otherX + widthB)
            && (posX + offsetX + widthA >= otherX)
            && (posY + offsetY <= otherY + heightB)
            && (posY + offsetY + heightA >= otherY));
  }

  public final boolean overlapsHitbox(byte[] data) {
    return overlapsRect(data[0], data[1], data[2], data[3]);
  }

  /**
   * Determine whether this box overlaps the given rectangle.
   */
  public final boolean overlapsRect(int x, int y, int width, int height) {
    return ((posX <= x + width)
            && (posX + this.width >= x)
            && (posY <= y + height)
            && (posY + this.height >= y));
  }

  /**
   * Determine whether a point lies within the given rectangle.
   */
  public final boolean isWithin(int testX, int testY, int x, int y, int width, int height) {
    return ((testX <= x + width)
            && (testX >= x)
            && (testY <= y + height)
            && (testY >= y));
  }

  public final boolean overlapsBoxes(int offsetX, int offsetY, int widthA, int heightA,
          int otherX, int otherY, int widthB, int heightB) {
    return ((offsetX <= otherX + widthB)
            && (offsetX + widthA >= otherX)
            && (offsetY <= otherY + heightB)
            && (offsetY + heightA >= otherY));
  }

  /**
   * Returns the height of this box.
   */
  public final int getHeight() {
    return height;
  }

  /**
   * Returns the width of this box.
   */
  public final int getWidth() {
    return width;
  }

  /**
   * Get this box's x-position.
   */
  public final int getPosX() {
    return posX;
  }

  /**
   * Get this box's y-position.
   */
  public final int getPosY() {
    return posY;
  }

  /**
   * Move this box by the given offset.
   */
  public void translate(int deltaX, int deltaY) {
    posX += deltaX;
    posY += deltaY;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  /**
   * Move this box to the given position.
   */
  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public final void setWidth(int width) {
    this.width = width;
  }

  /**
   * Renders this box using the specified graphics.
   */
  public abstract void paint(Graphics g);

  public final void setPosY(int y) {
    posY = y;
  }

  public final void setPosX(int x) {
    posX = x;
  }
}
