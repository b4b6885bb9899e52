/*
 * Scrolling list of ListEntry items that is itself a ListEntry, so it is painted and sized like an
 * item. It keeps a selected index and a first visible index. selectNext and selectPrevious move
 * the selection, then shift the first visible item until the span up to the selection fits the
 * view size. Lengths are recomputed after each add, insert or removal. When the items fit, 10
 * pixels of padding go at each end; otherwise padding is 0 and the length is clipped to the view
 * size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollList extends ListEntry {
   public int selectedIndex = 0;

   private int firstVisible = 0;

   private Vector items = new Vector(10, 10);

   private int viewSize = 0;

   private boolean vertical = true;

   private int spacing = 0;

   private int padding = 10;

   public ScrollList(boolean vertical_, int size) {
      vertical = vertical_;
      viewSize = size;
      updateLength();
      updateCrossLength();
   }

   public final int getItemCount() {
      return items.size();
   }

   public final int updateLength() {
      // When vertical is true, length is the summed item lengths and crossLength the largest item;
      // when false, the two are swapped.
      length = vertical ? computeTotalLength() : computeMaxItemLength();
      return length;
   }

   public final int updateCrossLength() {
      crossLength = !vertical ? computeTotalLength() : computeMaxItemLength();
      return crossLength;
   }

   /**
    * Also sets padding, which paintList and fitsInView read. For example, three items of 20 with
    * no spacing sum to 60, which becomes 80 with padding if the view is at least 60; otherwise the
    * result is the view size.
    */
   private int computeTotalLength() {
      int l = 0;
      for (int i = 0; i < items.size(); i++) {
         l += itemLength(i) + spacing;
      }
      l -= spacing;
      if (l > viewSize) {
         padding = 0;
         l = viewSize;
      } else {
         padding = 10;
         l += 2 * padding;
      }
      return l;
   }

   private int computeMaxItemLength() {
      int l = 0;
      for (int i = 0; i < items.size(); i++) {
         if (itemCrossLength(i) > l) {
            l = itemCrossLength(i);
         }
      }
      return l;
   }

   private int itemLength(int i) {
      // Picks the item's extent along the list direction, using the item's cross length when
      // vertical is false.
      return vertical ? ((ListEntry)items.elementAt(i)).updateLength() : ((ListEntry)items.elementAt(i))
            .updateCrossLength();
   }

   private int itemCrossLength(int i) {
      return !vertical ? ((ListEntry)items.elementAt(i)).updateLength() : ((ListEntry)items.elementAt(i))
            .updateCrossLength();
   }

   public final void addItem(ListEntry item) {
      items.addElement(item);
      updateLength();
      updateCrossLength();
   }

   public final void insertAfterSelected(ListEntry item) {
      // Inserts right after the selection, clamped to the end of the list; the selection itself
      // does not move.
      items.insertElementAt(item, Math.min(selectedIndex + 1, items.size()));
      updateLength();
      updateCrossLength();
   }

   public final ListEntry getSelectedItem() {
      // Null for an empty list.
      return items.size() > 0 ? (ListEntry)items.elementAt(selectedIndex) : null;
   }

   public final void removeSelectedItem() {
      if (items.size() == 0) {
         return;
      }
      items.removeElementAt(selectedIndex);
      // Selection moves to the previous item, or stays at 0 when the first item was removed. For
      // example, removing index 3 selects 2.
      selectedIndex--;
      if (selectedIndex < 0) {
         selectedIndex = 0;
      }
      updateLength();
      updateCrossLength();
      // Nonzero padding means everything fits, so scrolling returns to the top. Otherwise
      // firstVisible is pulled back if the selection now lies above it.
      if (padding != 0) {
         firstVisible = 0;
      } else if (selectedIndex < firstVisible) {
         firstVisible = selectedIndex;
      }
   }

   public final boolean selectNext() {
      if (selectedIndex < items.size() - 1) {
         selectedIndex++;
         // Scrolls forward one item at a time until the items from firstVisible through the
         // selection fit within viewSize.
         while (!fitsInView() && firstVisible < selectedIndex) {
            firstVisible++;
         }
         return true;
      }
      return false;
   }

   public final boolean selectPrevious() {
      if (selectedIndex > 0) {
         selectedIndex--;
         while (!fitsInView() && firstVisible > selectedIndex) {
            firstVisible--;
         }
         return true;
      }
      return false;
   }

   private boolean fitsInView() {
      if (selectedIndex < firstVisible) {
         return false;
      }
      // Measures padding plus items from firstVisible through the selection. For example, with
      // padding 0 and view 60, items of 20 fit three at a time but not four.
      int l = 2 * padding;
      for (int i = firstVisible; i <= selectedIndex; i++) {
         l += itemLength(i) + spacing;
      }
      l -= spacing;
      if (l <= viewSize) {
         return true;
      }
      return false;
   }

   public final void paintList(Graphics g) {
      super.drawBackground(g);
      if (vertical) {
         // The clip leaves out the padding at both ends, so items crossing it are cut.
         g.setClip(x + padding, y, length - 2 * padding, crossLength);
      } else {
         g.setClip(x, y + padding, length, crossLength - 2 * padding);
      }
      int pos = padding;
      int i = firstVisible;
      // Items are placed from padding onward until the next start reaches viewSize - padding or
      // the items run out.
      while (pos < viewSize - padding && i < items.size()) {
         ListEntry item = (ListEntry)items.elementAt(i);
         if (vertical) {
            item.setPosition(x + pos, y);
         } else {
            item.setPosition(x, y + pos);
         }
         item.setSelected(i == selectedIndex);
         item.paintList(g);
         pos += itemLength(i) + spacing;
         i++;
      }
      super.drawOverlay(g);
      // A start-side arrow shows when items are scrolled off the front.
      if (firstVisible != 0) {
         if (vertical) {
            drawVerticalArrow(0, x + 8, x + 1, g);
         } else {
            drawHorizontalArrow(0, y + 8, y + 1, g);
         }
      }
      // An end-side arrow shows when items remain unpainted or the last painted item runs past the
      // usable view.
      if ((i == items.size() && pos - spacing > viewSize - 2 * padding) || i < items.size()) {
         if (vertical) {
            drawVerticalArrow(0, x + length - 8, x + length - 1, g);
         } else {
            drawHorizontalArrow(0, y + crossLength - 8, y + crossLength - 1, g);
         }
      }
   }

   private void drawVerticalArrow(int color, int x1, int x2, Graphics g) {
      int y1 = y + crossLength / 2;
      g.setColor(color);
      g.drawLine(x2, y1, x1, y1 - 5);
      g.drawLine(x2, y1, x1, y1 + 5);
      g.drawLine(x1, y1 + 5, x1, y1 - 5);
   }

   private void drawHorizontalArrow(int color, int y2, int y1, Graphics g) {
      int x1 = x + length / 2;
      g.setColor(color);
      g.drawLine(x1, y1, x1 - 5, y2);
      g.drawLine(x1, y1, x1 + 5, y2);
      g.drawLine(x1 + 5, y2, x1 - 5, y2);
   }
}
