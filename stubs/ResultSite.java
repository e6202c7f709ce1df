/*
 * Stand-in for the university's result site, which can't be reached from here. It serves the three
 * pages that RollNoActivity.FetchData reads, built from the students and papers in a data file
 * (students.txt beside this file):
 *   POST /index.php    form field Roll_No; starts a session and sets the PHPSESSID cookie
 *   GET  /all.php      the session's roll: a centred line whose character 9 is the first semester,
 *                      then two tables per semester, the second with a row of seven cells per paper
 *   GET  /overview.php the session's roll: cells 3, 5, ... 13 hold name, college, stream,
 *                      aggregate, credits and backs, worked out from the papers
 * An unknown roll gets pages without result tables.
 * Run it alone: java stubs/ResultSite.java [port] [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ResultSite {
    private final Map<String, String[]> students = new TreeMap<>();
    /** roll to semester to the paper rows: id, code, name, internal, external, total, credits */
    private final Map<String, TreeMap<Integer, List<String[]>>> papers = new TreeMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private ResultSite(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f[0].equals("student")) {
                students.put(f[1], f);
            } else if (f[0].equals("paper")) {
                papers.computeIfAbsent(f[1], roll -> new TreeMap<>())
                        .computeIfAbsent(Integer.parseInt(f[2]), sem -> new ArrayList<>())
                        .add(new String[]{f[3], f[4], f[5], f[6], f[7], f[8], f[9]});
            }
        }
    }

    /** Starts the site on localhost; port 0 picks a free port. */
    public static HttpServer start(int port, Path data) throws IOException {
        ResultSite site = new ResultSite(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/index.php", site::login);
        server.createContext("/all.php", exchange -> site.send(exchange, site.allPage(site.roll(exchange))));
        server.createContext("/overview.php", exchange -> site.send(exchange, site.overviewPage(site.roll(exchange))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/students.txt");
        HttpServer server = start(port, data);
        System.out.println("Stand-in result site on http://localhost:" + server.getAddress().getPort());
    }

    private void login(HttpExchange exchange) throws IOException {
        String roll = "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.startsWith("Roll_No=")) {
                roll = URLDecoder.decode(pair.substring("Roll_No=".length()), StandardCharsets.UTF_8);
            }
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, roll);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        send(exchange, "<html><body><p>Welcome</p></body></html>");
    }

    /** The roll of the request's PHPSESSID session, or "" without one. */
    private String roll(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("PHPSESSID=")) {
                    return sessions.getOrDefault(cookie.substring("PHPSESSID=".length()), "");
                }
            }
        }
        return "";
    }

    private String allPage(String roll) {
        StringBuilder page = new StringBuilder("<html><body>");
        TreeMap<Integer, List<String[]>> semesters = papers.get(roll);
        if (!students.containsKey(roll) || semesters == null) {
            return page.append("<div align=\"center\">No result found for ").append(escape(roll))
                    .append("</div></body></html>").toString();
        }
        // "Semester " is nine characters, so the first semester's digit stands at index 9.
        page.append("<div align=\"center\">Semester ").append(semesters.firstKey())
                .append(" onwards, roll ").append(roll).append("</div>");
        for (Map.Entry<Integer, List<String[]>> semester : semesters.entrySet()) {
            page.append("<table><tr><th>Semester ").append(semester.getKey()).append("</th></tr></table>");
            page.append("<table><tr><th>Paper ID</th><th>Code</th><th>Paper</th><th>Internal</th>"
                    + "<th>External</th><th>Total</th><th>Credits</th></tr>");
            for (String[] paper : semester.getValue()) {
                page.append("<tr>");
                for (String cell : paper) {
                    page.append("<td>").append(escape(cell)).append("</td>");
                }
                page.append("</tr>");
            }
            page.append("</table>");
        }
        return page.append("</body></html>").toString();
    }

    private String overviewPage(String roll) {
        String[] student = students.get(roll);
        TreeMap<Integer, List<String[]>> semesters = papers.get(roll);
        if (student == null || semesters == null) {
            return "<html><body><p>No record</p></body></html>";
        }
        // Each paper is out of 100; a total such as "50*" was raised by grace marks.
        int marks = 0, count = 0, credits = 0, backs = 0;
        for (List<String[]> semester : semesters.values()) {
            for (String[] paper : semester) {
                marks += Integer.parseInt(paper[5].replace("*", ""));
                count++;
                credits += Integer.parseInt(paper[6]);
                if (paper[6].equals("0")) {
                    backs++;
                }
            }
        }
        String[][] rows = {{"Roll No", roll}, {"Name", student[2]}, {"College", student[3]},
                {"Stream", student[4]}, {"Aggregate", String.format(Locale.ROOT, "%.2f", (float) marks / count)},
                {"Credits", String.valueOf(credits)}, {"Backs", String.valueOf(backs)}};
        StringBuilder page = new StringBuilder("<html><body><table>");
        for (String[] row : rows) {
            page.append("<tr><td>").append(row[0]).append("</td><td>").append(escape(row[1])).append("</td></tr>");
        }
        return page.append("</table></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void send(HttpExchange exchange, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
