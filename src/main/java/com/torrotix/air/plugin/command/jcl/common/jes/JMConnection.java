/*
 * Keeps one line-based socket session with a JMON server and uses it to submit JCL, poll job
 * status, list sysout datasets and copy their contents to standard output. getInstance builds the
 * object and opens the session, and opening always sends CONNECT, parses the acknowledgement into
 * negotiatedProtocol, then logs in with HELLO; every later command assumes that exchange has
 * finished. submitJob stores the job id that getJob, waitForJob and the print methods then use,
 * and latestJob caches the status read from the server. Public commands that meet a
 * SocketException reopen the whole session once and repeat the command; a second failure
 * propagates.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

import com.ibm.torrotix.zos.common.util.LogConfigurator;
import com.ibm.torrotix.zos.jes.passticket.PassTicketGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class JMConnection
{

    /**
     * Application id passed with the user id to PassTicketGenerator when pass ticket login is
     * chosen.
     */
    private static final String DEFAULT_APPL_ID_FOR_JMON = "FEKAPPL";

    private static final int SLEEP_INTERVAL_IN_SECS = 1;

    /**
     * Pause used between STAT retries, before the JCL error check and between waitForJob polls.
     */
    private static final int SLEEP_INTERVAL_IN_MILLI_SECS = 1000; // 1000 -> 1 second

    /**
     * Terminator line sent after the last JCL line so the server knows the job text is complete.
     */
    private static final String EOF = "/*EOF";

    /**
     * Return info that isJobFailedWithJclError compares against a completed job's return info.
     */
    private static final String RETURN_INFO_FOR_JCL_ERROR = "JCLERROR";

    /**
     * Return status waitForJob requires before it checks the return code against maxReturnCode;
     * any other status on a completed job counts as failure.
     */
    private static final String RETURN_STATUS_FOR_COMPLETION = "COMPLETION";

    /**
     * Package-visible HELLO reply prefix; a reply starting with it, or with
     * INCORRECT_PASSWORD_CODE, makes sendHelloCommandToJmon throw with the server's own text as
     * the message.
     */
    static final String RACF_ERROR_CODE = "137";

    static final String INCORRECT_PASSWORD_CODE = "125";

    /**
     * Prefix the reply to SUBMIT must carry before any JCL line is sent.
     */
    private static final String SUBMIT_CODE = "116";

    /**
     * Prefix of the reply read after EOF; the third space-separated word of that reply is taken as
     * the job id.
     */
    private static final String SUBMITTED_JCL_CODE = "115";

    /**
     * STAT reply prefix that causes a one second wait and a repeat of STAT, up to 120 times.
     */
    private static final String STATUS_NOT_AVAILABLE_CODE = "123";

    /**
     * The only HELLO reply prefix treated as a successful login.
     */
    private static final String SUCCESSFUL_HELLO_RESPONSE_CODE = "102";

    /**
     * Package-visible message prefixes used when connection or pass ticket failures are turned
     * into JmonException.
     */
    static final String UNKNOWN_HOST = "Unknown host : ";

    static final String FAILED_TO_CONNECT = "Failed to connect. ";

    static final String FAILED_TO_GENERATE_PASS_TICKET = "Failed to generate pass ticket. ";

    // 15 minutes in milliseconds
    private static final int SOCKET_TIMEOUT_MILLI_SECS = 900000;

    /**
     * Level agreed during CONNECT; it is replaced on every reconnect and read by getHelloCommand
     * and getJobDatasetOutput to pick behaviour by server level.
     */
    private JmonProtocol negotiatedProtocol;

    private final Logger logger;

    private final String host;

    private final int portNumber;

    /**
     * When true, HELLO is sent with no user id or credential, which requires a server level later
     * than 01.11.
     */
    private final boolean useRunId;

    private final String userId;

    private final String password;

    private final boolean isPassTicketAuthentication;

    /**
     * Upper bound for waitForJob, counted as one second per poll no matter how long each STAT
     * exchange takes.
     */
    private final int timeoutInSecs;

    /**
     * Highest job return code that waitForJob still reports as success.
     */
    private final int maxReturnCode;

    /**
     * Cutoff sent with GETSDSC whenever printOutputDataset prints a dataset.
     */
    private final int cutoff;

    /**
     * Current socket; establishJmonConnection replaces it on reconnect, and disconnect or a failed
     * getInstance closes it.
     */
    private Socket jmonSocket;

    /**
     * UTF-8 reader and writer over jmonSocket, rebuilt together with every new socket so they
     * never point at a closed one.
     */
    private BufferedReader jmonMessageReceiver;

    private PrintStream jmonMessageSender;

    /**
     * Cached status of the current job; getJob fills it once, and waitForJob overwrites it on
     * every poll.
     */
    private JESJob latestJob;

    /**
     * Job targeted by getJob and waitForJob, set by submitJob or setJobId.
     */
    private String jobId;

    /**
     * Count of consecutive STAT_NOT_AVAILABLE replies, kept across calls and reset to zero once
     * STAT returns status lines.
     */
    private int noOfRetries = 0;

    /**
     * Copies every setting from the inputs; the host is upper-cased and the port parsed here, so a
     * non-numeric port fails with NumberFormatException before any socket is opened.
     */
    private JMConnection(JmonInputs jmonInputs)
    {
        this.host = jmonInputs.getHostname().toUpperCase();
        this.portNumber = Integer.parseInt(jmonInputs.getPort());
        this.useRunId = jmonInputs.isUseRunId();
        this.userId = jmonInputs.getUserid();
        this.password = jmonInputs.getPassword();
        this.isPassTicketAuthentication = jmonInputs.isUsePassTicket();
        this.timeoutInSecs = jmonInputs.getTimeoutInSecs();
        this.cutoff = jmonInputs.getCutoff();
        this.maxReturnCode = jmonInputs.getMaxRC();
        this.logger = LogConfigurator.configureLogger(getClass());
    }

    /**
     * Connects and logs in before returning, so a returned instance is ready for commands; on an
     * IOException or RuntimeException any socket already opened is closed before the same
     * exception is rethrown.
     */
    public static JMConnection getInstance(JmonInputs jmonInputs) throws IOException
    {
        JMConnection jmConnection = new JMConnection(jmonInputs);
        try
        {
            jmConnection.establishJmonConnection();
        }
        catch (IOException | RuntimeException e)
        {
            if (jmConnection.jmonSocket != null)
            {
                jmConnection.jmonSocket.close();
            }
            throw e;
        }
        return jmConnection;
    }

    /**
     * Closes any previous socket first so a reconnect does not leave it open, then replaces
     * socket, reader and writer and repeats the CONNECT then HELLO exchange, which the server
     * needs before any other command.
     */
    private void establishJmonConnection() throws IOException
    {
        if (jmonSocket != null)
        {
            jmonSocket.close();
        }
        jmonSocket = createSocket(host, portNumber);
        jmonMessageReceiver = getJmonMessageReceiver(jmonSocket);
        jmonMessageSender = getJmonMessageSender(jmonSocket);

        // CONNECT must be first command sent to jmon

        jmonMessageSender.println(JmonProtocol.getConnectCommand());
        // One line of acknowledgement is expected; JmonProtocol.from rejects it unless it starts
        // with ACKNOWLEDGE and carries a supported level.
        String connectResponse = jmonMessageReceiver.readLine();
        negotiatedProtocol = JmonProtocol.from(connectResponse);

        // HELLO is first command sent to jmon after CONNECT

        sendHelloCommandToJmon();

        // Prints the host, this object's hash code and the raw acknowledgement line, which tells
        // apart several connections in one output.
        System.out.printf("JMConnection direct connected %s (%s) %s%n", host, hashCode(), connectResponse);
    }

    /**
     * The read timeout makes a blocked readLine throw SocketTimeoutException after fifteen minutes
     * of server silence instead of waiting forever.
     */
    private Socket createSocket(String host, int portNumber) throws IOException
    {
        try
        {
            Socket socket = new Socket(host, portNumber);
            socket.setSoTimeout(SOCKET_TIMEOUT_MILLI_SECS);
            return socket;
        }
        catch (UnknownHostException unknownHostException)
        {
            throw new JmonException(UNKNOWN_HOST + host);
        }
        catch (ConnectException connectException)
        {
            throw new JmonException(FAILED_TO_CONNECT + connectException.getMessage());
        }
    }

    private BufferedReader getJmonMessageReceiver(Socket socket) throws IOException
    {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    private PrintStream getJmonMessageSender(Socket socket) throws IOException
    {
        return new PrintStream(socket.getOutputStream(), false, StandardCharsets.UTF_8.toString());
    }

    /**
     * Sends the HELLO line built by getHelloCommand and reads one reply; only
     * SUCCESSFUL_HELLO_RESPONSE_CODE returns normally, the two known failure prefixes throw with
     * the server text, and any other reply throws with that text appended.
     */
    private void sendHelloCommandToJmon() throws IOException
    {

        String helloCommand = getHelloCommand();
        jmonMessageSender.println(helloCommand);
        String helloResponse = jmonMessageReceiver.readLine();

        if (helloResponse.startsWith(SUCCESSFUL_HELLO_RESPONSE_CODE))
        {
            logger.debug(helloResponse);
            return;
        }

        if (helloResponse.startsWith(RACF_ERROR_CODE))
        {
            throw new JmonException(helloResponse);
        }

        if (helloResponse.startsWith(INCORRECT_PASSWORD_CODE))
        {
            throw new JmonException(helloResponse);
        }

        throw new JmonException("Unknown response from hello command - " + helloResponse);
    }

    /**
     * Chooses one of three login forms: run id sends a bare HELLO, pass ticket sends the user id
     * and a freshly generated ticket, otherwise the user id and the stored password; both
     * credentials are Base64 encoded.
     */
    private String getHelloCommand()
    {
        if (this.useRunId)
        {
            // using the run id needs at least jmon level 01 version 12
            if (this.negotiatedProtocol.isLaterThan(new JmonProtocol("01", "11")))
                return "HELLO ";
            else
                throw new JmonException(
                    "JMON version must be greater than or equal to 01.12 level to process requests using Agent Id or Impersonation Id."
                    + "Current JMON level is " + this.negotiatedProtocol.getMajorLevel() + "."
                    + this.negotiatedProtocol.getMinorLevel());
        }
        else if (this.isPassTicketAuthentication)
        {
            // A new pass ticket is generated for each HELLO, so every reconnect logs in with a
            // fresh one.
            String passTicket = generatePassTicket();
            return "HELLO " + this.userId + " " + getBase64Password(passTicket);
        }
        else
        {
            return "HELLO " + this.userId + " " + getBase64Password(this.password);
        }
    }

    /**
     * Any failure of the generator, checked or unchecked, is turned into JmonException prefixed
     * with FAILED_TO_GENERATE_PASS_TICKET.
     */
    private String generatePassTicket()
    {
        try
        {
            return PassTicketGenerator.generate(this.userId, DEFAULT_APPL_ID_FOR_JMON);
        }
        catch (Exception e)
        {
            throw new JmonException(FAILED_TO_GENERATE_PASS_TICKET + e.getMessage());
        }
    }

    /**
     * Encodes the UTF-8 bytes of the value in standard Base64; for example "abc" becomes "YWJj".
     */
    private String getBase64Password(String password)
    {
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        byte[] base64Bytes = encoder.encode(passwordBytes);
        return new String(base64Bytes, StandardCharsets.UTF_8);
    }

    /**
     * Stores and returns the id from submit; on a SocketException the session is reopened and the
     * same JCL submitted once more, and any other IOException is rethrown unchanged.
     */
    public String submitJob(String jclString) throws IOException
    {
        try
        {
            jobId = submit(jclString);
        }
        catch (IOException ioException)
        {
            if (ioException instanceof SocketException)
            {
                System.out.println(" [INFO] Socket Exception while submitting JCL, "
                                   + "reconnecting to JMON and resubmitting the JCL.");
                establishJmonConnection();
                jobId = submit(jclString);
            }
            else
            {
                throw ioException;
            }
        }
        return jobId;
    }

    /**
     * Runs the three-step exchange: SUBMIT, the JCL lines closed by EOF, then the acceptance
     * reply, throwing JmonException if either reply has the wrong prefix.
     */
    private String submit(String jclString) throws IOException
    {
        // Tell JMON that we want to submit a job
        jmonMessageSender.println("SUBMIT");

        // Did JMON respond that we can submit a job?
        String submitResponse = jmonMessageReceiver.readLine();
        if (!submitResponse.startsWith(SUBMIT_CODE))
        {
            throw new JmonException("Unexpected response from SUBMIT command - " + submitResponse);
        }

        // Tell JMON what we want to submit
        sendJclStringToJmon(jclString);

        // Did JMON accept the JCL?
        String submittedJclResponse = jmonMessageReceiver.readLine();
        if (!submittedJclResponse.startsWith(SUBMITTED_JCL_CODE))
        {
            throw new JmonException("Unexpected response after submitting JCL - " + submittedJclResponse);
        }

        // Extract the job ID from the response
        String[] responseWords = submittedJclResponse.split(" ");
        // The job id is the third word when the reply is split on single spaces; a reply with
        // fewer than three words throws ArrayIndexOutOfBoundsException.
        return responseWords[2];
    }

    /**
     * Reading the JCL line by line resends every line with println's separator whatever line
     * endings the input used; an empty string sends only EOF.
     */
    private void sendJclStringToJmon(String jclString) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new StringReader(jclString)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                jmonMessageSender.println(line);
            }
        }

        // Tell JMON that we are done sending the JCL
        jmonMessageSender.println(EOF);
    }

    /**
     * Public entry for dataset contents; on a SocketException it reopens the session and runs
     * GETSDSC once more.
     */
    public InputStream getOutputSDS(String jobId, String dsn, int cutOff) throws IOException
    {
        try
        {
            return getJobDatasetOutput(jobId, dsn, cutOff);
        }
        catch (IOException e)
        {
            if (e instanceof SocketException)
            {
                // Socket probably timed out. Re-try the command.
                establishJmonConnection();
                return getJobDatasetOutput(jobId, dsn, cutOff);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Sends GETSDSC and reads until a line starting with "167"; data lines are collected, an
     * immediate "167" gives an empty stream, and any other first line throws with the reply text
     * after its first four characters.
     */
    private ByteArrayInputStream getJobDatasetOutput(String jobId, String dsn, int cutOff) throws IOException
    {
        // Use GETSDSC jmon command because it takes the cutoff value
        jmonMessageSender.println("GETSDSC " + jobId + " " + dsn + " " + cutOff);

        // Read each response line until we see a code that indicates we are done.
        // Append each response line to the buffer.
        String getsdscResponse = jmonMessageReceiver.readLine();
        if (getsdscResponse.startsWith("133"))
        {
            StringBuilder buffer = new StringBuilder();
            do
            {
                // Each data line loses its first five characters and gains a newline, so a
                // 12-character line adds its last 7 characters plus "\n".
                buffer.append(getsdscResponse.substring(5)).append("\n");
                getsdscResponse = jmonMessageReceiver.readLine();
            }
            while (!getsdscResponse.startsWith("167"));

            // new JmonProtocol("0110") splits into "01" and "10", so a server at "0111" or "0112"
            // sends one more line after "167", which is read and dropped here to keep later
            // replies in step.
            if (this.negotiatedProtocol.isLaterThan(new JmonProtocol("0110")))
                jmonMessageReceiver.readLine();

            // Encoded with the platform default charset, which is also what the InputStreamReader
            // in printOutputDataset uses to decode it.
            return new ByteArrayInputStream(buffer.toString().getBytes());
        }
        else if (getsdscResponse.startsWith("167"))
        {
            if (this.negotiatedProtocol.isLaterThan(new JmonProtocol("0110")))
                jmonMessageReceiver.readLine();

            return new ByteArrayInputStream(new byte[0]);
        }
        else
        {
            throw new JmonException(getsdscResponse.substring(4));
        }
    }

    /**
     * Sends QUIT and expects a reply starting with "105"; no reply at all is accepted with a
     * message, any other reply throws, and the finally block closes the socket in every case.
     */
    public void disconnect() throws IOException
    {
        try
        {
            jmonMessageSender.println("QUIT");
            String quitResponse = jmonMessageReceiver.readLine();
            if (quitResponse == null)
            {
                System.out.println("Disconnect: QUIT sent. No reply. Closing socket.");
            }
            else if (!quitResponse.startsWith("105"))
            {
                throw new JmonException("Unexpected response from QUIT command - " + quitResponse);
            }
        }
        finally
        {
            if (jmonSocket != null)
            {
                jmonSocket.close();
            }
        }
    }


    /**
     * Wraps STAT with one reconnect and retry when a SocketException occurs.
     */
    private List<String> getJobStatusLines(String jobId) throws IOException
    {
        try
        {
            return getJobStatus(jobId);
        }
        catch (IOException e)
        {
            if (e instanceof SocketException)
            {
                // Socket probably timed out. Re-try the command.
                establishJmonConnection();
                return getJobStatus(jobId);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Sends STAT; when the first reply starts with "155-" or "145-", that line and every following
     * one are kept until a line starting "155 End", which is read but not kept.
     */
    private List<String> getJobStatus(String jobId) throws IOException
    {
        List<String> jobStatusLines = new ArrayList<>();

        // Tell JMON that we want mainframe job status
        jmonMessageSender.println("STAT " + jobId);

        // Read each response line until we see a code that indicates we are done.
        // Append each response line to the jobStatusLines array list.
        // Here how it works.  We send the STAT command.
        // JMON sends one or more lines of job status info in response.
        // Then JMON sends 155 End when there is no more job status info for us.
        String statResponse = jmonMessageReceiver.readLine();
        if (statResponse.startsWith("155-") || statResponse.startsWith("145-"))
        {
            do
            {
                jobStatusLines.add(statResponse);
                statResponse = jmonMessageReceiver.readLine();
            }
            while (!statResponse.startsWith("155 End"));
            // Resetting here gives the next STAT the full retry budget.
            noOfRetries = 0;
        }
        else if (statResponse.startsWith(STATUS_NOT_AVAILABLE_CODE))
        {
            // the job data is not available so wait a second before issuing the command again.
            int maxRetries = 120; // only wait 2 min.
            // With the one second sleep, 120 retries bound the wait to about two minutes before
            // JmonException carries the reply text after its first four characters.
            if (noOfRetries < maxRetries)
            {
                noOfRetries++;
                logger.debug("123 Did not get job info wait a second before issuing "
                        + "the command again. Retry attempt no:-" + noOfRetries);

                sleep();

                // The retry recurses, so a job that stays unavailable adds up to 120 stack frames.
                return getJobStatus(jobId);
            }
            else
            {
                throw new JmonException(statResponse.substring(4));
            }
        }
        else
        {
            throw new JmonException("JMON sent back following info which violates protocol for STAT "
                                    + "command - " + statResponse);
        }

        return jobStatusLines;
    }

    /**
     * Pauses one second; an interruption is rethrown as an unchecked RuntimeException wrapping the
     * InterruptedException.
     */
    private static void sleep()
    {
        try
        {
            Thread.sleep(SLEEP_INTERVAL_IN_MILLI_SECS);
        }
        catch (InterruptedException e)
        {
            System.out.println("[ERROR] Unable to put wait on the thread");
            throw new RuntimeException(e);
        }
    }

    /**
     * Public SYSOUT entry with one reconnect and retry on SocketException; other IOExceptions are
     * rethrown.
     */
    public List<String> sysout(String jobid) throws JMException, IOException
    {
        try
        {
            return getSysoutLines(jobid);
        }
        catch (IOException e)
        {
            if (e instanceof SocketException)
            {
                // Socket probably timed out. Re-try the command.
                establishJmonConnection();
                return getSysoutLines(jobid);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * The first reply line must start with "145" and is always kept; later lines are kept until
     * one starting with "145 End", which is read but not kept.
     */
    private List<String> getSysoutLines(String jobid) throws IOException
    {
        jmonMessageSender.println("SYSOUT " + jobid);

        String sysoutResponse = jmonMessageReceiver.readLine();
        List<String> lines = new ArrayList<>();
        // Collect the 145 lines until JMON sends 145 End
        if (sysoutResponse.startsWith("145"))
        {
            do
            {
                lines.add(sysoutResponse);
                sysoutResponse = jmonMessageReceiver.readLine();
            }
            while (!sysoutResponse.startsWith("145 End"));
        }
        else
        {
            throw new JmonException("Data received from JMON for sysout datasets do not follow the JMON protocol,"
                + " the data received is : " + sysoutResponse + " but expected is 145");
        }
        return lines;
    }

    /**
     * Fetches the status once and then returns the cached job until waitForJob replaces it.
     */
    public JESJob getJob() throws IOException
    {
        if (latestJob == null) {
            latestJob = getJobFromJmon(jobId);
        }

        return latestJob;
    }

    /**
     * Builds a JESJob from the STAT lines, giving it this connection so the job can reach the
     * server itself.
     */
    private JESJob getJobFromJmon(String jobId) throws IOException
    {
        logger.debug("Fetch job status from JMON");
        List<String> jobStatusLines = getJobStatusLines(jobId);
        JESJob job = new JESJob(this);
        job.setJobID(jobId);
        job.setStatus(jobStatusLines);
        return job;
    }

    /**
     * Waits one second before looking, then uses the cached job if one exists; true only when the
     * job has completed and its return info equals RETURN_INFO_FOR_JCL_ERROR.
     */
    public boolean isJobFailedWithJclError() throws JMException, IOException, InterruptedException
    {
        Thread.sleep(SLEEP_INTERVAL_IN_MILLI_SECS);
        logger.debug("Checking if Job failed with JCL Error");
        JESJob job = getJob();

        if (job == null) {
            throw new JMException("Failed to get job status.");

        }

        return (job.isCompleted() && (job.getReturnInfo().equals(RETURN_INFO_FOR_JCL_ERROR)));
    }

    /**
     * Prints every dataset of the cached job in the order getDatasets returns them.
     */
    public void printJobLog() throws IOException
    {
        JobDataset[] jobDatasets = getJob().getDatasets();
        for (JobDataset jobDataset : jobDatasets)
        {
            printOutputDataset(jobDataset);
        }
    }

    public void printOnlyGivenDDs(String[] ddList) throws IOException
    {
        JobDataset[] jobDatasets = getJob().getDatasets();
        for (JobDataset dataset : jobDatasets)
        {
            if (isDDMatched(ddList, dataset.getDDName()))
            {
                printOutputDataset(dataset);
            }
        }
    }

    /**
     * User entries are trimmed and upper-cased, then compared exactly with the dataset DD name;
     * for example " sysprint " matches "SYSPRINT" but not "sysprint".
     */
    static boolean isDDMatched(String[] ddList, String jobDatasetDDName)
    {
        return Arrays.stream(ddList) // ddList has what the user entered as the DD list
            .map(String::trim) // Remove leading and trailing whitespace
            .map(String::toUpperCase)
            .anyMatch(jobDatasetDDName::equals);
    }

    /**
     * Prints a banner around the dataset description, then copies the dataset contents line by
     * line; try-with-resources closes both the stream and the reader.
     */
    private void printOutputDataset(JobDataset dataset) throws IOException
    {
        System.out.println("========================================================================================================================");
        System.out.println(dataset.getDescription());
        System.out.println("========================================================================================================================");
        // The cutoff always comes from the connection's inputs, not from the dataset.
        try (InputStream outputSDS = getOutputSDS(dataset.getJobId(), dataset.getDsName(), this.cutoff);
             BufferedReader reader = new BufferedReader(new InputStreamReader(outputSDS)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                System.out.println(line);
            }
        }
    }

    /**
     * Prints five key=value lines taken from the cached job, fetching it first if needed.
     */
    public void printJobDetails() throws IOException
    {
        JESJob jesJob = getJob();

        System.out.println("JobID=" + jesJob.getJobID());
        System.out.println("JobName=" + jesJob.getJobName());
        System.out.println("JobReturnCode=" + jesJob.getReturnCode());
        System.out.println("JobReturnInfo=" + jesJob.getReturnInfo());
        System.out.println("JobReturnStatus=" + jesJob.getReturnStatus());
    }

    /**
     * Polls STAT, sleeping one second after each unfinished poll, for at most timeoutInSecs polls;
     * with maxReturnCode 4 a completed job with return code 4 gives true and 8 gives false, and a
     * timeout of 0 returns false without polling.
     */
    public boolean waitForJob() throws JMException, InterruptedException, IOException
    {
        int elapsedTimeInSecs = 0;
        logger.debug("Will wait for job to complete and attempt to get job details from JMON");

        while (elapsedTimeInSecs < timeoutInSecs)
        {
            this.latestJob = getJobFromJmon(jobId);
            if (this.latestJob.isCompleted())
            {
                if (this.latestJob.getReturnStatus().equals(RETURN_STATUS_FOR_COMPLETION))
                {
                    return latestJob.getIntReturnCode() <= maxReturnCode;
                }
                else
                {
                    System.out.println("Job does not end with completion code.");
                    return false;
                }
            }
            Thread.sleep(SLEEP_INTERVAL_IN_MILLI_SECS);
            elapsedTimeInSecs++;
        }

        System.out.println("Timeout waiting for job to complete. Timeout=" + timeoutInSecs + " seconds.");
        return false;
    }

    /**
     * Package-visible access to the level agreed with the server, which is null until a connection
     * has been made.
     */
    JmonProtocol getProtocolLevel()
    {
        return this.negotiatedProtocol;
    }


    /**
     * Lets a caller target an existing job without submitting one; getJob and waitForJob then use
     * this id.
     */
    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

}
