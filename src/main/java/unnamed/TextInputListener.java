package unnamed;

public interface TextInputListener {

    public void textEntered(String text);
}
