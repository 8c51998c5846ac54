// The jar's Main-Class: the JDK won't start a class that extends Application from the class path
public class Launcher {
    /**
     * Hands every argument, unchanged, to Main.main and returns when that does.
     */
    public static void main(String[] args) {
        Main.main(args);
    }
}
