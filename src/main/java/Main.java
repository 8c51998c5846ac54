/*
 * Runs a desktop Java exercise trainer: it makes sure a JDK is available, logs a student in
 * locally or against a web server, shows exercises as buttons, and compiles and checks the
 * student's code in a scratch folder. Startup splits in two: main either relaunches the JAR with a
 * stored JDK's java and a jdkok argument, or starts JavaFX with nojdk so the user can pick a JDK
 * bin folder first. The public setters and runLater methods suit background threads: they store a
 * reply or schedule UI work on the JavaFX thread, and launchSendPostRequestEvent routes replies by
 * request type. Exercises, pending attempts and credentials persist as serialized objects under
 * rootPath. Every compile produces an Attempt that is uploaded at once or queued and retried at
 * the next login.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.controlsfx.control.StatusBar;

/**
 * Keeps all application state in instance fields, so the setup, login, signup and exercise screens
 * share the same maps, labels and current exercise and attempt; JavaFX creates one instance for
 * the life of the application.
 */
public class Main extends Application {
    /**
     * Compared, trimmed and ignoring case, with the server's answer in handleCheckVersion, and
     * shown in the window title.
     */
    private static final String version = "0.5.06";

    private static final boolean doLogging = false;

    private ListView<String> exerciseList;
    private ObservableList<String> exerciseData;
    /**
     * Exercises keyed by name; replaced by the server map when one arrives with entries, otherwise
     * loaded from the serialized file in launchRefreshedStage.
     */
    private HashMap<String, Exercise> exerciseMap;
    /**
     * Handed out as the live map by getExerciseMapFromServer, so it can be filled in place;
     * updateExerciseListAndExerciseMap adopts it only when it is non-empty.
     */
    private Map<String, Exercise> exerciseMapFromServer = new HashMap<>();
    /**
     * Map with keys studEmail, password (a hash) and course, as written by saveCurrentUserToFile;
     * null when the file cannot be read.
     */
    private HashMap<String, String> usrCredentials;
    /**
     * Attempts whose upload reply was not savedAttempt; mirrored to newAttemptsFileName so
     * synchronizeAttempts can retry them at the next login.
     */
    private ArrayList<Attempt> newAttempts = new ArrayList<>();

    /**
     * Set by runExercise; the compile button does nothing while it is null.
     */
    private Exercise currentExercise = null;
    /**
     * Created afresh inside each compile, then finished and uploaded by the compile button
     * handler.
     */
    private Attempt currentAttempt = null;

    private Stage primaryStage;
    private BorderPane borderLayout = new BorderPane();
    /**
     * Stage sizes for exercises with one editor (800 x 850) and with a second-class editor (950 x
     * 1000), switched in runExercise.
     */
    private final int width1Ex = 800;
    private final int height1Ex = 850;
    private final int width2Ex = 950;
    private final int height2Ex = 1000;

    /**
     * Main exercise scene; it starts at the one-editor size and is only put on the stage after
     * login by launchRefreshedStage.
     */
    private Scene scene = new Scene(borderLayout, width1Ex, height1Ex);
    private Scene loginScene;

    private VBox loginBox;
    private VBox exerciseBox = new VBox(7);
    private ScrollPane exercisePane = new ScrollPane();
    private VBox mainVBox;
    private HBox compileBtnAndGIF;
    private BorderPane loginBorderPane;
    private HBox exerciseToggleButtonsBox;

    private Label selectAClassLabel;
    private Label createNewAccountLabel;
    private Label statusMessageLabel;
    private Label waitingLabel;
    private Label loginMessage;
    private Label exNameLabel;
    private Label contactingServerLabel = new Label("Contacting server...");
    Label okLabel;

    private TextArea textArea1;
    private TextArea textArea2;
    private TextArea exQuestionTextArea = new TextArea();
    /**
     * Collects compiler output and checker messages; setCompileErrorMessages appends to it and the
     * compile button clears it first.
     */
    private Label resultArea = new Label("Ready to give feedback...");
    /**
     * Class name the first editor's code is saved, compiled and loaded under, so the student's
     * class must carry this name.
     */
    private String studentClass = "Test";
    private String studEmail;
    /**
     * Reset on each signup click; holds the hash that is posted to the server and saved locally.
     */
    private String passwordHashSignup = "";
    private String loadingImageURL = "loading.gif";
    private final String USER_AGENT = "Mozilla/5.0";

    /**
     * Last reply stored through setAsyncAnswerFromPostRequest; the Runnable in
     * launchSendPostRequestEvent reads it when it runs, not when it is scheduled, so it sees
     * whatever was stored last.
     */
    private String asyncAnswerFromPostRequest = "";
    /**
     * Comma-separated course names; an empty value means the request failed.
     */
    private String asyncAnswerCourses = "";

    /**
     * Starts as the working directory and becomes its resources subfolder in start; every load and
     * save below resolves file names against it.
     */
    private String rootPath = System.getProperty("user.dir");
    private String rootPathTest = "";
    private String studentCodePath = "";
    private static String separator;
    private static String userOS;
    private static String resourcesFolderName = "resources";
    private String hashMapFileName = "Hashmap.ser";
    private String newAttemptsFileName = "newAttempts.ser";
    private String userCredentialsFileName = "userCredentials.ser";
    /**
     * Relative to the working directory, unlike the other file names; main reads it with
     * loadObjectFromFileStatic, and the setup screen writes it through saveObjectToFile while
     * rootPath is still the working directory, so both reach the same file.
     */
    private static final String jdkPathFileName;

    /**
     * JAR that launchJARStatic starts from the working directory with the chosen JDK's java.
     */
    static final String JARfileName = "LearnJava.jar";

    /**
     * These endpoints take form-encoded POST bodies; their replies are read back as plain text and
     * matched against fixed words such as savedAttempt, newuserOK or unknownUserOrPassword.
     */
    private String uploadAttemptsURL = "http://lessons.example/wp-content/plugins/demo-list-posts/uploadAttempts.php";
    private String createUserURL = "http://lessons.example/wp-content/plugins/demo-list-posts/createUser.php";
    private String loginvalidateURL = "http://lessons.example/wp-content/plugins/demo-list-posts/loginvalidate.php";
    private String getCoursesURL = "http://lessons.example/wp-content/plugins/demo-list-posts/getCourses.php";
    private String getVersionURL = "http://lessons.example/wp-content/plugins/demo-list-posts/getData.php";

    private Button compileButton = new Button("Compile");
    private Button signupButton;
    private Button createButton;
    private Button loginButton;
    private Button cancelButton;
    private PasswordField passwordLogin;
    private TextField emailTextField;
    private StatusBar statusBar = new StatusBar();

    /**
     * Reassigned by every background request, so it only refers to the most recent one.
     */
    private AsyncLoader asyncLoader;
    private ImageView loadingImageView;
    private ComboBox<String> coursesComboBox = new ComboBox<>();

