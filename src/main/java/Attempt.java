/*
 * Serializable record of one attempt at an exercise: compile result and message, source code, a
 * completion flag, start and stop times and a duration in whole seconds. The exName constructor
 * stamps the start time, and setting the stop time derives the duration. The other constructor
 * takes the results directly and sets neither the name nor the times. toPostParam renders the
 * record as a form body.
 */
import java.io.Serializable;
import java.sql.Timestamp;

public class Attempt implements Serializable {

    private String exName;

    public String getStudEmail() {
        return studEmail;
    }

    public void setStudEmail(String studEmail) {
        this.studEmail = studEmail;
    }

    private String studEmail;
    /**
     * Int flag, 0 unless set; sent as a number by toPostParam.
     */
    private int didCompile = 0;

    private String compileMessage;
    private String sourceCode;
    private int isComplete = 0;
    private Timestamp dateTimeStart;
    private Timestamp dateTimeStop;

    private long duration;


    public Attempt(int didCompile, String comErrMsg, String src, int isComplete, long duration, String sEmail) {
        this.didCompile = didCompile;
        this.compileMessage = comErrMsg;
        this.sourceCode = src;
        this.isComplete = isComplete;
        this.duration = duration;
        this.studEmail = sEmail;
    }

    public Attempt(String exName) {
        this.exName = exName;
        dateTimeStart = new Timestamp(System.currentTimeMillis());
    }

    public String getExName() {
        return exName;
    }

    public void setExName(String exName) {
        this.exName = exName;
    }

    public Timestamp getDateTimeStart() {
        return dateTimeStart;
    }

    public void setDateTimeStart(Timestamp dateTimeStart) {
        this.dateTimeStart = dateTimeStart;
    }

    public Timestamp getDateTimeStop() {
        return dateTimeStop;
    }

    public void setDateTimeStop(Timestamp dateTimeStop) {
        this.dateTimeStop = dateTimeStop;
        // A start time must already exist when the stop time is set, since the duration is derived
        // from both right here.
        setDuration();
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration() {

        // The millisecond difference is divided by 1000.0 and truncated toward zero, so 2999 ms
        // gives 2 seconds.
        this.duration = (long)((this.dateTimeStop.getTime() - this.dateTimeStart.getTime())/1000.0);
    }

    public int isDidCompile() {
        return didCompile;
    }

    public void setDidCompile(int didCompile) {
        this.didCompile = didCompile;
    }

    public String getCompileMessage() {
        return compileMessage;
    }

    public void setCompileMessage(String compileMessage) {
        this.compileMessage = compileMessage;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public int isComplete() {
        return isComplete;
    }

    public void setIsComplete(int isComplete) {
        this.isComplete = isComplete;
    }
    @Override
    public String toString()
    {
        return exName+" "+didCompile+" "+sourceCode+" "+compileMessage+" "+duration+" "+ isComplete;
    }
    public String toPostParam(){

        // String fields go through encode, so a null one is sent as "null"; the int flags and
        // duration are appended as decimal numbers.
        return "exName="+AsyncLoader.encode(exName)+"&sourceCode="+AsyncLoader.encode(sourceCode)+"&compileMessage="+AsyncLoader.encode(compileMessage)+"&didCompile="+didCompile+"&isComplete="+isComplete+"&duration="+duration+"&studEmail="+AsyncLoader.encode(studEmail);
    }
}
