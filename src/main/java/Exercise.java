/*
 * Serializable value for one exercise as loaded from the server: name, question, checker text and
 * class, starting code, a second class, a completion marker kept as a string, and a sort position.
 * Its natural order is by sortorder ascending, which lets exercise lists be sorted.
 */
import java.io.Serializable;

public class Exercise  implements Serializable,Comparable<Exercise> {

    private String exName;
    private String exQuestion;
    private String exChecker;
    private String exCheckerClass;
    private String startCode,secondClass,isComplete;
    private int sortorder;


    public Exercise(String name, String question, String checker, String checkerClass, String startCode, String secondClass, String isComplete, int sortorder) {
        this.exName = name;
        this.exQuestion = question;
        this.exChecker = checker;
        this.exCheckerClass = checkerClass;
        this.startCode = startCode;
        this.secondClass = secondClass;
        this.isComplete = isComplete;
        this.sortorder = sortorder;
    }

    public String getIsComplete() {
        return isComplete;
    }

    public void setIsComplete(String isSolved) {
        this.isComplete = isSolved;
    }

    public String getStartCode() {
        return startCode;
    }

    public void setStartCode(String startCode) {
        this.startCode = startCode;
    }

    public String getExName() {
        return exName;
    }

    public String getExQuestion() {
        return exQuestion;
    }

    public String getExChecker() {
        return exChecker;
    }

    /**
     * Leaves out the checker class, starting code, second class, completion marker and sort order.
     */
    public String toString()
    {
        return exName+" "+exQuestion+" "+exChecker;
    }

    public void setExName(String exName) {
        this.exName = exName;
    }

    public String getCheckerClass() {
        return exCheckerClass;
    }

    public String getSecondClass() {
        return secondClass;
    }

    public int getSortorder() {
        return sortorder;
    }

    public void setSortorder(int sortorder) {
        this.sortorder = sortorder;
    }

    @Override
    public int compareTo(Exercise o) {
        // Equal sortorder gives 0, so a TreeSet or TreeMap would keep only one of two such
        // exercises; otherwise, for example this 2 and o 5 give -1, placing this first.
        if(o.getSortorder() == this.getSortorder())
            return 0;
        return o.getSortorder() > this.getSortorder() ? -1 : 1; // if it is bigger - set it at the end
    }
}