    /**
     * File output is attached only by initializeFileLogger.
     */
    public static Logger logger = Logger.getLogger("MyLog");
    private static FileHandler fh;

    private static final int exButtonWidth = 200;
    /**
     * Set to true by runExercise once an exercise is loaded; read through isListenToFileChanges.
     */
    private boolean listenToFileChanges = false;
    private Rectangle rectangle;
    /**
     * Passed to CountDownTimer when compile disables the button; timerCountDownFinished re-enables
     * it.
     */
    private final int compileButtonDisableTime = 10;
    /**
     * versionMenu stays null until the first version mismatch; menuBar is rebuilt on every
     * launchRefreshedStage.
     */
    private Menu versionMenu;
    private MenuBar menuBar;

    static {
        // Runs before main, so the separator and OS name are set and the resources folder exists
        // before any path is built; any OS that is neither Windows nor Linux is treated as OSX.
        if (System.getProperty("os.name").contains("Windows")) {
            separator = "\\";
            userOS = "Windows";
        } else if (System.getProperty("os.name").contains("Linux")) {
            separator = "/";
            userOS = "Linux";
        } else {
            separator = "/";
            userOS = "OSX";
        }
        // Created relative to the working directory with a single mkdir; jdkPathFileName below
        // points inside it.
        initializeFolder(resourcesFolderName); // to store JDK path
        jdkPathFileName = resourcesFolderName + separator + "jdkPath.ser";
    }

    public static void main(String[] args) {

        // A jdkok argument means this process was started by launchJARStatic with a chosen JDK's
        // java, so JavaFX starts at once; start relies on the first argument always being jdkok or
        // nojdk.
        if (args.length > 0 && args[0].equalsIgnoreCase("jdkok")) {
            launch(args);
        } else {

            // Null when the file is missing or unreadable; otherwise the bin folder path picked
            // earlier on the setup screen.
            Object jdkPath = loadObjectFromFileStatic(jdkPathFileName);
            if (jdkPath != null) // found JDK path?
            {
                String jdkPathString = (String) jdkPath;
                File jdkDir = new File(jdkPathString);
                // Only an existing directory is used for relaunch; a path that no longer exists
                // falls back to the setup screen.
                if (jdkDir.isDirectory()) {

                    // Starts a second process with that JDK's java; launchJARStatic ends this
                    // process itself in every case.
                    launchJARStatic("jdkok", jdkPathString);
                    System.exit(0);
                } else {
                    // nojdk makes start show only the directory chooser instead of the login
                    // screen.
                    args = new String[1];
                    args[0] = "nojdk";
                    launch(args);
                }
            } else // did not find jdkPath
            {
                args = new String[1];
                args[0] = "nojdk";
                launch(args);
            }
        }
    }

