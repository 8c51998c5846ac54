/*
 * Standalone JavaFX window that lets the user pick an executable file, remembers its path, and
 * uses it to run the jar named by Main.JARfileName from the working directory, then exits the UI.
 * PrintOutput is a thread that copies a stream to standard output line by line; getStreamWrapper
 * builds one but leaves starting it to the caller.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class CrunchifyCommandJava extends Application {

    Label okLabel;
    /**
     * Stays empty until the Load chooser returns a file, and is then used as the program to run.
     */
    private String jdkPath ="";

    public PrintOutput getStreamWrapper(InputStream is, String type) {
        return new PrintOutput(is, type);
    }

    private class PrintOutput extends Thread {
        InputStream is = null;

        PrintOutput(InputStream is, String type) {
            this.is = is;
        }

        public void run() {
            String s = null;
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // Runs until the stream ends; an IOException prints a trace and ends the thread.
                while ((s = br.readLine()) != null) {
                    System.out.println(s);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        launch(args);


    }

    @Override
    public void start(Stage primaryStage) throws Exception {

        Group root = new Group();

        Button buttonLoad = new Button("Load");
        okLabel = new Label("OK label");

        // Set an Event-Handler for the Button
        buttonLoad.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {

                FileChooser fileChooser = new FileChooser();
                FileChooser.ExtensionFilter extFilter=new FileChooser.ExtensionFilter("binary files (*.)", "*.");
                fileChooser.getExtensionFilters().addAll(extFilter, new FileChooser.ExtensionFilter("binary files (*.exe)", "*.exe"));

                File file = fileChooser.showOpenDialog(primaryStage);
                if (file != null) {

                    okLabel.setText("Found JDK path: " + file.getPath());
                    jdkPath = file.getPath();
                } else {
                    okLabel.setText("Did not find JDK");
                }

                // Printed even when the dialog is cancelled, which prints "null".
                System.out.println(file);

            }
        });



        Button launchButton = new Button("Launch LearnJava JAR");
        launchButton.setOnAction(event -> {
            launchJAR();
        });



        VBox vBox = new VBox();

        vBox.getChildren().addAll(buttonLoad, launchButton, okLabel);
        root.getChildren().add(vBox);

        primaryStage.setScene(new Scene(root, 500, 400));
        primaryStage.show();

    }

    private void launchJAR() {
        Runtime runtime = Runtime.getRuntime();

        String root = System.getProperty("user.dir");

        try {
            // The jar path is built from the working directory, not from where this class lives;
            // the UI exits only if exec returns without throwing, and the child is not waited for.
            runtime.exec(new String[]{jdkPath, "-jar", root + File.separator + Main.JARfileName});
            Platform.exit();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the window stays open and the label reports the program and jar.
            okLabel.setText("Could not launch " + Main.JARfileName + " with " + jdkPath);
        }
    }

    private static void launchJAR(String jdkPath) {
        Runtime runtime = Runtime.getRuntime();

        String root = System.getProperty("user.dir");

        try {
            // Unlike the instance version, passes "jdkok" to the jar and ends the whole process:
            // status 0 once exec returns, 1 if it throws.
            runtime.exec(new String[]{jdkPath, "-jar", root + File.separator + Main.JARfileName, "jdkok"});
            System.exit(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.exit(1);
    }


}
