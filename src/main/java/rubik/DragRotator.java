package rubik;

// SKELETON: replaced by the touch rotator
public final class DragRotator {
    public DragRotator(RubikCanvas canvas) {}
    public void onPress(int x, int y, float[] camera) {}
    public void onDrag(int x, int y, float[] camera) {}
    public void onRelease() {}
    public void begin() {}
}
