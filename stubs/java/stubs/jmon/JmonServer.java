package stubs.jmon;

import stubs.security.SecurityService;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for JMON, the z/OS job monitor that submits JCL to JES and reports jobs and spool.
 * Listens on loopback; settings (environment): JMON_PORT (or the first argument), JMON_LEVEL
 * (protocol level it offers, mmnn, default 0112), JMON_USER and JMON_PASSWORD (the one user),
 * PASSTICKET_KEY (see stubs.security.SecurityService; tickets for the application FEKAPPL).
 *
 * Lines (one command or answer per line; answers are a code, then text):
 *   CONNECTmmvnn          -> ACKNOWLEDGEmmvnn, the lower of the client's level and its own (text from
 *                            the first space on is ignored)
 *   HELLO user base64(pw) -> 102 (pw is the password or a valid pass ticket), 125 wrong password,
 *                            137 user unknown (125 and 137 close the connection)
 *   HELLO                 -> 102, working as the run user (JMON_USER)
 *   SUBMIT                -> 116; then the JCL lines up to /*EOF -> "115 Submitted JOBnnnnn"
 *   STAT jobid            -> "155-JOBID=j JOBNAME=n PHASE=EXECUTING|OUTPUT STATUS=COMPLETION|ERROR|NONE
 *                            INFO=CC|JCLERROR|NONE RC=nnnn|NONE", one "145-STEP=s RC=nnnn" per ended
 *                            step, then "155 End"; "121 ..." for an unknown job
 *   SYSOUT jobid          -> "145-ID=i DD=d STEP=s LINES=n DATE=yyyy-mm-dd TIME=hh.mm.ss DSN=dsn" per
 *                            spool data set, then "145 End"
 *   GETSDSC jobid dsn cut -> "133- record" for at most cut records, "167 End of data", and at a level
 *                            later than 0110 one more line "168 n of m records"; "166 ..." unknown dsn
 *   QUIT                  -> 105, and the connection closes
 *
 * The job follows from its JCL by this rule:
 *   - The first card must be "//name JOB ..."; name is the job name.
 *   - "//name EXEC ..." starts a step. "//* RC=nn" within a step is its return code (default 0);
 *     the job's RC is the highest. "//* SECS=n" keeps the job executing n seconds (default 0).
 *   - A "//" card (not "//*", not "//" alone) with a name field must have a name of 1-8 of A-Z 0-9
 *     @ # $ not starting with a digit, and the operation JOB (first card only), EXEC or DD; else
 *     the job ends with a JCL error and runs no step. Cards without a name field are accepted.
 *   - Lines not starting with "//" or "/*" are in-stream data of the step they are in.
 *   - Spool: JESMSGLG (log), JESJCL (the cards), JESYSMSG (each step's RC or the JCL error), then
 *     each step's "DD SYSOUT=" data sets, each holding that step's in-stream data.
 */
public final class JmonServer implements Closeable {

    private static final String APPLID = "FEKAPPL";
    private static final Pattern NAME = Pattern.compile("[A-Z@#$][A-Z0-9@#$]{0,7}");
    private static final Pattern RC = Pattern.compile("//\\*\\s*RC=(\\d+).*");
    private static final Pattern SECS = Pattern.compile("//\\*\\s*SECS=(\\d+).*");

    private final ServerSocket serverSocket;
    private final String level;
    private final String user;
    private final String password;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private int lastJobNumber;