    /**
     * Runs jdkPath/java -jar workingDir/LearnJava.jar arg as a new process and ends this one with
     * status 0 once the command has started, or 1 if exec threw; the child's output is not read.
     */
    private static void launchJARStatic(String arg, String jdkPath) {
        Runtime runtime = Runtime.getRuntime();
        String root = System.getProperty("user.dir");

        try {
            runtime.exec(new String[]{jdkPath + separator + "java", "-jar", root + separator + JARfileName, arg});
            System.exit(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.exit(1);

    }

    /**
     * Re-enables the compile button on the JavaFX thread after the pause started in compile; the
     * seconds argument is not used.
     */
    public void timerCountDownFinished(int seconds) {
        Platform.runLater(new Runnable() {
            public void run() {
                compileButton.setDisable(false);
            }
        });
    }

    /**
     * With nojdk only the setup screen is built; otherwise this moves rootPath into resources,
     * prepares the saved files and folders, and shows the login screen with the last saved user
     * prefilled.
     */
    @Override
    public void start(Stage primaryStage_) throws Exception {

        Application.Parameters params = getParameters();
        List<String> listParams = params.getUnnamed();
        // Always present, because main launches JavaFX only with jdkok or nojdk as the first
        // argument.
        String parameter = listParams.get(0);
        if (parameter.equalsIgnoreCase("nojdk")) {
            startDirectoryChooser(primaryStage_);
        } else {

            // From here on every serialized file lives in the resources subfolder of the working
            // directory.
            rootPath = System.getProperty("user.dir") + separator + resourcesFolderName;
            statusMessageLabel = new Label("Welcome to Learn Java!");
            statusMessageLabel.setMaxWidth(180);
            statusMessageLabel.setWrapText(true);
            statusMessageLabel.setStyle("-fx-font-size: 13px");
            statusMessageLabel.setPadding(new Insets(30, 0, 0, 5));

            // The JDK check runs on Windows only; a not ok result is shown in the status label but
            // does not stop startup.
            if (System.getProperty("os.name").contains("Windows")) {

                String systemCheck = detectJavaHomeAndJDK();


                if (systemCheck.equalsIgnoreCase("not ok")) {
                    statusMessageLabel.setText(systemCheck + "Did not find JDK. It prevents this app from running properly. See Readme.txt");
                }
            }

            // Scratch folder for compiled exercise files, created on demand by
            // saveSourceCodeToFile.
            rootPathTest = rootPath + separator + "test";
            studentCodePath = rootPath + separator + "studentCode";
            // Defaults must be written after rootPath is set, because initializeFile checks and
            // writes under rootPath; files that already exist are left untouched.
            initializeFile(hashMapFileName, new HashMap<>());
            initializeFile(newAttemptsFileName, new ArrayList<>());
            initializeFile(userCredentialsFileName, new HashMap<>());

            initializeFolder(studentCodePath);

            this.primaryStage = primaryStage_;

            primaryStage.setTitle("LearnJava ver. " + version);

            loginBorderPane = new BorderPane();
            loginScene = new Scene(loginBorderPane, 220, 300);

            // A URL without a scheme is resolved by JavaFX Image against the classpath.
            Image loadingImage = new Image(loadingImageURL);
            loadingImageView = new ImageView(loadingImage);
            loadingImageView.setFitHeight(50);
            loadingImageView.setPreserveRatio(true);

            loginBox = new VBox();
            loginBorderPane.setLeft(loginBox);
            loginBox.setSpacing(5);
            loginBox.setPadding(new Insets(5, 5, 5, 10));
            loginMessage = new Label("Enter username / password");

            emailTextField = new TextField();
            emailTextField.setPromptText("username");
            passwordLogin = new PasswordField();
            passwordLogin.setPromptText("password if any");
            // This prompt replaces the username prompt set a few lines above.
            emailTextField.setPromptText("type email");


            // Prefills the login field with the last saved user, so a returning student only has
            // to type the password.
            usrCredentials = (HashMap<String, String>) loadObjectFromFile(userCredentialsFileName);
            if (usrCredentials != null) {
                emailTextField.setText(usrCredentials.get("studEmail"));
            }

            loginButton = new Button("Login");
            rectangle = new Rectangle(100, 80);
            rectangle.setOpacity(0);
            signupButton = new Button("Signup");

            loginBorderPane.setBottom(signupButton);
            BorderPane.setAlignment(signupButton, Pos.BOTTOM_CENTER);

            // Both handlers read the login fields created above, so these must exist before the
            // handlers fire.
            loginButtonHandler(loginButton);
            signupButtonHandler(signupButton);

            loginBox.getChildren().addAll(loginMessage, emailTextField, passwordLogin, loginButton, statusMessageLabel);

            primaryStage.setScene(loginScene);
            primaryStage.show();

        }
    }

    /**
     * Setup screen shown when no usable JDK path is stored: picking an accepted bin folder saves
     * it and relaunches the JAR with that JDK, otherwise the label asks the user to try again.
     */
    public void startDirectoryChooser(Stage primaryStage) throws Exception {

        VBox root = new VBox(10);
        root.setPadding(new Insets(5, 5, 5, 10));

        primaryStage.setTitle("Learn Java - setup");

        Label guideLabel = new Label();
        guideLabel.setWrapText(true);

        if (userOS.equalsIgnoreCase("windows")) {
            guideLabel.setText("\nLearnJava requires Java JDK 1.8 or higher.\n" +
                    "Please locate your JDK \\bin folder. \n" +
                    "On Windows Java JDK is typically located at: " +
                    "C:\\Program Files\\Java\\jdk1.8.0_60\\bin");
        } else {
            guideLabel.setText("\nLearnJava requires Java JDK 1.8 or higher.\n" +
                    "Please locate your JDK /bin folder. \n"
                    + " On OSX Java JDK is typically located at: /Library/Java/JavaVirtualMachines/jdk1.8.0_25.jdk/Contents/Home/bin");
        }

        Button buttonLoad = new Button("Locate your JDK /bin folder");
        okLabel = new Label("");
        okLabel.setWrapText(true);
        okLabel.setMaxWidth(150);

        buttonLoad.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                DirectoryChooser directoryChooser
                        = new DirectoryChooser();
                final File file = directoryChooser.showDialog(primaryStage);
                // Only a directory literally named bin is examined further; a cancelled dialog
                // gives null and skips to the message below.
                if (file != null && file.isDirectory() && file.getName().equalsIgnoreCase("bin")) {
                    String jdkPath = file.getPath();
                    // linux version
                    if (userOS.equalsIgnoreCase("Linux")) {
                        // On Linux no version is parsed; a javac file inside the chosen folder
                        // decides.
                        File javac = new File(jdkPath + "/javac");
                        if (javac.isFile()) {
                            foundJDK_Now_LaunchApplication(jdkPath);
                        } else {
                            okLabel.setText("Did not find JDK.\n Please try again or download and install latest version of JDK. Then re-launch LearnJava.");
                        }
                    } else    // the Windows and OSX version
                    {
                        // On Windows and OSX the version is judged from the path text starting at
                        // the first occurrence of jdk, e.g. jdk1.8.0_25.jdk/Contents/Home/bin
                        // yields 1, 8, 0, 25.
                        if (jdkPath.contains("jdk")) {
                            int jdkPos = jdkPath.indexOf("jdk");
                            if (jdkPos >= 0) {
                                String jdkFolder = jdkPath.substring(jdkPos);
                                String[] numbers = jdkFolder.replaceAll("\\D+", " ").trim().split(" "); // jdk1.8.0_60: 1 8 0 60, jdk-17: 17
                                String firstNumber = numbers[0];
                                String secondNumber = numbers.length > 1 ? numbers[1] : "0";
                                try {
                                    int first = Integer.parseInt(firstNumber);
                                    int second = Integer.parseInt(secondNumber);
                                    // The and binds tighter than the or, so this accepts old-style
                                    // 1.8 and up or any major above 1: 1 and 8 passes, 17 with the
                                    // default 0 passes, 1 and 7 fails.
                                    if (first >= 1 && second >= 8 || (first > 1)) {
                                        // Never returns, because launchJARStatic ends the process.
                                        foundJDK_Now_LaunchApplication(jdkPath);
                                    }

                                } catch (NumberFormatException e1) {
                                    e1.printStackTrace();
                                }

                            }

                        }
                    }
                }

                // Only reached when no launch happened, since a successful find ends the process
                // first; it covers a wrong folder, a too-old JDK and a cancelled dialog alike.
                okLabel.setText("Did not find JDK 1.8 or higher.\n Please try again or download and install latest version of JDK. Then re-launch LearnJava.");
            }
        });

        root.getChildren().addAll(guideLabel, buttonLoad, okLabel);

