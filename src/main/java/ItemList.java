/*
 * A scrolling text list of Item names kept in a Vector. setItems swaps in the vector and resets to
 * the top, moveCursor shifts the highlighted cursor and the first shown row, and paint draws the
 * visible names, the highlight and a ProgressBar beside them. visibleRows is worked out in paint,
 * so moveCursor scrolls by the count from the latest paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList {
   public int cursor;
   Vector items;
   public int width;
   public int rowHeight;
   public int backColor;
   public int columns;
   public int x;
   public int y;
   ProgressBar scrollBar;
   private int visibleRows;
   private int topIndex;

   public ItemList() {
      this.width = MainCanvas.screenWidth;
      this.backColor = 16777215;
      // The list box is six small-font lines tall; with a 12-pixel font rowHeight is 72 and paint
      // shows 6 names.
      this.rowHeight = MainCanvas.smallFont.getHeight() * 6;
      this.columns = 2;
      this.visibleRows = 0;
      this.topIndex = 0;
      this.items = null;
      this.cursor = 0;
      this.scrollBar = new ProgressBar();
   }

   private void drawBar(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(this.x, this.y, this.width, this.rowHeight);
   }

   public int getCursor() {
      return this.cursor;
   }

   /**
    * Throws from elementAt when the list is empty, and on null when no items are set.
    */
   public Item getSelected() {
      return (Item)this.items.elementAt(this.cursor);
   }

   /**
    * -2 moves down and -1 up; any other value does nothing. topIndex follows only when the cursor
    * leaves the window, e.g. with 6 rows and top 0, stepping from 5 to 6 makes top 1.
    */
   public void moveCursor(int direction) {
      int size = this.items.size();
      switch(direction) {
      case -2:
         // net effect: step by one, clamped to the list bounds
         this.cursor = this.cursor++ < size - 1 ? this.cursor++ : size - 1;
         if (this.cursor > this.topIndex + this.visibleRows - 1) {
            this.topIndex = this.topIndex++ < size - 1 ? this.topIndex++ : size - 1;
         }
         break;
      case -1:
         this.cursor = this.cursor-- > 0 ? this.cursor-- : 0;
         if (this.cursor < this.topIndex) {
            this.topIndex = this.topIndex-- > 0 ? this.topIndex-- : 0;
         }
      }

   }

   public void paint(Graphics graphics) {
      this.visibleRows = this.rowHeight / MainCanvas.smallFont.getHeight();
      this.scrollBar.setRange(this.items.size(), 6, this.rowHeight);
      graphics.setFont(MainCanvas.smallFont);
      this.drawBar(graphics, 16702599);
      int size = this.items.size();
      int offsetY = 0;
      // end is the smaller of topIndex + visibleRows and size; e.g. size 10, top 7 and 6 rows draw
      // items 7 to 9.
      int end = this.topIndex + this.visibleRows > size ? size : this.topIndex + this.visibleRows;

      for(int index = this.topIndex; index < (end > size ? size : end); ++index) {
         if (this.cursor == index) {
            graphics.setColor(15045393);
            graphics.fillRect(0, this.y + offsetY, this.width, MainCanvas.smallFont.getHeight());
         }

         Item item = (Item)this.items.elementAt(index);
         graphics.setColor(0);
         // Anchor 20 is TOP | LEFT, so each name hangs from its row's top.
         graphics.drawString(item.name, this.x, this.y + offsetY, 20);
         offsetY += MainCanvas.smallFont.getHeight();
      }

      this.scrollBar.drawBar(graphics, this.cursor, this.width - this.scrollBar.width, this.y);
   }

   private void reset() {
      this.topIndex = 0;
      this.cursor = 0;
   }

   public void setItems(Vector items) {
      this.items = items;
      this.reset();
   }

   public void setSize(int width, int rowHeight) {
      this.width = width;
      this.rowHeight = rowHeight;
   }
}
