/*
 * Entry point that starts the jar named by Main.JARfileName with a JDK's java program. With first
 * argument "jdkok" it only launches the JavaFX runtime. Otherwise it reads a saved JDK folder from
 * jdkPath.ser and, if that folder still exists, runs its java with the jar and exits. Without a
 * usable saved folder it launches with "nojdk", so start shows a directory chooser whose choice is
 * saved and then used the same way.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class PreMain extends Application {

    /**
     * Set at the start of main from os.name, and used to join the JDK folder with "java" and the
     * working directory with the jar name.
     */
    private static String separator = "";
    /**
     * A relative name, so the file is read and written in the working directory.
     */
    private static final  String jdkPathFileName = "jdkPath.ser";
    private Label okLabel;

    public static void main(String[] args) {

        if ( System.getProperty( "os.name" ).contains( "Windows" ) )
            separator = "\\";
        else
            separator = "/";

        if (args.length > 0 && args[0].equalsIgnoreCase("jdkok"))
        {
            launch(args);
        } else {

            Object jdkPath = loadObjectFromFileStatic(jdkPathFileName);
            if (jdkPath != null ) {

                // The file holds a String written by saveObjectToFile; any other stored type makes
                // this cast throw ClassCastException.
                String jdkPathString = (String) jdkPath;
                File jdkDir = new File(jdkPathString);
                // A saved folder that no longer exists falls through to the chooser.
                if (jdkDir.isDirectory()) {

                    launchJARStatic("jdkok", jdkPathString);
                    System.exit(0);

                } else {

                    args = new String[]{"nojdk"};
                    launch(args);
                }
            } else {
                args = new String[]{"nojdk"};
                launch(args);
            }
        }
    }


    private void startFileChooser(Stage primaryStage) throws Exception {

        Group root = new Group();

        Button buttonLoad = new Button("Locate your JDK /bin folder");
        okLabel = new Label("OK label");
        okLabel.setWrapText(true);
        okLabel.setMaxWidth(150);

        // Set an Event-Handler for the Button
        buttonLoad.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {

                DirectoryChooser directoryChooser = new DirectoryChooser();

                File file = directoryChooser.showDialog(primaryStage);
                // The chosen folder should be the JDK bin folder, since "java" is appended:
                // "/opt/jdk/bin" becomes "/opt/jdk/bin/java" on a non-Windows system.
                if ( file != null && file.isDirectory()) {

                    okLabel.setText("Found JDK path: " + file.getPath());

                    String jdkPath = file.getPath();
                    // Saved before launching because launchJARStatic ends the process, so the next
                    // start finds the path and skips the chooser.
                    saveObjectToFile(jdkPathFileName, jdkPath);
                    launchJARStatic("jdkok",jdkPath);
                    Platform.exit();

                } else {
                    okLabel.setText("Did not find JDK. Please download and install latest version of JDK. Then re-launch LearnJava.");
                }

                System.out.println(file);

            }
        });



        VBox vBox = new VBox();

        vBox.getChildren().addAll(buttonLoad, okLabel);
        root.getChildren().add(vBox);

        primaryStage.setScene(new Scene(root, 500, 400));
        primaryStage.show();

    }


    private static void launchJARStatic(String arg, String jdkPath) {
        Runtime runtime = Runtime.getRuntime();

        String root = System.getProperty("user.dir");

        try {
            // The child is started and not waited for; the process exits with 0 once exec returns
            // and 1 if it throws IOException.
            runtime.exec(new String[]{jdkPath +separator+"java", "-jar", root + separator+ Main.JARfileName, arg});
            System.exit(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.exit(1);
    }

    private static Object loadObjectFromFileStatic(String filename) {


        Object object = null;
        try {

            File file = new File(filename);

            // An absent file returns null quietly, while read and class errors print a trace
            // before returning null.
            if (!file.exists())
                return null;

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

    private void saveObjectToFile(String filename, Object object) {

        try {
            FileOutputStream fileOut = new FileOutputStream(filename);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(object);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {

        Application.Parameters params = getParameters();
        List<String> listParams = params.getUnnamed();
        // get(0) needs at least one argument; main always passes one, either "jdkok" or "nojdk".
        String parameter = listParams.get(0);

        // Any other first argument, such as "jdkok", leaves the stage unshown.
        if (parameter.equalsIgnoreCase("nojdk")) {

            System.out.println("Launching FileChooser");
            startFileChooser(primaryStage);
        }


    }
}
