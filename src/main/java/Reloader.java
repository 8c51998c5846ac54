/*
 * Defines classes from .class files under one folder, reading the bytes anew whenever a new
 * Reloader meets a name. Every name without a file there goes to the loader that loaded Reloader.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// Defines the classes whose .class files lie in one folder, anew for each Reloader, so a recompiled class is seen;
// every other class is left to the parent
public class Reloader extends ClassLoader {

    private final String path;

    public Reloader(String path) {
        super(Reloader.class.getClassLoader());
        this.path = path;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // path must end with a separator: "out/" and "a.B" give out/a/B.class.
        File classFile = new File(path + name.replace('.', File.separatorChar) + ".class");
        if (!classFile.isFile()) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            // defineClass refuses a second definition of one name in one loader, so a repeat
            // returns the first.
            if (loaded != null) return loaded;
            try {
                byte[] bytes = Files.readAllBytes(classFile.toPath());
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
