/*
 * Models one job from JMON responses: setStatus parses STAT lines into the job's name, phase,
 * status, info and return code, plus a list of step return codes. getDatasets asks the connection
 * for SYSOUT lines and turns each into a JobDataset, attaching the matching step's return code.
 * Both rely on getWords to split a line's KEY=VALUE words into a map. setJobID must run before
 * getDatasets, which sends the id to the connection, and setStatus must run first for step codes
 * to be filled.
 */
package com.torrotix.air.plugin.command.jcl.common.jes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A job as JMON reports it. Each JMON line is a code, '-', then words of KEY=VALUE.
 * STAT: one "155-" line for the job, one "145-" line per step that ended:
 *   155-JOBID=JOB00007 JOBNAME=TWOSTEP PHASE=OUTPUT STATUS=COMPLETION INFO=CC RC=0004
 *   145-STEP=STEP1 RC=0000
 * SYSOUT: one "145-" line per spool data set (PROCSTEP= only for a procedure's step):
 *   145-ID=2 DD=JESMSGLG STEP=JES2 LINES=4 DATE=2024-05-01 TIME=10.11.12 DSN=USER.TWOSTEP.JOB00007.D0000002.JESMSGLG
 */
public class JESJob
{

    private static final String PHASE_OUTPUT = "OUTPUT";

    private final JMConnection connection;

    /**
     * Appended to by every setStatus call; getStepReturnCode takes the first step with a matching
     * name.
     */
    private final List<JobStep> steps = new ArrayList<>();

    private String jobID;

    private String jobName;

    private String phase;

    private String returnStatus;

    private String returnInfo;

    private String returnCode;

    public JESJob(JMConnection connection)
    {
        this.connection = connection;
    }

    public void setJobID(String jobID)
    {
        this.jobID = jobID;
    }

    /**
     * Any line not starting with 155- is taken as a step line whose STEP and RC words become a
     * JobStep; each 155- line overwrites the job fields.
     */
    public void setStatus(List<String> statLines)
    {
        for (String statLine : statLines)
        {
            Map<String, String> words = getWords(statLine);
            if (statLine.startsWith("155-"))
            {
                jobName = words.get("JOBNAME");
                phase = words.get("PHASE");
                returnStatus = words.get("STATUS");
                returnInfo = words.get("INFO");
                returnCode = words.get("RC");
            }
            else
            {
                steps.add(new JobStep(words.get("STEP"), words.get("RC")));
            }
        }
    }

    /**
     * Drops the four-character code prefix, then splits on runs of spaces: 145-STEP=STEP1 RC=0000
     * gives STEP to STEP1 and RC to 0000. Splitting at the first equals sign only keeps values
     * that contain one, and words without an equals sign are skipped.
     */
    private static Map<String, String> getWords(String line)
    {
        Map<String, String> words = new HashMap<>();
        for (String word : line.substring(4).trim().split(" +"))
        {
            String[] keyValue = word.split("=", 2);
            if (keyValue.length == 2)
            {
                words.put(keyValue[0], keyValue[1]);
            }
        }
        return words;
    }

    public String getJobID()
    {
        return jobID;
    }

    public String getJobName()
    {
        return jobName;
    }

    public String getReturnCode()
    {
        return returnCode;
    }

    /**
     * Parses the RC text, so 0004 gives 4; a missing or non-numeric RC throws
     * NumberFormatException.
     */
    public int getIntReturnCode()
    {
        return Integer.parseInt(returnCode);
    }

    public String getReturnInfo()
    {
        return returnInfo;
    }

    public String getReturnStatus()
    {
        return returnStatus;
    }

    /**
     * Completed only when PHASE is exactly OUTPUT, as in the STAT example line.
     */
    public boolean isCompleted()
    {
        return PHASE_OUTPUT.equals(phase);
    }

    public JobDataset[] getDatasets() throws IOException
    {
        List<String> sysoutLines;
        try
        {
            sysoutLines = connection.sysout(jobID);
        }
        catch (JMException e)
        {
            // Turns the checked JMException into JmonException, keeping only its message.
            throw new JmonException(e.getMessage());
        }

        List<JobDataset> datasets = new ArrayList<>();
        for (String sysoutLine : sysoutLines)
        {
            Map<String, String> words = getWords(sysoutLine);
            JobDataset dataset = new JobDataset();
            dataset.setJob(this);
            dataset.setJobId(jobID);
            // ID must be present and numeric or parsing throws; the other words may be absent and
            // then become null, as PROCSTEP does outside a procedure.
            dataset.setDataSetID(Integer.parseInt(words.get("ID")));
            dataset.setDDName(words.get("DD"));
            dataset.setStepName(words.get("STEP"));
            dataset.setProcStepName(words.get("PROCSTEP"));
            // Looks up the step by its STEP word among the steps setStatus read; for the example
            // STEP=JES2 there is no such step line, so the code is null.
            dataset.setStepReturnCode(getStepReturnCode(words.get("STEP")));
            dataset.setLineCount(words.get("LINES"));
            dataset.setDate(words.get("DATE"));
            dataset.setTime(words.get("TIME"));
            dataset.setDsName(words.get("DSN"));
            datasets.add(dataset);
        }
        return datasets.toArray(new JobDataset[0]);
    }

    private String getStepReturnCode(String stepName)
    {
        for (JobStep step : steps)
        {
            if (step.getStepName().equals(stepName))
            {
                return step.getStepReturnCode();
            }
        }
        return null;
    }
}
