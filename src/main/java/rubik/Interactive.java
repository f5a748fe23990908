package rubik;

/**
 * Told when a queued animation step is reached; the id says which step.
 */
public interface Interactive {

    /**
     * CubeView calls this from its own queue thread.
     */
    public void onAnimationDone(int id);
}