        primaryStage.setScene(new Scene(root, 500, 400));
        primaryStage.show();
    }


    /**
     * Saves the path before relaunching so the next plain start finds it in main; with rootPath
     * still the working directory the file lands at resources/jdkPath.ser, the same file main
     * reads.
     */
    private void foundJDK_Now_LaunchApplication(String jdkPath) {
        okLabel.setText("Found JDK path: " + jdkPath);
        saveObjectToFile(jdkPathFileName, jdkPath);
        launchJARStatic("jdkok", jdkPath);
        Platform.exit();
    }

    // detecting both JRE and JDK
    private String detectJavaHomeAndJDK() {
        // Under a JDK's own jre the parent is the JDK folder itself; for java.home
        // ...\Java\jre1.8.0_60 the parent is ...\Java and its entries are searched for jdk in
        // their names.
        File javaHome = new File(System.getProperty("java.home")).getParentFile(); // jre parent dir

        File jdkDir;
        if (!javaHome.getName().contains("jdk")){
            File[] candidates = javaHome.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.contains("jdk");
                }
            });
            // Takes the last match in listing order, which listFiles does not guarantee; listFiles
            // returns null when the folder cannot be read.
            if (candidates != null && candidates.length > 0)
                jdkDir= candidates[candidates.length-1];
            else jdkDir = null;
        }
        else  jdkDir = javaHome;

        if (jdkDir == null) {
            return "not ok";
        }

        // The caller only tests for not ok, so the returned path is only informational.
        return  javaHome.getPath();
    }

    /**
     * Appends log records to LearnJava.log in the working directory; if the file cannot be opened,
     * the logger is left without a file handler.
     */
    private static void initializeFileLogger() {


        try {
            //    Here we initialize the log file for diagnostics
            fh = new FileHandler(System.getProperty("user.dir") + "/LearnJava.log", true);
            logger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
        } catch (SecurityException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Creates a single folder level with mkdir and does nothing if it already exists; errors are
     * swallowed.
     */
    private static void initializeFolder(String fileName) {

        try {
            File folder = new File(fileName);
            if (!folder.exists()) {
                folder.mkdir();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the default object only when no file of that name exists under rootPath, so saved
     * exercises, pending attempts and credentials survive restarts.
     */
    private void initializeFile(String fileName, Object object) {
        try {
            File file = new File(rootPath + separator + fileName);
            if (!file.exists()) {
                saveObjectToFile(fileName, object);
            }
        } catch (Exception e) {
        }
    }

    // ----------------- handlers -----------------------------------------------------
    private void loginButtonHandler(Button loginButton) {
        // Tries the saved local user first: the same email and a password matching the stored hash
        // logs in offline; any mismatch, or no saved user, falls through to the server check.
        loginButton.setOnAction(event -> {
            if (usrCredentials != null && usrCredentials.size() > 0) {
                // Compared with equals, so case and surrounding spaces in the email matter, unlike
                // the trimmed password.
                if (usrCredentials.get("studEmail").equals(emailTextField.getText())) {
                    if (passwordValidate(passwordLogin.getText().trim(), usrCredentials.get("password"))) {
                        loginBorderPane.setBottom(null);  // remove button
                        statusBar.setText("Logged in (local) as " + emailTextField.getText());
                        studEmail = emailTextField.getText();
                        intialize(primaryStage);
                    }  // password validated to local users
                    else {
                        checkUserOnline();
                    }
                } else {
                    checkUserOnline();
                }
            } else {
                checkUserOnline();
            }
        });
    }

    /**
     * Posts only the email; verifyUserPasswordFromServer then checks the typed password against
     * the hash in the reply, so the comparison happens on this machine.
     */
    private void checkUserOnline() {
        startGifLoader();
        // Replaced two lines later, so only the connecting message stays visible.
        statusMessageLabel.setText("Verifying username/pw at server...");
        String params = "studEmail=" + AsyncLoader.encode(emailTextField.getText());
        statusMessageLabel.setText("Trying to connect to server...");
        verifyUserOnlineAsync(loginvalidateURL, params);
    }

    /**
     * Each call must be followed by stopGifLoader before the next, because a JavaFX parent rejects
     * a node it already contains.
     */
    private void startGifLoader() {
        loginBox.getChildren().addAll(loadingImageView, contactingServerLabel);
    }

    /**
     * removeAll ignores nodes that are not present, so calling this without a matching start does
     * no harm to the layout.
     */
    private void stopGifLoader() {
        loadingImageView.setVisible(false);
        loginBox.getChildren().removeAll(contactingServerLabel, loadingImageView);
    }

    /**
     * Handles the login reply on the JavaFX thread: unknownUserOrPassword stops at once, otherwise
     * the reply is split as hash,course, e.g. H,Java1 gives hash H and course Java1, and a reply
     * without a comma gives an empty course.
     */
    private void verifyUserPasswordFromServer(String answer) {
        if (answer != null && answer.equals("unknownUserOrPassword")) {
            statusMessageLabel.setText("Unknown username/password");
            stopGifLoader();
            return;
        }

        String [] password_course = answer.split(",");
        answer =  password_course[0];
        String  course = password_course.length > 1 ? password_course[1] : "";



        // An empty or one-character reply is reported as no connection rather than as a wrong
        // password.
        if (answer != null && !answer.equals("unknownUserOrPassword") && answer.length() > 1)  // password validation
        {
            if (passwordValidate(passwordLogin.getText().trim(), answer)) {
                loginBorderPane.setBottom(null); // remove button
                statusBar.setText("Logged in (from DB) as " + emailTextField.getText());
                studEmail = emailTextField.getText();
                // Saving the server's hash lets the next login succeed locally without the
                // network.
                saveCurrentUserToFile(studEmail, answer, course);
                intialize(primaryStage);
            }
            else statusMessageLabel.setText("Unknown username/password");
        } else {
            statusMessageLabel.setText("No Internet connection");
        }
        stopGifLoader();
    }

    /**
     * Swaps the login controls for a signup form and requests the course list; the class picker
     * only appears once reportAnswerFromLoadingCourses runs with the answer.
     */
    private void signupButtonHandler(Button signupButton) {
        signupButton.setOnAction(event -> {
            signupButton.setVisible(false);
            startGifLoader();
            loadCourseListFromServerAsync();
            passwordHashSignup = "";  // init
            statusMessageLabel.setText("");
            createNewAccountLabel = new Label("Create account. Password is optional");
            createNewAccountLabel.setStyle("-fx-font-size: 11px");
            TextField nameSignupField = new TextField();
            nameSignupField.setPromptText("enter a username");

            PasswordField passwordSignup = new PasswordField();
            passwordSignup.setPromptText("enter a password (optional)");

            createButton = new Button("Create new account");
            cancelButton = new Button("Cancel");
            cancelButton.setOnAction(event2 -> cancelCreateNewAccount());

            loginBox.getChildren().clear();
            loginBox.getChildren().addAll(createNewAccountLabel, nameSignupField, passwordSignup, createButton, statusMessageLabel);


            // The handler reads the two fields created in this click, so each signup builds fresh
            // fields.
            createButton.setOnAction(event1 -> createAccountBtnHandler(nameSignupField, passwordSignup));


        });
    }

    /**
     * Restores the login controls in their original order and shows the signup button again.
     */
    private void cancelCreateNewAccount() {
        loginBox.getChildren().clear();
        loginBox.getChildren().addAll(loginMessage, emailTextField, passwordLogin, loginButton, statusMessageLabel);
        signupButton.setVisible(true);

    }

    /**
     * Requires a chosen course and a non-empty username, hashes the optional password and posts
     * synchronously, so the window waits for the reply; studEmailtaken, newuserOK and dbproblem
     * are handled, and any other reply, including empty on failure, leaves the status text
     * unchanged.
     */
    private void createAccountBtnHandler(TextField nameSignupField, PasswordField passwordSignup) {
        String userName = nameSignupField.getText();
        String course = coursesComboBox.getSelectionModel().getSelectedItem();
        if (course == null || course.length() == 0) {
            statusMessageLabel.setText("Pleaase select a class.");
            return;
        }
        if (userName.length() > 0) {
            passwordHashSignup = hashPassword(passwordSignup.getText().trim());
            if (passwordHashSignup.length() == 0) {
                statusMessageLabel.setText("Unexpected error creating new user.");
                return;
            }

            String parameters = "studEmail=" + AsyncLoader.encode(userName) + "&password=" + passwordHashSignup + "&course=" + AsyncLoader.encode(course);
            String answer = sendPostRequest(createUserURL, parameters);
            if (answer.equals("studEmailtaken")) {
                statusMessageLabel.setText("The username " + userName + " is already taken.");
            }
            if (answer.equals("newuserOK")) {
                statusMessageLabel.setText("New user created in " + course);
                // Saving here lets the new user log in locally right away with the same password.
                saveCurrentUserToFile(userName, passwordHashSignup,course);
                loginBox.getChildren().clear();
                loginBox.getChildren().addAll(loginMessage, emailTextField, passwordLogin, loginButton, statusMessageLabel);
                signupButton.setVisible(true);
            }
            if (answer.equals("dbproblem")) {
                statusMessageLabel.setText("There was a problem accessing the database.");
            }
        } else statusMessageLabel.setText("Please fill in a username.");
    }

    /**
     * Overwrites the single stored user, so only the most recent login or signup is remembered.
     */
    private void saveCurrentUserToFile(String studEmail, String passwordHash, String course) {
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("studEmail", studEmail);
        credentials.put("password", passwordHash);
        credentials.put("course", course);
        saveObjectToFile(userCredentialsFileName, credentials);
    }

    /**
     * Returns false when the algorithm or key spec is unavailable, so such errors read as a wrong
     * password.
     */
    private boolean passwordValidate(String password, String correctHash) {
        try {
            return (PasswordHash.validatePassword(password, correctHash));
        } catch (InvalidKeySpecException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return false;
    }

    private String hashPassword(String password) {
        try {
            password = PasswordHash.createHash(password);
        } catch (InvalidKeySpecException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return password;
    }

    // ----------------- end of handlers -----------------------------------------------------

    public void updateExerciseListExecute() {
        // Schedules adopting the server map and then rebuilding the whole exercise screen on the
        // JavaFX thread, in that order, so the rebuilt screen sees the new map.
        Platform.runLater(new Runnable() {
            public void run() {
                updateExerciseListAndExerciseMap();
                launchRefreshedStage();
            }
        });
    }

    /**
     * Routes the last stored reply by request type; POST_REQUEST, POST_ATTEMPT and GET_VERSION
     * match the loaders started in this class, LOAD_COURSES and LOAD_EXERCISES are not handled
     * here, and an unknown type is ignored.
     */
    public void launchSendPostRequestEvent(String type) {
        Platform.runLater(new Runnable() {
            public void run() {
                if (type.equalsIgnoreCase("POST_REQUEST"))
                    verifyUserPasswordFromServer(asyncAnswerFromPostRequest);
                else if (type.equalsIgnoreCase("POST_ATTEMPT"))
                    handleUploadingAttempt(asyncAnswerFromPostRequest);
                else if (type.equalsIgnoreCase("GET_VERSION"))
                    handleCheckVersion(asyncAnswerFromPostRequest);
            }
        });
    }

    /**
     * A match removes the notice menu, which does nothing while it was never added; a mismatch
     * adds a menu whose item opens the project site in the browser through HostServices.
     */
    private void handleCheckVersion(String asyncAnswerFromPostRequest) {
        System.out.println("received VERSION: " + asyncAnswerFromPostRequest + " compared to local: " + version);

        if (asyncAnswerFromPostRequest.trim().equalsIgnoreCase(version.trim()))
            menuBar.getMenus().remove(versionMenu);
        else {
            MenuItem getNewVersionItem = new MenuItem("Get latest version:" + asyncAnswerFromPostRequest);
            versionMenu = new Menu("New version available");
            versionMenu.getItems().add(getNewVersionItem);
            getNewVersionItem.setOnAction(event -> {
                getHostServices().showDocument("http://lessons.example");
                System.out.println("navigating to browser...");

            });
            menuBar.getMenus().add(versionMenu);
        }
    }


    /**
     * Replaces the first editor's text; the update is scheduled on the JavaFX thread so any thread
     * may call it.
     */
    public void updateTextArea1(String content) {
        Platform.runLater(new Runnable() {
            public void run() {
                textArea1.setText(content);
            }
        });
    }

    /**
     * Works on the stored course answer: empty means failure and removes the create button;
     * otherwise the comma-separated names fill the combo box, e.g. A,B gives two items, and the
     * form is reordered so the picker sits above the create and cancel buttons with the status
     * label last.
     */
    public void reportAnswerFromLoadingCourses() {
        Platform.runLater(new Runnable() {
            public void run() {
                stopGifLoader();
                if (asyncAnswerCourses == null || asyncAnswerCourses.length() == 0) {
                    statusMessageLabel.setText("Check your internet connection and re-launch LearnJava.");
                    loginBox.getChildren().remove(createButton);
                } else {
                    String[] courses = asyncAnswerCourses.split(",");
                    coursesComboBox.getItems().clear();
                    for (int i = 0; i < courses.length; i++) {
                        coursesComboBox.getItems().add(courses[i]);
                    }
                    selectAClassLabel = new Label("Select a class:");
                    loginBox.getChildren().remove(signupButton);
                    loginBox.getChildren().remove(createButton);
                    loginBox.getChildren().remove(statusMessageLabel);
                    loginBox.getChildren().add(selectAClassLabel);
                    loginBox.getChildren().add(coursesComboBox);
                    loginBox.getChildren().add(createButton);
                    loginBox.getChildren().add(cancelButton);
                    loginBox.getChildren().add(statusMessageLabel);
                }
            }
        });
    }

    /**
     * Adopts the server map only when it has entries, saving it first so a later offline start
     * shows the same list; an empty map keeps the previous exercises.
     */
    public void updateExerciseListAndExerciseMap() {
        if (exerciseMapFromServer != null && exerciseMapFromServer.size() > 0)  // update exercise
        {
            saveObjectToFile(hashMapFileName, exerciseMapFromServer);
            exerciseMap = (HashMap<String, Exercise>) exerciseMapFromServer;
            exerciseData = FXCollections.observableArrayList();
            exerciseData.addAll(exerciseMap.keySet());
            fillVBoxWithExButtons();
        }
    }

    /**
     * Rebuilds the left pane from scratch: the semester toggles first, then one button per visible
     * exercise in the natural order of Exercise, with completed ones green. It needs
     * exerciseToggleButtonsBox and exerciseMap set, which launchRefreshedStage provides.
     */
    private void fillVBoxWithExButtons() {

        exerciseBox.getChildren().clear();
        exerciseBox.getChildren().add(exerciseToggleButtonsBox);
        Collection<Exercise> collection = exerciseMap.values();
        Exercise[] exercisesArray = collection.toArray(new Exercise[collection.size()]);
        Arrays.sort(exercisesArray);
        for (Exercise exercise : exercisesArray) {
            if (includeExercise(exercise.getExName())) {
                Button button = new Button(exercise.getExName());
                // Turns off mnemonic parsing so underscores in exercise names show as typed.
                button.setMnemonicParsing(false);
                button.setMinWidth(exButtonWidth);
                button.setAlignment(Pos.CENTER_LEFT);
                button.setOnAction((event) -> {
                    runExercise(exercise.getExName());
                });
                // Completion is stored on the exercise as the string 1.
                if (exercise.getIsComplete().equals("1")) button.setStyle("-fx-background-color: green; -fx-text-fill: white");
                exerciseBox.getChildren().add(button);
            }

        }
    }


    /**
     * Tags are checked in the order Sem1, Sem2, Sem3, so a name carrying two tags follows the
     * first; names without a tag are always shown.
     */
    private boolean includeExercise(String exName) {
        if (exName.contains("Sem1")) return showSemester1;
        if (exName.contains("Sem2")) return showSemester2;
        if (exName.contains("Sem3")) return showSemester3;
        return true;
    }

    /**
     * Order matters: pending attempts are uploaded synchronously first, then the exercise download
     * starts, the screen is built from the saved map and the version check starts. Work that comes
     * back through runLater is queued behind the current event, so it is applied after this screen
     * exists.
     */
    private void intialize(Stage primaryStage) {

        synchronizeAttempts();
        loadExercisesFromServerToMapAsync();
        launchRefreshedStage();
        loadVersionAsync();

    }

    /**
     * Builds the exercise screen anew on each call; the map falls back to the saved file when
     * empty, and the compile action is only attached when some exercise exists.
     */
    private void launchRefreshedStage() {
        if (exerciseMap == null || exerciseMap.size() == 0)
            exerciseMap = (HashMap<String, Exercise>) loadObjectFromFile(hashMapFileName);
        exerciseList = new ListView<>();
        exNameLabel = new Label("Select an exercise on the left.");
        exNameLabel.setPadding(new Insets(5, 5, 5, 8));
        exNameLabel.setStyle("-fx-font-size: 15px");
        mainVBox = new VBox(5);
        exQuestionTextArea.setStyle("-fx-font-size: 14px");
        textArea1 = new TextArea();
        textArea1.setMinHeight(300);
        textArea2 = new TextArea();
        textArea1.setWrapText(true);
        textArea2.setWrapText(true);
        textArea2.setPromptText("Editor window 2. Enter the second class here.");
        resultArea.setWrapText(true);
        exQuestionTextArea.setWrapText(true);
        exQuestionTextArea.setEditable(false);
        exerciseData = FXCollections.observableArrayList();


        if (exerciseMap != null && exerciseMap.size() != 0) {
            // Each press compiles and checks, then completes the Attempt created inside compile
            // with both editors' text and the stop time and uploads it, also after a compile
            // error; the start time is reset so the next attempt is timed from now.
            compileButton.setOnAction(event1 -> {
                if (currentExercise == null) return;
                resultArea.setText("");
                compile(textArea1.getText(), studentClass, textArea2.getText(), currentExercise.getSecondClass());

                currentAttempt.setSourceCode(textArea1.getText() + " " + textArea2.getText());
                currentAttempt.setDateTimeStop(new Timestamp(System.currentTimeMillis()));
                uploadAttemptAsync(currentAttempt);
                currentStartTime = new Timestamp(System.currentTimeMillis());
            });
            exerciseData.addAll(exerciseMap.keySet());
        }


        menuBar = new MenuBar();
        Menu helpMenu = new Menu("Help");
        MenuItem aboutItem = new MenuItem("About");
        aboutItem.setOnAction(event -> AlertBox.displayAlert());
        helpMenu.getItems().add(aboutItem);
        menuBar.getMenus().add(helpMenu);
        borderLayout.setTop(menuBar);
        compileBtnAndGIF = new HBox(6);
        compileBtnAndGIF.getChildren().addAll(compileButton);
        // Initial order is title, question, first editor, compile button, results; runExercise
        // reorders when a second editor is needed.
        mainVBox.getChildren().addAll
                (exNameLabel, exQuestionTextArea, textArea1, compileBtnAndGIF, resultArea);
        borderLayout.setCenter(mainVBox);
        exerciseBox.setPadding(new Insets(15, 15, 15, 15));
        exercisePane.setContent(exerciseBox);
        initializeToggleButtons();
        fillVBoxWithExButtons();
        borderLayout.setLeft(exercisePane);
        borderLayout.setBottom(statusBar);
        primaryStage.setScene(scene);
        primaryStage.show();

    }

    /**
     * Visibility flags read by includeExercise; they keep their values across rebuilds of the
     * toggle buttons.
     */
    private boolean showSemester1 = true;
    private boolean showSemester2 = true;
    private boolean showSemester3 = true;

    /**
     * Toggles start selected to match the flags; each click flips its flag and rebuilds the
     * exercise buttons.
     */
    private void initializeToggleButtons() {

        exerciseToggleButtonsBox = new HBox(5);
        ToggleButton sem1Toggle = new ToggleButton("Sem1");
        ToggleButton sem2Toggle = new ToggleButton("Sem2");
        ToggleButton sem3Toggle = new ToggleButton("Sem3");

        sem1Toggle.setSelected(true);
        sem2Toggle.setSelected(true);
        sem3Toggle.setSelected(true);

        sem1Toggle.setOnAction(event -> {
            showSemester1 = !showSemester1;
            fillVBoxWithExButtons();
        });

        sem2Toggle.setOnAction(event -> {
            showSemester2 = !showSemester2;
            fillVBoxWithExButtons();
        });
        sem3Toggle.setOnAction(event -> {
            showSemester3 = !showSemester3;
            fillVBoxWithExButtons();
        });
        exerciseToggleButtonsBox.getChildren().addAll(sem1Toggle, sem2Toggle, sem3Toggle);

    }


    /**
     * Set when an exercise opens and again after each compile, giving each Attempt its start time.
     */
    private Timestamp currentStartTime = null;

    /**
     * Receives the upload reply; anything other than savedAttempt, including an empty reply,
     * queues currentAttempt and rewrites the queue file.
     */
    private void handleUploadingAttempt(String result) {
        if (!result.equalsIgnoreCase("savedAttempt")) /// -- saving for uploading later
        {
            newAttempts.add(currentAttempt);
            saveObjectToFile(newAttemptsFileName, newAttempts);
        }
    }

    /**
     * Uploads queued attempts one by one in order and stops at the first that is not saved, so
     * later ones keep their place; with A, B, C where B fails, only A is removed and B, C stay
     * queued.
     */
    private void synchronizeAttempts() {
        ArrayList<Attempt> listFromFile = (ArrayList<Attempt>) loadObjectFromFile(newAttemptsFileName);
        ArrayList<Attempt> toDelete = new ArrayList<>();
        if (listFromFile == null || listFromFile.size() <= 0) return;
        for (Attempt attempt : listFromFile) {
            String dbAnswer = uploadAttemptToServer(attempt);
            if (dbAnswer.equals("savedAttempt")) toDelete.add(attempt);
            else break;
        }
        for (Attempt a : toDelete) {
            listFromFile.remove(a);
        }
        saveObjectToFile(newAttemptsFileName, listFromFile);
        newAttempts = listFromFile; // this session's failed uploads join those still waiting

    }

    /**
     * Loads an exercise: grey question background, cleared second editor and a fresh start time,
     * then a stage size and layout chosen by whether the exercise has a second class.
     */
    private void runExercise(String exName) {
        // Styles the question area's inner region, found by its content style class.
        Region region = (Region) exQuestionTextArea.lookup(".content");
        region.setStyle("-fx-background-color: #ededed");
        resultArea.setText("ready for your code...");
        textArea2.clear();
        this.currentStartTime = new Timestamp(System.currentTimeMillis());

        exNameLabel.setText("Current exercise: " + exName);
        Exercise exercise = exerciseMap.get(exName);
        if (exercise.getSecondClass() != null && exercise.getSecondClass().length() != 0) {
            primaryStage.setWidth(width2Ex);
            primaryStage.setHeight(height2Ex);
            if (mainVBox.getChildren().contains(textArea2)) {
                // nothing to do
            } else   // second editor was not there
            {
                // Removing and re-adding puts the second editor first, then the results, then the
                // compile button.
                mainVBox.getChildren().remove(resultArea);
                mainVBox.getChildren().remove(compileBtnAndGIF);

                mainVBox.getChildren().add(textArea2);
                mainVBox.getChildren().add(resultArea);
                mainVBox.getChildren().add(compileBtnAndGIF);
            }
        } else // this exercise has a single class
        {
            primaryStage.setWidth(width1Ex);
            primaryStage.setHeight(height1Ex);
            mainVBox.getChildren().remove(textArea2);
            textArea2.clear();
        }
        currentExercise = exercise;
        // Backslashes are stripped from the stored start code and question before display.
        textArea1.setText(currentExercise.getStartCode().replace("\\", ""));
        String cleaned = exercise.getExQuestion().replace("\\", "");
        exQuestionTextArea.setText(cleaned);
        listenToFileChanges = true;

    }

    /**
     * Writes the student sources, the checker and the ExerciseTester interface into the test
     * folder and compiles them in one run. If the captured compiler output mentions error, the
     * attempt is marked not compiled and the method returns; otherwise the classes are loaded and
     * the checker's testCode decides completion.
     */
    private void compile(String source1, String className1, String source2, String className2) {
        compileButton.setDisable(true);
        // DISABLE THE COMPILE btn for a while
        CountDownTimer countDownTimer = new CountDownTimer(this, compileButtonDisableTime);
        Thread thread = new Thread(countDownTimer);
        thread.start();

        // the currentAttempt data:
        currentAttempt = new Attempt(currentExercise.getExName());
        currentAttempt.setStudEmail(studEmail);
        currentAttempt.setDateTimeStart(currentStartTime);

        File testFolder = new File(rootPathTest);
        File sourceFile1 = saveSourceCodeToFile(source1, testFolder, className1);
        File sourceFile2 = null;
        // A second source is written only when it has more than one character.
        if (source2 != null && source2.length() > 1) {
            sourceFile2 = saveSourceCodeToFile(source2, testFolder, className2);
        }

        // The checker and the interface are compiled in the same run, so the checker can refer to
        // ExerciseTester.
        File checkFile = saveSourceCodeToFile(currentExercise.getExChecker().replace("\\", ""), testFolder, currentExercise.getCheckerClass());
        File exerciseTesterFile = saveSourceCodeToFile(getExerciseTesterSource(), testFolder, "ExerciseTester");

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        try {
            // JavaCompiler.run with null streams prints diagnostics to System.err, so System.err
            // is swapped for a buffer during the run and restored afterwards.
            final PrintStream original = System.err;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            System.setErr(new PrintStream(baos));

//----------------- compile here ---------------------------------
            if (sourceFile2 != null) {
                compiler.run(null, null, null, sourceFile1.getPath(), sourceFile2.getPath(), checkFile.getPath(), exerciseTesterFile.getPath());
                sourceFile2.delete();
            } else
                compiler.run(null, null, null, sourceFile1.getPath(), checkFile.getPath(), exerciseTesterFile.getPath());
//-------------------------------------------------------------------

            sourceFile1.delete();
            checkFile.delete();

            System.setErr(original);

            // Only output containing the word error stops the run; warnings alone let it go on to
            // loading.
            if (baos.toString().length() > 1 && baos.toString().contains("error")) {
                currentAttempt.setDidCompile(0);
                currentAttempt.setIsComplete(0);
                setCompileErrorMessages(baos.toString());
                return;
            }
            currentAttempt.setDidCompile(1);

        } catch (Exception e) {
        }

        try {
            // Each class is loaded through its own new Reloader given the test folder path.
            Object classInstance1 = (new Reloader(rootPathTest + separator)).loadClass(className1).newInstance();
            new File(className1 + ".class").delete();
            Object classInstance2 = null;
            try {
                if (className2 != null && sourceFile2 != null) {
                    classInstance2 = (new Reloader(rootPathTest + separator)).loadClass(className2).newInstance();
                }
            } catch (InstantiationException e) {
                setCompileErrorMessages(e.getMessage());
            }


            try {
                Class<?> classObject1 = classInstance1.getClass();
                Class<?> classObject2 = null;
                if (classInstance2 != null)
                    classObject2 = classInstance2.getClass();
                Object exCheckerInstance = (new Reloader(rootPathTest + separator)).loadClass(currentExercise.getCheckerClass()).newInstance();
                // testCode and getOutputMessage are looked up by name and signature, matching the
                // interface from getExerciseTesterSource; classObject2 is null for single-class
                // exercises.
                Method testCodeMethodObj = exCheckerInstance.getClass().getMethod("testCode", Class.class, Class.class);
                boolean result = (Boolean) testCodeMethodObj.invoke(exCheckerInstance, classObject1, classObject2);
                Method getOutputMessageMethodObj = exCheckerInstance.getClass().getMethod("getOutputMessage");
                String message = (String) getOutputMessageMethodObj.invoke(exCheckerInstance);
                // A pass marks the exercise complete, saves the map and rebuilds the buttons so
                // its button turns green.
                if (result) {
                    message = message + "Perfect!";
                    currentExercise.setIsComplete("1");
                    exerciseMap.put(currentExercise.getExName(), currentExercise);
                    saveObjectToFile(hashMapFileName, exerciseMap);
                    fillVBoxWithExButtons();  // to color the original buttons
                    currentAttempt.setIsComplete(1);

                } else {
                    message = message + " Please try again.";
                    currentAttempt.setIsComplete(0);
                }
                setCompileErrorMessages(message);
            } catch (ExceptionInInitializerError c) {
                setCompileErrorMessages("ExceptionInInitializerError... " + c.getMessage());
            } catch (LinkageError c) {
                setCompileErrorMessages("LinkageError " + c.getMessage());
            }
        } catch (Exception e) {
            setCompileErrorMessages("Error: " + e.getMessage());
        }
        // Clears compiled files from the test folder so the next compile starts empty.
        deleteFiles(".class", rootPathTest);
    }

    /**
     * Deletes every plain file in the folder whose name contains the given text anywhere, not only
     * as a suffix.
     */
    private void deleteFiles(String extension, String path) {

        File folder = new File(path);

// To get the list of the files contained in the desired folder
        File[] listOfFiles = folder.listFiles();

        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile() && listOfFiles[i].getName().contains(extension)) {
                listOfFiles[i].delete();
            }
        }

    }

    /**
     * Source of the interface the checker is compiled against: testCode receives the student's one
     * or two classes and getOutputMessage gives the text shown in the results.
     */
    private String getExerciseTesterSource() {
        return "public interface ExerciseTester { String getUUID(); boolean testCode(Class sourceClass1, Class sourceClass2);" +
                "String getOutputMessage();}";
    }

    /**
     * Appends to both the results label and the attempt's message, starting from an empty message
     * when none is set; needs currentAttempt to exist.
     */
    private void setCompileErrorMessages(String s) {
        resultArea.setText(resultArea.getText() + s);
        if (currentAttempt.getCompileMessage() == null) currentAttempt.setCompileMessage("");
        currentAttempt.setCompileMessage(currentAttempt.getCompileMessage() + s);
    }

    /**
     * Writes the source to root/className.java, creating root if needed and replacing any earlier
     * file; the File is returned even when writing failed.
     */
    private File saveSourceCodeToFile(String source, File root, String className) {
        File sourceFile = new File(root, className + ".java");
        sourceFile.getParentFile().mkdirs();

        try {
            (new FileWriter(sourceFile)).append(source).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sourceFile;
    }

    /**
     * Sends the attempt in the background as form fields plus studEmailSender; its reply is routed
     * as POST_ATTEMPT to handleUploadingAttempt. Always returns 0.
     */
    private int uploadAttemptAsync(Attempt attempt) {
        String urlParameters = attempt.toPostParam();
        urlParameters += "&studEmailSender=" + AsyncLoader.encode(studEmail);

        asyncLoader = new AsyncLoader(this, "POST_ATTEMPT", uploadAttemptsURL, urlParameters);
        Thread thread = new Thread(asyncLoader);
        thread.start();
        return 0;
    }

    /**
     * Blocking counterpart used by synchronizeAttempts; returns the server text, or empty when the
     * request failed.
     */
    private String uploadAttemptToServer(Attempt attempt) {
        String urlParameters = attempt.toPostParam();
        urlParameters += "&studEmailSender=" + AsyncLoader.encode(studEmail);
        String result = sendPostRequest(uploadAttemptsURL, urlParameters);
        return result;
    }

    /**
     * Posts the form body and returns the response lines joined without line breaks; any
     * exception, including an error status whose input stream cannot be opened, yields an empty
     * string.
     */
    private String sendPostRequest(String url, String urlParameters) {
        String responseMSG = "";
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // Reading the status forces the request to be sent before the body is read.
            con.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            responseMSG = response.toString();
        } catch (Exception e) {
        }
        return responseMSG;

    }

    /**
     * Starts the course list request on its own thread and returns 0 at once.
     */
    private int loadCourseListFromServerAsync() {
        asyncLoader = new AsyncLoader(this, "LOAD_COURSES", getCoursesURL, "");
        Thread thread = new Thread(asyncLoader);
        thread.start();
        return 0;
    }

    /**
     * Uses the two-argument AsyncLoader constructor, so no URL or parameters are passed here.
     */
    private int loadExercisesFromServerToMapAsync() {
        asyncLoader = new AsyncLoader(this, "LOAD_EXERCISES");
        Thread thread = new Thread(asyncLoader);
        thread.start();
        return 0;
    }

    /**
     * Posts version=1; the reply is routed as GET_VERSION to handleCheckVersion.
     */
    private int loadVersionAsync() {
        String urlParameters = "version=1";

        asyncLoader = new AsyncLoader(this, "GET_VERSION", getVersionURL, urlParameters);
        Thread thread = new Thread(asyncLoader);
        thread.start();
        return 0;
    }


    /**
     * The reply is routed as POST_REQUEST to verifyUserPasswordFromServer.
     */
    private int verifyUserOnlineAsync(String url, String params) {
        asyncLoader = new AsyncLoader(this, "POST_REQUEST", url, params);
        Thread thread = new Thread(asyncLoader);
        thread.start();
        return 0;
    }

    // used to load JDK path
    private static Object loadObjectFromFileStatic(String filename) {
        // Static so main can use it before any instance exists; the name is used as given,
        // relative to the working directory, and null means missing or unreadable.
        Object object = null;
        try {
            File file = new File(filename);
            if (!file.exists()) return null;
            FileInputStream fileIn = new FileInputStream(filename);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            object = in.readObject();
            in.close();
            fileIn.close();
            return object;
        } catch (IOException i) {
            i.printStackTrace();
            return null;
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
            return null;
        }

    }


    // ------------------- serialization --------------------------------------------
    private Object loadObjectFromFile(String filename) {
        // Reads a serialized object from under rootPath; null for a missing, unreadable or
        // unknown-class file, which callers treat as no saved data.
        Object object = null;
        try {
            File file = new File(rootPath + separator + filename);
            if (!file.exists()) return null;
            FileInputStream fileIn = new FileInputStream(file.getPath());
            ObjectInputStream in = new ObjectInputStream(fileIn);
            object = in.readObject();
            in.close();
            fileIn.close();
            return object;
        } catch (IOException i) {
            i.printStackTrace();
            return null;
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
            return null;
        }

    }

    /**
     * Serializes the object under rootPath, replacing the file; IO errors are printed and not
     * rethrown.
     */
    private void saveObjectToFile(String filename, Object object) {

        try {

            FileOutputStream fileOut = new FileOutputStream(rootPath + separator + filename);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(object);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        }

    }

    /**
     * Returns the live map, not a copy, so entries put through it are what
     * updateExerciseListAndExerciseMap adopts.
     */
    public Map<String, Exercise> getExerciseMapFromServer() {
        return exerciseMapFromServer;
    }

    /**
     * Stores a reply for the next launchSendPostRequestEvent dispatch to read.
     */
    public void setAsyncAnswerFromPostRequest(String asyncAnswerFromPostRequest) {
        this.asyncAnswerFromPostRequest = asyncAnswerFromPostRequest;
    }

    public String getStudEmail() {
        return studEmail;
    }


    /**
     * Stores the course list that reportAnswerFromLoadingCourses reads.
     */
    public void setAsyncAnswerCourses(String asyncAnswerCourses) {
        this.asyncAnswerCourses = asyncAnswerCourses;
    }


    /**
     * True once any exercise has been opened through runExercise.
     */
    public boolean isListenToFileChanges() {
        return listenToFileChanges;
    }
}