    public JmonServer(int port, String level, String user, String password) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.level = level;
        this.user = user.toUpperCase();
        this.password = password;
        Thread acceptor = new Thread(this::accept, "jmon-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : setting("JMON_PORT", "6715");
        JmonServer server = new JmonServer(Integer.parseInt(port), setting("JMON_LEVEL", "0112"),
                setting("JMON_USER", "DEPLOYER"), setting("JMON_PASSWORD", "secret"));
        System.out.println("JMON stand-in listening on localhost:" + server.getPort());
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "jmon-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8")) {
            String line = in.readLine();
            String connect = line == null ? "" : line.split(" ")[0];
            if (!connect.startsWith("CONNECT") || connect.indexOf('v') < 0) {
                out.println("100 CONNECT expected");
                return;
            }
            String clientLevel = connect.substring(7, connect.indexOf('v')) + connect.substring(connect.indexOf('v') + 1);
            String agreed = clientLevel.compareTo(level) < 0 ? clientLevel : level;
            out.println("ACKNOWLEDGE" + agreed.substring(0, 2) + "v" + agreed.substring(2));
            String sessionUser = hello(in.readLine(), out);
            while (sessionUser != null && (line = in.readLine()) != null) {
                String[] words = line.trim().split(" +");
                if (words[0].equals("QUIT")) {
                    out.println("105 Goodbye");
                    return;
                } else if (words[0].equals("SUBMIT")) {
                    out.println("116 Send the JCL, end with /*EOF");
                    List<String> jcl = new ArrayList<>();
                    while ((line = in.readLine()) != null && !line.startsWith("/*EOF")) {
                        jcl.add(line);
                    }
                    out.println("115 Submitted " + submit(jcl, sessionUser));
                } else if (words.length > 1 && !jobs.containsKey(words[1])) {
                    out.println("121 Job " + words[1] + " not found");
                } else if (words[0].equals("STAT") && words.length == 2) {
                    jobs.get(words[1]).stat(out);
                } else if (words[0].equals("SYSOUT") && words.length == 2) {
                    for (Spool spool : jobs.get(words[1]).spools) {
                        out.println("145-" + spool.describe());
                    }
                    out.println("145 End");
                } else if (words[0].equals("GETSDSC") && words.length == 4) {
                    getsdsc(jobs.get(words[1]), words[2], Integer.parseInt(words[3]), agreed, out);
                } else {
                    out.println("500 Unknown command " + line);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Answers HELLO; returns the session's user, or null when refused. */
    private String hello(String line, PrintStream out) {
        if (line == null || !line.startsWith("HELLO")) {
            out.println("101 HELLO expected");
            return null;
        }
        String[] words = line.substring(5).trim().split(" +");
        if (words[0].isEmpty()) {
            out.println("102 HELLO " + user + " (run user)");
            return user;
        }
        String helloUser = words[0].toUpperCase();
        if (!helloUser.equals(user)) {
            out.println("137 Security error: user " + helloUser + " is not defined");
            return null;
        }
        String secret;
        try {
            secret = words.length > 1 ? new String(Base64.getDecoder().decode(words[1]), StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException e) {
            secret = "";
        }
        if (secret.equals(password) || SecurityService.isValid(helloUser, APPLID, secret)) {
            out.println("102 HELLO " + helloUser);
            return helloUser;
        }
        out.println("125 Password or pass ticket of user " + helloUser + " is not correct");
        return null;
    }

    private synchronized String submit(List<String> jcl, String owner) {
        String jobId = String.format("JOB%05d", ++lastJobNumber);
        jobs.put(jobId, new Job(jobId, owner, jcl));
        return jobId;
    }

    private static void getsdsc(Job job, String dsn, int cutoff, String agreed, PrintStream out) {
        for (Spool spool : job.spools) {
            if (spool.dsn.equals(dsn)) {
                int sent = Math.min(cutoff, spool.records.size());
                for (int i = 0; i < sent; i++) {
                    out.println("133- " + spool.records.get(i));
                }
                out.println("167 End of data");
                if (agreed.compareTo("0110") > 0) {
                    out.println("168 " + sent + " of " + spool.records.size() + " records");
                }
                return;
            }
        }
        out.println("166 Data set " + dsn + " not found");
    }

    /** A job as derived from its JCL by the rule above. */
    private static final class Job {
        private final String jobId;
        private String name = "UNKNOWN";
        private final long endMillis;
        private final List<String[]> steps = new ArrayList<>();
        private final List<Spool> spools = new ArrayList<>();
        private String jclError;
        private String rc = "0000";
        private final String date;
        private final String time;

        Job(String jobId, String owner, List<String> jcl) {
            this.jobId = jobId;
            Date now = new Date();
            this.date = new SimpleDateFormat("yyyy-MM-dd").format(now);
            this.time = new SimpleDateFormat("HH.mm.ss").format(now);
            Spool log = new Spool(2, "JESMSGLG", "JES2");
            Spool cards = new Spool(3, "JESJCL", "JES2");
            Spool messages = new Spool(4, "JESYSMSG", "JES2");
            spools.add(log);
            spools.add(cards);
            spools.add(messages);
            List<Spool> userSpools = new ArrayList<>();
            List<List<String>> stepData = new ArrayList<>();
            int seconds = 0;
            if (jcl.isEmpty() || !jcl.get(0).startsWith("//") || jcl.get(0).startsWith("//*") || jcl.get(0).startsWith("// ")) {
                jclError = "card 1: JOB card expected";
            }
            for (int n = 0; n < jcl.size(); n++) {
                String card = jcl.get(n);
                if (!card.startsWith("//") && !card.startsWith("/*")) {
                    if (!stepData.isEmpty()) {
                        stepData.get(stepData.size() - 1).add(card);
                    }
                    continue;
                }
                cards.records.add(String.format("%5d %s", n + 1, card));
                Matcher matcher;
                if ((matcher = RC.matcher(card)).matches() && !steps.isEmpty()) {
                    steps.get(steps.size() - 1)[1] = String.format("%04d", Integer.parseInt(matcher.group(1)));
                } else if ((matcher = SECS.matcher(card)).matches()) {
                    seconds = Integer.parseInt(matcher.group(1));
                }
                // An EXEC with no name field is skipped here and starts no step, whereas JCL
                // allows unnamed steps and JES runs them.
                if (card.startsWith("//*") || card.startsWith("/*") || card.trim().equals("//") || card.charAt(2) == ' ') {
                    continue;
                }
                String[] fields = card.substring(2).split(" +", 3);
                String operation = fields.length > 1 ? fields[1] : "";
                boolean valid = NAME.matcher(fields[0]).matches()
                        && (n == 0 ? operation.equals("JOB") : operation.equals("EXEC") || operation.equals("DD"));
                if (!valid && jclError == null) {
                    jclError = "card " + (n + 1) + ": statement not valid: " + card;
                } else if (n == 0) {
                    name = fields[0];
                } else if (operation.equals("EXEC")) {
                    steps.add(new String[] {fields[0], "0000"});
                    stepData.add(new ArrayList<String>());
                } else if (!steps.isEmpty() && fields.length > 2 && fields[2].contains("SYSOUT=")) {
                    Spool spool = new Spool(101 + userSpools.size(), fields[0], steps.get(steps.size() - 1)[0]);
                    spool.records = stepData.get(stepData.size() - 1);
                    userSpools.add(spool);
                }
            }
            String owned = owner + "." + name + "." + jobId + ".D";
            log.records.add(time + " " + jobId + "  " + name + " STARTED");
            if (jclError != null) {
                steps.clear();
                log.records.add(time + " " + jobId + "  " + name + " ENDED - JCL ERROR");
                messages.records.add("JCL ERROR " + jclError);
            } else {
                spools.addAll(userSpools);
                for (String[] step : steps) {
                    log.records.add(time + " " + jobId + "  " + step[0] + " ENDED RC=" + step[1]);
                    messages.records.add(step[0] + " - STEP WAS EXECUTED - COND CODE " + step[1]);
                    rc = step[1].compareTo(rc) > 0 ? step[1] : rc;
                }
                log.records.add(time + " " + jobId + "  " + name + " ENDED - RC=" + rc);
            }
            for (Spool spool : spools) {
                spool.dsn = owned + String.format("%07d", spool.id) + "." + spool.dd;
                spool.job = this;
            }
            this.endMillis = System.currentTimeMillis() + seconds * 1000L;
        }

        void stat(PrintStream out) {
            boolean ended = System.currentTimeMillis() >= endMillis;
            String result = !ended ? "PHASE=EXECUTING STATUS=NONE INFO=NONE RC=NONE"
                    : jclError != null ? "PHASE=OUTPUT STATUS=ERROR INFO=JCLERROR RC=NONE"
                    : "PHASE=OUTPUT STATUS=COMPLETION INFO=CC RC=" + rc;
            out.println("155-JOBID=" + jobId + " JOBNAME=" + name + " " + result);
            for (String[] step : ended ? steps : new ArrayList<String[]>()) {
                out.println("145-STEP=" + step[0] + " RC=" + step[1]);
            }
            out.println("155 End");
        }
    }

    /** One spool data set of a job. */
    private static final class Spool {
        private final int id;
        private final String dd;
        private final String step;
        private List<String> records = new ArrayList<>();
        private String dsn;
        private Job job;

        Spool(int id, String dd, String step) {
            this.id = id;
            this.dd = dd;
            this.step = step;
        }

        String describe() {
            return "ID=" + id + " DD=" + dd + " STEP=" + step + " LINES=" + records.size()
                    + " DATE=" + job.date + " TIME=" + job.time + " DSN=" + dsn;
        }
    }
}
