/**
 * Same methods as ExerciseTester, but a separate type unrelated to it.
 */
public interface ExerciseTesterBackup {

    String getUUID();

    boolean testCode(Class solutionClass, Class testClass);

    String getOutputMessage();
}
