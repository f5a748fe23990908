package unnamed;

/** Told the text a TextBlock holds when its Ok command or the fire key is pressed. */
public interface TextInputListener {

    /**
     * The text may be empty; the editor keeps its contents after the call.
     */
    public void textEntered(String text);
}
