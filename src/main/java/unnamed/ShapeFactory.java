/*
 * Maps a kind code to a shape: 0 LineShape, 1 TextShape, 2 CircleShape, 3 RectShape, 4
 * FillRectShape, 5 FilledCircle. Each is built with the same position, color, size and canvas
 * size. Any other code throws through Assert.check, so null is never returned.
 */
package unnamed;

public final class ShapeFactory {
    public static Shape createShape(int kind, int x, int y, int color, int size, int canvasWidth, int canvasHeight)
            throws Exception {
        Shape s = null;
        switch (kind) {
        case 0:
            s = new LineShape(x, y, color, size, canvasWidth, canvasHeight);
            break;
        case 2:
            s = new CircleShape(x, y, color, size, canvasWidth, canvasHeight);
            break;
        case 3:
            s = new RectShape(x, y, color, size, canvasWidth, canvasHeight);
            break;
        case 4:
            s = new FillRectShape(x, y, color, size, canvasWidth, canvasHeight);
            break;
        case 5:
            s = new FilledCircle(x, y, color, size, canvasWidth, canvasHeight);
            break;
        case 1:
            s = new TextShape(x, y, color, size, canvasWidth, canvasHeight);
            break;
        default:
            Assert.check(false, "unknown object code");
        }
        return s;
    }
}
