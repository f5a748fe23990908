package rubik;

// SKELETON: replaced by the high-score client
public final class ScoreTable {
    public ScoreTable(RubikCanvas canvas, Rubik midlet) {}
    public boolean submit() { return false; }
    public void download() {}
    public static void abort() {}
    public static boolean needsDownload() { return true; }
    public static int getTime(int sizeIndex, int levelIndex, int row) { return -1; }
    public static String getName(int sizeIndex, int levelIndex, int row) { return ""; }
    public static String getCountry(int sizeIndex, int levelIndex, int row) { return "unk"; }
    public static int getOwnRank(int sizeIndex, int levelIndex) { return -1; }
    public static int getOwnTime(int sizeIndex, int levelIndex) { return -1; }
}
