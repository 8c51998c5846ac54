/**
 * Checks a solution class against a test class; reports an id and message.
 */
public interface ExerciseTester {

    String getUUID();

    boolean testCode(Class solutionClass, Class testClass);

    String getOutputMessage();
}
