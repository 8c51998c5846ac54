/*
 * Each test saves a bin folder's path as a serialized String where Main or PreMain looks for it.
 * It then runs that class in a child JVM whose working folder is the temporary folder and reads
 * what the scripted java received. Every test gets a fresh folder, so nothing carries over between
 * tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// With a JDK path saved, Main and PreMain start the program's jar through it at once: the saved bin folder
// here holds a java that only writes down the arguments it is given; without it, PreMain ends with status 1.
// Main's classes need ControlsFX beside them.
class LaunchTest {

    @TempDir
    Path folder;

    @Test
    void mainStartsTheJarThroughTheSavedJdkPath() throws Exception {
        // Main looks for the file under resources/, PreMain in the working folder. Both pass the
        // jar's path in the working folder and then jdkok.
        assertEquals("-jar " + folder + "/LearnJava.jar jdkok", launchedBy("Main", "resources/jdkPath.ser"));
    }

    @Test
    void preMainStartsTheJarThroughTheSavedJdkPath() throws Exception {
        assertEquals("-jar " + folder + "/LearnJava.jar jdkok", launchedBy("PreMain", "jdkPath.ser"));
    }

    @Test
    void preMainFailsWhenTheSavedJdkCannotStartTheJar() throws Exception {
        // Here bin holds no java at all, so the launch cannot succeed.
        assertEquals(1, start("PreMain", "jdkPath.ser", Files.createDirectories(folder.resolve("jdk 17").resolve("bin"))).waitFor());
    }

    // the saved bin folder's path holds a space, as C:\Program Files does
    private String launchedBy(String mainClass, String jdkPathFile) throws Exception {
        Path bin = Files.createDirectories(folder.resolve("jdk 17").resolve("bin"));
        // Needs a POSIX /bin/sh; the script saves its arguments in launched.txt beside itself.
        Files.writeString(bin.resolve("java"), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/launched.txt\"\n").toFile().setExecutable(true);
        assertEquals(0, start(mainClass, jdkPathFile, bin).waitFor());
        Path launched = bin.resolve("launched.txt");
        // The launcher may exit before its child has written the file, so this polls up to 50
        // times, 100 ms apart.
        for (int tries = 0; tries < 50 && !Files.exists(launched); tries++) Thread.sleep(100);
        return Files.readString(launched).trim();
    }

    private Process start(String mainClass, String jdkPathFile, Path bin) throws Exception {
        Files.createDirectories(folder.resolve(jdkPathFile).getParent());
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(folder.resolve(jdkPathFile)))) {
            out.writeObject(bin.toString());
        }
        // Without basedir these paths stay relative, and the child resolves them from its working
        // folder.
        Path target = Path.of(System.getProperty("basedir", "../.."), "target");
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--module-path", target.resolve("lib").toString(), "--add-modules", "javafx.controls",
                "-cp", target.resolve("classes") + File.pathSeparator + Path.of(StatusBar.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                mainClass).directory(folder.toFile()).inheritIO().start();
    }
}
