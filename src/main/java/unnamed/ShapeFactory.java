package unnamed;

public final class ShapeFactory {
    public static Shape createShape(int type, int x, int y, int x2, int y2, int tool, int color)
            throws Exception {
        Shape s = null;
        switch (type) {
        case 0:
            s = new LineShape(x, y, x2, y2, tool, color);
            break;
        case 2:
            s = new CircleShape(x, y, x2, y2, tool, color);
            break;
        case 3:
            s = new RectShape(x, y, x2, y2, tool, color);
            break;
        case 4:
            s = new FillRectShape(x, y, x2, y2, tool, color);
            break;
        case 5:
            s = new FilledCircle(x, y, x2, y2, tool, color);
            break;
        case 1:
            s = new TextShape(x, y, x2, y2, tool, color);
            break;
        default:
            Assert.check(false, "unknown object code");
        }
        return s;
    }
}
