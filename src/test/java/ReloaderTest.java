/*
 * Writes and compiles Answer twice with a different return text, loading it each time through a
 * new Reloader. Getting the second text shows the new bytes were defined, not a class cached by
 * the parent.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReloaderTest {

    @TempDir
    Path folder;

    @Test
    void aRecompiledClassIsLoadedAnewByANewReloader() throws Exception {
        assertEquals("first", compileAndLoad("first").toString());
        assertEquals("second", compileAndLoad("second").toString());
        // a class that is not in the folder comes from the parent
        assertSame(Exercise.class, new Reloader(folder + "/").loadClass("Exercise"));
    }

    private Object compileAndLoad(String text) throws Exception {
        Path source = Files.writeString(folder.resolve("Answer.java"),
                "public class Answer { public String toString() { return \"" + text + "\"; } }");
        // No -d is given, so Answer.class lands beside Answer.java; 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        // The trailing / is needed because Reloader joins path and class name directly.
        return new Reloader(folder + "/").loadClass("Answer").getDeclaredConstructor().newInstance();
    }
}
