/*
 * Shows a modal window with a fixed welcome text and an OK button, blocks the caller until the
 * window closes, then returns the static answer flag, which the OK handler sets to false.
 */
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AlertBox {

    static boolean answer = false;

    public static boolean displayAlert() {
        Stage stage = new Stage();
        // Application-modal, so the other windows of this application take no input until this one
        // closes.
        stage.initModality(Modality.APPLICATION_MODAL);

        VBox vBox = new VBox(20);
        vBox.setPadding(new Insets(8,8,8,8));
        Scene scene = new Scene(vBox, 700, 250);

        Label label = new Label("Welcome to LearnJava. \nThis application lets student practice fundamental programming principles, using JAVA.\n"+
                "The exercises are aimed at helping students at the AP in Computer Science (Datamatiker) education.\n"+
                "When you press 'Compile' your code will be sent to a server, so the instructor can give better feedback.\n" +
                "\nYou may use the application off-line, but then it is only possible to log in, using the latest username/pwd." +
        "\nAfter each compile, the compile button is inactive for 10 seconds.\nComments and questions are welcome to: contact@mail.example");

        label.setWrapText(true);



        Button buttonOK = new Button("OK");
        buttonOK.setMinWidth(150);
        buttonOK.setOnAction(e -> {

            answer = false;
            stage.close();
        });



        vBox.getChildren().addAll(label, buttonOK);
        stage.setScene(scene);
        // showAndWait returns only after the stage closes, so the return below reads answer after
        // the OK handler has run.
        stage.showAndWait();

        return answer;
    }
}
