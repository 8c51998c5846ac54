/*
 * One app session is built up test by test. The static server, port and LessonServer persist, and
 * each test starts from the windows, server state and resources/ files that the one before left.
 * Every look at the scene goes through fx on the JavaFX thread, and controls are found by their
 * text or prompt, so renamed labels break these tests. Results are checked in the windows, in the
 * attempts LessonServer recorded, and in the files Main serializes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.javafx.application.ParametersImpl;
import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Drives the real Main, started as the jar starts it, against the course server's stand-in in stubs/, each step
// after the one before. Application.launch works once in a JVM: the later logins start new Mains on new Stages,
// as the JavaFX launcher does. Main keeps its files under user.dir, target/app-run.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LearnJavaAppTest {

    /**
     * Relative, so it names the folder Main writes in, under the shared working folder.
     */
    private static final Path resources = Path.of("resources");
    /**
     * A copy of stubs that LessonServer reads, so a later test can change version.txt without
     * touching stubs.
     */
    private static final Path data = Path.of("lesson-data");
    private static LessonServer lessons;
    private static HttpServer server;
    /**
     * Kept so a stopped server can be started again where the proxy settings already point.
     */
    private static int port;
    // a right answer whose escapes and && must reach the compiler and the server as typed
    private static final String quotingSum = """
            public class Test { public int sum(int a, int b) { if (a == 0 && b == 0) return 0;
            System.out.println("adding \\"" + a + "\\" and \\"" + b + "\\"\\n"); return a + b; } }""";

    @BeforeAll
    static void startLessonServer() throws IOException {
        // Files.copy refuses existing targets, and Main must start without saved files from an
        // earlier run.
        deleteAll(resources);
        deleteAll(data);
        Path stubs = Path.of(System.getProperty("basedir", "../.."), "stubs");
        try (Stream<Path> files = Files.walk(stubs)) {
            // Walk order puts each folder before its contents, and copying a folder makes an empty
            // one, so every target has its parent. stubs itself maps to data.
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, data.resolve(stubs.relativize(file).toString()));
        }
        lessons = new LessonServer(data);
        server = lessons.serve(0);
        port = server.getAddress().getPort();
        // Plain-http requests made through java.net in this JVM now go to LessonServer.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        Platform.exit();
    }

    @Test
    @Order(1)
    void loginWindowOpensWhenStartedAsTheJarStartsIt() throws Exception {
        // Without this, hiding every window in startNewSession would shut the toolkit down, and no
        // later Stage could show.
        Platform.setImplicitExit(false);
        // A daemon thread, so a running app cannot keep the JVM alive. jdkok is the argument
        // LaunchTest shows the jar receiving when started through the saved JDK.
        Thread app = new Thread(() -> Launcher.main(new String[]{"jdkok"}));
        app.setDaemon(true);
        app.start();
        // Until the toolkit is up, the checks throw IllegalStateException and are retried.
        waitFor(() -> find(Button.class, button -> button.getText().equals("Signup")) != null);
        // Any button leads to the login window's Stage and its title.
        assertEquals("LearnJava ver. 0.5.06", fx(() -> ((Stage) find(Button.class, button -> true).getScene().getWindow()).getTitle()));
        assertTrue(Files.exists(resources.resolve("Hashmap.ser")) && Files.exists(resources.resolve("newAttempts.ser")));
    }

    @Test
    @Order(2)
    void signUpCreatesTheUserOnTheServer() throws Exception {
        click("Signup");
        waitFor(() -> find(ComboBox.class, combo -> !combo.getItems().isEmpty()) != null);
        // The lines of courses.txt, which getCourses.php joins with commas.
        assertEquals(List.of("Datamatiker 1A", "Datamatiker 1B"), fx(() -> new ArrayList<>(find(ComboBox.class, combo -> true).getItems())));
        // Index 1 is Datamatiker 1B, the course the confirmation names.
        fx(() -> { find(ComboBox.class, combo -> true).getSelectionModel().select(1); return null; });
        click("Create new account");
        assertTrue(fx(() -> shown("Please fill in a username.")));
        type("enter a username", "anna");
        type("enter a password (optional)", "secret");
        click("Create new account");
        assertTrue(fx(() -> shown("New user created in Datamatiker 1B")));
        assertTrue(fx(() -> find(Button.class, button -> button.getText().equals("Login")) != null));
    }

    @Test
    @Order(3)
    void logInOnlineWithTheServersHash() throws Exception {
        type("type email", "anna");
        // LessonServer returns anna's hash whatever the password, so this refusal comes from the
        // app's own check of that hash.
        type("password if any", "wrong");
        click("Login");
        waitFor(() -> shown("Unknown username/password"));
        server.stop(0);
        type("password if any", "secret");
        click("Login");
        waitFor(() -> shown("No Internet connection"));
        // The same port again, since the proxy port is fixed for the JVM; the password field still
        // holds secret.
        server = lessons.serve(port);
        click("Login");
        waitFor(() -> statusBarStartsWith("Logged in (from DB) as anna"));
        // The offline login in a later test relies on these saved credentials.
        assertEquals("anna", ((Map<?, ?>) read("userCredentials.ser")).get("studEmail"));
    }

    @Test
    @Order(4)
    void exercisesComeFromTheServerInSortOrder() throws Exception {
        waitFor(() -> exerciseButtons().size() == 3);
        // Sem3 before Sem1 shows the buttons are not ordered by name.
        assertEquals(List.of("Sem3 Largest value", "Sem1 Sum of two numbers", "Sem2 Dog and greeting"), exerciseNames());
        assertEquals(3, ((Map<?, ?>) read("Hashmap.ser")).size());
    }

    @Test
    @Order(5)
    void semesterTogglesHideAndShowTheirExercises() throws Exception {
        // The semester toggle is reached by click, which takes any ButtonBase. It never appears in
        // exerciseButtons, so it is not a Button.
        click("Sem1");
        assertEquals(List.of("Sem3 Largest value", "Sem2 Dog and greeting"), exerciseNames());
        click("Sem1");
        assertEquals(3, exerciseNames().size());
    }

    @Test
    @Order(6)
    void openingAnExerciseShowsItAndItsEditors() throws Exception {
        click("Sem2 Dog and greeting");
        assertTrue(fx(() -> shown("Current exercise: Sem2 Dog and greeting")));
        assertTrue(fx(() -> question().getText().startsWith("Write the class Dog")));
        assertTrue(fx(() -> editor().getText().contains("public String greet(String name)")));
        // Only the Dog exercise brings a second editor, and switching away removes it.
        assertTrue(fx(() -> secondEditor() != null));
        click("Sem1 Sum of two numbers");
        assertTrue(fx(() -> editor().getText().contains("public int sum(int a, int b)")));
        assertNull(fx(() -> secondEditor()));
    }

    @Test
    @Order(7)
    void compileGivesTheCheckersVerdict() throws Exception {
        click("Sem2 Dog and greeting");
        fx(() -> {
            // The checked class is Test, and Dog goes into the second editor.
            editor().setText("public class Test { public String greet(String name) { Dog dog = new Dog(); dog.setName(name);"
                    + " return \"Hello \" + dog.getName(); } }");
            secondEditor().setText("public class Dog { private String name; public void setName(String name) { this.name = name; }"
                    + " public String getName() { return name; } }");
            return null;
        });
        assertEquals("Perfect!", verdict(compile()));
        assertTrue(fx(() -> find(Button.class, button -> button.getText().equals("Compile")).isDisabled()));
        // Index 2 is Sem2 in the order asserted above; green marks a completed exercise.
        assertTrue(fx(() -> exerciseButtons().get(2).getStyle().contains("green")));
        // isComplete is kept as the text "1".
        assertEquals("1", ((Map<?, Exercise>) read("Hashmap.ser")).get("Sem2 Dog and greeting").getIsComplete());

        click("Sem1 Sum of two numbers");
        fx(() -> { editor().setText("public class Test { public int sum(int a, int b) { return a - b; } }"); return null; });
        // A wrong result and a compile error give different verdicts; only the first answer
        // compiles.
        assertEquals("Please try again.", verdict(compile()));
        fx(() -> { editor().setText("public class Test { public int sum(int a, int b) { return a +; } }"); return null; });
        assertEquals("error:", verdict(compile()));
        // The version menu stays away until version.txt changes in a later test.
        assertEquals(List.of("Help"), fx(() -> menus()));  // the server's version is this one
    }

    @Test
    @Order(8)
    void attemptsReachTheServerOrWaitInNewAttempts() throws Exception {
        // Uploads finish apart from the window, so this waits for all three in order: Dog right,
        // sum wrong, sum not compiling.
        waitFor(() -> lessons.attempts.size() == 3);
        assertEquals(List.of("1", "0", "0"), lessons.attempts.stream().map(attempt -> attempt.get("isComplete")).collect(Collectors.toList()));
        assertEquals(List.of("1", "1", "0"), lessons.attempts.stream().map(attempt -> attempt.get("didCompile")).collect(Collectors.toList()));
        assertEquals("anna", lessons.attempts.get(0).get("studEmail"));

        // With no server, the next attempt can only be kept in newAttempts.ser.
        server.stop(0);
        click("Sem3 Largest value");
        fx(() -> {
            editor().setText("public class Test { public int max(int[] values) { int max = values[0];"
                    + " for (int value : values) if (value > max) max = value; return max; } }");
            return null;
        });
        assertEquals("Perfect!", verdict(compile()));
        waitFor(() -> ((List<?>) read("newAttempts.ser")).size() == 1);
    }

    @Test
    @Order(9)
    void logInOfflineWithTheSavedCredentials() throws Exception {
        startNewSession();
        // The username is not typed again, yet the login below is as anna.
        type("password if any", "secret");
        click("Login");
        // The server is still down, so only the saved credentials can let anna in.
        waitFor(() -> statusBarStartsWith("Logged in (local) as anna"));
        waitFor(() -> exerciseButtons().size() == 3);
        // Index 0 is Sem3, solved offline, and it is green although the server never received that
        // attempt.
        assertTrue(fx(() -> exerciseButtons().get(0).getStyle().contains("green")));
        assertEquals(1, ((List<?>) read("newAttempts.ser")).size());
        click("Sem1 Sum of two numbers");
        fx(() -> { editor().setText(quotingSum); return null; });
        assertEquals("Perfect!", verdict(compile()));
        waitFor(() -> ((List<?>) read("newAttempts.ser")).size() == 2);
    }

    @Test
    @Order(10)
    void keptAttemptsAreUploadedAtTheNextLogin() throws Exception {
        server = lessons.serve(port);
        // Newer than the title's 0.5.06, which the version-menu test relies on.
        Files.writeString(data.resolve("version.txt"), "0.5.07");
        startNewSession();
        type("password if any", "secret");
        click("Login");
        waitFor(() -> statusBarStartsWith("Logged in (local) as anna"));
        // The three earlier attempts plus the two kept offline, all uploaded during this login.
        assertEquals(5, lessons.attempts.size());
        assertEquals("Sem3 Largest value", lessons.attempts.get(3).get("exName"));
        // The source arrives with one trailing space, and otherwise as typed, escapes and &&
        // included.
        assertEquals(quotingSum + " ", lessons.attempts.get(4).get("sourceCode"));
        // Sent attempts are cleared from the file, which stays as an empty list.
        assertEquals(0, ((List<?>) read("newAttempts.ser")).size());
        // Sem3 is green again, now also from the server, since getExercises.php marks it complete
        // from anna's uploaded attempt.
        waitFor(() -> exerciseButtons().size() == 3 && exerciseButtons().get(0).getStyle().contains("green"));
    }

    @Test
    @Order(11)
    void aNewerVersionOnTheServerAddsTheVersionMenu() throws Exception {
        waitFor(() -> menus().contains("New version available"));
        assertEquals("Get latest version:0.5.07", fx(() -> menu("New version available").getItems().get(0).getText()));
    }

    @Test
    @Order(12)
    void aboutBoxIsModalAndClosesWithOK() throws Exception {
        // runLater, not fx: it returns without waiting for the action, and waitFor then looks for
        // the About box.
        Platform.runLater(() -> menu("Help").getItems().stream().filter(item -> item.getText().equals("About")).findFirst().get().fire());
        waitFor(() -> shown("Welcome to LearnJava."));
        assertEquals(Modality.APPLICATION_MODAL, fx(() -> ((Stage) find(Labeled.class, label -> label.getText().startsWith("Welcome"))
                .getScene().getWindow()).getModality()));
        click("OK");
        waitFor(() -> !shown("Welcome to LearnJava."));
    }

    // ----------------- driving the windows -----------------------------------------------------

    private static void startNewSession() throws Exception {
        fx(() -> {
            for (Window window : new ArrayList<>(Window.getWindows())) window.hide();
            Main main = new Main();
            // Sets the parameters launch would have given, so getParameters sees jdkok.
            ParametersImpl.registerParameters(main, new ParametersImpl(List.of("jdkok")));
            main.start(new Stage());
            return null;
        });
    }

    /**
     * An exception from action comes back wrapped by task.get. Platform.runLater throws
     * IllegalStateException while the toolkit is not started.
     */
    private static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 150 checks, 100 ms apart: about 15 s plus the time the checks take.
        for (int tries = 0; tries < 150; tries++) {
            try {
                // Only an unstarted toolkit is retried; any other failure in condition ends the
                // test at once.
                if (fx(condition)) return;
            } catch (IllegalStateException toolkitNotStarted) {
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    // the nodes of the showing windows, in layout order
    private static List<Node> nodes() {
        List<Node> nodes = new ArrayList<>();
        // Window.getWindows lists only showing windows; this must run on the FX thread, as every
        // caller here does through fx.
        for (Window window : Window.getWindows()) collect(window.getScene().getRoot(), nodes);
        return nodes;
    }

    private static void collect(Node node, List<Node> nodes) {
        nodes.add(node);
        // Pre-order, so find prefers a parent over its children and earlier siblings over later
        // ones.
        if (node instanceof Parent) for (Node child : ((Parent) node).getChildrenUnmodifiable()) collect(child, nodes);
    }

    private static <T extends Node> T find(Class<T> type, Predicate<T> match) {
        // Gives null when nothing matches, and click or type then fail with a NullPointerException
        // inside fx.
        return nodes().stream().filter(type::isInstance).map(type::cast).filter(match).findFirst().orElse(null);
    }

    private static boolean shown(String text) {
        // A substring match, so a message with more text around it still counts; labels without
        // text are skipped.
        return find(Labeled.class, label -> label.getText() != null && label.getText().contains(text)) != null;
    }

    private static boolean statusBarStartsWith(String text) {
        StatusBar statusBar = find(StatusBar.class, bar -> true);
        return statusBar != null && statusBar.getText().startsWith(text);
    }

    private static void click(String text) throws Exception {
        // Needs the exact text and accepts any ButtonBase.
        fx(() -> { find(ButtonBase.class, button -> text.equals(button.getText())).fire(); return null; });
    }

    private static void type(String prompt, String text) throws Exception {
        // Fields are told apart only by exact prompt text.
        fx(() -> { find(TextField.class, field -> prompt.equals(field.getPromptText())).setText(text); return null; });
    }

    private static List<Button> exerciseButtons() {
        // Text starting with Sem marks an exercise button; the semester toggles share that start
        // but are not Buttons.
        return nodes().stream().filter(node -> node instanceof Button && ((Button) node).getText().startsWith("Sem"))
                .map(node -> (Button) node).collect(Collectors.toList());
    }

    private static List<String> exerciseNames() throws Exception {
        return fx(() -> exerciseButtons().stream().map(Button::getText).collect(Collectors.toList()));
    }

    private static TextArea question() {
        // The question shows in a read-only area, while both editors are editable.
        return find(TextArea.class, area -> !area.isEditable());
    }

    private static TextArea editor() {
        // The first editor has no prompt text, which tells it from the second.
        return find(TextArea.class, area -> area.isEditable() && area.getPromptText().isEmpty());
    }

    private static TextArea secondEditor() {
        return find(TextArea.class, area -> area.getPromptText().startsWith("Editor window 2"));
    }

    // compiles after the 10 s in which the button is disabled, and gives the result below the editors
    private static String compile() throws Exception {
        // Waits up to about 15 s for the button to be enabled again.
        waitFor(() -> !find(Button.class, button -> button.getText().equals("Compile")).isDisabled());
        click("Compile");
        // The result is the first Label among the editor's siblings that is not the exercise
        // title.
        return fx(() -> editor().getParent().getChildrenUnmodifiable().stream().filter(node -> node instanceof Label)
                .map(node -> ((Label) node).getText()).filter(text -> !text.startsWith("Current exercise")).findFirst().get());
    }

    private static String verdict(String result) {
        // Checked in this order, so a text holding both Perfect! and error: gives Perfect!. A
        // result reading "Compile error: ..." gives "error:", and unknown text comes back whole,
        // so a failing assertion shows it.
        return Stream.of("Perfect!", "Please try again.", "error:").filter(result::contains).findFirst().orElse(result);
    }

    private static Menu menu(String text) {
        return find(MenuBar.class, bar -> true).getMenus().stream().filter(menu -> menu.getText().equals(text)).findFirst().orElse(null);
    }

    private static List<String> menus() {
        return find(MenuBar.class, bar -> true).getMenus().stream().map(Menu::getText).collect(Collectors.toList());
    }

    private static Object read(String fileName) throws Exception {
        // Reads back the object Main serialized under resources.
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(resources.resolve(fileName)))) {
            return in.readObject();
        }
    }

    private static void deleteAll(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse order puts files before their folders, so each folder is empty when deleted.
            // The list is collected before deleting starts.
            for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(file);
        }
    }
}
