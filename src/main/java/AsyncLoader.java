/*
 * Runs one network task on a worker thread, chosen by the action string given to the constructor.
 * The POST actions send the form body to the given url and hand the raw response text back to Main
 * through a setter, followed by a notify call. LOAD_EXERCISES instead fetches an exercise JSON
 * object into the map taken from Main and asks Main to refresh its list. encode prepares form
 * values for bodies built elsewhere, such as in Attempt.toPostParam.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javafx.stage.Stage;

public class AsyncLoader implements Runnable {

    private Main main;
    private final String USER_AGENT = "Mozilla/5.0";
    private Map<String, Exercise> exerciseMapFromServer = null;


    private static final String POST_REQUEST = "POST_REQUEST";
    private static final String LOAD_EXERCISES = "LOAD_EXERCISES";
    private static final String LOAD_COURSES = "LOAD_COURSES";
    private static final String POST_ATTEMPT = "POST_ATTEMPT";

    private static final String GET_VERSION = "GET_VERSION";

    /**
     * Compared by equals against the action constants in run; any other value, including this
     * empty default, makes run do nothing.
     */
    private String action = "";
    private String url = "";
    private String params = "";

    public AsyncLoader(Main main, String action) {
        this.action = action;
        this.main = main;
        exerciseMapFromServer = main.getExerciseMapFromServer();
    }


    public AsyncLoader(Main main, String action, String url, String urlParameters) {
        this.action = action;
        this.main = main;
        this.exerciseMapFromServer =main.getExerciseMapFromServer();
        this.url = url;
        this.params = urlParameters;
    }


    @Override
    public void run() {

        if (action.equals(LOAD_EXERCISES)) {
            // With no map from Main, neither the load nor the list refresh happens.
            if (this.exerciseMapFromServer != null)
            {
                this.loadExercisesFromServerToMap();
                main.updateExerciseListExecute();
            }
        } else if (action.equals(POST_REQUEST)) {

            // result is the empty string when the request fails in any way, because
            // sendPostRequest catches every exception.
            String result = sendPostRequest(url,params);
            main.setAsyncAnswerFromPostRequest(result);
            // The answer is stored before the event is launched, so it is already in place when
            // the event is raised.
            main.launchSendPostRequestEvent(POST_REQUEST);


        } else if (action.equals(POST_ATTEMPT)) {

            String result = sendPostRequest(url,params);
            main.setAsyncAnswerFromPostRequest(result);
            main.launchSendPostRequestEvent(POST_ATTEMPT);


        } else if (action.equals(LOAD_COURSES)) {

            String result = sendPostRequest(url,params);
            main.setAsyncAnswerCourses(result);
            main.reportAnswerFromLoadingCourses();


        }else if (action.equals(GET_VERSION)) {

            String result = sendPostRequest(url,params);
            main.setAsyncAnswerFromPostRequest(result);
            main.launchSendPostRequestEvent(GET_VERSION);


        }
    }

    private String sendPostRequest(String url, String urlParameters) {
        String responseMSG = "";

        try {
            URL obj = new URL(url);
            // Every '+' in the body becomes '#', for example "a+b" becomes "a#b"; values passed
            // through encode carry no literal '+'.
            urlParameters = urlParameters.replaceAll("\\+", "#");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US");

            con.setDoOutput(true);
            // writeBytes sends only the low byte of each char, so the body must be plain ASCII,
            // which the percent-encoding of encode yields.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // Reading the status forces the request to complete; the code itself is not checked,
            // and an error status makes getInputStream throw, giving an empty result.
            con.getResponseCode();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so a response "a\nb" comes back as "ab".
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            responseMSG = response.toString();

        } catch (Exception ex) {

        }
        return responseMSG;
    }

    /**
     * Clears the map, fetches the exercises for the student email from Main as one JSON object,
     * and puts each member value in the map keyed by its exName, so a repeated exName keeps the
     * last one; returns the map size.
     */
    private int loadExercisesFromServerToMap() {
        exerciseMapFromServer.clear();
        String studEmail = main.getStudEmail();
        String sURL = "http://exercises.example/wp-content/plugins/demo-list-posts/getExercises.php?studEmail=" + encode(studEmail);


        try {
            URL url = new URL(sURL);
            HttpURLConnection request = (HttpURLConnection) url.openConnection();
            request.connect();
            JsonParser jp = new JsonParser(); //from gson
            JsonElement root = jp.parse(new InputStreamReader((InputStream) request.getContent())); //Convert the input stream to a json element
            JsonObject rootobj = root.getAsJsonObject();
            // Each member value must be an object with all eight fields; a missing one throws and
            // ends in the catch below.
            for (Map.Entry<String, JsonElement> entry : rootobj.entrySet()) {

                String exName = entry.getValue().getAsJsonObject().get("exName").getAsString();
                String exQuestion = entry.getValue().getAsJsonObject().get("exQuestion").getAsString();
                String exChecker = entry.getValue().getAsJsonObject().get("exChecker").getAsString();
                String exCheckerClass = entry.getValue().getAsJsonObject().get("exCheckerClass").getAsString();
                String startCode = entry.getValue().getAsJsonObject().get("startCode").getAsString();
                String secondClass = entry.getValue().getAsJsonObject().get("secondClass").getAsString();
                String isComplete = entry.getValue().getAsJsonObject().get("isComplete").getAsString();
                int sortorder = entry.getValue().getAsJsonObject().get("sortorder").getAsInt();
                exerciseMapFromServer.put(exName, new Exercise(exName, exQuestion, exChecker, exCheckerClass,startCode,secondClass,isComplete,sortorder));
            }

        } catch (Exception e)
        {
            exerciseMapFromServer.clear(); // no partial list: the cached one stays
        }

        return exerciseMapFromServer.size();
    }

    // a value for a form or a query, with a space as %20, as sendPostRequest turns each + into #
    static String encode(String value) {
        // String.valueOf turns null into the text "null"; "a b" becomes "a%20b" and "a+b" becomes
        // "a%2Bb".
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }

    public void start(Stage primaryStage) throws Exception {


    }
}
