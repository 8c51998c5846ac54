// Stand-in for the course server that LearnJava talks to (the PHP endpoints on lessons.example and
// exercises.example under /wp-content/plugins/demo-list-posts/), which can't be had here.
// Start it with: java stubs/LessonServer.java 8080 [data folder, default stubs]
// and start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080. It answers by path, whatever
// the host, reads the courses, version and exercises from the data folder on each request, and keeps the
// users and the attempts it is sent in memory while it runs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LessonServer {

    private static final String base = "/wp-content/plugins/demo-list-posts/";

    private final Path data;
    private final Map<String, String[]> users = new HashMap<>(); // studEmail -> password hash, course
    final List<Map<String, String>> attempts = new CopyOnWriteArrayList<>();

    public LessonServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        new LessonServer(Path.of(args.length > 1 ? args[1] : "stubs")).serve(Integer.parseInt(args[0]));
        System.out.println("Lesson server stand-in listening on port " + args[0]);
    }

    public HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(base, this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) params.putAll(parse(query));
        String answer;
        switch (exchange.getRequestURI().getPath().substring(base.length())) {
            case "getCourses.php":
                answer = String.join(",", Files.readAllLines(data.resolve("courses.txt")));
                break;
            case "createUser.php":
                answer = users.putIfAbsent(params.get("studEmail"), new String[]{params.get("password"), params.get("course")}) == null
                        ? "newuserOK" : "studEmailtaken";
                break;
            case "loginvalidate.php":
                String[] user = users.get(params.get("studEmail"));
                answer = user == null ? "unknownUserOrPassword" : user[0] + "," + user[1];
                break;
            case "getData.php":
                answer = Files.readString(data.resolve("version.txt")).trim();
                break;
            case "uploadAttempts.php":
                attempts.add(params);
                System.out.println("attempt by " + params.get("studEmail") + " at " + params.get("exName") + ", isComplete " + params.get("isComplete"));
                answer = "savedAttempt";
                break;
            case "getExercises.php":
                answer = exercisesJson(params.get("studEmail"));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    // one object per folder of exercises/ in the data folder: exercise.properties, question.txt, startCode.txt, checker.txt
    private String exercisesJson(String studEmail) throws IOException {
        StringBuilder json = new StringBuilder("{");
        try (Stream<Path> folders = Files.list(data.resolve("exercises")).sorted()) {
            for (Path folder : (Iterable<Path>) folders::iterator) {
                Properties meta = new Properties();
                try (Reader reader = Files.newBufferedReader(folder.resolve("exercise.properties"))) {
                    meta.load(reader);
                }
                String exName = meta.getProperty("exName");
                boolean complete = attempts.stream().anyMatch(attempt -> exName.equals(attempt.get("exName"))
                        && studEmail != null && studEmail.equals(attempt.get("studEmail")) && "1".equals(attempt.get("isComplete")));
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("exName", exName);
                fields.put("exQuestion", Files.readString(folder.resolve("question.txt")));
                fields.put("exChecker", Files.readString(folder.resolve("checker.txt")));
                fields.put("exCheckerClass", meta.getProperty("exCheckerClass"));
                fields.put("startCode", Files.readString(folder.resolve("startCode.txt")));
                fields.put("secondClass", meta.getProperty("secondClass", ""));
                fields.put("isComplete", complete ? "1" : "0");
                fields.put("sortorder", meta.getProperty("sortorder"));
                if (json.length() > 1) json.append(',');
                json.append(quote(folder.getFileName().toString())).append(':').append(fields.entrySet().stream()
                        .map(field -> quote(field.getKey()) + ":" + quote(field.getValue()))
                        .collect(Collectors.joining(",", "{", "}")));
            }
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < ' ') quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
